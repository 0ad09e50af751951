// Stand-in host: the game's AE2 and Refined Storage blocks, each a one-block grid or network over its own storage.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import com.refinedmods.refinedstorage.api.network.INetwork;
import com.refinedmods.refinedstorage.api.network.node.INetworkNode;
import com.refinedmods.refinedstorage.api.network.node.INetworkNodeProxy;
import com.refinedmods.refinedstorage.api.storage.cache.IStorageCache;
import com.refinedmods.refinedstorage.api.util.Action;
import com.refinedmods.refinedstorage.api.util.IStackList;
import com.refinedmods.refinedstorage.api.util.StackListEntry;
import com.refinedmods.refinedstorage.capability.NetworkNodeProxyCapability;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.ModList;

/**
 * Stands in for the AE2 ME interface and controller and the Refined Storage interface, and
 * registers each one as a placeable block kind under both mods' ids. Placement reads an optional
 * capacity, which defaults to 1,000,000, and an off word that leaves the block inactive. In the
 * real mods a grid or network spans many connected blocks and storage cells. Here each block is
 * its own node, its own grid or network, and its own storage, and items and fluids share one
 * count.
 */
public final class StorageBlocks {
    private StorageBlocks() {
    }

    static void register() {
        ModList.get().add("ae2");
        ModList.get().add("refinedstorage");
        kind("me_interface", "inactive", MeInterface::new);
        kind("me_controller", "inactive", MeController::new);
        kind("rs_interface", "off", RsInterface::new);
    }

    /** `place X Y Z NAME [CAPACITY] [OFFWORD]`. */
    private static void kind(String name, String offWord, BiFunction<BlockPos, BlockState, Storage> maker) {
        GameBlocks.KINDS.put(name, (level, pos, args) -> {
            Storage storage = maker.apply(pos, GameBlocks.state(name));
            List<String> capacity = args.stream().filter(arg -> !arg.equals(offWord)).toList();
            storage.capacity = capacity.isEmpty() ? 1_000_000 : Long.parseLong(capacity.get(0));
            storage.on = !args.contains(offWord);
            level.setBlock(pos, storage.m_58900_(), storage);
        });
    }

    /** Items and fluids, each kind kept under a copy of the stack it came in, all within one capacity. */
    public abstract static class Storage extends BlockEntity implements Contents {
        final Map<Object, Long> amounts = new LinkedHashMap<>();
        private long capacity;
        boolean on;

        Storage(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        private Object kind(Object stack) {
            for (Object kind : amounts.keySet()) {
                if (kind instanceof ItemStack held ? stack instanceof ItemStack item && ItemStack.isSameItemSameTags(held, item)
                        : stack instanceof FluidStack fluid && ((FluidStack) kind).isFluidEqual(fluid)) {
                    return kind;
                }
            }
            return null;
        }

        long count(Object stack) {
            return amounts.getOrDefault(kind(stack), 0L);
        }

        long insert(Object stack, long amount, boolean simulate) {
            long moved = Math.max(0, Math.min(amount, capacity - amounts.values().stream().mapToLong(Long::longValue).sum()));
            if (!simulate && moved > 0) {
                Object kind = kind(stack);
                amounts.merge(kind != null ? kind : stack instanceof ItemStack item ? item.m_41777_() : ((FluidStack) stack).copy(), moved, Long::sum);
            }
            return moved;
        }

        long extract(Object stack, long amount, boolean simulate) {
            Object kind = kind(stack);
            long moved = Math.max(0, Math.min(amount, count(stack)));
            if (!simulate && moved > 0) {
                amounts.compute(kind, (key, held) -> held == moved ? null : held - moved);
            }
            return moved;
        }

        @Override
        public void put(String kind, String id, long amount) {
            if (kind.equals("item") && BuiltInRegistries.f_257033_.containsKey(GameBlocks.id(id))) {
                insert(new ItemStack(BuiltInRegistries.f_257033_.get(GameBlocks.id(id))), amount, false);
            } else if (kind.equals("fluid") && BuiltInRegistries.f_257020_.containsKey(GameBlocks.id(id))) {
                insert(new FluidStack(BuiltInRegistries.f_257020_.get(GameBlocks.id(id)), 1), amount, false);
            } else {
                throw new IllegalArgumentException("a storage takes a known item or fluid");
            }
        }

        @Override
        public String show() {
            List<String> parts = new ArrayList<>();
            amounts.forEach((kind, amount) -> parts.add(kind instanceof ItemStack item
                    ? amount + " " + BuiltInRegistries.f_257033_.m_7981_(item.m_41720_())
                    : amount + " mB " + BuiltInRegistries.f_257020_.m_7981_(((FluidStack) kind).getFluid())));
            return m_58900_().m_60734_().getName() + ": " + (parts.isEmpty() ? "empty" : String.join(", ", parts)) + " of " + capacity;
        }
    }

