/*
 * Keeps every link group and each player's unfinished selection as saved world data. It turns
 * clicks with the linker item into link, relay, filter, area and removal edits, and runs the
 * transfers each tick. Right-click paths (handleAirUse to handleBlockUse) and left-click paths
 * (handleLeftAirUse to handleLeftBlockUse) read modifier bits from flags and a per-player
 * PendingSelection that lasts between clicks. Area operations take two clicks: the first stores
 * areaStart and the second calls completeAreaSelection. tick groups each group's connections by
 * non-relay source and mode, expands relay chains into routes, keeps the routes whose intervals
 * are due and hands their targets to NetworkUtils.transfer.
 */
package com.example.thelinker;

import com.example.thelinker.network.CreateKineticHelper;
import com.example.thelinker.network.LinkerNetwork;
import com.example.thelinker.network.NetworkUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One instance per server, reached through get. groups and pending are LinkedHashMaps, so saving,
 * lookups and tick all walk them in insertion order.
 */
public final class LinkManager extends SavedData {
    private static final String DATA_NAME = "thelinker_links";
    /**
     * Link groups keyed by their own id. Insertion order decides which group findGroup returns
     * first and the order in which tick visits groups.
     */
    private final Map<UUID, LinkGroup> groups = new LinkedHashMap<>();
    /**
     * Keyed by player UUID. An entry lasts across clicks and saves until a finishing click removes
     * or replaces it.
     */
    private final Map<UUID, PendingSelection> pending = new LinkedHashMap<>();
    /**
     * Used for the one-random-link choice in selectConnections and passed on to
     * NetworkUtils.transfer.
     */
    private final Random random = new Random();
    /**
     * Order value for the next new connection. load raises it above every stored order and
     * addConnections post-increments it, so orders grow as links are added.
     */
    private long connectionSequence;

    /**
     * Bit values tested against flags, e.g. flags 6 means Control and Alt are set with Shift off.
     */
    private static final class LinkerNetworkFlags {
        private static final int SHIFT = 1;
        private static final int CONTROL = 2;
        private static final int ALT = 4;
    }

    /**
     * NONE means no area is open. The other values say what the second corner click does in
     * completeAreaSelection.
     */
    private enum AreaOperation {
        NONE,
        SOURCES,
        TARGETS,
        REMOVE
    }

    /**
     * sources holds the selected nodes in click order, and collectingSources marks a
     * Control-started multi-source pick. areaOperation and areaStart describe an open area,
     * sourceRange marks sources that came from an area, and requiresSingleTarget blocks a Shift
     * target area until one plain target is clicked.
     */
    private record PendingSelection(List<LinkGroup.NodeKey> sources, boolean collectingSources,
                                    AreaOperation areaOperation, LinkGroup.NodeKey areaStart,
                                    boolean sourceRange, boolean requiresSingleTarget) {
        private PendingSelection(List<LinkGroup.NodeKey> sources, boolean collectingSources) {
            this(sources, collectingSources, AreaOperation.NONE, null, false, false);
        }

        private PendingSelection(List<LinkGroup.NodeKey> sources, boolean collectingSources, AreaOperation areaOperation,
                                 LinkGroup.NodeKey areaStart) {
            this(sources, collectingSources, areaOperation, areaStart, false, false);
        }

        /**
         * Copies sources, so later edits to the caller's list don't change the stored selection.
         * List.copyOf also rejects null elements, which is why load skips nodes that fail to load.
         */
        private PendingSelection {
            sources = List.copyOf(sources);
        }

        /**
         * Last selected source, or null when there are none, as in a pending remove area.
         */
        private LinkGroup.NodeKey previewNode() {
            return sources.isEmpty() ? null : sources.get(sources.size() - 1);
        }
    }

