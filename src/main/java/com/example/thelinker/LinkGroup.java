/*
 * Keeps one group of linked block faces: the directed connections between them, each tagged with a
 * LinkerMode and an ordering number, and per-node settings for relays, distribution mode, rotation
 * cursors, filters and transfer intervals. Connections drive the rest of the state. Adding a
 * connection registers both ends as nodes and gives the source a default distribution entry, and
 * every removal ends in pruneDisconnectedState, which drops nodes and settings that no remaining
 * connection supports. absorb merges another group into this one, keeping this group's value on
 * any shared key. save and load write and read the whole state as tags, and load also accepts
 * older layouts that lack per-connection modes, orders or filter modes.
 */
package com.example.thelinker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class LinkGroup {
    private final UUID id;

    /**
     * A node is one face of one block in one dimension, so two faces of the same block are
     * separate nodes.
     */
    public record NodeKey(ResourceLocation dimension, BlockPos pos, Direction face) {
        /**
         * Writes the dimension as text, the position and the face by name under three fixed keys,
         * which load reads back.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("dimension", this.dimension.toString());
            tag.m_128356_("pos", this.pos.m_121878_());
            tag.m_128359_("face", this.face.m_122433_());
            return tag;
        }

        /**
         * Returns null when the dimension text cannot be parsed, and callers skip such nodes.
         */
        public static NodeKey load(CompoundTag tag) {
            ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
            // Face falls back to UP when the key is missing, has another type, or names no
            // direction.
            Direction face = Direction.UP;
            if (tag.m_128425_("face", 8)) {
                Direction loadedFace = Direction.m_122402_(tag.m_128461_("face"));
                if (loadedFace != null) face = loadedFace;
            }
            return dimension == null ? null : new NodeKey(dimension, BlockPos.m_122022_(tag.m_128454_("pos")), face);
        }

        public static NodeKey of(Level level, BlockPos pos, Direction face) {
            return new NodeKey(level.m_46472_().m_135782_(), pos.m_7949_(), face);
        }
    }

    /**
     * order ranks connections by creation, and latestConnectionAtNode uses it to pick the newest.
     */
    public record Connection(NodeKey source, NodeKey target, LinkerMode mode, long order) {
        public Connection(NodeKey source, NodeKey target, LinkerMode mode) {
            // The default order -1 sits below every order the three-argument addConnection hands
            // out, which start at 0.
            this(source, target, mode, -1L);
        }
    }

    /**
     * Filters are kept per node and mode, so one face can filter items and fluids separately.
     */
    private record FilterKey(NodeKey node, LinkerMode mode) {}
    /**
     * source tells whether the interval applies where the node sends or where it receives, so one
     * face can carry both.
     */
    private record IntervalKey(NodeKey node, LinkerMode mode, boolean source) {}

    private final Set<NodeKey> nodes = new LinkedHashSet<>();
    /**
     * A subset of nodes; markRelay adds to both sets.
     */
    private final Set<NodeKey> relayNodes = new LinkedHashSet<>();
    private final List<Connection> connections = new ArrayList<>();
    private final Map<NodeKey, DistributionMode> distribution = new LinkedHashMap<>();
    private final Map<FilterKey, LinkerFilter> filters = new LinkedHashMap<>();
    /**
     * Only intervals other than the default of 1 are stored.
     */
    private final Map<IntervalKey, Integer> transferIntervals = new LinkedHashMap<>();
    /**
     * Group-wide counter, handed out by nextCursor and used as the starting value of any node
     * without its own cursor.
     */
    private long cursor;
    /**
     * Per-node cursors, created lazily by advanceCursor.
     */
    private final Map<NodeKey, Long> cursors = new LinkedHashMap<>();

    public LinkGroup(UUID id) {
        this.id = id;
    }

    public UUID id() {
        return this.id;
    }

    public List<Connection> connections() {
        return this.connections;
    }

    public Set<NodeKey> nodes() {
        return this.nodes;
    }

    public boolean isRelay(NodeKey node) {
        return this.relayNodes.contains(node);
    }

    /**
     * A relay gets a ROUND_ROBIN distribution entry unless it already has one. With no connection
     * touching it, the next prune removes it again.
     */
    public void markRelay(NodeKey node) {
        this.nodes.add(node);
        this.relayNodes.add(node);
        this.distribution.putIfAbsent(node, DistributionMode.ROUND_ROBIN);
    }

    /**
     * Returns the current value and then increments it, so the first call on a new group returns
     * 0.
     */
    public long nextCursor() {
        return this.cursor++;
    }

    /**
     * A node's own cursor, which starts at the group's counter and steps once each time its
     * transfer is due, so each source and relay takes its links in turn.
     */
    public long cursorFor(NodeKey node) {
        return this.cursors.getOrDefault(node, this.cursor);
    }

    public void advanceCursor(NodeKey node) {
        // The first call on a node copies the group counter plus one: with cursor 5 and no entry,
        // the node's cursor becomes 6, then 7 on the next call.
        this.cursors.put(node, this.cursorFor(node) + 1L);
    }

    public DistributionMode distributionFor(NodeKey source) {
        return this.distribution.getOrDefault(source, DistributionMode.ROUND_ROBIN);
    }

    /**
     * Stores the mode that follows the current one; a source without an entry starts from
     * ROUND_ROBIN.
     */
    public DistributionMode cycleDistribution(NodeKey source) {
        DistributionMode next = this.distributionFor(source).next();
        this.distribution.put(source, next);
        return next;
    }

    public LinkerFilter filterFor(NodeKey node, LinkerMode mode) {
        // Creates and stores an empty filter on first access, so even a read through this method
        // leaves an entry that save writes out.
        return this.filters.computeIfAbsent(new FilterKey(node, mode), ignored -> new LinkerFilter());
    }

    public LinkerFilter existingFilterFor(NodeKey node, LinkerMode mode) {
        // Returns null when no filter exists, without creating one.
        return this.filters.get(new FilterKey(node, mode));
    }

    public int transferIntervalFor(NodeKey node, LinkerMode mode, boolean source) {
        // Missing keys mean an interval of 1.
        return this.transferIntervals.getOrDefault(new IntervalKey(node, mode, source), 1);
    }

    public int setTransferInterval(NodeKey node, LinkerMode mode, boolean source, int interval) {
        // Clamps to 1..20: 35 becomes 20, and 0 or a negative value becomes 1.
        int clamped = Math.max(1, Math.min(20, interval));
        IntervalKey key = new IntervalKey(node, mode, source);
        // Storing 1 removes the key, which keeps the map holding only non-default values.
        if (clamped == 1) this.transferIntervals.remove(key);
        else this.transferIntervals.put(key, clamped);
        return clamped;
    }

    public void addConnection(NodeKey source, NodeKey target, LinkerMode mode) {
        // The new order is one past the highest existing order: with orders 0 and 3 the new one
        // gets 4, and an empty list gives 0. Duplicate connections are not checked.
        long nextOrder = this.connections.stream().mapToLong(Connection::order).max().orElse(-1L) + 1L;
        this.addConnection(source, target, mode, nextOrder);
    }

    public void addConnection(NodeKey source, NodeKey target, LinkerMode mode, long order) {
        this.nodes.add(source);
        this.nodes.add(target);
        this.connections.add(new Connection(source, target, mode, order));
        // putIfAbsent keeps a distribution mode the source already has.
        this.distribution.putIfAbsent(source, DistributionMode.ROUND_ROBIN);
    }

    public boolean removeNode(NodeKey node, LinkerMode mode) {
        return this.removeConnectionsAtNode(node, mode);
    }

    /**
     * Looks at both ends of each connection with the given mode and returns the one with the
     * highest order, or null when none touches the node.
     */
    public Connection latestConnectionAtNode(NodeKey node, LinkerMode mode) {
        return this.connections.stream()
                .filter(connection -> connection.mode() == mode && (connection.source().equals(node) || connection.target().equals(node)))
                .max(Comparator.comparingLong(Connection::order))
                .orElse(null);
    }

    public boolean removeConnection(Connection connection) {
        // Record equality compares source, target, mode and order, so only a connection equal in
        // all four is removed.
        if (!this.connections.remove(connection)) return false;
        this.pruneDisconnectedState();
        return true;
    }

    public boolean removeConnectionsBetween(NodeKey source, NodeKey target, LinkerMode mode) {
        int previousSize = this.connections.size();
        this.connections.removeIf(connection -> connection.mode() == mode && connection.source().equals(source) && connection.target().equals(target));
        if (this.connections.size() == previousSize) return false;
        this.pruneDisconnectedState();
        return true;
    }

    public boolean removeConnectionsAtNode(NodeKey node, LinkerMode mode) {
        int previousSize = this.connections.size();
        // A null mode removes connections of every mode at the node.
        this.connections.removeIf(connection -> (mode == null || connection.mode() == mode) && (connection.source().equals(node) || connection.target().equals(node)));
        if (this.connections.size() == previousSize) return false;
        this.pruneDisconnectedState();
        return true;
    }

    /**
     * Returns how many connections were removed and prunes only when at least one was.
     */
    public int removeConnectionsAtNodes(Set<NodeKey> selectedNodes, LinkerMode mode) {
        int previousSize = this.connections.size();
        this.connections.removeIf(connection -> (mode == null || connection.mode() == mode) && (selectedNodes.contains(connection.source()) || selectedNodes.contains(connection.target())));
        int removed = previousSize - this.connections.size();
        if (removed > 0) this.pruneDisconnectedState();
        return removed;
    }

    /**
     * Rebuilds the support sets from the remaining connections and trims every other collection to
     * them.
     */
    private void pruneDisconnectedState() {
        Set<NodeKey> connected = new LinkedHashSet<>();
        Set<NodeKey> connectedSources = new LinkedHashSet<>();
        Set<FilterKey> activeFilters = new LinkedHashSet<>();
        Set<IntervalKey> activeIntervals = new LinkedHashSet<>();
        for (Connection connection : this.connections) {
            connected.add(connection.source());
            connected.add(connection.target());
            connectedSources.add(connection.source());
            activeFilters.add(new FilterKey(connection.source(), connection.mode()));
            activeFilters.add(new FilterKey(connection.target(), connection.mode()));
            activeIntervals.add(new IntervalKey(connection.source(), connection.mode(), true));
            activeIntervals.add(new IntervalKey(connection.target(), connection.mode(), false));
        }
        // Nodes are rebuilt from scratch, so a node kept only through markRelay disappears here.
        this.nodes.clear();
        this.nodes.addAll(connected);
        this.relayNodes.retainAll(connected);
        // A filter survives only if its node still has a connection in that mode, at either end.
        this.filters.keySet().retainAll(activeFilters);
        // Intervals are matched by role as well: a source interval needs the node as a source in
        // that mode, and a receiving interval needs it as a target.
        this.transferIntervals.keySet().retainAll(activeIntervals);
        // Distribution entries and cursors are kept only for nodes that still act as a source. A
        // relay that is only a target loses its entry and reads ROUND_ROBIN again.
        this.distribution.keySet().retainAll(connectedSources);
        this.cursors.keySet().retainAll(connectedSources);
    }

    public boolean hasConnection(NodeKey node, LinkerMode mode) {
        return this.connections.stream().anyMatch(connection -> connection.mode() == mode && (connection.source().equals(node) || connection.target().equals(node)));
    }

    /**
     * Emptiness depends only on connections, not on nodes or settings.
     */
    public boolean isEmpty() {
        return this.connections.isEmpty();
    }

    /**
     * Merging into itself returns at once, since iterating its own connections while adding to
     * them would be unsafe.
     */
    public void absorb(LinkGroup other) {
        if (other == this) return;
        this.nodes.addAll(other.nodes);
        this.relayNodes.addAll(other.relayNodes);
        for (Connection connection : other.connections) {
            // Skips connections equal in source, target, mode and order. One with the same ends
            // but a different order is still added.
            if (!this.connections.contains(connection)) this.connections.add(connection);
        }
        other.distribution.forEach(this.distribution::putIfAbsent);
        // The filter object itself is put, not a copy, so both groups then hold the same filter.
        other.filters.forEach((key, filter) -> this.filters.putIfAbsent(key, filter));
        other.transferIntervals.forEach(this.transferIntervals::putIfAbsent);
        other.cursors.forEach(this.cursors::putIfAbsent);
        // The group counter takes the larger of the two, so it does not move backwards after a
        // merge.
        this.cursor = Math.max(this.cursor, other.cursor);
    }

    /**
     * Lists are written in insertion order, since all collections are linked or array based.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", this.id);
        tag.m_128356_("cursor", this.cursor);
        ListTag nodeTags = new ListTag();
        this.nodes.forEach(node -> nodeTags.add(node.save()));
        tag.m_128365_("nodes", nodeTags);
        ListTag relayTags = new ListTag();
        this.relayNodes.forEach(relayNode -> relayTags.add(relayNode.save()));
        tag.m_128365_("relays", relayTags);
        ListTag connectionTags = new ListTag();
        for (Connection connection : this.connections) {
            CompoundTag connectionTag = new CompoundTag();
            connectionTag.m_128365_("source", connection.source().save());
            connectionTag.m_128365_("target", connection.target().save());
            connectionTag.m_128359_("mode", connection.mode().name());
            connectionTag.m_128356_("order", connection.order());
            connectionTags.add(connectionTag);
        }
        tag.m_128365_("connections", connectionTags);
        ListTag distributionTags = new ListTag();
        this.distribution.forEach((node, mode) -> {
            CompoundTag modeTag = node.save();
            modeTag.m_128359_("mode", mode.name());
            // Each distribution entry also carries its node's cursor, so a node without its own
            // cursor saves the group counter and reads it back as its own.
            modeTag.m_128356_("cursor", this.cursorFor(node));
            distributionTags.add(modeTag);
        });
        tag.m_128365_("distribution", distributionTags);
        ListTag filterTags = new ListTag();
        this.filters.forEach((key, filter) -> {
            CompoundTag filterTag = key.node().save();
            filterTag.m_128359_("linkerMode", key.mode().name());
            filterTag.m_128365_("filter", filter.save());
            filterTags.add(filterTag);
        });
        tag.m_128365_("filters", filterTags);
        ListTag intervalTags = new ListTag();
        this.transferIntervals.forEach((key, interval) -> {
            CompoundTag intervalTag = key.node().save();
            intervalTag.m_128359_("mode", key.mode().name());
            intervalTag.m_128379_("source", key.source());
            intervalTag.m_128405_("interval", interval);
            intervalTags.add(intervalTag);
        });
        tag.m_128365_("transferIntervals", intervalTags);
        return tag;
    }

    public static LinkGroup load(CompoundTag tag) {
        return load(tag, 0L);
    }

    /**
     * legacyOrderBase supplies orders for saved connections that have none.
     */
    public static LinkGroup load(CompoundTag tag, long legacyOrderBase) {
        LinkGroup group = new LinkGroup(tag.m_128342_("id"));
        group.cursor = tag.m_128454_("cursor");
        ListTag nodeTags = tag.m_128437_("nodes", 10);
        for (int i = 0; i < nodeTags.size(); ++i) {
            NodeKey node = NodeKey.load(nodeTags.m_128728_(i));
            if (node != null) group.nodes.add(node);
        }
        ListTag relayTags = tag.m_128437_("relays", 10);
        for (int i = 0; i < relayTags.size(); ++i) {
            NodeKey relayNode = NodeKey.load(relayTags.m_128728_(i));
            if (relayNode != null) group.relayNodes.add(relayNode);
        }

        // Older saves stored one mode per source node instead of per connection
        Map<NodeKey, LinkerMode> legacyTransferModes = new LinkedHashMap<>();
        ListTag legacyTransferModeTags = tag.m_128437_("transferModes", 10);
        for (int i = 0; i < legacyTransferModeTags.size(); ++i) {
            CompoundTag modeTag = legacyTransferModeTags.m_128728_(i);
            NodeKey node = NodeKey.load(modeTag);
            try {
                // Unknown mode names are skipped, leaving those sources without a legacy mode.
                if (node != null) legacyTransferModes.put(node, LinkerMode.valueOf(modeTag.m_128461_("mode")));
            } catch (IllegalArgumentException ignored) {
            }
        }
        ListTag connectionTags = tag.m_128437_("connections", 10);
        // fallbackOrder starts at the base and always stays above every order seen so far.
        long fallbackOrder = legacyOrderBase;
        for (int i = 0; i < connectionTags.size(); ++i) {
            CompoundTag connectionTag = connectionTags.m_128728_(i);
            NodeKey source = NodeKey.load(connectionTag.m_128469_("source"));
            NodeKey target = NodeKey.load(connectionTag.m_128469_("target"));
            if (source == null || target == null) continue;
            // A connection's own mode wins. Otherwise the legacy per-source mode applies, and
            // otherwise ITEM. An unknown name keeps the earlier choice.
            LinkerMode mode = legacyTransferModes.getOrDefault(source, LinkerMode.ITEM);
            if (connectionTag.m_128425_("mode", 8)) {
                try {
                    mode = LinkerMode.valueOf(connectionTag.m_128461_("mode"));
                } catch (IllegalArgumentException ignored) {
                }
            }
            // With base 10, a connection without an order gets 10. A following one saved with
            // order 3 leaves fallbackOrder at max(11, 4) = 11, so the next connection without an
            // order gets 11.
            long order = connectionTag.m_128425_("order", 4) ? connectionTag.m_128454_("order") : fallbackOrder;
            // Goes through addConnection so nodes and default distribution entries for sources are
            // filled in. The distribution list read below then overwrites those defaults.
            group.addConnection(source, target, mode, order);
            fallbackOrder = Math.max(fallbackOrder + 1L, order + 1L);
        }
        group.cursor = tag.m_128454_("cursor");
        ListTag distributionTags = tag.m_128437_("distribution", 10);
        for (int i = 0; i < distributionTags.size(); ++i) {
            CompoundTag modeTag = distributionTags.m_128728_(i);
            NodeKey node = NodeKey.load(modeTag);
            try {
                if (node != null) group.distribution.put(node, DistributionMode.valueOf(modeTag.m_128461_("mode")));
                // An unknown distribution name throws before this line runs, so that node's cursor
                // is dropped as well.
                if (node != null && modeTag.m_128425_("cursor", 4)) group.cursors.put(node, modeTag.m_128454_("cursor"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        ListTag filterTags = tag.m_128437_("filters", 10);
        for (int i = 0; i < filterTags.size(); ++i) {
            CompoundTag filterTag = filterTags.m_128728_(i);
            NodeKey node = NodeKey.load(filterTag);
            if (node != null && filterTag.m_128425_("filter", 10)) {
                LinkerFilter filter = LinkerFilter.load(filterTag.m_128469_("filter"));
                // Filters saved with a mode key map to that mode, and an unknown mode name falls
                // back to ITEM.
                if (filterTag.m_128425_("linkerMode", 8)) {
                    try {
                        group.filters.put(new FilterKey(node, LinkerMode.valueOf(filterTag.m_128461_("linkerMode"))), filter);
                    } catch (IllegalArgumentException ignored) {
                        group.filters.put(new FilterKey(node, LinkerMode.ITEM), filter);
                    }
                } else {
                    // Older filters had no mode, so the filter is given to every mode the node's
                    // connections use, which is why connections are loaded first. A node with no
                    // connections gets ITEM.
                    Set<LinkerMode> nodeModes = new LinkedHashSet<>();
                    for (Connection connection : group.connections) {
                        if (!connection.source().equals(node) && !connection.target().equals(node)) continue;
                        nodeModes.add(connection.mode());
                    }
                    if (nodeModes.isEmpty()) nodeModes.add(LinkerMode.ITEM);
                    for (LinkerMode mode : nodeModes) {
                        // Each mode gets its own copy through a save and load round trip, so
                        // editing one mode's filter leaves the others unchanged.
                        group.filters.put(new FilterKey(node, mode), LinkerFilter.load(filter.save()));
                    }
                }
            }
        }
        ListTag intervalTags = tag.m_128437_("transferIntervals", 10);
        for (int i = 0; i < intervalTags.size(); ++i) {
            CompoundTag intervalTag = intervalTags.m_128728_(i);
            NodeKey node = NodeKey.load(intervalTag);
            try {
                if (node != null) {
                    LinkerMode mode = LinkerMode.valueOf(intervalTag.m_128461_("mode"));
                    int interval = intervalTag.m_128451_("interval");
                    // Only 2..20 is kept; 1 is the default and never stored, and anything outside
                    // the range is dropped.
                    if (interval > 1 && interval <= 20) group.transferIntervals.put(new IntervalKey(node, mode, intervalTag.m_128471_("source")), interval);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return group;
    }
}
