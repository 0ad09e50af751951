/*
 * Plays short scripted sessions from a fresh world and checks what the player is told and what the
 * blocks hold afterwards. It starts with the boot log, tooltip, mode cycling and models, then
 * moves on to links for items, fluid and energy and what a source keeps when a target refuses. It
 * ends with cancelling and removing links, and acting on the air at the end of the reach. start()
 * and linked() build the common setups, and assertHas checks parts of the output.
 */
package com.example.thelinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

class StartTest {
    /**
     * The message every finished Item link prints, used by the setups and several assertions.
     */
    private static final String LINKED = "[action bar] Item link added";

    /**
     * Each part is checked on its own, and the message supplier runs only on failure, when it
     * prints the whole output.
     */
    private static void assertHas(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing \"" + part + "\" in:\n" + out);
        }
    }

    /** A fresh world, no keys held, the linker in the main hand (in Item mode). */
    private static Game start() {
        // "keys" releases every modifier first, so the linker's clicks start as plain uses.
        Game g = new Game();
        g.run("keys", "hold main laziness:linker");
        return g;
    }

    /** As start(), with two chests linked A -> B by their top faces. */
    private static Game linked(String a, String b) {
        Game g = start();
        // Both messages are asserted here, so every test built on this setup starts from a link
        // known to exist.
        assertHas(g.run("place " + a + " chest", "place " + b + " chest",
                "aim " + a + " up", "use", "aim " + b + " up", "use"), "[action bar] Source selected", LINKED);
        return g;
    }

    @Test
    void bootSaysTheLinkerItsTabAndItsModelPropertyAreRegistered() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Constructing the game prints its boot log to the stream, and the registrations are read
        // from that text.
        new StandInGame(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        assertHas(bytes.toString(StandardCharsets.UTF_8), "item laziness:linker registered (stacks to 1)",
                "item property laziness:mode registered", "creative tab laziness:main \"Laziness\" (icon laziness:linker) holds laziness:linker");
    }

    @Test
    void tooltipShowsTheModeAndTwelveTranslatedControls() {
        List<String> lines = new Game().run("hold main laziness:linker", "tooltip").lines().toList();
        // The tooltip is every line after the echoed "tooltip". Its 13 lines are the mode line and
        // twelve controls, and none of them may be an untranslated key.
        List<String> tooltip = lines.subList(lines.indexOf("> tooltip") + 1, lines.size());
        assertEquals(13, tooltip.size(), String.join("\n", lines));
        assertEquals("  Mode: Item", tooltip.get(0));
        assertTrue(tooltip.contains("  Shift+Scroll: cycle mode"));
        assertTrue(tooltip.stream().noneMatch(line -> line.contains("laziness.")), String.join("\n", tooltip));
    }

    @Test
    void shiftScrollCyclesTheModeBothWaysAndAPlainScrollIsNotTaken() {
        // One step back from Item wraps to Mana, six steps forward come round to Item again, and
        // once shift is released a scroll moves the hotbar.
        String out = new Game().run("hold main laziness:linker", "keys shift", "scroll -1", "scroll 1", "scroll 1", "scroll 1",
                "scroll 1", "scroll 1", "scroll 1", "keys", "scroll 1");
        assertHas(out, "> scroll -1\n[action bar] Mode: Mana\n> scroll 1\n[action bar] Mode: Item\n> scroll 1\n[action bar] Mode: Fluid\n"
                + "> scroll 1\n[action bar] Mode: Chemical\n> scroll 1\n[action bar] Mode: Energy\n> scroll 1\n[action bar] Mode: Mana\n"
                + "> scroll 1\n[action bar] Mode: Item\n> keys\n> scroll 1\n(the scroll moves the hotbar)\n");
    }

    @Test
    void eachModeDrawsTheLinkerWithItsOwnModel() {
        // The trailing newline on the first model keeps "linker" from also matching "linker_fluid"
        // and the other mode models.
        assertHas(new Game().run("hold main laziness:linker", "model", "keys shift", "scroll 1", "model", "scroll 1", "model", "scroll 1",
                "model", "scroll 1", "model"), "model: laziness:item/linker\n", "model: laziness:item/linker_fluid",
                "model: laziness:item/linker_chemical", "model: laziness:item/linker_energy", "model: laziness:item/linker_mana");
    }

    @Test
    void twoUsesLinkAndTicksMoveItemsFluidAndEnergy() {
        Game g = linked("0 64 0", "3 64 0");
        assertHas(g.run("put 0 64 0 item minecraft:stone 32", "tick 20", "show 0 64 0", "show 3 64 0"),
                "0 64 0: chest: empty", "3 64 0: chest: 32 minecraft:stone");
        // One shift-scroll from Item selects Fluid, and the whole 4000 mB leaves the source tank
        // within 20 ticks.
        assertHas(g.run("place 0 64 5 tank", "place 3 64 5 tank", "put 0 64 5 fluid minecraft:water 4000", "keys shift", "scroll 1",
                "keys", "aim 0 64 5 up", "use", "aim 3 64 5 up", "use", "tick 20", "show 0 64 5", "show 3 64 5"),
                "[action bar] Fluid link added", "0 64 5: tank: empty of 16000", "3 64 5: tank: 4000 mB minecraft:water of 16000");
        // The mode is still Fluid from the step before, so two notches go through Chemical to
        // Energy.
        assertHas(g.run("place 0 64 9 cell", "place 3 64 9 cell", "put 0 64 9 energy - 5000", "keys shift", "scroll 1", "scroll 1",
                "keys", "aim 0 64 9 up", "use", "aim 3 64 9 up", "use", "tick 20", "show 0 64 9", "show 3 64 9"),
                "[action bar] Energy link added", "0 64 9: cell: 0 FE of 100000", "3 64 9: cell: 5000 FE of 100000");
    }

    /**
     * The tank source ends with 3000 mB and the cell with 4000 FE, so only the 1000 each target
     * really took leaves the source. Each final attack cancels the ctrl selection left pending
     * after the second link.
     */
    @Test
    void aSourceThatTakesNothingBackLosesNothingThatNoTargetTook() {
        // An output chest takes nothing in: as a target it is full, as a source it cannot be refilled.
        Game g = start();
        assertHas(g.run("place 0 64 0 chest output", "place 3 64 0 chest output", "put 0 64 0 item minecraft:stone 32",
                "aim 0 64 0 up", "use", "aim 3 64 0 up", "use", "tick", "show 0 64 0"), LINKED, "0 64 0: chest: 32 minecraft:stone");
        // Two links into one tank and one cell with room for 1000: each offer is accepted in simulation, half of it for real.
        assertHas(g.run("place 0 64 5 tank output", "place 3 64 5 tank 1000", "put 0 64 5 fluid minecraft:water 4000",
                "place 0 64 9 cell output", "place 3 64 9 cell 1000", "put 0 64 9 energy - 5000", "keys shift", "scroll 1", "keys",
                "aim 0 64 5 up", "use", "keys ctrl", "aim 3 64 5 up", "use", "aim 3 64 5 north", "use", "keys", "attack",
                "keys shift", "scroll 1", "scroll 1", "keys", "aim 0 64 9 up", "use", "keys ctrl", "aim 3 64 9 up", "use",
                "aim 3 64 9 north", "use", "keys", "attack", "tick", "show 0 64 5", "show 0 64 9"),
                "0 64 5: tank: 3000 mB minecraft:water", "0 64 9: cell: 4000 FE");
    }

    @Test
    void attackCancelsAPendingSelectionElseRemovesTheHeldModesLinksAtThatFace() {
        Game g = linked("0 64 0", "3 64 0");
        // Attack with a selection pending only cancels it, so the link survives and the 16 stone
        // still arrive.
        assertHas(g.run("aim 0 64 0 up", "use", "attack", "put 0 64 0 item minecraft:stone 16", "tick 20", "show 3 64 0"),
                "[action bar] Selection cancelled", "3 64 0: chest: 16 minecraft:stone");
        // In Fluid mode the attack finds no Fluid link at the face, so the Item link stays and 4
        // more stone arrive, 20 in all.
        String fluid = g.run("keys shift", "scroll 1", "keys", "attack", "put 0 64 0 item minecraft:stone 4", "tick 20", "show 3 64 0");
        assertFalse(fluid.contains("Removed"), fluid);
        assertHas(fluid, "3 64 0: chest: 20 minecraft:stone");
        // Back in Item mode the attack removes the link, so the next 4 stone stay in the source.
        assertHas(g.run("keys shift", "scroll -1", "keys", "attack", "put 0 64 0 item minecraft:stone 4", "tick 20", "show 0 64 0"),
                "[action bar] Removed Item links at this face", "0 64 0: chest: 4 minecraft:stone");
    }

    @Test
    void useAndAttackIntoTheAirActOnTheBlockAtTheEndOfTheAimFacingThePlayer() {
        // Eyes at x 0.2 looking east: the 4.5 reach ends in the air block 4 65 0, whose west face looks back.
        Game g = start();
        // The use into the air makes the west face of the empty block 4 65 0 a source. The chest
        // placed there later is fed through that face.
        assertHas(g.run("place 0 60 0 chest", "stand 0.2 65.5 0.5", "look 1 0 0", "use", "aim 0 60 0 up", "use", "place 4 65 0 chest",
                "put 4 65 0 item minecraft:stone 8", "tick", "show 0 60 0"), LINKED, "0 60 0: chest: 8 minecraft:stone");
        // The link is on the west face, so an attack on the up face of the same block removes
        // nothing.
        String up = g.run("aim 4 65 0 up", "attack");
        assertFalse(up.contains("Removed"), up);
        assertHas(g.run("aim 4 65 0 west", "attack"), "[action bar] Removed Item links at this face");
        // From a height of 70.5 the reach ends in the air block 4 70 0. The same aim links it, and
        // an attack into the air removes it again.
        assertHas(g.run("stand 0.2 70.5 0.5", "look 1 0 0", "use", "aim 0 60 0 up", "use", "stand 0.2 70.5 0.5", "look 1 0 0", "attack"),
                LINKED, "[action bar] Removed Item links at this face");
    }

    @Test
    void aLinkedFaceWithoutAHandlerHandsOnToTheBlockTouchingIt() {
        // In Item mode the tank's up face has no item handler, so the chest at 20 65 0 touching
        // that face gives up its 5 cobblestone.
        assertHas(start().run("place 20 64 0 tank", "place 25 64 0 chest", "aim 20 64 0 up", "use",
                "aim 25 64 0 up", "use", "place 20 65 0 chest", "put 20 65 0 item minecraft:cobblestone 5", "tick", "show 20 65 0",
                "show 25 64 0"), LINKED, "20 65 0: chest: empty", "25 64 0: chest: 5 minecraft:cobblestone");
    }
}
