// Stand-in host: the game's Create's kinetic blocks (shaft, cog, large cog, motor).
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.TorquePropagator;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModList;

final class CreateBlocks {
    private CreateBlocks() {
    }

    static void register() {
        // Create is marked as loaded here without any of its code, whereas in the game the loader
        // lists only mods it has found and loaded.
        ModList.get().add("create");
        part("shaft", new KineticBlock("shaft"));
        part("cog", new CogWheelBlock("cog", false));
        part("large_cog", new CogWheelBlock("large_cog", true));
        GameBlocks.KINDS.put("motor", (level, pos, args) -> place(level, pos, new Motor(pos, state(new KineticBlock("motor"), args.get(1)),
                Float.parseFloat(args.get(0)), args.size() > 2 ? Float.parseFloat(args.get(2)) : 256)));
    }

    private static void part(String name, Block block) {
        GameBlocks.KINDS.put(name, (level, pos, args) -> place(level, pos,
                new Part(pos, state(block, args.get(0)), args.size() > 1 ? Float.parseFloat(args.get(1)) : 0)));
    }

    private static BlockState state(Block block, String axis) {
        if (!List.of("x", "y", "z").contains(axis)) {
            throw new IllegalArgumentException("the axis is x, y or z");
        }
        return new BlockState(block, Map.of("axis", Direction.Axis.valueOf(axis.toUpperCase(Locale.ROOT))));
    }

    private static void place(Level level, BlockPos pos, KineticBlockEntity blockEntity) {
        level.setBlock(pos, blockEntity.getBlockState(), blockEntity);
        blockEntity.attachKinetics();
    }

    public static class Part extends KineticBlockEntity implements Contents {
        Part(BlockPos pos, BlockState state, float impact) {
            super(pos, state, impact);
        }

        @Override
        public void put(String kind, String id, long amount) {
            throw new IllegalArgumentException("a kinetic block holds nothing");
        }

        @Override
        public String show() {
            KineticNetwork kinetic = network == null ? null : TorquePropagator.networks.getOrDefault(getLevel(), Map.of()).get(network);
            return getBlockState().m_60734_().getName() + ": " + getSpeed() + " rpm, source " + (source != null ? source : isSource() ? "itself" : "none")
                    + (kinetic == null ? ", no network" : ", network " + network + " (stress " + (kinetic.calculateStress() + kinetic.unloadedStress)
                    + " of " + (kinetic.calculateCapacity() + kinetic.unloadedCapacity) + ")") + (overStressed ? ", overstressed" : "");
        }
    }

    public static final class Motor extends Part {
        private final float generated;

        Motor(BlockPos pos, BlockState state, float generated, float capacity) {
            super(pos, state, capacity);
            this.generated = generated;
            removeSource();
        }

        @Override
        public float getGeneratedSpeed() {
            return generated;
        }

        @Override
        public boolean isSource() {
            return true;
        }
    }
}
