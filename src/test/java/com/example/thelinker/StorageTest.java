/*
 * Checks that linked storage networks move items and fluids to and from plain chests and tanks.
 * Each test scripts a Game with text commands and compares each block's one-line summary from
 * show. linked makes each link by aiming at the giving block and using the held linker, then doing
 * the same at the receiving block. shown keeps the summary line of each show output. bothWays
 * builds one layout that both network kinds run through, and expected lists what it should show
 * afterwards.
 */
package com.example.thelinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.thelinker.network.AE2IntegrationHelper;
import com.example.thelinker.network.RSIntegrationHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

class StorageTest {
    private static void linked(Game g, String... pairs) {
        List<String> lines = new ArrayList<>();
        for (String pair : pairs) {
            // Each pair reads "x y z > x y z"; a pair without the separator gives one element, so
            // ends[1] throws.
            String[] ends = pair.split(" > ");
            lines.addAll(List.of("aim " + ends[0] + " up", "use", "aim " + ends[1] + " up", "use"));
        }
        // All commands go into one run call, so links are made in the order given.
        g.run(lines.toArray(String[]::new));
    }

    private static List<String> shown(Game g, String... positions) {
        // Index 1 of the show output is the summary, such as "0 64 0: chest: empty"; output with
        // only one line would throw here.
        return Arrays.stream(positions).map(pos -> g.run("show " + pos).lines().toList().get(1)).toList();
    }

    /** Items go into `taker` and out of `giver`, fluids the other way round. */
    private static List<String> bothWays(String taker, String giver) {
        Game g = new Game();
        // Row z=0 carries items: chest, then taker, then giver, then chest. Row z=4 carries
        // fluids: tank, then giver, then taker, then tank.
        g.run("place 0 64 0 chest", "place 4 64 0 " + taker, "place 8 64 0 " + giver, "place 12 64 0 chest",
                "place 0 64 4 tank", "place 4 64 4 " + giver, "place 8 64 4 " + taker, "place 12 64 4 tank",
                "put 0 64 0 item minecraft:stone 40", "put 8 64 0 item minecraft:cobblestone 30",
                "put 0 64 4 fluid minecraft:water 4000", "put 8 64 4 fluid minecraft:lava 3000", "hold main laziness:linker");
        linked(g, "0 64 0 > 4 64 0", "8 64 0 > 12 64 0");
        // Shift-scrolling the linker once makes the links of the next call carry fluids, as the
        // expected tank contents show.
        g.run("keys shift", "scroll 1", "keys");
        linked(g, "0 64 4 > 4 64 4", "8 64 4 > 12 64 4");
        // The second put of 20 stone comes after the first tick, and the next tick moves it too,
        // so the taker ends with 40 + 20 = 60 stone and the chest is empty.
        g.run("tick", "put 0 64 0 item minecraft:stone 20", "tick");
        return shown(g, "0 64 0", "4 64 0", "8 64 0", "12 64 0", "0 64 4", "4 64 4", "8 64 4", "12 64 4");
    }

    private static List<String> expected(String taker, String giver) {
        // The givers lose their 30 cobblestone and 3000 mB lava to the far chest and tank. 1000000
        // is the capacity a place command gives when it names none.
        return List.of("0 64 0: chest: empty", "4 64 0: " + taker + ": 60 minecraft:stone of 1000000",
                "8 64 0: " + giver + ": empty of 1000000", "12 64 0: chest: 30 minecraft:cobblestone",
                "0 64 4: tank: empty of 16000", "4 64 4: " + giver + ": 4000 mB minecraft:water of 1000000",
                "8 64 4: " + taker + ": empty of 1000000", "12 64 4: tank: 3000 mB minecraft:lava of 16000");
    }

    @Test
    void ae2GridsTakeAndGiveItemsAndFluids() {
        assertEquals(expected("me_interface", "me_controller"), bothWays("me_interface", "me_controller"));
    }

    @Test
    void refinedStorageNetworksTakeAndGiveItemsAndFluids() {
        // Refined Storage has one interface block for both roles, so it stands as both taker and
        // giver.
        assertEquals(expected("rs_interface", "rs_interface"), bothWays("rs_interface", "rs_interface"));
    }