    /**
     * Fetches the instance saved under DATA_NAME from the server's saved-data storage, reading it
     * with load or creating an empty one.
     */
    public static LinkManager get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(LinkManager::load, LinkManager::new, DATA_NAME);
    }

    /**
     * Rebuilds groups first, then pending selections, from the layout that m_7176_ writes.
     */
    private static LinkManager load(CompoundTag tag) {
        LinkManager manager = new LinkManager();
        // 10 = compound tag type, 8 = string tag type
        ListTag groupTags = tag.m_128437_("groups", 10);
        for (int i = 0; i < groupTags.size(); i++) {
            LinkGroup group = LinkGroup.load(groupTags.m_128728_(i), manager.connectionSequence);
            manager.groups.put(group.id(), group);
            for (LinkGroup.Connection connection : group.connections()) {
                // Keeps connectionSequence one past the largest stored order, e.g. stored orders
                // 0, 4 and 7 leave it at 8.
                manager.connectionSequence = Math.max(manager.connectionSequence, connection.order() + 1L);
            }
        }

        ListTag pendingTags = tag.m_128437_("pending", 10);
        for (int i = 0; i < pendingTags.size(); i++) {
            CompoundTag entry = pendingTags.m_128728_(i);
            UUID player = entry.m_128342_("player");
            List<LinkGroup.NodeKey> sources = new ArrayList<>();
            ListTag savedSources = entry.m_128437_("sources", 10);
            for (int sourceIndex = 0; sourceIndex < savedSources.size(); sourceIndex++) {
                LinkGroup.NodeKey source = LinkGroup.NodeKey.load(savedSources.m_128728_(sourceIndex));
                if (source != null) {
                    sources.add(source);
                }
            }
            // When no entry of the "sources" list loads, a single "source" compound is tried
            // instead.
            if (sources.isEmpty()) {
                LinkGroup.NodeKey source = LinkGroup.NodeKey.load(entry.m_128469_("source"));
                if (source != null) {
                    sources.add(source);
                }
            }
            if (!sources.isEmpty()) {
                AreaOperation operation = AreaOperation.NONE;
                // A missing or unknown name falls back to NONE instead of failing the whole load.
                if (entry.m_128425_("areaOperation", 8)) {
                    try {
                        operation = AreaOperation.valueOf(entry.m_128461_("areaOperation"));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                LinkGroup.NodeKey areaStart = entry.m_128425_("areaStart", 10) ? LinkGroup.NodeKey.load(entry.m_128469_("areaStart")) : null;
                manager.pending.put(player, new PendingSelection(sources, entry.m_128471_("collectingSources"), operation,
                        areaStart, entry.m_128471_("sourceRange"), entry.m_128471_("requiresSingleTarget")));
            } else if (entry.m_128425_("areaStart", 10)) {
                LinkGroup.NodeKey areaStart = LinkGroup.NodeKey.load(entry.m_128469_("areaStart"));
                if (areaStart != null) {
                    AreaOperation operation = AreaOperation.REMOVE;
                    if (entry.m_128425_("areaOperation", 8)) {
                        try {
                            operation = AreaOperation.valueOf(entry.m_128461_("areaOperation"));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    manager.pending.put(player, new PendingSelection(List.of(), false, operation, areaStart));
                }
            }
        }
        return manager;
    }

    /**
     * Writes every group through LinkGroup.save and every pending selection. The operation is
     * stored by enum name so load can read it back with valueOf.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag groupTags = new ListTag();
        groups.values().forEach(group -> groupTags.add(group.save()));
        tag.m_128365_("groups", groupTags);

        ListTag pendingTags = new ListTag();
        pending.forEach((player, selection) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("player", player);
            entry.m_128379_("collectingSources", selection.collectingSources());
            entry.m_128359_("areaOperation", selection.areaOperation().name());
            entry.m_128379_("sourceRange", selection.sourceRange());
            entry.m_128379_("requiresSingleTarget", selection.requiresSingleTarget());
            // areaStart is left out when null, and load then restores null.
            if (selection.areaStart() != null) {
                entry.m_128365_("areaStart", selection.areaStart().save());
            }
            ListTag sources = new ListTag();
            selection.sources().forEach(source -> sources.add(source.save()));
            entry.m_128365_("sources", sources);
            pendingTags.add(entry);
        });
        tag.m_128365_("pending", pendingTags);
        return tag;
    }

    /**
     * Ray traces up to 6 blocks. A block hit uses that block and its face; otherwise the block at
     * the ray's end point is used, with a face computed from the negated look vector.
     */
    public void handleAirUse(ServerPlayer player, ItemStack held, int flags) {
        HitResult hit = player.m_19907_(6.0, 1.0F, false);
        if (hit instanceof BlockHitResult blockHit && blockHit.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos hitPos = blockHit.m_82425_();
            // Both the level guard and the player's use check on the position must pass, or the
            // click does nothing.
            if (!player.m_9236_().m_46805_(hitPos) || !player.m_36204_(hitPos, blockHit.m_82434_(), held)) {
                return;
            }
            handleBlockUse(player, hitPos, blockHit.m_82434_(), held, flags);
            return;
        }
        Vec3 look = player.m_20154_();
        Direction face = Direction.m_122366_(-look.f_82479_, -look.f_82480_, -look.f_82481_);
        BlockPos pos = BlockPos.m_274446_(hit.m_82450_());
        if (!player.m_9236_().m_46805_(pos) || !player.m_36204_(pos, face, held)) {
            return;
        }
        handleBlockUse(player, pos, face, held, flags);
    }

    /**
     * Overload for a position and face given as arguments. No ray trace bounds them, so
     * withinPlacementReach is checked as well.
     */
    public void handleAirUse(ServerPlayer player, BlockPos pos, Direction face, ItemStack held, int flags) {
        if (!player.m_9236_().m_46805_(pos) || !withinPlacementReach(player, pos) || !player.m_36204_(pos, face, held)) {
            return;
        }
        handleBlockUse(player, pos, face, held, flags);
    }

    /**
     * Squared distance from the eye to the nearest point of the unit block, limited to 6 blocks
     * (36 squared). Each axis gap is zero when the eye lies within the block's span. E.g. eye x
     * 10.5 and block x 3 give dx = 10.5 - 3 - 1 = 6.5, already beyond reach.
     */
    private boolean withinPlacementReach(ServerPlayer player, BlockPos pos) {
        Vec3 eye = player.m_146892_();
        double dx = Math.max(Math.max(pos.m_123341_() - eye.f_82479_, 0.0D), eye.f_82479_ - pos.m_123341_() - 1.0D);
        double dy = Math.max(Math.max(pos.m_123342_() - eye.f_82480_, 0.0D), eye.f_82480_ - pos.m_123342_() - 1.0D);
        double dz = Math.max(Math.max(pos.m_123343_() - eye.f_82481_, 0.0D), eye.f_82481_ - pos.m_123343_() - 1.0D);
        return dx * dx + dy * dy + dz * dz <= 36.0D;
    }

    /**
     * Left-click ray trace: starts from the end point and the reversed-look face, and replaces
     * both with the hit block and its face when a block is hit.
     */
    public void handleLeftAirUse(ServerPlayer player, ItemStack held, int flags) {
        HitResult hit = player.m_19907_(6.0, 1.0F, false);
        BlockPos pos = BlockPos.m_274446_(hit.m_82450_());
        Direction face = Direction.m_122366_(-player.m_20154_().f_82479_, -player.m_20154_().f_82480_, -player.m_20154_().f_82481_);
        if (hit instanceof BlockHitResult blockHit && blockHit.m_6662_() == HitResult.Type.BLOCK) {
            pos = blockHit.m_82425_();
            face = blockHit.m_82434_();
        }
        if (!player.m_9236_().m_46805_(pos) || !player.m_36204_(pos, face, held)) {
            return;
        }
        handleLeftBlockUse(player, pos, face, held, flags);
    }

    public void handleLeftAirUse(ServerPlayer player, BlockPos pos, Direction face, ItemStack held, int flags) {
        if (!player.m_9236_().m_46805_(pos) || !withinPlacementReach(player, pos) || !player.m_36204_(pos, face, held)) {
            return;
        }
        handleLeftBlockUse(player, pos, face, held, flags);
    }

    /**
     * Uses the main-hand item with no modifier flags.
     */
    public void handleLeftAirUse(ServerPlayer player) {
        handleLeftAirUse(player, player.m_21205_(), 0);
    }

    /**
     * Sends the pending nodes with their relay state, the area corner and the operation ordinal.
     * With no selection it sends an empty list, a null corner and NONE, so the client gets an
     * empty state.
     */
    public void sendPendingSelection(ServerPlayer player) {
        PendingSelection selection = pending.get(player.m_20148_());
        if (selection == null) {
            LinkerNetwork.sendPendingSelection(player, List.of(), null, AreaOperation.NONE.ordinal());
            return;
        }
        List<LinkerNetwork.PendingNode> nodes = new ArrayList<>();
        for (LinkGroup.NodeKey node : selection.sources()) {
            LinkGroup group = findGroup(node);
            nodes.add(new LinkerNetwork.PendingNode(node, group != null && group.isRelay(node)));
        }
        LinkerNetwork.sendPendingSelection(player, nodes, selection.areaStart(), selection.areaOperation().ordinal());
    }

    /**
     * Right-click state machine. The order of checks matters: offhand filter first, then starting
     * a Shift area, then finishing an open area, then picking a first node. After that it handles
     * adding to a Control multi-source pick, then area-source ranges, then the single-source
     * cases.
     */
    public void handleBlockUse(ServerPlayer player, BlockPos pos, Direction face, ItemStack held, int flags) {
        LinkerMode mode = LinkerItem.getMode(held);
        LinkGroup.NodeKey node = LinkGroup.NodeKey.of(player.m_284548_(), pos, face);
        boolean hasControl = (flags & LinkerNetworkFlags.CONTROL) != 0;
        boolean hasAlt = (flags & LinkerNetworkFlags.ALT) != 0;

        ItemStack offhand = player.m_21206_();
        // Control with a non-empty offhand on a node linked in this mode edits that node's filter
        // from the offhand item. ENERGY and MANA are excluded, and applyFilter refuses them too.
        if (!offhand.m_41619_() && mode != LinkerMode.ENERGY && mode != LinkerMode.MANA && hasControl && findGroup(node, mode) != null) {
            applyFilter(player, node, offhand, (flags & LinkerNetworkFlags.SHIFT) != 0, mode);
            return;
        }

        // Otherwise Shift starts an area. It selects targets when sources are already pending and
        // keeps those sources; otherwise it selects sources.
        if ((flags & LinkerNetworkFlags.SHIFT) != 0) {
            PendingSelection current = pending.get(player.m_20148_());
            // Area sources still waiting for their single target may not start a target area.
            if (current != null && current.requiresSingleTarget()) {
                LinkerMessages.send(player, "message.laziness.single_target_required", ChatFormatting.RED);
                return;
            }
            boolean hasSources = current != null && !current.sources().isEmpty();
            AreaOperation operation = hasSources ? AreaOperation.TARGETS : AreaOperation.SOURCES;
            List<LinkGroup.NodeKey> sources = current == null ? List.of() : current.sources();
            // The new selection keeps existing sources but resets collectingSources, sourceRange
            // and requiresSingleTarget to false.
            pending.put(player.m_20148_(), new PendingSelection(sources, false, operation, node));
            m_77762_();
            LinkerMessages.send(player, operation == AreaOperation.SOURCES ? "message.laziness.area_source_start"
                    : "message.laziness.area_target_start", ChatFormatting.WHITE);
            return;
        }

        PendingSelection areaSelection = pending.get(player.m_20148_());
        // Any open area is finished by this right-click, including a REMOVE area started by
        // left-click.
        if (areaSelection != null && areaSelection.areaOperation() != AreaOperation.NONE && areaSelection.areaStart() != null) {
            completeAreaSelection(player, node, held, flags, areaSelection);
            return;
        }

        PendingSelection selection = pending.get(player.m_20148_());
        LinkGroup.NodeKey sourceNode = selection == null ? null : selection.previewNode();
        // First node of a selection. Control on a node that is already a source in this mode
        // cycles its distribution instead of starting a selection.
        if (sourceNode == null) {
            if (hasControl && isLinkSource(node, mode)) {
                cycleDistribution(player, node, mode);
                return;
            }
            // Alt marks the node as a relay and makes it the pending source, so the next click
            // links from it.
            if (hasAlt) {
                markRelay(node);
                pending.put(player.m_20148_(), new PendingSelection(List.of(node), false));
                m_77762_();
                LinkerMessages.send(player, "message.laziness.relay_added", ChatFormatting.WHITE);
                return;
            }
            // Control starts a multi-source pick. collectingSources stays true while further
            // Control clicks add sources.
            if (hasControl) {
                pending.put(player.m_20148_(), new PendingSelection(List.of(node), true));
                m_77762_();
                LinkerMessages.send(player, "message.laziness.source_selected", ChatFormatting.WHITE);
                return;
            }
            pending.put(player.m_20148_(), new PendingSelection(List.of(node), false));
            m_77762_();
            LinkerMessages.send(player, "message.laziness.source_selected", ChatFormatting.WHITE);
            return;
        }

        if (selection.collectingSources()) {
            if (hasControl && !hasAlt) {
                // A node already in the list is not added again, but the player still gets the
                // "source added" message.
                if (!selection.sources().contains(node)) {
                    List<LinkGroup.NodeKey> sources = new ArrayList<>(selection.sources());
                    sources.add(node);
                    pending.put(player.m_20148_(), new PendingSelection(sources, true));
                    m_77762_();
                }
                LinkerMessages.send(player, "message.laziness.source_added", ChatFormatting.WHITE);
                return;
            }
            // Alt links every collected source to this node, then makes the relay the only pending
            // source, chaining the next link from it.
            if (hasAlt) {
                addConnections(selection.sources(), List.of(node), mode);
                markRelay(node);
                pending.put(player.m_20148_(), new PendingSelection(List.of(node), false));
                m_77762_();
                LinkerMessages.send(player, "message.laziness.relay_added", ChatFormatting.WHITE);
                return;
            }
            // A plain click links every collected source to this node and ends the selection.
            addConnections(selection.sources(), List.of(node), mode);
            pending.remove(player.m_20148_());
            m_77762_();
            LinkerMessages.send(player, "message.laziness.links_added_sources", ChatFormatting.GREEN, selection.sources().size(), mode.displayName());
            return;
        }

        // These sources came from an area and need exactly one target. Control, which would keep
        // the selection open, is refused.
        if (selection.sourceRange() && selection.requiresSingleTarget()) {
            if (hasControl) {
                LinkerMessages.send(player, "message.laziness.single_target_required", ChatFormatting.RED);
                return;
            }
            addConnections(selection.sources(), List.of(node), mode);
            if (hasAlt) {
                markRelay(node);
                pending.put(player.m_20148_(), new PendingSelection(List.of(node), false));
            } else {
                pending.remove(player.m_20148_());
            }
            m_77762_();
            LinkerMessages.send(player, hasAlt ? "message.laziness.relay_added" : "message.laziness.links_added", ChatFormatting.WHITE, mode.displayName());
            return;
        }
        // Area sources after their first target. Control keeps the same selection for more
        // targets, a plain click ends it, and Alt chains on from the new relay.
        if (selection.sourceRange()) {
            if (hasAlt) {
                addConnections(selection.sources(), List.of(node), mode);
                markRelay(node);
                pending.put(player.m_20148_(), new PendingSelection(List.of(node), false));
            } else {
                addConnections(selection.sources(), List.of(node), mode);
                if (hasControl) {
                    pending.put(player.m_20148_(), selection);
                } else {
                    pending.remove(player.m_20148_());
                }
            }
            m_77762_();
            LinkerMessages.send(player, hasAlt ? "message.laziness.relay_added" : "message.laziness.links_added", ChatFormatting.WHITE, mode.displayName());
            return;
        }
        // Single-source selection, using the last listed node. Alt chains through a relay, Control
        // links and keeps the source, and a plain click links and clears the selection.
        if (hasAlt) {
            addConnections(List.of(sourceNode), List.of(node), mode);
            markRelay(node);
            pending.put(player.m_20148_(), new PendingSelection(List.of(node), false));
            m_77762_();
            LinkerMessages.send(player, "message.laziness.relay_added", ChatFormatting.WHITE);
            return;
        }
        // pending is left as it is, so the same source stays selected for the next target.
        if (hasControl) {
            addConnections(List.of(sourceNode), List.of(node), mode);
            m_77762_();
            LinkerMessages.send(player, "message.laziness.links_added", ChatFormatting.WHITE, mode.displayName());
            return;
        }
        addConnections(List.of(sourceNode), List.of(node), mode);
        pending.remove(player.m_20148_());
        m_77762_();
        LinkerMessages.send(player, "message.laziness.links_added", ChatFormatting.WHITE, mode.displayName());
    }

    /**
     * Second corner of an area. Collects the nodes in the box between areaStart and this node,
     * then applies the stored operation. An empty region, e.g. from a different dimension or an
     * oversized box, cancels the selection.
     */
    private void completeAreaSelection(ServerPlayer player, LinkGroup.NodeKey end, ItemStack held, int flags, PendingSelection selection) {
        List<LinkGroup.NodeKey> region = nodesInArea(player, held, selection.areaStart(), end);
        if (region.isEmpty()) {
            pending.remove(player.m_20148_());
            m_77762_();
            LinkerMessages.send(player, "message.laziness.area_empty", ChatFormatting.RED);
            return;
        }

        LinkerMode mode = LinkerItem.getMode(held);
        boolean asRelay = (flags & LinkerNetworkFlags.ALT) != 0;
        switch (selection.areaOperation()) {
            case SOURCES -> {
                // With Alt the region's nodes are also marked as relays, though they are still
                // stored as pending sources.
                if (asRelay) {
                    region.forEach(this::markRelay);
                }
                // The region becomes the source list with sourceRange and requiresSingleTarget
                // set, so the next click must be one single target.
                pending.put(player.m_20148_(), new PendingSelection(region, false, AreaOperation.NONE, null, true, true));
                LinkerMessages.send(player, asRelay ? "message.laziness.area_relays_added"
                        : "message.laziness.area_sources_added", ChatFormatting.GREEN, region.size());
            }
            case TARGETS -> {
                // Links every pending source to every region node. E.g. 3 sources and a 4-node
                // region give up to 12 connections, fewer when some already exist.
                addConnections(selection.sources(), region, mode);
                if (asRelay) {
                    region.forEach(this::markRelay);
                    pending.put(player.m_20148_(), new PendingSelection(region, false));
                } else if (selection.sourceRange()) {
                    pending.put(player.m_20148_(), new PendingSelection(selection.sources(), false,
                            AreaOperation.NONE, null, true, false));
                } else {
                    pending.remove(player.m_20148_());
                }
                LinkerMessages.send(player, asRelay ? "message.laziness.area_target_relays_added"
                        : "message.laziness.area_targets_added", ChatFormatting.GREEN, region.size(), mode.displayName());
            }
            case REMOVE -> {
                int removed = 0;
                Set<LinkGroup.NodeKey> selected = new HashSet<>(region);
                // Iterates over a copy because groups that become empty are removed from the map
                // inside the loop.
                for (LinkGroup group : new ArrayList<>(groups.values())) {
                    removed += group.removeConnectionsAtNodes(selected, mode);
                    if (group.isEmpty()) {
                        groups.remove(group.id());
                    }
                }
                if (removed > 0) {
                    CreateKineticHelper.refresh();
                }
                pending.remove(player.m_20148_());
                LinkerMessages.send(player, "message.laziness.area_nodes_removed", ChatFormatting.WHITE, region.size(), removed);
            }
        }
        // Marks the data changed once after every branch of the switch, including a REMOVE that
        // removed nothing.
        m_77762_();
    }

    /**
     * Returns every loaded, usable position in the inclusive box between the corners, all with the
     * first corner's face. Returns empty when the corners or the player are in different
     * dimensions, or when the box holds more than 4096 blocks.
     */
    private List<LinkGroup.NodeKey> nodesInArea(ServerPlayer player, ItemStack held, LinkGroup.NodeKey start, LinkGroup.NodeKey end) {
        if (!start.dimension().equals(end.dimension())
                || !start.dimension().equals(player.m_284548_().m_46472_().m_135782_())) {
            return List.of();
        }

        int minX = Math.min(start.pos().m_123341_(), end.pos().m_123341_());
        int minY = Math.min(start.pos().m_123342_(), end.pos().m_123342_());
        int minZ = Math.min(start.pos().m_123343_(), end.pos().m_123343_());
        int maxX = Math.max(start.pos().m_123341_(), end.pos().m_123341_());
        int maxY = Math.max(start.pos().m_123342_(), end.pos().m_123342_());
        int maxZ = Math.max(start.pos().m_123343_(), end.pos().m_123343_());
        // Inclusive counts per axis in long math. Corners 0,0,0 and 15,15,15 give 16*16*16 = 4096,
        // which is still allowed; 17 on one axis gives 4352 and is refused.
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (volume > 4096L) {
            return List.of();
        }

        List<LinkGroup.NodeKey> nodes = new ArrayList<>((int) volume);
        ServerLevel level = player.m_284548_();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Each position must pass the same level guard and player use check as a
                    // single click, tested with the start corner's face.
                    if (level.m_46805_(pos) && player.m_36204_(pos, start.face(), held)) {
                        nodes.add(LinkGroup.NodeKey.of(level, pos, start.face()));
                    }
                }
            }
        }
        return nodes;
    }

    /**
     * Puts the node into its current group, or into a new empty group, then records it as a relay.
     * Kinetics refresh only when the node was not a relay before and already has a connection.
     */
    private void markRelay(LinkGroup.NodeKey node) {
        LinkGroup group = findGroup(node);
        if (group == null) {
            group = new LinkGroup(UUID.randomUUID());
            groups.put(group.id(), group);
        }
        boolean newlyMarked = !group.isRelay(node);
        boolean connected = group.connections().stream()
                .anyMatch(connection -> connection.source().equals(node) || connection.target().equals(node));
        group.markRelay(node);
        if (newlyMarked && connected) {
            CreateKineticHelper.refresh();
        }
    }

    /**
     * Left-click handling. Control with an offhand item clears a matching filter, Shift opens a
     * remove area, and a click while a remove area is open finishes it. Any other pending
     * selection is cancelled, and only with nothing pending are the node's links in the held mode
     * removed.
     */
    public void handleLeftBlockUse(ServerPlayer player, BlockPos pos, Direction face, ItemStack held, int flags) {
        LinkerMode mode = LinkerItem.getMode(held);
        LinkGroup.NodeKey node = LinkGroup.NodeKey.of(player.m_284548_(), pos, face);
        ItemStack offhand = player.m_21206_();

        if ((flags & LinkerNetworkFlags.CONTROL) != 0 && !offhand.m_41619_() && mode != LinkerMode.ENERGY && mode != LinkerMode.MANA) {
            LinkGroup group = findGroup(node, mode);
            if (group != null) {
                LinkerFilter filter = group.existingFilterFor(node, mode);
                // Shift picks the blacklist and no Shift the whitelist. A filter is cleared only
                // if its rule equals the chosen one, so plain Control never clears a blacklist.
                LinkerFilter.Rule rule = (flags & LinkerNetworkFlags.SHIFT) != 0 ? LinkerFilter.Rule.BLACKLIST
                        : LinkerFilter.Rule.WHITELIST;
                if (filter != null && filter.rule() == rule) {
                    filter.clear();
                    m_77762_();
                    LinkerMessages.send(player, rule == LinkerFilter.Rule.WHITELIST ? "message.laziness.whitelist_cleared"
                            : "message.laziness.blacklist_cleared", ChatFormatting.WHITE);
                } else {
                    LinkerMessages.send(player, "message.laziness.filter_not_set", ChatFormatting.RED);
                }
                return;
            }
        }

        if ((flags & LinkerNetworkFlags.SHIFT) != 0) {
            // Replaces any pending selection and drops its sources.
            pending.put(player.m_20148_(), new PendingSelection(List.of(), false, AreaOperation.REMOVE, node));
            m_77762_();
            LinkerMessages.send(player, "message.laziness.area_remove_start", ChatFormatting.WHITE);
            return;
        }

        PendingSelection selection = pending.get(player.m_20148_());
        // Areas started by right-click are not finished here; they reach the cancel branch below.
        if (selection != null && selection.areaOperation() == AreaOperation.REMOVE && selection.areaStart() != null) {
            completeAreaSelection(player, node, held, flags, selection);
            return;
        }
        if (selection != null) {
            pending.remove(player.m_20148_());
            m_77762_();
            LinkerMessages.send(player, "message.laziness.selection_cancelled", ChatFormatting.WHITE);
            return;
        }
        removeNode(player, node, mode, false);
    }

    /**
     * Removes the node's connections in the given mode, or in every mode when allModes makes it
     * pass null. Groups that become empty are dropped, and kinetics refresh if anything was
     * removed.
     */
    private boolean removeConnectionsAtNode(LinkGroup.NodeKey node, LinkerMode mode, boolean allModes) {
        boolean removed = false;
        for (LinkGroup group : new ArrayList<>(groups.values())) {
            removed |= group.removeConnectionsAtNode(node, allModes ? null : mode);
            if (group.isEmpty()) {
                groups.remove(group.id());
            }
        }

        if (removed) {
            CreateKineticHelper.refresh();
        }
        return removed;
    }

    /**
     * Adds the held item to the node's filter for this mode and sets the rule from blacklist. The
     * rule changes only when the item was accepted, and FLUID and CHEMICAL get their own failure
     * messages.
     */
    private void applyFilter(ServerPlayer player, LinkGroup.NodeKey node, ItemStack held, boolean blacklist, LinkerMode mode) {
        if (mode == LinkerMode.ENERGY || mode == LinkerMode.MANA) {
            return;
        }

        LinkGroup group = findGroup(node, mode);
        if (group == null) {
            LinkerMessages.send(player, "message.laziness.not_linked", ChatFormatting.RED);
            return;
        }
        // Changes go into the returned filter object itself, and the data is then marked changed.
        LinkerFilter filter = group.filterFor(node, mode);
        if (held.m_41619_()) {
            filter.clear();
            LinkerMessages.send(player, "message.laziness.filter_cleared", ChatFormatting.WHITE);
            m_77762_();
            return;
        }
        boolean updated = filter.addHeldItemForMode(held, mode);
        if (updated) {
            filter.setRule(blacklist ? LinkerFilter.Rule.BLACKLIST : LinkerFilter.Rule.WHITELIST);
            LinkerMessages.send(player, blacklist ? "message.laziness.blacklist_updated"
                    : "message.laziness.whitelist_updated", ChatFormatting.WHITE);
            m_77762_();
        } else if (mode == LinkerMode.FLUID) {
            LinkerMessages.send(player, "message.laziness.no_fluid_contained", ChatFormatting.RED);
        } else if (mode == LinkerMode.CHEMICAL) {
            LinkerMessages.send(player, "message.laziness.no_chemical_contained", ChatFormatting.RED);
        } else {
            LinkerMessages.send(player, "message.laziness.filter_not_set", ChatFormatting.RED);
        }
    }

    /**
     * Only a node with an outgoing connection in the held mode may cycle. The group returns the
     * new distribution, whose name is shown to the player.
     */
    private void cycleDistribution(ServerPlayer player, LinkGroup.NodeKey node, LinkerMode transferMode) {
        LinkGroup group = findGroup(node);
        if (group == null || group.connections().stream().noneMatch(link -> link.source().equals(node) && link.mode() == transferMode)) {
            LinkerMessages.send(player, "message.laziness.not_source", ChatFormatting.RED);
            return;
        }
        DistributionMode mode = group.cycleDistribution(node);
        m_77762_();
        LinkerMessages.send(player, "message.laziness.distribution", ChatFormatting.WHITE, mode.displayName());
    }

    /**
     * Sends a message only when something was removed; a null mode shows an empty name.
     */
    private void removeNode(ServerPlayer player, LinkGroup.NodeKey node, LinkerMode mode, boolean allModes) {
        boolean removed = removeConnectionsAtNode(node, mode, allModes);
        if (removed) {
            m_77762_();
            LinkerMessages.send(player, "message.laziness.mode_links_removed", ChatFormatting.WHITE,
                    mode == null ? Component.m_237113_("") : mode.displayName());
        }
    }

    /**
     * First group, in insertion order, whose node set holds the node, or null.
     */
    private LinkGroup findGroup(LinkGroup.NodeKey node) {
        for (LinkGroup group : groups.values()) {
            if (group.nodes().contains(node)) {
                return group;
            }
        }
        return null;
    }

    /**
     * First group with a connection in this mode that starts or ends at the node. Group membership
     * without such a connection doesn't count here.
     */
    private LinkGroup findGroup(LinkGroup.NodeKey node, LinkerMode mode) {
        for (LinkGroup group : groups.values()) {
            if (group.connections().stream().anyMatch(connection -> connection.mode() == mode
                    && (connection.source().equals(node) || connection.target().equals(node)))) {
                return group;
            }
        }
        return null;
    }

    /**
     * True if any group has a connection in this mode leaving the node.
     */
    private boolean isLinkSource(LinkGroup.NodeKey node, LinkerMode mode) {
        return groups.values().stream().anyMatch(group -> group.connections().stream()
                .anyMatch(connection -> connection.source().equals(node) && connection.mode() == mode));
    }

    /**
     * Changes the node's transfer interval by delta for each role it has in this mode, source and
     * target separately. The node must be in the player's dimension, loaded and within reach. E.g.
     * a source interval of 3 with delta 2 becomes 5, and with delta -10 it clamps to 1.
     */
    public void adjustTransferInterval(ServerPlayer player, LinkGroup.NodeKey node, LinkerMode mode, int delta) {
        if (!node.dimension().equals(player.m_284548_().m_46472_().m_135782_())
                || !player.m_284548_().m_46805_(node.pos()) || !withinPlacementReach(player, node.pos())) {
            return;
        }
        boolean source = false;
        boolean target = false;
        for (LinkGroup group : groups.values()) {
            for (LinkGroup.Connection connection : group.connections()) {
                if (connection.mode() != mode) {
                    continue;
                }
                source |= connection.source().equals(node);
                target |= connection.target().equals(node);
            }
        }
        if (!source && !target) {
            LinkerMessages.send(player, "message.laziness.not_linked", ChatFormatting.RED);
            return;
        }
        // Both current values are read first so the message can show the unchanged role as well. A
        // role the node lacks reads as 1, intervalFor's default.
        int sourceInterval = intervalFor(node, mode, true);
        int targetInterval = intervalFor(node, mode, false);
        if (source) {
            sourceInterval = setInterval(node, mode, true, sourceInterval + delta);
        }
        if (target) {
            targetInterval = setInterval(node, mode, false, targetInterval + delta);
        }
        m_77762_();
        String key = source && target ? "message.laziness.interval_both_changed"
                : source ? "message.laziness.interval_source_changed" : "message.laziness.interval_target_changed";
        LinkerMessages.send(player, key, ChatFormatting.WHITE, mode.displayName(), sourceInterval, targetInterval);
    }

    /**
     * Interval from the first group where the node has that role in this mode, or 1 when there is
     * none.
     */
    private int intervalFor(LinkGroup.NodeKey node, LinkerMode mode, boolean source) {
        for (LinkGroup group : groups.values()) {
            if (group.connections().stream().anyMatch(connection -> connection.mode() == mode
                    && (source ? connection.source().equals(node) : connection.target().equals(node)))) {
                return group.transferIntervalFor(node, mode, source);
            }
        }
        return 1;
    }

    /**
     * Clamps to 1..20 ticks, e.g. 25 becomes 20 and 0 becomes 1, and writes the value into every
     * group where the node has the role.
     */
    private int setInterval(LinkGroup.NodeKey node, LinkerMode mode, boolean source, int interval) {
        int clamped = Math.max(1, Math.min(20, interval));
        for (LinkGroup group : groups.values()) {
            boolean hasRole = group.connections().stream().anyMatch(connection -> connection.mode() == mode
                    && (source ? connection.source().equals(node) : connection.target().equals(node)));
            if (hasRole) {
                group.setTransferInterval(node, mode, source, clamped);
            }
        }
        return clamped;
    }

    /**
     * Links each source to each target in the mode. Ungrouped sources share one new group, and a
     * target in another group has that group absorbed into the source's group and removed. A link
     * that matches in source, target and mode is skipped, and kinetics refresh only if some link
     * was added.
     */
    private void addConnections(List<LinkGroup.NodeKey> sources, List<LinkGroup.NodeKey> targets, LinkerMode mode) {
        LinkGroup newGroup = null;
        boolean changed = false;
        for (LinkGroup.NodeKey source : sources) {
            LinkGroup group = findGroup(source);
            if (group == null) {
                if (newGroup == null) {
                    newGroup = new LinkGroup(UUID.randomUUID());
                    groups.put(newGroup.id(), newGroup);
                }
                group = newGroup;
            }
            for (LinkGroup.NodeKey target : targets) {
                LinkGroup targetGroup = findGroup(target);
                if (targetGroup != null && targetGroup != group) {
                    group.absorb(targetGroup);
                    groups.remove(targetGroup.id());
                }
                boolean exists = group.connections().stream()
                        .anyMatch(conn -> conn.source().equals(source) && conn.target().equals(target) && conn.mode() == mode);
                if (!exists) {
                    group.addConnection(source, target, mode, connectionSequence++);
                    changed = true;
                }
            }
        }

        if (changed) {
            CreateKineticHelper.refresh();
        }
    }

    /**
     * Sends every connection of every group, each with relay flags and filter snapshots for both
     * ends. mode is passed to the client as given.
     */
    public void sendVisualLinks(ServerPlayer player, LinkerMode mode) {
        List<LinkerNetwork.VisualLink> visuals = new ArrayList<>();
        for (LinkGroup group : groups.values()) {
            for (LinkGroup.Connection connection : group.connections()) {
                visuals.add(new LinkerNetwork.VisualLink(connection.source(), connection.target(),
                        connection.mode(), group.isRelay(connection.source()), group.isRelay(connection.target()),
                        filterSnapshot(group.existingFilterFor(connection.source(), connection.mode())),
                        filterSnapshot(group.existingFilterFor(connection.target(), connection.mode()))));
            }
        }
        LinkerNetwork.sendVisualLinks(player, mode, visuals);
    }

    /**
     * A missing filter becomes rule NONE with no entries. Entries are copied, so later filter
     * edits don't alter the sent data.
     */
    private static LinkerNetwork.FilterSnapshot filterSnapshot(LinkerFilter filter) {
        return filter == null ? new LinkerNetwork.FilterSnapshot(LinkerFilter.Rule.NONE, List.of())
                : new LinkerNetwork.FilterSnapshot(filter.rule(), List.copyOf(filter.entries()));
    }

    /**
     * Relay-sourced connections are skipped as starting points and are reached only through
     * routes. Sources whose level is missing or whose position isn't loaded are passed over.
     */
    public void tick(MinecraftServer server) {
        CreateKineticHelper.beginTick();
        List<List<LinkGroup.NodeKey>> kineticPaths = new ArrayList<>();
        long gameTime = server.m_129783_().m_46467_();
        for (LinkGroup group : groups.values()) {
            Map<SourceMode, List<LinkGroup.NodeKey>> targetsBySource = new LinkedHashMap<>();
            for (LinkGroup.Connection connection : group.connections()) {
                if (group.isRelay(connection.source())) {
                    continue;
                }
                targetsBySource.computeIfAbsent(new SourceMode(connection.source(), connection.mode()), key -> new ArrayList<>())
                        .add(connection.target());
            }
            for (Map.Entry<SourceMode, List<LinkGroup.NodeKey>> entry : targetsBySource.entrySet()) {
                LinkGroup.NodeKey source = entry.getKey().source();
                ServerLevel sourceLevel = levelFor(server, source);
                if (sourceLevel == null || !sourceLevel.m_46805_(source.pos())) {
                    continue;
                }
                List<ResolvedTransfer> transfers = resolveTransferTargets(server, group, source, entry.getKey().mode(), new LinkedHashSet<>(), new ArrayList<>(List.of(source)));
                if (entry.getKey().mode() == LinkerMode.ENERGY) {
                    // ENERGY routes go to the kinetic helper every tick, whether or not they are
                    // due.
                    transfers.forEach(transfer -> kineticPaths.add(transfer.route()));
                }
                List<ResolvedTransfer> due = transfers.stream()
                        .filter(transfer -> routeIntervalsDue(transfer.route(), entry.getKey().mode(), gameTime))
                        .toList();
                List<NetworkUtils.Target> dueTargets = due.stream().map(ResolvedTransfer::target).toList();
                // Each source and relay on a due route steps its own cursor once, whatever the others do.
                due.stream().flatMap(transfer -> transfer.route().subList(0, transfer.route().size() - 1).stream())
                        .distinct().forEach(group::advanceCursor);
                // resolveTransferTargets already picked the links by each node's cursor, so the
                // transfer gets no cursor value of its own.
                if (!dueTargets.isEmpty()) {
                    // Level, position, face, distribution and source filter come from the route's
                    // first node. Each target carries the relay and target filters collected by
                    // resolveTransferTargets.
                    NetworkUtils.transfer(sourceLevel, source.pos(), source.face(), dueTargets, group.distributionFor(source),
                            entry.getKey().mode(), group.filterFor(source, entry.getKey().mode()), 0L, random);
                }
            }
        }
        CreateKineticHelper.endTick(server, kineticPaths);
    }

    /**
     * For a route [S, R, T], S is checked as a source, R as both target and source, and T only as
     * a target. Any failed check holds back the whole route this tick.
     */
    private boolean routeIntervalsDue(List<LinkGroup.NodeKey> route, LinkerMode mode, long gameTime) {
        for (int index = 0; index < route.size(); index++) {
            LinkGroup.NodeKey node = route.get(index);
            if (index > 0 && !intervalDue(node, mode, false, gameTime)) {
                return false;
            }
            if (index < route.size() - 1 && !intervalDue(node, mode, true, gameTime)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Due when the game time is a multiple of the interval, e.g. interval 4 fires at ticks 8 and
     * 12 but not 9. floorMod keeps negative times in range.
     */
    private boolean intervalDue(LinkGroup.NodeKey node, LinkerMode mode, boolean source, long gameTime) {
        int interval = intervalFor(node, mode, source);
        return Math.floorMod(gameTime, interval) == 0;
    }

    /**
     * Depth-first expansion from source. Picks links by the node's distribution and cursor,
     * follows relay targets recursively, and returns one ResolvedTransfer per loaded final target
     * with its route from the start. path holds the nodes on the current chain, so a loop back to
     * one of them yields nothing.
     */
    private List<ResolvedTransfer> resolveTransferTargets(MinecraftServer server, LinkGroup group, LinkGroup.NodeKey source,
                                                          LinkerMode mode, Set<LinkGroup.NodeKey> path,
                                                          List<LinkGroup.NodeKey> route) {
        if (!path.add(source)) {
            return List.of();
        }

        List<LinkGroup.Connection> outgoing = group.connections().stream()
                .filter(link -> link.mode() == mode && link.source().equals(source))
                .toList();
        List<LinkGroup.Connection> selected = selectConnections(outgoing, group.distributionFor(source), group.cursorFor(source));
        List<ResolvedTransfer> result = new ArrayList<>();
        for (LinkGroup.Connection link : selected) {
            LinkGroup.NodeKey target = link.target();
            List<LinkGroup.NodeKey> nextRoute = new ArrayList<>(route);
            nextRoute.add(target);
            if (group.isRelay(target)) {
                // Each branch gets its own copy of path, so sibling branches can still reach
                // shared nodes and only cycles within one chain are cut. Relay filters go in
                // front, e.g. S to R1 to R2 to T gives filters R1, R2, T.
                for (ResolvedTransfer resolved : resolveTransferTargets(server, group, target, mode, new LinkedHashSet<>(path), nextRoute)) {
                    List<LinkerFilter> filters = new ArrayList<>();
                    filters.add(group.filterFor(target, mode));
                    filters.addAll(resolved.target().filters());
                    result.add(new ResolvedTransfer(resolved.target().withFilters(filters), resolved.route()));
                }
                continue;
            }

            // Targets whose level is missing or whose position isn't loaded are dropped; relay
            // targets are not checked this way.
            ServerLevel level = levelFor(server, target);
            if (level != null && level.m_46805_(target.pos())) {
                result.add(new ResolvedTransfer(new NetworkUtils.Target(level, target.pos(), target.face(),
                        List.of(group.filterFor(target, mode))), nextRoute));
            }
        }
        return result;
    }

    /**
     * ROUND_ROBIN returns every link and SEQUENTIAL the one at cursor mod count, e.g. cursor 5
     * over 3 links picks index 2. Any other mode returns one random link.
     */
    private List<LinkGroup.Connection> selectConnections(List<LinkGroup.Connection> links, DistributionMode mode, long cursor) {
        if (links.isEmpty() || mode == DistributionMode.ROUND_ROBIN) {
            return links;
        }
        if (mode == DistributionMode.SEQUENTIAL) {
            return List.of(links.get(Math.floorMod(cursor, links.size())));
        }
        return List.of(links.get(random.nextInt(links.size())));
    }

    /**
     * Grouping key that keeps one source's targets in different modes apart.
     */
    private record SourceMode(LinkGroup.NodeKey source, LinkerMode mode) {
    }

    /**
     * route runs from the original source through any relays to the target. It drives the interval
     * checks, the cursor steps and the kinetic paths.
     */
    private record ResolvedTransfer(NetworkUtils.Target target, List<LinkGroup.NodeKey> route) {
    }

    /**
     * Looks up the server level for the node's dimension id. The result can be null, and callers
     * check for that.
     */
    private static ServerLevel levelFor(MinecraftServer server, LinkGroup.NodeKey node) {
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, node.dimension());
        return server.m_129880_(key);
    }
}
