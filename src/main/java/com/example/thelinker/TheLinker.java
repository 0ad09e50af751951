/*
 * Serves as the mod entry point for the "laziness" namespace. It defers registration of the linker
 * item and of a creative tab that shows it, and its constructor hooks those registers, an
 * old-namespace remap, the network and its own handlers onto the event buses. Block clicks made
 * with the linker are cancelled at the highest priority, and right clicks are forwarded as
 * packets. Each server tick ends by ticking the LinkManager for that server.
 */
package com.example.thelinker;

import com.example.thelinker.client.LinkerClientInput;
import com.example.thelinker.network.LinkerNetwork;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegistryObject;

@Mod(TheLinker.MODID)
public final class TheLinker {
    public static final String MODID = "laziness";

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    /**
     * The supplier runs only when the deferred register fires, and the uses in this file read
     * LINKER through get() inside handlers or lambdas, after the item exists.
     */
    public static final RegistryObject<Item> LINKER = ITEMS.register("linker", () -> new LinkerItem(new Item.Properties().m_41487_(1)));

    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.f_279569_, MODID);
    public static final RegistryObject<CreativeModeTab> LAZINESS_TAB = CREATIVE_TABS.register("main", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.laziness"))
            .m_257737_(() -> new ItemStack(LINKER.get()))
            .m_257501_((parameters, output) -> output.m_246326_(LINKER.get()))
            .m_257652_());

    public TheLinker() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Both deferred registers must be attached to the mod bus here, during construction, or
        // their entries are never registered.
        ITEMS.register(modBus);
        CREATIVE_TABS.register(modBus);
        // addListener is needed because onMissingMappings carries no @SubscribeEvent, so
        // register(this) below would not pick it up.
        MinecraftForge.EVENT_BUS.addListener(this::onMissingMappings);
        LinkerNetwork.register();
        MinecraftForge.EVENT_BUS.register(this);
    }

    // Remaps linker items saved under the old "thelinker" namespace.
    private void onMissingMappings(MissingMappingsEvent event) {
        // Only entries under the "thelinker" namespace are scanned, and only the exact
        // "thelinker:linker" key is remapped, so other old entries are left unhandled.
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(ForgeRegistries.Keys.ITEMS, "thelinker")) {
            if (mapping.getKey().equals(new ResourceLocation("thelinker", "linker"))) {
                mapping.remap(LINKER.get());
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        var held = event.getItemStack().m_41720_();
        if (held != LINKER.get()) {
            return;
        }
        if (event.getLevel().f_46443_) {
            // Wrapping the method reference in a supplier keeps LinkerClientInput untouched until
            // the call runs on the client dist.
            int modifiers = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> LinkerClientInput::modifierFlags);
            LinkerNetwork.sendBlock(event.getHand(), event.getPos(), event.getFace(), modifiers);
        }
        // The click is cancelled with SUCCESS whether or not the client branch sent a packet.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Unlike onRightClickBlock, this checks the entity's m_21205_ stack rather than the
        // event's stack.
        if (event.getEntity().m_21205_().m_41720_() == LINKER.get()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Ticking only in the END phase gives one LinkManager tick per server tick instead of two.
        if (event.phase == TickEvent.Phase.END) {
            LinkManager.get(event.getServer()).tick(event.getServer());
        }
    }
}