    @Test
    void offlineGridsAndNetworksNeitherGiveNorTake() {
        Game g = new Game();
        // "inactive" and "off" leave the grid and network offline. 500 sets the Refined Storage
        // capacity, as "of 500" shows.
        g.run("place 0 64 0 chest", "place 4 64 0 me_interface inactive", "place 8 64 0 rs_interface 500 off",
                "place 12 64 0 chest", "put 0 64 0 item minecraft:stone 10", "put 4 64 0 item minecraft:cobblestone 5",
                "put 8 64 0 item minecraft:cobblestone 7", "hold main laziness:linker");
        linked(g, "0 64 0 > 4 64 0", "0 64 0 > 8 64 0", "4 64 0 > 12 64 0", "8 64 0 > 12 64 0");
        // Two ticks give each link time to act, yet all four blocks keep their starting contents.
        g.run("tick 2");
        assertEquals(List.of("0 64 0: chest: 10 minecraft:stone", "4 64 0: me_interface: 5 minecraft:cobblestone of 1000000",
                "8 64 0: rs_interface: 7 minecraft:cobblestone of 500", "12 64 0: chest: empty"),
                shown(g, "0 64 0", "4 64 0", "8 64 0", "12 64 0"));
    }

    @Test
    void fullStorageTakesOnlyWhatFits() {
        Game g = new Game();
        g.run("place 0 64 0 chest", "place 4 64 0 me_interface 50", "put 0 64 0 item minecraft:stone 40",
                "put 4 64 0 item minecraft:stone 30", "place 0 64 4 tank", "place 4 64 4 rs_interface 5000",
                "put 0 64 4 fluid minecraft:water 4000", "put 4 64 4 fluid minecraft:water 3000", "hold main laziness:linker");
        linked(g, "0 64 0 > 4 64 0");
        g.run("keys shift", "scroll 1", "keys");
        linked(g, "0 64 4 > 4 64 4");
        g.run("tick");
        // The ME interface, with 30 of 50 used, takes 20 of the chest's 40 stone. The RS
        // interface, with 3000 of 5000 mB used, takes 2000 of the tank's 4000 mB.
        assertEquals(List.of("0 64 0: chest: 20 minecraft:stone", "4 64 0: me_interface: 50 minecraft:stone of 50",
                "0 64 4: tank: 2000 mB minecraft:water of 16000", "4 64 4: rs_interface: 5000 mB minecraft:water of 5000"),
                shown(g, "0 64 0", "4 64 0", "0 64 4", "4 64 4"));
    }

    @Test
    void filtersOnEitherEndApply() {
        Game g = new Game();
        g.run("place 0 64 0 rs_interface", "place 4 64 0 chest", "place 0 64 4 chest", "place 4 64 4 me_interface", "hold main laziness:linker");
        for (String pos : List.of("0 64 0", "0 64 4")) {
            g.run("put " + pos + " item minecraft:stone 10", "put " + pos + " item minecraft:cobblestone 10");
        }
        linked(g, "0 64 0 > 4 64 0", "0 64 4 > 4 64 4");
        // With ctrl held and cobblestone held through "hold off", using the linker sets a filter
        // at the giving end of the first link and at the receiving end of the second. In both
        // links only cobblestone moves.
        g.run("keys ctrl", "hold off minecraft:cobblestone", "aim 0 64 0 up", "use", "aim 4 64 4 up", "use", "keys", "tick");
        assertEquals(List.of("0 64 0: rs_interface: 10 minecraft:stone of 1000000", "4 64 0: chest: 10 minecraft:cobblestone",
                "0 64 4: chest: 10 minecraft:stone", "4 64 4: me_interface: 10 minecraft:cobblestone of 1000000"),
                shown(g, "0 64 0", "4 64 0", "0 64 4", "4 64 4"));
    }

    @Test
    void adaptersCapListedAmountsReachEmptyNetworksAndGiveOnlyWhatIsStored() {
        Game g = new Game();
        g.run("place 0 64 0 me_interface 4000000000", "put 0 64 0 item minecraft:stone 3000000000", "place 4 64 0 rs_interface");
        IItemHandler grid = AE2IntegrationHelper.itemHandler(g.game.level(), new BlockPos(0, 64, 0), Direction.UP);
        // 3000000000 stone is more than an int can hold, so the value read from slot 0 is capped
        // at Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, grid.getStackInSlot(0).m_41613_());

        IItemHandler empty = RSIntegrationHelper.itemHandler(g.game.level(), new BlockPos(4, 64, 0), Direction.UP);
        // An empty network still offers one slot, so an insert has somewhere to go.
        assertEquals(1, empty.getSlots());
        assertTrue(empty.insertItem(0, new ItemStack(Items.BUCKET, 10), false).m_41619_());
        // Extracting up to 64 gives back exactly the 10 buckets just stored, and no more.
        assertEquals(10, empty.extractItem(0, 64, false).m_41613_());
        assertEquals(List.of("4 64 0: rs_interface: empty of 1000000"), shown(g, "4 64 0"));
    }
}
