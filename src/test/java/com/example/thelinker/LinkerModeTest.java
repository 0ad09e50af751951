/*
 * Tests LinkerMode: byId maps 4 to MANA and any id outside the range to ITEM, and next() steps
 * through the modes in declaration order, wrapping from the last back to the first.
 */
package com.example.thelinker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LinkerModeTest {
    @Test
    void byIdFallsBackToItemOutOfRange() {
        assertEquals(LinkerMode.MANA, LinkerMode.byId(4));
        assertEquals(LinkerMode.ITEM, LinkerMode.byId(5));
        assertEquals(LinkerMode.ITEM, LinkerMode.byId(-1));
    }

    @Test
    void nextFollowsDeclarationOrderAndWraps() {
        LinkerMode[] modes = LinkerMode.values();
        for (LinkerMode mode : modes) {
            assertEquals(modes[(mode.ordinal() + 1) % modes.length], mode.next());
        }
    }
}
