/*
 * End-to-end tests of Energy-mode links between rotating blocks, run in a fresh game world through
 * typed input. The helpers place the blocks first, switch the held linker to Energy mode, link
 * pairs of faces and read one block's state line. The tests check when speed spreads over links,
 * how reversing and doubling follow from which surfaces meet, that a target is reset once its link
 * goes, and how links across dimensions and with several sources behave.
 */
package com.example.thelinker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CreateTest {
    /** A fresh world with these blocks and the linker held in Energy mode. */
    private static Game energy(String... places) {
        Game g = new Game();
        g.run(places);
        // Three scroll steps up with shift held switch the linker to Energy mode.
        g.run("hold main laziness:linker", "keys shift", "scroll 1", "scroll 1", "scroll 1", "keys");
        return g;
    }

    /** Links each pair of faces ("X Y Z FACE"), source first. */
    private static void link(Game g, String... faces) {
        List<String> lines = new ArrayList<>();
        for (String face : faces) {
            lines.add("aim " + face);
            lines.add("use");
        }
        g.run(lines.toArray(String[]::new));
    }

    private static String show(Game g, String pos) {
        // Keeps the second printed line, the one the assertions read for the shown block.
        return g.run("show " + pos).split("\n")[1];
    }

    /** Asserts how `show` begins, for the parts of it that matter. */
    private static void assertShows(String expected, Game g, String pos) {
        String line = show(g, pos);
        // If the line is shorter than expected, the whole line is compared, so the check fails
        // instead of throwing.
        assertEquals(expected, line.substring(0, Math.min(expected.length(), line.length())));
    }

    @Test
    void motorDrivesShaftAndShaftDrivesTheNext() {
        Game g = energy("place 0 64 0 motor 32 x", "place 4 64 0 shaft x", "place 8 64 0 shaft x");
        link(g, "0 64 0 east", "4 64 0 west", "4 64 0 east", "8 64 0 west");
        // Before any tick, a fresh link has not driven the target yet.
        assertEquals("4 64 0: shaft: 0.0 rpm, source none, no network", show(g, "4 64 0"));
        g.run("tick");
        assertEquals("4 64 0: shaft: 32.0 rpm, source 0 64 0, network 64 (stress 0.0 of 256.0)", show(g, "4 64 0"));
        // Both hops take effect within one tick, and each target names the block one hop back as
        // its source.
        assertEquals("8 64 0: shaft: 32.0 rpm, source 4 64 0, network 64 (stress 0.0 of 256.0)", show(g, "8 64 0"));
    }

    @Test
    void removingTheLinkRestoresTheTargetAtOnce() {
        // The trailing 8 gives the shaft a stress of 8, which shows up on the motor's network once
        // the link is driven.
        Game g = energy("place 0 64 0 motor 32 x", "place 4 64 0 shaft x 8");
        link(g, "0 64 0 east", "4 64 0 west");
        g.run("tick");
        assertEquals("4 64 0: shaft: 32.0 rpm, source 0 64 0, network 64 (stress 8.0 of 256.0)", show(g, "4 64 0"));
        g.run("aim 4 64 0 west", "attack");
        // Attacking the target's linked face resets it straight away, with no tick needed, and the
        // motor's stress drops back to 0.0.
        assertEquals("4 64 0: shaft: 0.0 rpm, source none, no network", show(g, "4 64 0"));
        assertEquals("0 64 0: motor: 32.0 rpm, source itself, network 64 (stress 0.0 of 256.0)", show(g, "0 64 0"));
    }

    @Test
    void crossDimensionTargetIsItsOwnSourceAndNetworksShareCapacityAndStress() {
        Game g = energy("place 0 64 0 motor 32 x 64");
        link(g, "0 64 0 east");
        g.run("dimension minecraft:the_nether", "place 4 64 0 shaft x 16");
        link(g, "4 64 0 west");
        for (int ticks = 0; ticks < 5; ticks++) {
            g.run("tick");
            // The network id of the nether target is masked because it is not fixed; the asserted
            // stress 16 of 64 is the shaft's load against the motor's capacity.
            assertEquals("4 64 0: shaft: 32.0 rpm, source 4 64 0, network N (stress 16.0 of 64.0)",
                    show(g, "4 64 0").replaceFirst("network -?\\d+", "network N"));
        }
        g.run("dimension minecraft:overworld");
        // The motor in the overworld reports the same 16.0 stress, so both sides share one stress
        // and capacity figure.
        assertEquals("0 64 0: motor: 32.0 rpm, source itself, network 64 (stress 16.0 of 64.0)", show(g, "0 64 0"));
        // Removing the link after several ticks leaves the target with no source of its own.
        g.run("dimension minecraft:the_nether", "aim 4 64 0 west", "attack");
        assertEquals("4 64 0: shaft: 0.0 rpm, source none, no network", show(g, "4 64 0"));
    }

    @Test
    void relayRouteCouplesHopByHop() {
        Game g = energy("place 0 64 0 motor 32 x", "place 4 64 0 shaft x", "place 8 64 0 shaft x");
        // Alt-use marks 4 west as a relay, so the route from 0 goes on to 8, and each hop reports
        // the block before it as its source.
        g.run("aim 0 64 0 east", "use", "keys alt", "aim 4 64 0 west", "use", "keys", "aim 8 64 0 west", "use", "tick");
        assertEquals("4 64 0: shaft: 32.0 rpm, source 0 64 0, network 64 (stress 0.0 of 256.0)", show(g, "4 64 0"));
        assertEquals("8 64 0: shaft: 32.0 rpm, source 4 64 0, network 64 (stress 0.0 of 256.0)", show(g, "8 64 0"));
    }

    @Test
    void ratioOfEachPairOfSurfaces() {
        Game g = energy("place 0 64 0 motor 32 x", "place 4 64 0 large_cog x", "place 4 64 -4 cog x", "place 4 64 -8 cog x",
                "place 4 68 -4 large_cog x", "place 0 64 -4 shaft z", "place 8 64 0 cog y", "place -4 64 0 motor 16 x");
        // Expected speeds follow the noted ratios from the motor's 32: large to small gives 32 ×
        // -2 = -64, small to small gives -64 × -1 = 64, small to large gives -64 × -1/2 = 32.
        link(g, "0 64 0 east", "4 64 0 west", // shaft faces: 1
                "4 64 0 north", "4 64 -4 south", // large to small: -2
                "4 64 -4 north", "4 64 -8 south", // small to small: -1
                "4 64 -4 up", "4 68 -4 down", // small to large: -1/2
                "0 64 0 north", "0 64 -4 south", // a motor's side: none
                "4 64 0 east", "8 64 0 west", // a cog's axis face against teeth: none
                "0 64 0 west", "-4 64 0 east"); // a generator: never driven
        g.run("tick 3");
        assertShows("4 64 0: large_cog: 32.0 rpm", g, "4 64 0");
        assertShows("4 64 -4: cog: -64.0 rpm", g, "4 64 -4");
        assertShows("4 64 -8: cog: 64.0 rpm", g, "4 64 -8");
        assertShows("4 68 -4: large_cog: 32.0 rpm", g, "4 68 -4");
        assertEquals("0 64 -4: shaft: 0.0 rpm, source none, no network", show(g, "0 64 -4"));
        assertEquals("8 64 0: cog: 0.0 rpm, source none, no network", show(g, "8 64 0"));
        // The second motor is linked as a target but keeps its own 16 rpm, because generators are
        // never driven.
        assertShows("-4 64 0: motor: 16.0 rpm, source itself", g, "-4 64 0");
    }

    @Test
    void secondSourceOnOneTarget() {
        Game g = energy("place 0 64 0 motor 16 x", "place 0 64 -4 motor 32 x", "place 4 64 0 shaft x",
                "place 0 64 8 motor 16 x", "place 8 64 8 motor 32 x", "place 4 64 8 shaft x");
        // Both motors feed 4 64 0 west; 4 64 8 is fed on its west face from 0 64 8 and on its east
        // face from 8 64 8.
        link(g, "0 64 0 east", "4 64 0 west", "0 64 -4 east", "4 64 0 west", "0 64 8 east", "4 64 8 west", "8 64 8 west", "4 64 8 east");
        g.run("tick");
        // On the same face the later source takes over; on another face the driven target is left alone.
        assertShows("4 64 0: shaft: 32.0 rpm, source 0 64 -4", g, "4 64 0");
        assertShows("4 64 8: shaft: 16.0 rpm, source 0 64 8", g, "4 64 8");
        g.run("aim 0 64 -4 east", "attack");
        // Once the later source is removed, the target is reset and not handed back to the other
        // source in the same step.
        assertEquals("4 64 0: shaft: 0.0 rpm, source none, no network", show(g, "4 64 0"));
        g.run("tick");
        // On the next tick the remaining link on the same face drives the shaft again at 16 rpm.
        assertShows("4 64 0: shaft: 16.0 rpm, source 0 64 0", g, "4 64 0");
    }
}
