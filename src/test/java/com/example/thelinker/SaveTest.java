/*
 * Drives a game through scripted commands and checks what survives a save and restart: links,
 * per-face settings and unfinished selections. Older save data is written by hand under
 * "thelinker_links" and then loaded by restart(). It also checks that the old "thelinker:linker"
 * item id resolves to the linker. It posts click events straight onto the Forge bus to check that
 * a linker click is cancelled, and that only the client side sends a packet and reports the
 * selection.
 */
package com.example.thelinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.Test;
import standin.Session;
import standin.StandInGame;

class SaveTest {
    /**
     * Ends with a newline because every echoed command and every printed message in the captured
     * output ends with one.
     */
    private static String lines(String... lines) {
        return String.join("\n", lines) + "\n";
    }

    @Test
    void restartKeepsLinksSettingsAndPendingSelections() {
        Game g = new Game();
        // A holds 32 stone and 10 cobblestone. The stone whitelist should keep the cobblestone at
        // A, and Sequential should send the stone to only one of B and C. The last shift-use
        // leaves only the first area corner pending when the save is taken.
        g.run("keys", "place 0 64 0 chest", "place 2 64 0 chest", "place 4 64 0 chest",
                "place 0 64 3 chest", "place 2 64 3 stone", "place 4 64 3 chest",
                "place 0 64 6 chest", "place 1 64 6 chest", "place 3 64 6 chest",
                "put 0 64 0 item minecraft:stone 32", "put 0 64 0 item minecraft:cobblestone 10",
                "put 0 64 3 item minecraft:stone 5", "put 0 64 6 item minecraft:stone 1", "put 1 64 6 item minecraft:stone 2",
                "hold main laziness:linker",
                // A links to B and C, Sequential, whitelist stone, source interval 4
                "aim 0 64 0 up", "use", "keys ctrl", "aim 2 64 0 up", "use", "keys", "aim 4 64 0 up", "use",
                "keys ctrl", "aim 0 64 0 up", "use", "hold off minecraft:stone", "use", "scroll 3", "hold off empty",
                // D through the relay R (a stone block) to E
                "keys", "aim 0 64 3 up", "use", "keys alt", "aim 2 64 3 up", "use", "keys", "aim 4 64 3 up", "use",
                // the first corner of an area of sources
                "keys shift", "aim 0 64 6 up", "use", "keys", "save", "restart");
        // After the restart, three ticks leave A untouched while D's 5 stone already sit in E. The
        // fourth tick moves A's 32 stone to B alone. The area corner still pending completes to 2
        // sources, that pending pair is saved again, and the 1 + 2 stone reach 3 64 6.
        String out = g.run("tick 3", "show 0 64 0", "show 4 64 3", "tick", "show 0 64 0", "show 2 64 0", "show 4 64 0",
                "aim 1 64 6 up", "use", "save", "restart", "aim 3 64 6 up", "use", "tick", "show 3 64 6");
        assertEquals(lines("> tick 3", "> show 0 64 0", "0 64 0: chest: 32 minecraft:stone, 10 minecraft:cobblestone",
                "> show 4 64 3", "4 64 3: chest: 5 minecraft:stone",
                "> tick", "> show 0 64 0", "0 64 0: chest: 10 minecraft:cobblestone", "> show 2 64 0", "2 64 0: chest: 32 minecraft:stone",
                "> show 4 64 0", "4 64 0: chest: empty",
                "> aim 1 64 6 up", "> use", "[action bar] Selected 2 sources; now click a target",
                "> save", "saved", "> restart", "server restarted from the save",
                "> aim 3 64 6 up", "> use", "[action bar] Item link added", "> tick", "> show 3 64 6", "3 64 6: chest: 3 minecraft:stone"), out);
    }

