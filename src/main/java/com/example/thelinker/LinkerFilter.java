/*
 * Decides whether an item, a fluid or a chemical may pass, using a rule and a set of ids. Each id
 * is prefixed with item:, fluid: or chemical:. With rule NONE or no entries everything passes;
 * WHITELIST passes only listed ids and BLACKLIST passes all others. Entries are added from a held
 * stack and written to or read from tags.
 */
package com.example.thelinker;

import com.example.thelinker.network.OptionalTransfers;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;

public final class LinkerFilter {
    public enum Rule { NONE, WHITELIST, BLACKLIST }

    private Rule rule = Rule.NONE;
    private final Set<String> entries = new LinkedHashSet<>();

    public Rule rule() {
        return this.rule;
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    public Set<String> entries() {
        // Returns an unmodifiable copy, so callers cannot change the filter through it.
        return Set.copyOf(this.entries);
    }

    public void clear() {
        this.entries.clear();
        this.rule = Rule.NONE;
    }

    public void setRule(Rule newRule) {
        this.rule = newRule;
        // A rule cannot be set while the filter has no entries; it stays NONE.
        if (this.entries.isEmpty()) this.rule = Rule.NONE;
    }

    public boolean addHeldItemForMode(ItemStack stack, LinkerMode mode) {
        // ENERGY and MANA return false at once and add nothing; any mode not handled below also
        // returns false.
        if (stack.m_41619_() || mode == LinkerMode.ENERGY || mode == LinkerMode.MANA) return false;
        if (mode == LinkerMode.ITEM) {
            this.entries.add("item:" + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
            return true;
        }
        if (mode == LinkerMode.FLUID) {
            // Adds an entry only when the stack holds a non-empty fluid, and returns false
            // otherwise.
            Optional<FluidStack> fluid = FluidUtil.getFluidContained(stack);
            if (fluid.isPresent() && !fluid.get().isEmpty()) {
                this.entries.add("fluid:" + BuiltInRegistries.f_257020_.m_7981_(fluid.get().getFluid()));
                return true;
            }
            return false;
        }
        if (mode == LinkerMode.CHEMICAL) {
            String chemical = OptionalTransfers.extractChemicalId(stack);
            if (chemical != null && !chemical.isEmpty()) {
                this.entries.add("chemical:" + chemical);
                return true;
            }
            return false;
        }
        return false;
    }

    public void addHeldItem(ItemStack stack) {
        if (stack.m_41619_()) return;
        // Unlike addHeldItemForMode this adds both ids: a fluid-holding stack gives a fluid: entry
        // and also an item: entry.
        Optional<FluidStack> fluid = FluidUtil.getFluidContained(stack);
        if (fluid.isPresent() && !fluid.get().isEmpty()) {
            this.entries.add("fluid:" + BuiltInRegistries.f_257020_.m_7981_(fluid.get().getFluid()));
        }
        this.entries.add("item:" + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
    }

    public boolean allows(ItemStack stack, FluidStack fluid) {
        if (this.rule == Rule.NONE || this.entries.isEmpty()) return true;
        boolean matches = false;
        // Either the item or the fluid matching counts as a match. A blacklist holding item:x
        // therefore blocks a stack of x even if its fluid is not listed.
        if (!stack.m_41619_()) matches |= this.entries.contains("item:" + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        if (fluid != null && !fluid.isEmpty()) matches |= this.entries.contains("fluid:" + BuiltInRegistries.f_257020_.m_7981_(fluid.getFluid()));
        return this.rule == Rule.WHITELIST ? matches : !matches;
    }

    public boolean allowsChemical(String chemical) {
        if (this.rule == Rule.NONE || this.entries.isEmpty()) return true;
        boolean matches = this.entries.contains("chemical:" + chemical);
        return this.rule == Rule.WHITELIST ? matches : !matches;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("rule", this.rule.name());
        ListTag list = new ListTag();
        this.entries.forEach(entry -> list.add(StringTag.m_129297_(entry)));
        tag.m_128365_("entries", list);
        return tag;
    }

    public static LinkerFilter load(CompoundTag tag) {
        LinkerFilter filter = new LinkerFilter();
        try {
            filter.rule = Rule.valueOf(tag.m_128461_("rule"));
        } catch (IllegalArgumentException ignored) {
            filter.rule = Rule.NONE;
        }
        ListTag list = tag.m_128437_("entries", 8);
        for (int i = 0; i < list.size(); ++i) {
            String entry = list.m_128778_(i);
            // Entries without a known prefix that still parse as a resource location are stored as
            // item entries, and other text is dropped.
            if (entry.startsWith("fluid:") || entry.startsWith("item:") || entry.startsWith("chemical:")) {
                filter.entries.add(entry);
            } else if (ResourceLocation.m_135820_(entry) != null) {
                filter.entries.add("item:" + ResourceLocation.m_135820_(entry));
            }
        }
        // Entries that were all dropped reset the rule to NONE, matching setRule.
        if (filter.entries.isEmpty()) filter.rule = Rule.NONE;
        return filter;
    }
}
