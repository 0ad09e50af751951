/*
 * End-to-end tests of Chemical and Mana transfers, driven through scripted player input in a fresh
 * game world. Each test places blocks, links them with the linker, ticks, then checks the printed
 * block states. Together they cover how round robin and sequential distribution split a transfer,
 * how a chemical type is kept to tanks that can hold it, how an offhand whitelist limits a
 * chemical source, and how mana is moved only as far as the receivers have room.
 */
package com.example.thelinker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChemicalManaTest {
    private static Game chemicalMode() {
        Game g = new Game();
        // Two scroll steps up from the starting mode, taken with shift held, are the mode these
        // tests use for chemicals; the last "keys" releases the modifiers.
        g.run("hold main laziness:linker", "keys shift", "scroll 1", "scroll 1", "keys");
        return g;
    }

    @Test
    void gasGoesToGasTanksSplitByTheSourceDistributionAndNeverToAnotherKind() {
        Game g = chemicalMode();
        // Holding ctrl while using on a target keeps the source selected, so 3 and 6 both link
        // from 0; 9 is linked after ctrl is released.
        String out = g.run("place 0 64 0 gas_tank", "place 3 64 0 gas_tank", "place 6 64 0 gas_tank 200", "place 9 64 0 infusion_tank",
                "put 0 64 0 chemical mekanism:oxygen 900",
                "aim 0 64 0 up", "use", "keys ctrl", "aim 3 64 0 up", "use", "aim 6 64 0 up", "use", "keys", "aim 9 64 0 up", "use",
                "tick", "show 0 64 0", "show 3 64 0", "show 6 64 0", "show 9 64 0");
        // Round robin offers 300 each; the small tank takes 200, the infusion tank nothing, the rest stays.
        assertTrue(out.contains("0 64 0: gas_tank: 400 mB mekanism:oxygen"), out);
        // 900 split over three targets gives 300 each; 0 keeps 900 - 300 - 200 = 400.
        assertTrue(out.contains("3 64 0: gas_tank: 300 mB mekanism:oxygen"), out);
        assertTrue(out.contains("6 64 0: gas_tank: 200 mB mekanism:oxygen of 200"), out);
        assertTrue(out.contains("9 64 0: infusion_tank: empty"), out);

        // Ctrl-use on the source itself cycles its distribution from round robin to sequential.
        out = g.run("keys ctrl", "aim 0 64 0 up", "use", "tick 3", "show 0 64 0", "show 3 64 0");
        // Sequential hands everything to one target per tick, so the one with room gets all that was left.
        assertTrue(out.contains("[action bar] Distribution: Sequential"), out);
        assertTrue(out.contains("0 64 0: gas_tank: empty"), out);
        // 300 already there plus the 400 left at the source gives 700; 6 is full and 9 takes no
        // gas.
        assertTrue(out.contains("3 64 0: gas_tank: 700 mB mekanism:oxygen"), out);
    }

    @Test
    void twoLinksIntoOneTankTakeNoMoreFromAnOutputTankThanTheTankHeld() {
        // Two links run from the output tank to two faces of the same 200 mB tank.
        String out = chemicalMode().run("place 0 64 0 gas_tank output", "place 3 64 0 gas_tank 200",
                "put 0 64 0 chemical mekanism:oxygen 900", "aim 0 64 0 up", "use", "keys ctrl", "aim 3 64 0 up", "use",
                "aim 3 64 0 north", "use", "keys", "attack", "tick", "show 0 64 0", "show 3 64 0");
        // Both links are offered the 200 that the tank has room for; the output tank takes nothing back.
        assertTrue(out.contains("0 64 0: gas_tank: 700 mB mekanism:oxygen"), out);
        // 700 + 200 = 900, so the two links together moved no more than the target could take.
        assertTrue(out.contains("3 64 0: gas_tank: 200 mB mekanism:oxygen of 200"), out);
    }

    @Test
    void aChemicalWhitelistFromTheOffhandItemLetsOnlyThatGasThrough() {
        Game g = chemicalMode();
        // Both sources feed one target; hydrogen is linked first, so without the filter it would fill the target.
        String out = g.run("place 0 64 0 gas_tank", "place 3 64 0 gas_tank", "place 6 64 0 gas_tank",
                "put 0 64 0 chemical mekanism:hydrogen 500", "put 3 64 0 chemical mekanism:oxygen 500",
                "aim 0 64 0 up", "use", "aim 6 64 0 up", "use", "aim 3 64 0 up", "use", "aim 6 64 0 up", "use",
                "hold off mekanism:gas_tank 1 mekanism:oxygen", "keys ctrl", "use", "hold off minecraft:stone", "use",
                "tick", "show 0 64 0", "show 6 64 0");
        // Ctrl-use with a gas tank in the offhand sets a whitelist on the aimed target face, here
        // 6 up.
        assertTrue(out.contains("[action bar] Whitelist updated"), out);
        // A stone in the offhand carries no chemical, so the filter is left as it was.
        assertTrue(out.contains("[action bar] The offhand item holds no chemical"), out);
        assertTrue(out.contains("0 64 0: gas_tank: 500 mB mekanism:hydrogen"), out);
        assertTrue(out.contains("6 64 0: gas_tank: 500 mB mekanism:oxygen"), out);
    }

    @Test
    void manaGoesFromPoolsAndManaBlocksToPoolsAsFarAsTheyHaveRoom() {
        Game g = new Game();
        // One scroll step down from the starting mode selects Mana mode.
        String out = g.run("hold main laziness:linker", "keys shift", "scroll -1", "keys",
                "place 0 70 0 mana_pool 1000", "place 3 70 0 mana_pool 1000", "place 6 70 0 mana_pool 100",
                "place 9 70 0 mana_block", "place 12 70 0 mana_pool 1000", "put 0 70 0 mana - 900", "put 9 70 0 mana - 600",
                "aim 0 70 0 up", "use", "keys ctrl", "aim 3 70 0 up", "use", "keys", "aim 6 70 0 up", "use",
                "aim 9 70 0 up", "use", "aim 12 70 0 up", "use",
                "tick", "show 0 70 0", "show 3 70 0", "show 6 70 0", "show 9 70 0", "show 12 70 0");
        // 900 over two pools: 450 each offered, the small pool takes 100, the source keeps what was refused.
        assertTrue(out.contains("0 70 0: mana_pool: 350 mana"), out);
        // 900 / 2 = 450 offered to each pool; 3 takes all of it, 6 takes 100, so 0 ends with 900 -
        // 450 - 100 = 350.
        assertTrue(out.contains("3 70 0: mana_pool: 450 mana"), out);
        assertTrue(out.contains("6 70 0: mana_pool: 100 mana of 100"), out);
        // The mana block gives all of its 600 to pool 12, which has room for 1000.
        assertTrue(out.contains("9 70 0: mana_block: 0 mana"), out);
        assertTrue(out.contains("12 70 0: mana_pool: 600 mana"), out);
    }
}
