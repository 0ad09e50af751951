/*
 * Unit tests of LinkerFilter's rules and its tag format. A helper probes one filter with three
 * item and fluid pairs, and the tests check how whitelist, blacklist and none treat them, that a
 * rule falls back to none when there are no entries, and that load keeps saved filters while
 * normalising bare ids.
 */
package com.example.thelinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import org.junit.jupiter.api.Test;

class LinkerFilterTest {
    private static boolean[] allowed(LinkerFilter filter) {
        // The probes are a water bucket alone, water fluid with an empty item, and an empty bucket
        // holding lava.
        return new boolean[] {
                filter.allows(new ItemStack(Items.WATER_BUCKET), null),
                filter.allows(ItemStack.EMPTY, new FluidStack(Fluids.WATER, 1000)),
                filter.allows(new ItemStack(Items.BUCKET), new FluidStack(Fluids.LAVA, 1000))
        };
    }

    @Test
    void rulesMatchOnEitherItemOrFluid() {
        LinkerFilter filter = new LinkerFilter();
        filter.addHeldItem(new ItemStack(Items.WATER_BUCKET));
        filter.setRule(LinkerFilter.Rule.WHITELIST);
        // A whitelist built from a water bucket admits both the bucket and plain water, since a
        // match on either the item or the fluid counts; the lava bucket matches neither.
        assertEquals("[true, true, false]", Arrays.toString(allowed(filter)));
        filter.setRule(LinkerFilter.Rule.BLACKLIST);
        assertEquals("[false, false, true]", Arrays.toString(allowed(filter)));
        filter.setRule(LinkerFilter.Rule.NONE);
        assertEquals("[true, true, true]", Arrays.toString(allowed(filter)));
    }

    @Test
    void ruleFallsBackToNoneWithoutEntries() {
        LinkerFilter filter = new LinkerFilter();
        filter.setRule(LinkerFilter.Rule.WHITELIST);
        assertEquals(LinkerFilter.Rule.NONE, filter.rule());
        assertTrue(filter.allows(new ItemStack(Items.BUCKET), new FluidStack(Fluids.LAVA, 1000)));

        CompoundTag tag = new CompoundTag();
        tag.m_128359_("rule", "BLACKLIST");
        // A blacklist loaded with no entries also becomes none.
        assertEquals(LinkerFilter.Rule.NONE, LinkerFilter.load(tag).rule());
    }

    @Test
    void loadKeepsSavedFilterAndPrefixesBareIds() {
        LinkerFilter filter = new LinkerFilter();
        filter.addHeldItem(new ItemStack(Items.WATER_BUCKET));
        filter.setRule(LinkerFilter.Rule.BLACKLIST);
        LinkerFilter loaded = LinkerFilter.load(filter.save());
        assertEquals(LinkerFilter.Rule.BLACKLIST, loaded.rule());
        assertEquals(filter.entries(), loaded.entries());

        CompoundTag tag = new CompoundTag();
        tag.m_128359_("rule", "WHITELIST");
        ListTag entries = new ListTag();
        entries.add(StringTag.m_129297_("bucket"));
        entries.add(StringTag.m_129297_("fluid:minecraft:water"));
        entries.add(StringTag.m_129297_("Not An Id"));
        tag.m_128365_("entries", entries);
        loaded = LinkerFilter.load(tag);
        // "bucket" gains the item prefix and the minecraft namespace, the prefixed fluid id is
        // kept as given, and "Not An Id" is dropped.
        assertEquals(Set.of("item:minecraft:bucket", "fluid:minecraft:water"), loaded.entries());
    }
}