    /**
     * Builds a node in the shape the older save used: a dimension, the block at height 64 and its
     * up face.
     */
    private static CompoundTag node(int x, int z) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dimension", "minecraft:overworld");
        tag.m_128356_("pos", new BlockPos(x, 64, z).m_121878_());
        tag.m_128359_("face", "up");
        return tag;
    }

    /**
     * Wraps a single compound in a ListTag, as every list in the older save holds one entry here.
     */
    private static ListTag list(CompoundTag entry) {
        ListTag list = new ListTag();
        list.add(entry);
        return list;
    }

    /** A save from before connections had a mode and an order: the tank link's mode is its source's entry. */
    private static CompoundTag oldSave(UUID player, CompoundTag pending) {
        // The only connection runs from (0, 64, 0) to (3, 64, 0). Its mode is found by matching
        // the source node in transferModes, so it should load as a Fluid link.
        CompoundTag connection = new CompoundTag();
        connection.m_128365_("source", node(0, 0));
        connection.m_128365_("target", node(3, 0));
        CompoundTag sourceMode = node(0, 0);
        sourceMode.m_128359_("mode", "FLUID");
        CompoundTag group = new CompoundTag();
        group.m_128362_("id", UUID.randomUUID());
        group.m_128365_("connections", list(connection));
        group.m_128365_("transferModes", list(sourceMode));
        // Adds the player field to the caller's tag, so each pending entry passed in belongs to
        // the test's server player.
        pending.m_128362_("player", player);
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("groups", list(group));
        tag.m_128365_("pending", list(pending));
        return tag;
    }

    @Test
    void olderSavesLoadAndTheirLinksAndSelectionsWork() {
        Game g = new Game();
        // The pending selections in the older save are keyed by this UUID, so they must name the
        // player who will click.
        UUID player = g.game.serverPlayer().m_20148_();
        g.run("keys", "place 0 64 0 tank", "place 3 64 0 tank", "put 0 64 0 fluid minecraft:water 4000",
                "place 0 64 3 chest", "place 3 64 3 chest", "put 0 64 3 item minecraft:stone 8", "hold main laziness:linker");
        CompoundTag singleSource = new CompoundTag();
        singleSource.m_128365_("source", node(0, 3));
        // Overwrites whatever was saved under this key; the restart that follows is what reads it
        // back.
        g.game.savedData().put("thelinker_links", oldSave(player, singleSource));
        g.game.restart();
        // The pending single source at (0, 64, 3) completes on this click as an Item link. The
        // same tick also moves 4000 mB of water over the loaded Fluid link.
        String out = g.run("aim 3 64 3 up", "use", "tick", "show 3 64 0", "show 3 64 3");
        assertTrue(out.contains("[action bar] Item link added"), out);
        assertTrue(out.contains("3 64 0: tank: 4000 mB minecraft:water of 16000"), out);
        assertTrue(out.contains("3 64 3: chest: 8 minecraft:stone"), out);

        // The second save holds only an area-removal start. Removal acts on the held mode, so the
        // test switches to Fluid first. From x 0 to x 3 on one row, the area covers 4 faces and
        // removes the single tank link.
        CompoundTag areaRemoval = new CompoundTag();
        areaRemoval.m_128365_("areaStart", node(0, 0));
        g.game.savedData().put("thelinker_links", oldSave(player, areaRemoval));
        g.game.restart();
        out = g.run("keys shift", "scroll 1", "keys", "aim 3 64 0 up", "attack");
        assertTrue(out.contains("[action bar] Area of 4 faces: removed 1 links"), out);
    }

    @Test
    void oldLinkerIdBecomesTheLinker() {
        Game g = new Game();
        // A plain Event is not cancelable, so posting it reports false; the bus accepts posts
        // before any tick runs.
        assertFalse(MinecraftForge.EVENT_BUS.post(new Event()));
        // The old id loads as the linker and shows its tooltip, but other ids under the old
        // namespace stay unknown.
        String out = g.run("tick", "hold main thelinker:linker", "tooltip", "hold main thelinker:other");
        assertTrue(out.contains("  Mode: Item"), out);
        assertTrue(out.contains("! unknown item thelinker:other"), out);
    }

    @Test
    void clickEventsWithTheLinkerAreCancelledAndOnlyTheClientSends() {
        // The game is built directly on a byte stream so the printed action bar messages can be
        // searched after each event.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StandInGame game = new StandInGame(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        game.execute("keys");
        game.execute("place 0 64 0 chest");
        game.execute("aim 0 64 0 up");
        game.execute("hold main minecraft:stone");
        BlockPos pos = new BlockPos(0, 64, 0);
        // Holding anything other than the linker, the right-click event is left uncancelled.
        assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(game.serverPlayer(), InteractionHand.MAIN_HAND, pos, Direction.UP)));
        game.execute("hold main laziness:linker");
        List<String> packets = Session.packets();
        int before = packets.size();
        // Both the server and client players get cancelled right and left clicks with a SUCCESS
        // result. Only after the server's pass is it checked that no packet and no message came
        // out, since the client's pass then sends the UsePacket.
        for (var player : List.of(game.serverPlayer(), game.localPlayer())) {
            PlayerInteractEvent.RightClickBlock right = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, Direction.UP);
            assertTrue(MinecraftForge.EVENT_BUS.post(right));
            assertEquals(InteractionResult.SUCCESS, right.getCancellationResult());
            assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP)));
            if (player == game.serverPlayer()) {
                assertEquals(before, packets.size());
                assertFalse(bytes.toString(StandardCharsets.UTF_8).contains("Source selected"));
            }
        }
        assertTrue(packets.subList(before, packets.size()).contains("UsePacket"), packets.toString());
        assertTrue(bytes.toString(StandardCharsets.UTF_8).contains("[action bar] Source selected"));
    }
}
