/*
 * Unit tests of LinkGroup's in-memory bookkeeping without a game world. They build groups from
 * fixed node keys and check that removing connections prunes settings that no remaining connection
 * uses, that absorbing another group merges connections while keeping the group's own settings on
 * conflict, that save followed by load reproduces the group, and that load turns tags written in
 * an older layout into connections with modes and orders.
 */
package com.example.thelinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.thelinker.LinkGroup.Connection;
import com.example.thelinker.LinkGroup.NodeKey;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class LinkGroupTest {
    /**
     * The nodes differ only in x; all share the overworld and the north face.
     */
    private static final NodeKey A = node(1), B = node(2), C = node(3), D = node(4), X = node(9);

    private static NodeKey node(int x) {
        return new NodeKey(new ResourceLocation("minecraft", "overworld"), new BlockPos(x, 64, -x), Direction.NORTH);
    }

    /**
     * Builds a connection tag with only source and target and no mode or order, as the older
     * layout holds.
     */
    private static CompoundTag link(NodeKey source, NodeKey target) {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("source", source.save());
        tag.m_128365_("target", target.save());
        return tag;
    }

    @Test
    void removalPrunesWhatNoConnectionReferences() {
        LinkGroup group = new LinkGroup(UUID.randomUUID());
        group.addConnection(A, B, LinkerMode.ITEM);
        group.addConnection(B, C, LinkerMode.FLUID);
        group.markRelay(X);
        group.cycleDistribution(A);
        group.cycleDistribution(B);
        group.filterFor(A, LinkerMode.ITEM);
        group.filterFor(B, LinkerMode.ITEM);
        group.filterFor(B, LinkerMode.FLUID);
        group.setTransferInterval(B, LinkerMode.FLUID, true, 5);
        group.setTransferInterval(C, LinkerMode.FLUID, true, 5);
        group.setTransferInterval(C, LinkerMode.FLUID, false, 5);

        // A has no Fluid connection, so nothing is removed, and the relay X is still present
        // afterward.
        assertFalse(group.removeConnectionsAtNode(A, LinkerMode.FLUID));
        assertTrue(group.isRelay(X));
        assertTrue(group.removeConnectionsAtNode(A, LinkerMode.ITEM));
        // Only B and C remain, in the order the connections list them.
        assertEquals(List.of(B, C), List.copyOf(group.nodes()));
        // X was in no connection, and it is pruned once a removal actually happens.
        assertFalse(group.isRelay(X));
        assertNull(group.existingFilterFor(A, LinkerMode.ITEM));
        // B's Item filter goes, since B is left only in a Fluid connection, while its Fluid filter
        // stays.
        assertNull(group.existingFilterFor(B, LinkerMode.ITEM));
        assertNotNull(group.existingFilterFor(B, LinkerMode.FLUID));
        // A's distribution reads back as the default; B, still a source of B to C, keeps its
        // Sequential setting.
        assertEquals(DistributionMode.ROUND_ROBIN, group.distributionFor(A));
        assertEquals(DistributionMode.SEQUENTIAL, group.distributionFor(B));
        assertEquals(5, group.transferIntervalFor(B, LinkerMode.FLUID, true));
        // The true interval at C reads back as the default 1 while the false one stays 5; B, the
        // source of B to C, keeps its true interval.
        assertEquals(1, group.transferIntervalFor(C, LinkerMode.FLUID, true));
        assertEquals(5, group.transferIntervalFor(C, LinkerMode.FLUID, false));
    }

    @Test
    void absorbMergesAndKeepsOwnSettingsOnConflict() {
        LinkGroup group = new LinkGroup(UUID.randomUUID());
        group.addConnection(A, B, LinkerMode.ITEM);
        group.cycleDistribution(A);
        LinkerFilter own = group.filterFor(A, LinkerMode.ITEM);
        group.nextCursor();
        LinkGroup other = new LinkGroup(UUID.randomUUID());
        other.addConnection(A, B, LinkerMode.ITEM);
        other.addConnection(C, D, LinkerMode.FLUID);
        other.markRelay(C);
        other.cycleDistribution(A);
        other.cycleDistribution(A);
        other.cycleDistribution(C);
        other.filterFor(A, LinkerMode.ITEM);
        LinkerFilter theirs = other.filterFor(C, LinkerMode.FLUID);
        other.setTransferInterval(D, LinkerMode.FLUID, false, 4);
        for (int i = 0; i < 5; i++) other.nextCursor();

        group.absorb(other);
        // The duplicate A to B connection is kept once; C to D is appended with the next order, 1.
        assertEquals(List.of(new Connection(A, B, LinkerMode.ITEM, 0), new Connection(C, D, LinkerMode.FLUID, 1)), group.connections());
        assertEquals(Set.of(A, B, C, D), group.nodes());
        assertTrue(group.isRelay(C));
        // On conflict the group's own Sequential wins over the other's Random for A; C, which only
        // the other group set, keeps its value.
        assertEquals(DistributionMode.SEQUENTIAL, group.distributionFor(A));
        assertEquals(DistributionMode.SEQUENTIAL, group.distributionFor(C));
        assertSame(own, group.existingFilterFor(A, LinkerMode.ITEM));
        assertSame(theirs, group.existingFilterFor(C, LinkerMode.FLUID));
        assertEquals(4, group.transferIntervalFor(D, LinkerMode.FLUID, false));
        // The group had drawn one cursor and the other five; after absorbing, the next one
        // returned is 5, not a value that continues from the group's 1.
        assertEquals(5, group.nextCursor());
    }

    @Test
    void saveAndLoadKeepEverything() {
        LinkGroup group = new LinkGroup(UUID.randomUUID());
        group.addConnection(A, B, LinkerMode.ITEM);
        group.addConnection(A, C, LinkerMode.FLUID);
        group.markRelay(B);
        group.cycleDistribution(A);
        // Two cycles from round robin give Random.
        group.cycleDistribution(A);
        LinkerFilter filter = group.filterFor(B, LinkerMode.ITEM);
        filter.addHeldItem(new ItemStack(Items.BUCKET));
        filter.setRule(LinkerFilter.Rule.WHITELIST);
        group.setTransferInterval(C, LinkerMode.FLUID, false, 7);
        for (int i = 0; i < 3; i++) group.nextCursor();
        group.advanceCursor(B);

        CompoundTag saved = group.save();
        LinkGroup loaded = LinkGroup.load(saved);
        // Saving the loaded group produces a tag equal to the first one, so nothing is dropped in
        // the round trip.
        assertEquals(saved, loaded.save());
        assertEquals(group.id(), loaded.id());
        assertEquals(group.connections(), loaded.connections());
        assertTrue(loaded.isRelay(B));
        assertEquals(DistributionMode.RANDOM, loaded.distributionFor(A));
        assertFalse(loaded.existingFilterFor(B, LinkerMode.ITEM).allows(new ItemStack(Items.LAVA_BUCKET), null));
        assertEquals(7, loaded.transferIntervalFor(C, LinkerMode.FLUID, false));
        assertEquals(4, loaded.cursorFor(B));
        // Three calls to nextCursor returned 0, 1 and 2, so the next one after loading is 3.
        assertEquals(3, loaded.nextCursor());
    }

    @Test
    void loadReadsOlderData() {
        CompoundTag tag = new CompoundTag();
        ListTag modes = new ListTag();
        CompoundTag mode = A.save();
        // In the older layout a node's transfer mode is stored in a separate list, not on its
        // connections.
        mode.m_128359_("mode", "FLUID");
        modes.add(mode);
        tag.m_128365_("transferModes", modes);
        ListTag connections = new ListTag();
        connections.add(link(A, B));
        CompoundTag ordered = link(B, C);
        ordered.m_128359_("mode", "ITEM");
        ordered.m_128356_("order", 7);
        connections.add(ordered);
        connections.add(link(C, D));
        tag.m_128365_("connections", connections);
        LinkerFilter filter = new LinkerFilter();
        filter.addHeldItem(new ItemStack(Items.BUCKET));
        filter.setRule(LinkerFilter.Rule.WHITELIST);
        ListTag filters = new ListTag();
        for (NodeKey node : List.of(B, X)) {
            CompoundTag filterTag = node.save();
            filterTag.m_128365_("filter", filter.save());
            filters.add(filterTag);
        }
        tag.m_128365_("filters", filters);

        // The second argument is the order given to the first connection that has none.
        LinkGroup loaded = LinkGroup.load(tag, 5);
        assertEquals(List.of(new Connection(A, B, LinkerMode.FLUID, 5), new Connection(B, C, LinkerMode.ITEM, 7),
                new Connection(C, D, LinkerMode.ITEM, 8)), loaded.connections());
        assertEquals(Set.of(A, B, C, D), loaded.nodes());
        LinkerFilter fluid = loaded.existingFilterFor(B, LinkerMode.FLUID);
        LinkerFilter item = loaded.existingFilterFor(B, LinkerMode.ITEM);
        // A filter stored by node alone is copied for each mode at that node, as separate objects.
        assertNotSame(fluid, item);
        assertEquals(LinkerFilter.Rule.WHITELIST, fluid.rule());
        assertEquals(filter.entries(), item.entries());
        // X is in no connection, yet its older filter is still loaded under Item.
        assertNotNull(loaded.existingFilterFor(X, LinkerMode.ITEM));
    }
}
