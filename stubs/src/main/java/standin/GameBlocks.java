// Stand-in host: the game's own blocks (stone, chest, tank, cell) and the place command's table of block kinds,
// which the other mods' stand-ins add to. The word `output` makes a block like a machine's output: its handler
// takes nothing in, while `put` still fills it.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

public final class GameBlocks {
    public interface Placer {
        void place(Level level, BlockPos pos, List<String> args);
    }

    public static final Map<String, Placer> KINDS = new LinkedHashMap<>();

    static {
        KINDS.put("stone", (level, pos, args) -> level.setBlock(pos, state("stone"), null));
        KINDS.put("chest", (level, pos, args) -> level.setBlock(pos, state("chest"), new Chest(pos, state("chest"), args.contains("output"))));
        KINDS.put("tank", (level, pos, args) -> level.setBlock(pos, state("tank"), new Tank(pos, state("tank"), capacity(args, 16000), args.contains("output"))));
        KINDS.put("cell", (level, pos, args) -> level.setBlock(pos, state("cell"), new Cell(pos, state("cell"), capacity(args, 100000), args.contains("output"))));
    }

    private GameBlocks() {
    }

    public static BlockState state(String name) {
        // Each call builds a new Block, so two stone states hold different Block objects, unlike
        // the game, where each block is one registered instance.
        return new BlockState(new Block(name), Map.of());
    }

    public static int capacity(List<String> args, int fallback) {
        return args.isEmpty() || args.get(0).equals("output") ? fallback : Integer.parseInt(args.get(0));
    }

    static <T> LazyOptional<T> offer(Capability<T> wanted, Capability<?> offered, Supplier<?> handler) {
        @SuppressWarnings("unchecked") Supplier<T> typed = (Supplier<T>) handler;
        return wanted == offered ? LazyOptional.of(typed) : LazyOptional.empty();
    }

