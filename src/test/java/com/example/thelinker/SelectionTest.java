/*
 * Plays scripted sessions with the linker held and compares the messages and chest contents the
 * player sees. These cover how sources, targets and relays are chosen: one by one, collected with
 * ctrl, or as areas with shift. They also cover how distribution modes, filters and tick intervals
 * shape each transfer tick. Each test builds on the state its earlier play calls left, so the
 * order of the calls within a test matters.
 */
package com.example.thelinker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SelectionTest {
    /** Runs commands split at ";" and returns what the player saw, without the echoes. */
    private static String play(Game g, String script) {
        // Splits at ";" and any spaces after it. Echoed commands are dropped and the action bar
        // prefix is stripped, so expected strings hold only messages and show output, joined with
        // "\n" and with no trailing newline.
        return g.run(script.split(";\\s*")).lines().filter(line -> !line.startsWith("> "))
                .map(line -> line.replace("[action bar] ", "")).collect(Collectors.joining("\n"));
    }

    private static Game linked(String setup) {
        Game g = new Game();
        // The leading "keys" releases every modifier, so a script's first click is a plain use.
        play(g, "keys; hold main laziness:linker; " + setup);
        return g;
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a part at the very end is still counted.
        // For example "a b a" split at "a" gives 3 pieces, which counts 2. The part is read as a
        // regular expression.
        return text.split(part, -1).length - 1;
    }

    @Test
    void oneSourceSplitsAmongSeveralTargetsByItsDistribution() {
        Game g = linked("place 0 64 0 chest; place 2 64 0 chest; place 4 64 0 chest; put 0 64 0 item minecraft:stone 64");
        // Holding ctrl on the first target keeps the source selected for a second target. Without
        // a distribution set, the 64 stone split evenly, 32 each.
        assertEquals("Source selected\nItem link added\nItem link added\n0 64 0: chest: empty\n"
                + "2 64 0: chest: 32 minecraft:stone\n4 64 0: chest: 32 minecraft:stone", play(g, "aim 0 64 0 up; use; keys ctrl; "
                + "aim 2 64 0 up; use; keys; aim 4 64 0 up; use; tick; show 0 64 0; show 2 64 0; show 4 64 0"));
        // A ctrl-use on a linked source with nothing pending cycles its distribution, and the
        // first step is Sequential.
        assertEquals("Distribution: Sequential", play(g, "keys ctrl; aim 0 64 0 up; use; put 0 64 0 item minecraft:cobblestone 10"));
        // Under Sequential, the 10 cobblestone all land in one target, so the text appears exactly
        // once.
        assertEquals(1, count(play(g, "tick; show 2 64 0; show 4 64 0"), "10 minecraft:cobblestone"));
        assertEquals("Distribution: Random", play(g, "use; put 0 64 0 item minecraft:iron_ingot 6"));
        assertEquals(1, count(play(g, "tick; show 2 64 0; show 4 64 0"), "6 minecraft:iron_ingot"));
    }

    @Test
    void ctrlUseCyclesASourcesDistributionElseCollectsSources() {
        Game g = linked("place 0 64 0 chest; place 2 64 0 chest; place 4 64 0 chest; aim 0 64 0 up; use; aim 2 64 0 up; use");
        // The cycle runs Sequential, Random, Round Robin. With a source pending from 2 64 0,
        // ctrl-use on the already linked 0 64 0 adds it as a source instead of cycling.
        assertEquals("Distribution: Sequential\nDistribution: Random\nDistribution: Round Robin\nSource selected\nSource added",
                play(g, "keys ctrl; aim 0 64 0 up; use; use; use; aim 2 64 0 up; use; aim 0 64 0 up; use"));
    }

    @Test
    void collectedSourcesAllLinkToTheLastClickOrItsRelay() {
        Game g = linked("place 0 64 0 chest; place 2 64 0 chest; place 4 64 0 chest; place 0 64 4 chest; place 2 64 4 chest;"
                + "place 4 64 4 stone; place 6 64 4 chest; put 0 64 0 item minecraft:stone 5; put 2 64 0 item minecraft:cobblestone 7;"
                + "put 0 64 4 item minecraft:stone 3; put 2 64 4 item minecraft:iron_ingot 2");
        // The second use on 2 64 0 still prints "Source added", yet the link reports 2 sources, so
        // a face collected twice counts once.
        assertEquals("Source selected\nSource added\nSource added\nLinked 2 sources (Item)",
                play(g, "keys ctrl; aim 0 64 0 up; use; aim 2 64 0 up; use; use; keys; aim 4 64 0 up; use"));
        // Alt on the stone block turns it into a relay, links both collected sources to it, and
        // keeps it pending as the source of the next link.
        assertEquals("Source selected\nSource added\nRelay added; linking from it\nItem link added", play(g, "keys ctrl; aim 0 64 4 up; use;"
                + "aim 2 64 4 up; use; keys alt; aim 4 64 4 up; use; keys; aim 6 64 4 up; use"));
        // Each source's mixed contents all arrive, one group directly and one group through the
        // relay.
        assertEquals("4 64 0: chest: 5 minecraft:stone, 7 minecraft:cobblestone\n6 64 4: chest: 3 minecraft:stone, 2 minecraft:iron_ingot",
                play(g, "tick; show 4 64 0; show 6 64 4"));
    }

    @Test
    void relaysCarryThroughTheirFilterAndLoopsEnd() {
        Game g = linked("place 0 64 0 chest; place 2 64 0 stone; place 4 64 0 stone; place 6 64 0 chest;"
                + "put 0 64 0 item minecraft:stone 3; put 0 64 0 item minecraft:cobblestone 4");
        // Ctrl on 6 64 0 keeps relay 2 pending, so the alt click links relay 2 to relay 4. The
        // plain click then closes the loop 4 to 2, and the last ctrl-use whitelists stone at relay
        // 2.
        assertEquals("Source selected\nRelay added; linking from it\nItem link added\nRelay added; linking from it\nItem link added\n"
                + "Whitelist updated", play(g, "aim 0 64 0 up; use; keys alt; aim 2 64 0 up; use; keys ctrl; aim 6 64 0 up; use;"
                + "keys alt; aim 4 64 0 up; use; keys; aim 2 64 0 up; use; hold off minecraft:stone; keys ctrl; use"));
        // Only the 3 stone pass relay 2's whitelist and reach 6 64 0, the cobblestone stays in 0
        // 64 0, and the loop between the relays does not stop the tick.
        assertEquals("0 64 0: chest: 4 minecraft:cobblestone\n6 64 0: chest: 3 minecraft:stone", play(g, "tick; show 0 64 0; show 6 64 0"));
    }

    @Test
    void areasSelectSourcesTargetsRelaysAndRemoveLinks() {
        Game g = linked("place 0 64 0 chest; place 1 64 0 chest; place 2 64 0 chest; place 5 64 0 chest; place 8 64 0 chest;"
                + "put 0 64 0 item minecraft:stone 1; put 2 64 0 item minecraft:cobblestone 1");
        // The second corner uses a north face, yet the three chests on the row become 3 sources.
        // Ctrl cannot add a second target to area sources, but the plain use then links all three
        // to 5 64 0.
        assertEquals("Area start set; click the opposite corner to select sources\nSelected 3 sources; now click a target\n"
                + "Area sources need a single target\nItem link added\n5 64 0: chest: 1 minecraft:stone, 1 minecraft:cobblestone",
                play(g, "keys shift; aim 0 64 0 up; use; keys; aim 2 64 0 north; use; keys ctrl; aim 5 64 0 up; use; keys; use;"
                + "tick; show 5 64 0"));
        // Removing over the same 3 faces drops all 3 links, so new stone put in 0 64 0 stays
        // there.
        assertEquals("Area start set; left click the opposite corner to remove links\nArea of 3 faces: removed 3 links\n"
                + "0 64 0: chest: 1 minecraft:stone", play(g, "keys shift; aim 0 64 0 up; attack; keys; aim 2 64 0 up; attack;"
                + "put 0 64 0 item minecraft:stone 1; tick; show 0 64 0"));
        // With a source pending, a shift area picks 3 targets at once. An alt area over 0 and 1
        // gives 2 relays, and 0 64 0 keeps its stone after becoming one.
        assertEquals("Source selected\nArea start set; click the opposite corner to select targets\nLinked 3 targets (Item)\n"
                + "Area start set; click the opposite corner to select sources\nSelected 2 relays; now click a target\n"
                + "Item link added\n0 64 0: chest: 1 minecraft:stone", play(g, "aim 8 64 0 up; use; keys shift; aim 0 64 0 up; use;"
                + "keys; aim 2 64 0 up; use; keys shift; aim 0 64 0 up; use; keys alt; aim 1 64 0 up; use; keys; aim 5 64 0 up; use;"
                + "tick; show 0 64 0"));
    }

    @Test
    void ctrlScrollSetsALinkedFacesIntervalAndTransfersWaitForIt() {
        Game g = linked("place 0 64 0 chest; place 2 64 0 chest; put 0 64 0 item minecraft:stone 8; aim 0 64 0 up; use; aim 2 64 0 up; use");
        // Intervals start at 1: a ctrl-scroll of 20 reads 20 ticks, a scroll of -20 reads 1, and a
        // scroll of 2 on the target reads 3. The target's 3-tick interval holds the 8 stone
        // through two ticks, and they arrive on the third.
        assertEquals("Item source interval: 20 ticks\nItem source interval: 1 ticks\nItem target interval: 3 ticks\n"
                + "0 64 0: chest: 8 minecraft:stone\n2 64 0: chest: 8 minecraft:stone", play(g, "keys ctrl; aim 0 64 0 up; scroll 20;"
                + "scroll -20; aim 2 64 0 up; scroll 2; tick 2; show 0 64 0; tick; show 2 64 0"));
        // Ctrl-scroll acts only on links of the held mode, so in Fluid the Item-linked face
        // reports that it is not linked.
        assertEquals("Mode: Fluid\nThis face is not linked in this mode", play(g, "keys shift; scroll 1; keys ctrl; aim 0 64 0 up; scroll 1"));
    }

    @Test
    void aChestInTheOverworldFeedsAChestInTheNether() {
        Game g = linked("place 0 64 0 chest; put 0 64 0 item minecraft:stone 9; aim 0 64 0 up; use; dimension minecraft:the_nether;"
                + "place 0 64 0 chest; aim 0 64 0 up; use");
        // The cobblestone moves while the player stands in the overworld, so the nether target is
        // filled whichever dimension the player is in.
        assertEquals("0 64 0: chest: 9 minecraft:stone\nnow in minecraft:overworld\n0 64 0: chest: empty\nnow in minecraft:the_nether\n"
                + "0 64 0: chest: 9 minecraft:stone, 2 minecraft:cobblestone", play(g, "tick; show 0 64 0; dimension minecraft:overworld;"
                + "put 0 64 0 item minecraft:cobblestone 2; tick; show 0 64 0; dimension minecraft:the_nether; show 0 64 0"));
    }

    @Test
    void splitOffersCeilingSharesAndWhatATargetRefusesStaysInTheSource() {
        Game g = linked("place 0 64 0 chest; place 2 64 0 chest; place 4 64 0 chest; place 6 64 0 chest;"
                + "put 6 64 0 item minecraft:stone 1664; put 6 64 0 item minecraft:cobblestone 63; put 0 64 0 item minecraft:cobblestone 10;"
                + "aim 0 64 0 up; use; keys ctrl; aim 2 64 0 up; use; aim 4 64 0 up; use; keys; aim 6 64 0 up; use");
        // Ten cobblestone go to three targets: the shares 4 and 3 are accepted, then 3 are offered
        // to 6 64 0. That chest holds 26 full stacks of stone and 63 cobblestone, so it has room
        // for just 1, and the refused 2 stay in the source.
        assertEquals("0 64 0: chest: 2 minecraft:cobblestone\n2 64 0: chest: 4 minecraft:cobblestone\n"
                + "4 64 0: chest: 3 minecraft:cobblestone\n6 64 0: chest: 1664 minecraft:stone, 64 minecraft:cobblestone",
                play(g, "tick; show 0 64 0; show 2 64 0; show 4 64 0; show 6 64 0"));
    }

    @Test
    void sequentialSendsEachTickToTheNextTarget() {
        Game g = linked("place 0 64 0 chest; place 2 64 0 chest; place 4 64 0 chest; aim 0 64 0 up; use; keys ctrl; aim 2 64 0 up;"
                + "use; keys; aim 4 64 0 up; use; keys ctrl; aim 0 64 0 up; use");
        // Which target Sequential serves first is not fixed, so the first tick only records where
        // the stone went.
        String first = play(g, "put 0 64 0 item minecraft:stone 1; tick; show 2 64 0");
        // The third stone goes where the first went: if 2 64 0 was skipped first, it still holds
        // the 1 it got on the second tick, otherwise it now holds 2.
        String third = first.contains("empty") ? "1" : "2";
        assertEquals("2 64 0: chest: 1 minecraft:stone\n4 64 0: chest: 1 minecraft:stone",
                play(g, "put 0 64 0 item minecraft:stone 1; tick; show 2 64 0; show 4 64 0"));
        assertEquals("2 64 0: chest: " + third + " minecraft:stone", play(g, "put 0 64 0 item minecraft:stone 1; tick; show 2 64 0"));
    }

    @Test
    void sequentialSourcesTakeTheirLinksInTurnEachTimeTheyAreDue() {
        Game g = linked("place 0 64 0 chest; place 4 64 0 chest; place 8 64 0 chest; aim 0 64 0 up; use; keys ctrl; aim 4 64 0 up;"
                + "use; keys; aim 8 64 0 up; use; keys ctrl; aim 0 64 0 up; use; scroll 1; keys; place 0 64 4 chest; place 2 64 4 chest;"
                + "place 4 64 4 chest; place 8 64 4 chest; aim 0 64 4 up; use; keys ctrl; aim 4 64 4 up; use; keys; aim 8 64 4 up; use;"
                + "aim 2 64 4 up; use; keys ctrl; aim 4 64 4 up; use; keys; aim 8 64 4 up; use; keys ctrl; aim 0 64 4 up; use;"
                + "aim 2 64 4 up; use; keys");
        // The source interval is 2, so each put followed by two ticks is sent once, and four sends
        // alternate to give each target 2.
        assertEquals("4 64 0: chest: 2 minecraft:stone\n8 64 0: chest: 2 minecraft:stone",
                play(g, "put 0 64 0 item minecraft:stone 1; tick 2; ".repeat(4) + "show 4 64 0; show 8 64 0"));
        // Both sources are Sequential and due every tick, so over two ticks each target gets one
        // item from each source.
        assertEquals("4 64 4: chest: 1 minecraft:stone, 1 minecraft:cobblestone\n8 64 4: chest: 1 minecraft:stone, 1 minecraft:cobblestone",
                play(g, "put 0 64 4 item minecraft:stone 1; put 2 64 4 item minecraft:cobblestone 1; tick; ".repeat(2)
                + "show 4 64 4; show 8 64 4"));
    }

    @Test
    void aRouteThroughARelayRunsOnlyWhenEveryHopIsDue() {
        Game g = linked("place 0 64 0 chest; place 2 64 0 stone; place 4 64 0 chest; put 0 64 0 item minecraft:stone 5;"
                + "aim 0 64 0 up; use; keys alt; aim 2 64 0 up; use");
        // The hops have intervals 2 (source 0), 5 (relay as target), 3 (relay as source) and 7
        // (target 4). The route waits for a tick when all four are due, the least common multiple
        // 210, so nothing moves in 209 ticks and all 5 stone move on the next.
        assertEquals("Item target interval: 3 ticks\nItem link added\nItem interval: source 3, target 5 ticks\n"
                + "Item source interval: 2 ticks\nItem target interval: 7 ticks\n0 64 0: chest: 5 minecraft:stone\n"
                + "4 64 0: chest: 5 minecraft:stone", play(g, "keys ctrl; scroll 2; keys; aim 4 64 0 up; use; keys ctrl;"
                + "aim 2 64 0 up; scroll 2; aim 0 64 0 up; scroll 1; aim 4 64 0 up; scroll 6; tick 209; show 0 64 0; tick; show 4 64 0"));
    }

    @Test
    void anAreaOver4096BlocksOrAcrossDimensionsIsEmptyAndClearsTheSelection() {
        Game g = linked("place 0 64 0 stone; place 15 79 15 stone; place 16 304 0 stone");
        // A 16 by 16 by 16 cube from (0, 64, 0) to (15, 79, 15) is exactly 4096 faces. Plain stone
        // blocks count, so every face becomes a source.
        assertEquals("Area start set; click the opposite corner to select sources\nSelected 4096 sources; now click a target",
                play(g, "keys shift; aim 0 64 0 up; use; keys; aim 15 79 15 up; use"));
        // From (0, 64, 0) to (16, 304, 0) is 17 × 241 = 4097 faces, one over the limit. The
        // selection is cleared, so the next use starts afresh with "Source selected".
        assertEquals("Selection cancelled\nArea start set; click the opposite corner to select sources\nArea is empty or too large\n"
                + "Source selected", play(g, "keys; attack; keys shift; aim 0 64 0 up; use; keys; aim 16 304 0 up; use; use"));
        // A second corner in another dimension gives the same empty result as an area that is too
        // large.
        assertEquals("Selection cancelled\nArea start set; click the opposite corner to select sources\nnow in minecraft:the_nether\n"
                + "Area is empty or too large", play(g, "attack; keys shift; aim 0 64 0 up; use; dimension minecraft:the_nether;"
                + "place 0 64 0 stone; keys; aim 0 64 0 up; use"));
    }
}