    /** The block is its own grid node, grid, storage service and inventory. */
    public abstract static class MeBlock extends Storage implements IGridNode, IGrid, IStorageService, MEStorage {
        MeBlock(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        @Override
        public boolean isActive() {
            // In AE2 a node's activity follows its power and channels; here it only reflects
            // whether the off word was given at placement.
            return on;
        }

        @Override
        public IGrid getGrid() {
            return this;
        }

        @Override
        public IStorageService getStorageService() {
            return this;
        }

        @Override
        public MEStorage getInventory() {
            return this;
        }

        @Override
        public KeyCounter getCachedInventory() {
            // A fresh KeyCounter is built from the stored amounts on each call, so changing the
            // returned counter does not change the storage.
            KeyCounter counter = new KeyCounter();
            amounts.forEach((stack, amount) -> counter.add(stack instanceof ItemStack item ? AEItemKey.of(item) : AEFluidKey.of((FluidStack) stack), amount));
            return counter;
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            return insert(stack(what), amount, mode == Actionable.SIMULATE);
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            return extract(stack(what), amount, mode == Actionable.SIMULATE);
        }

        private static Object stack(AEKey key) {
            return key instanceof AEItemKey item ? item.toStack(1) : ((AEFluidKey) key).toStack(1);
        }
    }

    public static final class MeInterface extends MeBlock {
        MeInterface(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        public IGridNode getGridNode(Direction side) {
            return this;
        }
    }

    /** Reaches its grid only through its main node. */
    public static final class MeController extends MeBlock implements IManagedGridNode {
        MeController(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        public IManagedGridNode getMainNode() {
            return this;
        }

        @Override
        public IGridNode getNode() {
            return this;
        }
    }

    /** The block is its own node proxy, node and network. */
    public static final class RsInterface extends Storage implements INetworkNodeProxy, INetworkNode, INetwork {
        RsInterface(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            return GameBlocks.offer(capability, NetworkNodeProxyCapability.NETWORK_NODE_PROXY_CAPABILITY, () -> this);
        }

        @Override
        public INetworkNode getNode() {
            return this;
        }

        @Override
        public INetwork getNetwork() {
            return this;
        }

        @Override
        public boolean canRun() {
            // In Refined Storage this follows the network's energy and redstone setting; here it
            // is only the flag set at placement.
            return on;
        }

        @Override
        public IStorageCache<ItemStack> getItemStorageCache() {
            // Each call builds a new listing over the live amounts instead of returning one kept
            // cache.
            return new RsList<>(this, ItemStack.class);
        }

        @Override
        public IStorageCache<FluidStack> getFluidStorageCache() {
            return new RsList<>(this, FluidStack.class);
        }

        @Override
        public ItemStack insertItem(ItemStack stack, int size, Action action) {
            ItemStack rest = stack.m_41777_();
            rest.m_41764_(size - (int) insert(stack, size, action == Action.SIMULATE));
            return rest;
        }

        @Override
        public ItemStack insertItemTracked(ItemStack stack, int size) {
            return insertItem(stack, size, Action.PERFORM);
        }

        @Override
        public ItemStack extractItem(ItemStack stack, int size, Action action) {
            ItemStack out = stack.m_41777_();
            out.m_41764_((int) extract(stack, size, action == Action.SIMULATE));
            return out;
        }

        @Override
        public FluidStack insertFluid(FluidStack stack, int size, Action action) {
            return new FluidStack(stack, size - (int) insert(stack, size, action == Action.SIMULATE));
        }

        @Override
        public FluidStack insertFluidTracked(FluidStack stack, int size) {
            return insertFluid(stack, size, Action.PERFORM);
        }

        @Override
        public FluidStack extractFluid(FluidStack stack, int size, Action action) {
            return new FluidStack(stack, (int) extract(stack, size, action == Action.SIMULATE));
        }
    }

    /** A network's listing of its items or of its fluids. */
    public static final class RsList<T> implements IStorageCache<T>, IStackList<T> {
        private final Storage storage;
        private final Class<T> type;

        RsList(Storage storage, Class<T> type) {
            this.storage = storage;
            this.type = type;
        }

        @Override
        public IStackList<T> getList() {
            return this;
        }

        @Override
        public Collection<StackListEntry<T>> getStacks() {
            return storage.amounts.keySet().stream().filter(type::isInstance).map(stack -> new StackListEntry<>(type.cast(stack))).toList();
        }

        @Override
        public int getCount(T stack) {
            return (int) Math.min(storage.count(stack), Integer.MAX_VALUE);
        }
    }
}
