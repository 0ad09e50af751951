// Stand-in for Forge's ForgeRegistries: the item registry and its key.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    /**
     * Only carries the key; Forge's ITEMS is a full registry.
     */
    public static final IForgeRegistry<Item> ITEMS = () -> Keys.ITEMS;

    private ForgeRegistries() {
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Item>> ITEMS = Registries.ITEM;

        private Keys() {
        }
    }
}
