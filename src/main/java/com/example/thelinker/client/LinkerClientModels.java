package com.example.thelinker.client;

import com.example.thelinker.LinkerItem;
import com.example.thelinker.TheLinker;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = TheLinker.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LinkerClientModels {
    private LinkerClientModels() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread. The "mode" property is the
        // mode's ordinal in quarters (ITEM 0 to MANA 1), since the game clamps it to 0..1, so item
        // model overrides keyed on it follow the enum's declaration order.
        event.enqueueWork(() -> ItemProperties.register(
                TheLinker.LINKER.get(),
                new ResourceLocation(TheLinker.MODID, "mode"),
                (stack, level, entity, seed) -> LinkerItem.getMode(stack).ordinal() / 4F
        ));
    }
}