    public static ResourceLocation id(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) {
            throw new IllegalArgumentException("bad id " + id);
        }
        return location;
    }

    public static final class Chest extends BlockEntity implements IItemHandler, Contents {
        private final ItemStack[] slots = new ItemStack[27];
        private final boolean output;

        public Chest(BlockPos pos, BlockState state, boolean output) {
            super(pos, state);
            this.output = output;
            java.util.Arrays.fill(slots, ItemStack.EMPTY);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            return offer(capability, ForgeCapabilities.ITEM_HANDLER, () -> this);
        }

        @Override
        public int getSlots() {
            return slots.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return slots[slot];
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return output ? stack : store(slot, stack, simulate);
        }

        private ItemStack store(int slot, ItemStack stack, boolean simulate) {
            ItemStack present = slots[slot];
            if (stack.m_41619_() || !present.m_41619_() && !ItemStack.isSameItemSameTags(present, stack)) {
                return stack;
            }
            int room = stack.getMaxStackSize() - present.m_41613_();
            int moved = Math.min(room, stack.m_41613_());
            if (moved <= 0) {
                return stack;
            }
            if (!simulate) {
                ItemStack merged = stack.m_41777_();
                merged.m_41764_(present.m_41613_() + moved);
                slots[slot] = merged;
            }
            ItemStack rest = stack.m_41777_();
            rest.m_41774_(moved);
            return rest.m_41619_() ? ItemStack.EMPTY : rest;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack present = slots[slot];
            int moved = Math.min(amount, present.m_41613_());
            if (moved <= 0) {
                return ItemStack.EMPTY;
            }
            ItemStack taken = present.m_41777_();
            taken.m_41764_(moved);
            if (!simulate) {
                ItemStack rest = present.m_41777_();
                rest.m_41774_(moved);
                slots[slot] = rest.m_41619_() ? ItemStack.EMPTY : rest;
            }
            return taken;
        }

        @Override
        public void put(String kind, String id, long amount) {
            if (!kind.equals("item") || !BuiltInRegistries.f_257033_.containsKey(id(id))) {
                throw new IllegalArgumentException("a chest takes a known item");
            }
            ItemStack rest = new ItemStack(BuiltInRegistries.f_257033_.get(id(id)), (int) amount);
            for (int slot = 0; slot < slots.length; slot++) {
                rest = store(slot, rest, false);
            }
        }

        @Override
        public String show() {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (ItemStack stack : slots) {
                if (!stack.m_41619_()) {
                    counts.merge(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString(), stack.m_41613_(), Integer::sum);
                }
            }
            List<String> parts = new ArrayList<>();
            counts.forEach((item, count) -> parts.add(count + " " + item));
            return "chest: " + (parts.isEmpty() ? "empty" : String.join(", ", parts));
        }
    }

    public static final class Tank extends BlockEntity implements IFluidHandler, Contents {
        private final int capacity;
        private final boolean output;
        private FluidStack fluid = FluidStack.EMPTY;

        public Tank(BlockPos pos, BlockState state, int capacity, boolean output) {
            super(pos, state);
            this.capacity = capacity;
            this.output = output;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            return offer(capability, ForgeCapabilities.FLUID_HANDLER, () -> this);
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return fluid;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            return output ? 0 : store(resource, action);
        }

        private int store(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || !fluid.isEmpty() && !fluid.isFluidEqual(resource)) {
                return 0;
            }
            int filled = Math.min(capacity - fluid.getAmount(), resource.getAmount());
            if (action == FluidAction.EXECUTE && filled > 0) {
                fluid = new FluidStack(resource, fluid.getAmount() + filled);
            }
            return filled;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return fluid.isFluidEqual(resource) ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            int drained = Math.min(maxDrain, fluid.getAmount());
            if (drained <= 0) {
                return FluidStack.EMPTY;
            }
            FluidStack out = new FluidStack(fluid, drained);
            if (action == FluidAction.EXECUTE) {
                fluid = new FluidStack(fluid, fluid.getAmount() - drained);
            }
            return out;
        }

        @Override
        public void put(String kind, String id, long amount) {
            if (!kind.equals("fluid") || !BuiltInRegistries.f_257020_.containsKey(id(id))) {
                throw new IllegalArgumentException("a tank takes a known fluid");
            }
            store(new FluidStack(BuiltInRegistries.f_257020_.get(id(id)), (int) amount), FluidAction.EXECUTE);
        }

        @Override
        public String show() {
            return "tank: " + (fluid.isEmpty() ? "empty" : fluid.getAmount() + " mB " + BuiltInRegistries.f_257020_.m_7981_(fluid.getFluid()))
                    + " of " + capacity;
        }
    }

    public static final class Cell extends BlockEntity implements IEnergyStorage, Contents {
        private final int capacity;
        private final boolean output;
        private int energy;

        public Cell(BlockPos pos, BlockState state, int capacity, boolean output) {
            super(pos, state);
            this.capacity = capacity;
            this.output = output;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            return offer(capability, ForgeCapabilities.ENERGY, () -> this);
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return output ? 0 : store(maxReceive, simulate);
        }

        private int store(int maxReceive, boolean simulate) {
            // No per-call transfer limit applies, unlike Forge's EnergyStorage, which also caps
            // each call at its maxReceive or maxExtract rate.
            int received = Math.max(0, Math.min(capacity - energy, maxReceive));
            if (!simulate) {
                energy += received;
            }
            return received;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            int extracted = Math.max(0, Math.min(energy, maxExtract));
            if (!simulate) {
                energy -= extracted;
            }
            return extracted;
        }

        @Override
        public void put(String kind, String id, long amount) {
            if (!kind.equals("energy")) {
                throw new IllegalArgumentException("a cell takes energy");
            }
            store((int) amount, false);
        }

        @Override
        public String show() {
            return "cell: " + energy + " FE of " + capacity;
        }
    }
}
