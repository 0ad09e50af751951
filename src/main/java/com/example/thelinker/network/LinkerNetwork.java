/*
 * Carries the linker tool's client-server messages over a single Forge channel. Client helpers
 * wrap clicks, mode cycling and interval changes into server-bound packets, and the server answers
 * with link and pending-selection snapshots for the client renderer. register must run before any
 * send helper, because every helper uses the channel it assigns. Each packet record pairs a buffer
 * constructor with an encode method that must read fields in the order they are written, and the
 * shared node and filter helpers keep that layout in one place. Server handlers recheck the held
 * item, and for block clicks the reach and aim, before calling LinkManager.
 */
package com.example.thelinker.network;

import com.example.thelinker.LinkGroup;
import com.example.thelinker.LinkManager;
import com.example.thelinker.LinkerFilter;
import com.example.thelinker.LinkerItem;
import com.example.thelinker.LinkerMode;
import com.example.thelinker.TheLinker;
import com.example.thelinker.client.LinkerClientRenderHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class LinkerNetwork {
    // Modifier key bits carried in the flags of a use packet.
    public static final int SHIFT = 1;
    public static final int CONTROL = 2;
    /**
     * Each key is a separate bit, so held keys combine by OR; for example, Shift plus Alt gives
     * flags 5.
     */
    public static final int ALT = 4;
    /**
     * Both sides accept only an exactly equal version string, so a client and server whose values
     * differ will not connect on this channel.
     */
    private static final String PROTOCOL = "5";

    /**
     * One entry of the pending-selection list sent to the client, written as its node followed by
     * one boolean for the relay flag.
     */
    public record PendingNode(LinkGroup.NodeKey node, boolean relay) {
    }

    /**
     * On the wire the entries are capped at 32 strings of at most 256 characters each, so a
     * received snapshot can hold fewer entries than the one that was sent.
     */
    public record FilterSnapshot(LinkerFilter.Rule rule, List<String> entries) {
    }

    /**
     * Encoded as source node, target node, mode, the two relay flags, then the two filters, in
     * that order; readLinks reads them back in the same order.
     */
    public record VisualLink(LinkGroup.NodeKey source, LinkGroup.NodeKey target, LinkerMode mode,
                             boolean sourceRelay, boolean targetRelay,
                             FilterSnapshot sourceFilter, FilterSnapshot targetFilter) {
    }

    /**
     * Stays null until register runs, so any send helper called before that fails with a
     * NullPointerException.
     */
    private static SimpleChannel channel;
    /**
     * Message ids come from registration order, starting at 0: UsePacket gets 0 and
     * AdjustTransferIntervalPacket gets 5. Both sides must register in the same order, and new
     * packets belong at the end so existing ids do not shift.
     */
    private static int nextId;

    private LinkerNetwork() {
    }

    /**
     * Registers all six message types on a new channel; consumerMainThread runs each handler on
     * the game's main thread, so handlers can touch players and the world directly.
     */
    public static void register() {
        channel = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(TheLinker.MODID, "main"), () -> PROTOCOL,
            PROTOCOL::equals, PROTOCOL::equals
        );
        // The direction limits which side may receive each message: PLAY_TO_SERVER handlers run on
        // the server and PLAY_TO_CLIENT handlers run on the client.
        channel.messageBuilder(UsePacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(UsePacket::encode).decoder(UsePacket::new)
            .consumerMainThread(UsePacket::handle).add();
        channel.messageBuilder(VisualRequestPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(VisualRequestPacket::encode).decoder(VisualRequestPacket::new)
            .consumerMainThread(VisualRequestPacket::handle).add();
        channel.messageBuilder(VisualLinksPacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(VisualLinksPacket::encode).decoder(VisualLinksPacket::new)
            .consumerMainThread(VisualLinksPacket::handle).add();
        channel.messageBuilder(PendingSelectionPacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(PendingSelectionPacket::encode).decoder(PendingSelectionPacket::new)
            .consumerMainThread(PendingSelectionPacket::handle).add();
        channel.messageBuilder(CycleModePacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(CycleModePacket::encode).decoder(CycleModePacket::new)
            .consumerMainThread(CycleModePacket::handle).add();
        channel.messageBuilder(AdjustTransferIntervalPacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(AdjustTransferIntervalPacket::encode).decoder(AdjustTransferIntervalPacket::new)
            .consumerMainThread(AdjustTransferIntervalPacket::handle).add();
    }

    /**
     * The four use helpers differ only in the hasBlock and leftClick booleans; for example,
     * sendLeftAir sends false and true. The flags are the SHIFT, CONTROL and ALT bits.
     */
    public static void sendBlock(InteractionHand hand, BlockPos pos, Direction face, int flags) {
        channel.sendToServer(new UsePacket(hand, pos, face, true, false, flags));
    }

    public static void sendLeftBlock(InteractionHand hand, BlockPos pos, Direction face, int flags) {
        channel.sendToServer(new UsePacket(hand, pos, face, true, true, flags));
    }

    /**
     * Air clicks still carry a position and face, and the server passes them to LinkManager
     * without the reach and aim checks used for blocks.
     */
    public static void sendAir(InteractionHand hand, BlockPos pos, Direction face, int flags) {
        channel.sendToServer(new UsePacket(hand, pos, face, false, false, flags));
    }

    public static void sendLeftAir(InteractionHand hand, BlockPos pos, Direction face, int flags) {
        channel.sendToServer(new UsePacket(hand, pos, face, false, true, flags));
    }

    /**
     * The server replies only when the player holds a linker that is currently in this mode, so a
     * request for any other mode gets no answer.
     */
    public static void requestVisualLinks(LinkerMode mode) {
        channel.sendToServer(new VisualRequestPacket(mode));
    }

    /**
     * Addressed to this one player only; other players never receive this link list.
     */
    public static void sendVisualLinks(ServerPlayer player, LinkerMode mode, List<VisualLink> links) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new VisualLinksPacket(mode, links));
    }

    /**
     * areaStart may be null; the packet writes a presence boolean before the node, so null is
     * carried across the network.
     */
    public static void sendPendingSelection(ServerPlayer player, List<PendingNode> nodes,
                                            LinkGroup.NodeKey areaStart, int areaMode) {
        channel.send(PacketDistributor.PLAYER.with(() -> player),
            new PendingSelectionPacket(nodes, areaStart, areaMode));
    }

    private record VisualRequestPacket(LinkerMode mode) {
        private VisualRequestPacket(FriendlyByteBuf buffer) {
            this(buffer.m_130066_(LinkerMode.class));
        }

        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130068_(mode);
        }

        /**
         * The linker is looked up with linkerStack, so the main hand wins when both hands hold
         * one. The packet is marked handled even when it is ignored.
         */
        private void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                ItemStack stack = linkerStack(player);
                if (stack != null && LinkerItem.getMode(stack) == mode) {
                    LinkManager.get(player.f_8924_).sendVisualLinks(player, mode);
                }
            }
            context.setPacketHandled(true);
        }
    }

    private record VisualLinksPacket(LinkerMode mode, List<VisualLink> links) {
        private VisualLinksPacket(FriendlyByteBuf buffer) {
            // The mode is read before the list, which matches the order used by encode.
            this(buffer.m_130066_(LinkerMode.class), readLinks(buffer));
        }

        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130068_(mode);
            // The count goes first so readLinks knows how many entries follow; readLinks rejects
            // any count above one million.
            buffer.m_130130_(links.size());
            for (VisualLink link : links) {
                writeNode(buffer, link.source());
                writeNode(buffer, link.target());
                buffer.m_130068_(link.mode());
                buffer.writeBoolean(link.sourceRelay());
                buffer.writeBoolean(link.targetRelay());
                writeFilter(buffer, link.sourceFilter());
                writeFilter(buffer, link.targetFilter());
            }
        }

        /**
         * Runs on the client. unsafeRunWhenOn calls the renderer only on the physical client, so
         * the client-only handler class is not invoked on a dedicated server.
         */
        private void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LinkerClientRenderHandler.setVisualLinks(mode, links)));
            context.setPacketHandled(true);
        }
    }

    private record PendingSelectionPacket(List<PendingNode> nodes, LinkGroup.NodeKey areaStart,
                                          int areaMode) {
        private PendingSelectionPacket(FriendlyByteBuf buffer) {
            // Java evaluates constructor arguments from left to right, so the node list, then the
            // presence flag with its optional node, then areaMode are read in the same order that
            // encode writes them.
            this(readPendingNodes(buffer), buffer.readBoolean() ? readNode(buffer) : null,
                buffer.m_130242_());
        }

        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130130_(nodes.size());
            for (PendingNode pending : nodes) {
                writeNode(buffer, pending.node());
                buffer.writeBoolean(pending.relay());
            }
            buffer.writeBoolean(areaStart != null);
            if (areaStart != null) {
                writeNode(buffer, areaStart);
            }
            // areaMode is written last, after the optional node, which is where the buffer
            // constructor reads it.
            buffer.m_130130_(areaMode);
        }

        private void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LinkerClientRenderHandler.setPendingSelection(nodes, areaStart, areaMode)));
            context.setPacketHandled(true);
        }
    }

    /**
     * Rejects a negative count or a count above 4096 before allocating anything, so a bad count
     * cannot size a huge list. The result is an unmodifiable copy.
     */
    private static List<PendingNode> readPendingNodes(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        if (count < 0 || count > 4096) {
            throw new IllegalArgumentException("Invalid pending node count: " + count);
        }
        List<PendingNode> nodes = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            nodes.add(new PendingNode(readNode(buffer), buffer.readBoolean()));
        }
        return List.copyOf(nodes);
    }

    /**
     * Allows up to 1,000,000 links. Unlike readPendingNodes, this returns a modifiable ArrayList.
     */
    private static List<VisualLink> readLinks(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        if (size < 0 || size > 1_000_000) {
            throw new IllegalArgumentException("Invalid visual link count: " + size);
        }
        List<VisualLink> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Arguments are evaluated from left to right, so the first readNode gives the source
            // and the second gives the target, which matches encode.
            result.add(new VisualLink(readNode(buffer), readNode(buffer), buffer.m_130066_(LinkerMode.class),
                buffer.readBoolean(), buffer.readBoolean(), readFilter(buffer), readFilter(buffer)));
        }
        return result;
    }

    /**
     * Writes the dimension, the position and then the face; readNode reads these three in the same
     * order, so both methods must change together.
     */
    private static void writeNode(FriendlyByteBuf buffer, LinkGroup.NodeKey node) {
        buffer.m_130085_(node.dimension());
        buffer.m_130064_(node.pos());
        buffer.m_130068_(node.face());
    }

    private static LinkGroup.NodeKey readNode(FriendlyByteBuf buffer) {
        return new LinkGroup.NodeKey(buffer.m_130281_(), buffer.m_130135_(), buffer.m_130066_(Direction.class));
    }

    /**
     * The server acts only if the item in this exact hand is the linker; the other hand is not
     * checked.
     */
    public static void cycleMode(InteractionHand hand, boolean backwards) {
        channel.sendToServer(new CycleModePacket(hand, backwards));
    }

    /**
     * The server drops a delta of 0 or one whose magnitude is above 20, so 20 and -20 pass but 21
     * does not.
     */
    public static void adjustTransferInterval(InteractionHand hand, BlockPos pos, Direction face, int delta) {
        channel.sendToServer(new AdjustTransferIntervalPacket(hand, pos, face, delta));
    }

    private record CycleModePacket(InteractionHand hand, boolean backwards) {
        private CycleModePacket(FriendlyByteBuf buffer) {
            this(buffer.m_130066_(InteractionHand.class), buffer.readBoolean());
        }

        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130068_(hand);
            buffer.writeBoolean(backwards);
        }

        private void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                ItemStack stack = player.m_21120_(hand);
                if (stack.m_41720_() == TheLinker.LINKER.get()) {
                    LinkerItem.cycleMode(player, stack, backwards);
                }
            }
            context.setPacketHandled(true);
        }
    }

    private record AdjustTransferIntervalPacket(InteractionHand hand, BlockPos pos,
                                                Direction face, int delta) {
        /**
         * The delta is sent as a plain int because encode uses writeInt, and the two calls must
         * stay paired.
         */
        private AdjustTransferIntervalPacket(FriendlyByteBuf buffer) {
            this(buffer.m_130066_(InteractionHand.class), buffer.m_130135_(),
                buffer.m_130066_(Direction.class), buffer.readInt());
        }

        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130068_(hand);
            buffer.m_130064_(pos);
            buffer.m_130068_(face);
            buffer.writeInt(delta);
        }

        private void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer player = context.getSender();
            // Rejects zero and out-of-range deltas before any ray trace is done; for example, a
            // delta of -5 passes and a delta of 25 is ignored.
            if (player != null && delta != 0 && Math.abs(delta) <= 20) {
                ItemStack stack = player.m_21120_(hand);
                // The client must actually be looking at the requested face within reach.
                HitResult hit = player.m_19907_(6.0, 1.0F, false);
                // Every check must pass. 36.0 is the square of the 6.0 ray length. Unlike
                // UsePacket, the ray hit must match both the position and the requested face.
                if (stack.m_41720_() == TheLinker.LINKER.get()
                        && player.m_9236_().m_46805_(pos)
                        && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 36.0
                        && hit instanceof BlockHitResult block
                        && block.m_82425_().equals(pos) && block.m_82434_() == face
                        && player.m_36204_(pos, face, stack)) {
                    // The node key is built from the player's level plus the requested position
                    // and face, and the change applies under the linker's current mode.
                    LinkManager.get(player.f_8924_).adjustTransferInterval(player,
                        LinkGroup.NodeKey.of(player.m_284548_(), pos, face), LinkerItem.getMode(stack), delta);
                }
            }
            context.setPacketHandled(true);
        }
    }

    private record UsePacket(InteractionHand hand, BlockPos pos, Direction face, boolean hasBlock,
                             boolean leftClick, int flags) {
        private UsePacket(FriendlyByteBuf buffer) {
            // Fields are read in the order encode writes them: hand, position, face, the two
            // booleans, then the flags.
            this(buffer.m_130066_(InteractionHand.class), buffer.m_130135_(), buffer.m_130066_(Direction.class),
                buffer.readBoolean(), buffer.readBoolean(), buffer.m_130242_());
        }

        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130068_(hand);
            buffer.m_130064_(pos);
            buffer.m_130068_(face);
            buffer.writeBoolean(hasBlock);
            buffer.writeBoolean(leftClick);
            buffer.m_130130_(flags);
        }

        private void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                ItemStack stack = player.m_21120_(hand);
                if (stack.m_41720_() == TheLinker.LINKER.get()) {
                    // Only block clicks are checked for distance, aim and the final player check.
                    // Air clicks go straight to the manager with the packet's position and face.
                    if (hasBlock) {
                        double distance = player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
                        HitResult hit = player.m_19907_(6.0, 1.0F, false);
                        // Only the block position must match the ray hit; the face is taken from
                        // the packet as sent.
                        boolean hitsRequestedBlock = hit instanceof BlockHitResult block && block.m_82425_().equals(pos);
                        if (distance <= 36.0 && hitsRequestedBlock && player.m_9236_().m_46805_(pos)
                                && player.m_36204_(pos, face, stack)) {
                            // After either handler runs, both the pending selection and the visual
                            // links are re-sent. The mode is read from the stack after the handler
                            // has run.
                            LinkManager manager = LinkManager.get(player.f_8924_);
                            if (leftClick) {
                                manager.handleLeftBlockUse(player, pos, face, stack, flags);
                            } else {
                                manager.handleBlockUse(player, pos, face, stack, flags);
                            }
                            manager.sendPendingSelection(player);
                            manager.sendVisualLinks(player, LinkerItem.getMode(stack));
                        }
                    } else {
                        // Air clicks go through the same follow-up as block clicks: both the
                        // pending selection and the visual links are sent back to the player.
                        LinkManager manager = LinkManager.get(player.f_8924_);
                        if (leftClick) {
                            manager.handleLeftAirUse(player, pos, face, stack, flags);
                        } else {
                            manager.handleAirUse(player, pos, face, stack, flags);
                        }
                        manager.sendPendingSelection(player);
                        manager.sendVisualLinks(player, LinkerItem.getMode(stack));
                    }
                }
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * Keeps at most the first 32 entries; for example, a filter with 40 entries is sent with count
     * 32, and its last 8 entries are dropped. Each string is limited to 256 characters.
     */
    private static void writeFilter(FriendlyByteBuf buffer, FilterSnapshot filter) {
        buffer.m_130068_(filter.rule());
        int count = Math.min(filter.entries().size(), 32);
        buffer.m_130130_(count);
        for (String entry : filter.entries().stream().limit(count).toList()) {
            buffer.m_130072_(entry, 256);
        }
    }

    /**
     * The count limit of 32 matches the cap applied by writeFilter, so a value above it can only
     * come from a malformed buffer, which is rejected.
     */
    private static FilterSnapshot readFilter(FriendlyByteBuf buffer) {
        LinkerFilter.Rule rule = buffer.m_130066_(LinkerFilter.Rule.class);
        int count = buffer.m_130242_();
        if (count < 0 || count > 32) {
            throw new IllegalArgumentException("Invalid visual filter count: " + count);
        }
        List<String> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(buffer.m_130136_(256));
        }
        return new FilterSnapshot(rule, entries);
    }

    /**
     * Checks the main hand first and then the off hand, and returns null when neither holds the
     * linker; with a linker in both hands, the main-hand stack is returned.
     */
    private static ItemStack linkerStack(ServerPlayer player) {
        if (player.m_21205_().m_41720_() == TheLinker.LINKER.get()) {
            return player.m_21205_();
        }
        if (player.m_21206_().m_41720_() == TheLinker.LINKER.get()) {
            return player.m_21206_();
        }
        return null;
    }
}
