/*
 * End-to-end tests of whitelist and blacklist filters set with the linker from the offhand item,
 * driven by scripted input in a fresh world. A helper builds a linked pair of chests in Item mode
 * and another pulls the last action bar message out of the printed output. The tests check which
 * key combinations set or clear which rule, that a filter attaches only where a link exists in the
 * held mode, and that a transfer passes only what the source filter and the target filter both
 * allow.
 */
package com.example.thelinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FilterTest {
    /** Chest 0 64 Z (8 stone, 8 cobblestone) linked in Item mode to chest 3 64 Z; aims at the target, stone in the offhand. */
    private static String linked(int z) {
        // %1$d reuses the one z argument in every line; the leading "keys" releases any modifiers
        // left over from earlier scripts.
        return """
                keys
                place 0 64 %1$d chest
                place 3 64 %1$d chest
                put 0 64 %1$d item minecraft:stone 8
                put 0 64 %1$d item minecraft:cobblestone 8
                hold main laziness:linker
                aim 0 64 %1$d up
                use
                aim 3 64 %1$d up
                use
                hold off minecraft:stone
                """.formatted(z);
    }

    /** Runs the lines and returns the last action bar message they printed, or "" if none. */
    private static String said(Game g, String script) {
        String out = g.run(script.split("\n"));
        int at = out.lastIndexOf("[action bar] ");
        // 13 is the length of "[action bar] "; the message is cut at the next newline, so the
        // output must end its line after it.
        return at < 0 ? "" : out.substring(at + 13, out.indexOf('\n', at));
    }

    private static void assertShows(Game g, String line) {
        // The position is the text before the first colon, and the appended newline makes the line
        // match as a whole, not just as a prefix.
        assertTrue(g.run("show " + line.substring(0, line.indexOf(':'))).contains(line + "\n"), line);
    }

    @Test
    void ctrlUseWithOffhandItemAddsToWhitelistOfFaceLinkedInHeldMode() {
        Game g = new Game();
        assertEquals("Whitelist updated", said(g, linked(0) + "keys ctrl\nuse"));

        String fluid = """
                keys
                place 0 70 0 tank
                place 3 70 0 tank
                put 0 70 0 fluid minecraft:water 4000
                keys shift
                scroll 1
                keys
                aim 0 70 0 up
                use
                aim 3 70 0 up
                use
                keys ctrl
                hold off minecraft:water_bucket
                use
                """;
        assertEquals("Whitelist updated", said(g, fluid));
        // An empty bucket holds no fluid, so the Fluid-mode whitelist is not changed.
        assertEquals("The offhand item holds no fluid", said(g, "hold off minecraft:bucket\nuse"));
        g.run("keys", "tick");
        // The whitelisted water passes in full, 4000 mB, into the 16000 mB tank.
        assertShows(g, "3 70 0: tank: 4000 mB minecraft:water of 16000");

        // Linked in Fluid mode only: in Item mode the click just selects.
        assertEquals("Source selected", said(g, "keys shift\nscroll -1\nkeys ctrl\nhold off minecraft:stone\nuse"));
        // Releasing the keys and attacking resets the selection before the Energy-mode block.
        g.run("keys", "attack");

        String energy = """
                place 0 76 0 cell
                place 3 76 0 cell
                keys shift
                scroll -1
                scroll -1
                keys
                aim 0 76 0 up
                use
                aim 3 76 0 up
                use
                keys ctrl
                use
                """;
        // The cells are linked in the mode held, yet ctrl-use with stone still in the offhand only
        // selects, so no filter is set in this mode.
        assertEquals("Source selected", said(g, energy));
    }

    @Test
    void ctrlAttackClearsOnlyTheFilterOfItsRule() {
        Game g = new Game();
        said(g, linked(0) + "keys ctrl\nuse");
        // Ctrl-shift-attack addresses the blacklist, which is not set here, so the whitelist is
        // left alone.
        assertEquals("Filter not set", said(g, "keys ctrl shift\nattack"));
        assertEquals("Whitelist cleared", said(g, "keys ctrl\nattack"));
        assertEquals("Filter not set", said(g, "attack"));
        assertEquals("Blacklist updated", said(g, "keys ctrl shift\nuse"));
        assertEquals("Filter not set", said(g, "keys ctrl\nattack"));
        assertEquals("Blacklist cleared", said(g, "keys ctrl shift\nattack"));
        g.run("keys", "tick");
        // With both rules cleared, both stacks move into the target chest.
        assertShows(g, "3 64 0: chest: 8 minecraft:stone, 8 minecraft:cobblestone");
    }

    @Test
    void transfersPassOnlyWhatSourceAndTargetFiltersAllow() {
        Game g = new Game();
        // At z = 0 the whitelist goes on the source face, so only stone leaves it.
        assertEquals("Whitelist updated", said(g, linked(0) + "keys ctrl\naim 0 64 0 up\nuse"));
        // At z = 4 the target is still aimed at, so its whitelist of cobblestone lets only
        // cobblestone in.
        assertEquals("Whitelist updated", said(g, linked(4) + "keys ctrl\nhold off minecraft:cobblestone\nuse"));
        g.run("keys", "tick");
        assertShows(g, "0 64 0: chest: 8 minecraft:cobblestone");
        assertShows(g, "3 64 0: chest: 8 minecraft:stone");
        assertShows(g, "0 64 4: chest: 8 minecraft:stone");
        assertShows(g, "3 64 4: chest: 8 minecraft:cobblestone");
    }

    @Test
    void ctrlShiftUseWithOffhandItemSetsBlacklistElseShiftStartsArea() {
        Game g = new Game();
        assertEquals("Blacklist updated", said(g, linked(0) + "keys ctrl shift\nuse"));
        g.run("keys", "tick");
        // The blacklisted stone stays in the source while cobblestone moves.
        assertShows(g, "0 64 0: chest: 8 minecraft:stone");
        assertShows(g, "3 64 0: chest: 8 minecraft:cobblestone");

        String area = "Area start set; click the opposite corner to select sources";
        assertEquals(area, said(g, "keys shift\nuse"));
        // With an empty offhand, ctrl-shift-use has no item to filter by and falls back to
        // starting an area selection.
        assertEquals(area, said(g, "hold off empty\nkeys ctrl shift\nuse"));
    }
}
