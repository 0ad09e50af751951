// Stand-in for Minecraft's Level: one dimension's blocks and block entities (loaded from y -64 to 319), its game
// time, and ray traces through its full-cube blocks.
package net.minecraft.world.level;

import java.util.Map;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public final boolean f_46443_;
    public final RandomSource f_46441_ = new RandomSource();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> states;
    private final Map<BlockPos, BlockEntity> blockEntities;
    private final LongSupplier gameTime;
    private int blockUpdates;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, Map<BlockPos, BlockState> states,
                    Map<BlockPos, BlockEntity> blockEntities, LongSupplier gameTime) {
        this.f_46443_ = clientSide;
        this.dimension = dimension;
        this.states = states;
        this.blockEntities = blockEntities;
        this.gameTime = gameTime;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long m_46467_() {
        return gameTime.getAsLong();
    }

    public boolean m_46805_(BlockPos pos) {
        // Only y is tested here, the same for every dimension; Minecraft takes height limits from
        // the dimension type.
        return pos.getY() >= -64 && pos.getY() <= 319;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public BlockState getBlockState(BlockPos pos) {
        // An unset position gives null here, where Minecraft gives air.
        return states.get(pos);
    }

    public void setBlock(BlockPos pos, BlockState state, BlockEntity blockEntity) {
        states.put(pos, state);
        blockEntities.remove(pos);
        if (blockEntity != null) {
            blockEntity.setLevel(this);
            blockEntities.put(pos, blockEntity);
        }
    }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Only counts calls here; Minecraft's server sends the change on to players' clients.
        blockUpdates++;
    }

    public int blockUpdates() {
        return blockUpdates;
    }

    /**
     * Any stored position is hit as a full cube here; Minecraft uses each block's shape and the
     * context's fluid rule.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        int[] cell = {(int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z)};
        double[] start = {from.x, from.y, from.z};
        double[] step = {delta.x, delta.y, delta.z};
        double[] next = new double[3];
        double[] stride = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            stride[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(step[axis]);
            next[axis] = step[axis] > 0 ? (cell[axis] + 1 - start[axis]) * stride[axis]
                    : step[axis] < 0 ? (start[axis] - cell[axis]) * stride[axis] : Double.POSITIVE_INFINITY;
        }
        Direction face = Direction.m_122366_(-delta.x, -delta.y, -delta.z);
        double t = 0;
        while (t <= 1) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (states.containsKey(pos)) {
                return new BlockHitResult(from.add(delta.scale(t)), face, pos, false);
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[axis];
            next[axis] += stride[axis];
            cell[axis] += step[axis] > 0 ? 1 : -1;
            face = switch (axis) {
                case 0 -> step[0] > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> step[1] > 0 ? Direction.DOWN : Direction.UP;
                default -> step[2] > 0 ? Direction.NORTH : Direction.SOUTH;
            };
        }
        return new BlockHitResult(to, Direction.m_122366_(delta.x, delta.y, delta.z), BlockPos.m_274446_(to), true);
    }
}
