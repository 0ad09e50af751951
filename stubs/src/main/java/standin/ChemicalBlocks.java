// Stand-in host: the game's Mekanism and Botania blocks and Mekanism's gas tank item.
package standin;

import static standin.GameBlocks.capacity;
import static standin.GameBlocks.id;
import static standin.GameBlocks.state;

import mekanism.api.Action;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.ChemicalTank;
import mekanism.common.capabilities.Capabilities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import vazkii.botania.api.BotaniaForgeCapabilities;
import vazkii.botania.api.mana.ManaReceiver;

/**
 * Registers four block kinds in GameBlocks.KINDS, each placing a block entity whose capacity comes
 * from capacity with the arguments and a fallback of 10000 for the tanks or 100000 for mana. It
 * also registers a gas tank item whose data names a gas. Chemical tanks offer their one Mekanism
 * handler capability and the mana pool offers Botania's receiver. Each kind answers put and show.
 */
public final class ChemicalBlocks {
    private ChemicalBlocks() {
    }

    static void register() {
        // These ids are added to ModList directly, so the mods count as loaded; Forge fills its
        // ModList from the mod files it loads.
        ModList.get().add("mekanism");
        ModList.get().add("botania");
        GameBlocks.KINDS.put("gas_tank", (level, pos, args) -> level.setBlock(pos, state("gas_tank"),
                new ChemicalBlock(pos, "gas_tank", Capabilities.GAS_HANDLER, capacity(args, 10000), args.contains("output"))));
        GameBlocks.KINDS.put("infusion_tank", (level, pos, args) -> level.setBlock(pos, state("infusion_tank"),
                new ChemicalBlock(pos, "infusion_tank", Capabilities.INFUSION_HANDLER, capacity(args, 10000), args.contains("output"))));
        GameBlocks.KINDS.put("mana_pool", (level, pos, args) -> level.setBlock(pos, state("mana_pool"),
                new ManaBlock(pos, "mana_pool", capacity(args, 100000), true)));
        GameBlocks.KINDS.put("mana_block", (level, pos, args) -> level.setBlock(pos, state("mana_block"),
                new ManaBlock(pos, "mana_block", capacity(args, 100000), false)));
        BuiltInRegistries.f_257033_.register(id("mekanism:gas_tank"), new Item(new Item.Properties()));
        // Filled the way Mekanism stores a gas tank item: mekData.GasTanks[i].stored.gasName.
        StandInGame.ITEM_DATA.put(id("mekanism:gas_tank"), (stack, words) -> {
            CompoundTag stored = new CompoundTag();
            stored.m_128359_("gasName", id(words.get(0)).toString());
            CompoundTag tank = new CompoundTag();
            tank.m_128365_("stored", stored);
            ListTag tanks = new ListTag();
            tanks.add(tank);
            CompoundTag mekData = new CompoundTag();
            mekData.m_128365_("GasTanks", tanks);
            stack.m_41784_().m_128365_("mekData", mekData);
        });
    }

    public static final class ChemicalBlock extends BlockEntity implements Contents {
        private final String name;
        private final Capability<ChemicalTank> kind;
        private final ChemicalTank tank;

        ChemicalBlock(BlockPos pos, String name, Capability<ChemicalTank> kind, int capacity, boolean output) {
            super(pos, state(name));
            this.name = name;
            this.kind = kind;
            this.tank = new ChemicalTank(capacity, output);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            return GameBlocks.offer(capability, kind, () -> tank);
        }

        @Override
        public void put(String what, String chemical, long amount) {
            if (!what.equals("chemical")) {
                throw new IllegalArgumentException("a " + name + " takes a chemical");
            }
            tank.store(new ChemicalStack(id(chemical), amount), Action.EXECUTE);
        }

        @Override
        public String show() {
            ChemicalStack stored = tank.getChemicalInTank(0);
            return name + ": " + (stored.isEmpty() ? "empty" : stored.getAmount() + " mB " + stored.getTypeRegistryName())
                    + " of " + tank.getCapacity();
        }
    }

    /** A mana pool offers Botania's receiver capability; a plain mana block only answers getMana and addMana. */
    public static final class ManaBlock extends BlockEntity implements Contents {
        private final String name;
        private final ManaReceiver receiver;
        private final boolean offersReceiver;

        ManaBlock(BlockPos pos, String name, int capacity, boolean offersReceiver) {
            super(pos, state(name));
            this.name = name;
            this.receiver = new ManaReceiver(capacity);
            this.offersReceiver = offersReceiver;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            return offersReceiver ? GameBlocks.offer(capability, BotaniaForgeCapabilities.MANA_RECEIVER, () -> receiver) : LazyOptional.empty();
        }

        public int getMana() {
            return receiver.getCurrentMana();
        }

        public void addMana(int amount) {
            receiver.receiveMana(amount);
        }

        @Override
        public void put(String what, String ignored, long amount) {
            if (!what.equals("mana")) {
                throw new IllegalArgumentException("a " + name + " takes mana");
            }
            addMana((int) amount);
        }

        @Override
        public String show() {
            return name + ": " + getMana() + " mana of " + receiver.getCapacity();
        }
    }
}
