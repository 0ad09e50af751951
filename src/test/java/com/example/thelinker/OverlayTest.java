package com.example.thelinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.example.thelinker.network.LinkerNetwork;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource.Vertex;
import org.junit.jupiter.api.Test;
import standin.Session;

class OverlayTest {
    private static final String CHEST_A = "place 0 64 0 chest", CHEST_B = "place 3 64 0 chest";
    private static final String[] LINK_A_TO_B = {"aim 0 64 0 up", "use", "aim 3 64 0 up", "use"};
    // With the camera 2 blocks above B: a node cube is 24 vertices, the 3-block ribbon 24 segments of 16.
    private static final int CUBE = 24, RIBBON = 384;

    /** A fresh world; the keys and the overlay's last seen hands are static, so both start released and empty. */
    private static Game game() {
        Game g = new Game();
        g.run("keys", "tick");
        return g;
    }

    private static List<Vertex> drawn(Game g, String type) {
        return g.game.lastFrame().vertices().getOrDefault(type, List.of());
    }

    private static List<Vertex> alpha(Game g, float alpha) {
        return drawn(g, "entity_translucent").stream().filter(v -> v.alpha() == alpha).toList();
    }

    private static List<String> packets(Game g, String... lines) {
        int from = Session.packets().size();
        g.run(lines);
        return new ArrayList<>(Session.packets().subList(from, Session.packets().size()));
    }

    private static void assertAskedAndAnswered(int times, List<String> packets) {
        assertEquals(times, Collections.frequency(packets, "VisualRequestPacket"));
        assertEquals(times, Collections.frequency(packets, "VisualLinksPacket"));
    }

    @Test
    void heldLinkerAsksForLinksAndDrawsThem() {
        Game g = game();
        g.run(CHEST_A, CHEST_B, "hold main laziness:linker");
        assertEquals(1, Collections.frequency(packets(g, "tick"), "VisualRequestPacket"));
        g.run(LINK_A_TO_B);
        g.run("tick 2"); // past the pickup's asking
        assertAskedAndAnswered(2, packets(g, "tick 40"));
        assertAskedAndAnswered(1, packets(g, "keys shift", "scroll 1", "keys", "tick 2"));
        // Now Fluid is held: a request made under Item gets no answer.
        int from = Session.packets().size();
        LinkerNetwork.requestVisualLinks(LinkerMode.ITEM);
        LinkerNetwork.requestVisualLinks(LinkerMode.FLUID);
        g.run("tick");
        List<String> asked = Session.packets().subList(from, Session.packets().size());
        assertEquals(2, Collections.frequency(asked, "VisualRequestPacket"));
        assertEquals(1, Collections.frequency(asked, "VisualLinksPacket"));

        g.run(LINK_A_TO_B);
        g.run("tick");
        assertEquals(2 * CUBE + RIBBON, alpha(g, 0.94F).size());
        assertEquals(RIBBON, alpha(g, 0.18F).size());

        g.run("hold main empty", "tick");
        assertTrue(g.game.lastFrame().vertices().isEmpty());
        assertTrue(g.game.lastFrame().items().isEmpty());
    }

    @Test
    void pendingSelectionAreaAndAimedAirFaceAreDrawn() {
        Game g = game();
        g.run(CHEST_A, CHEST_B, "hold main laziness:linker", "aim 0 64 0 up", "use", "aim 3 64 0 up", "tick");
        // A cube at the pending source A and one at the aimed B, a preview ribbon between them.
        assertEquals(2 * CUBE, alpha(g, 0.58F).size());
        assertEquals(RIBBON, alpha(g, 0.94F).size());

        g.run("keys shift", "use", "keys", "aim 0 64 0 up", "tick");
        // From B to the aimed A: blocks 0..3 inflated by 0.002; B's far corner, seen from the eyes at (0.5, 67, 0.5).
        assertTrue(drawn(g, "lines").stream().anyMatch(v -> near(v, 3.502, -1.998, 0.502)));

        g.run("stand 0.5 100.5 0.5", "look 0 -1 0", "tick");
        // The reach ends in block (0, 96, 0): its top face, just above y 97.
        List<Vertex> face = drawn(g, "debug_quads");
        assertEquals(4, face.size());
        assertTrue(face.stream().allMatch(v -> Math.abs(v.y() + 3.498) < 1.0e-3 && Math.abs(v.x()) < 0.5 && Math.abs(v.z()) < 0.5));
        // Drawn after the face and its outlines, the aimed cube is still a cube, not lines.
        assertEquals(2 * CUBE, alpha(g, 0.58F).size());
    }

    private static boolean near(Vertex v, double x, double y, double z) {
        return Math.abs(v.x() - x) < 1.0e-3 && Math.abs(v.y() - y) < 1.0e-3 && Math.abs(v.z() - z) < 1.0e-3;
    }

    @Test
    void filteredFaceShowsEachEntryIconInTurn() {
        Game g = game();
        g.run(CHEST_A, CHEST_B, "hold main laziness:linker");
        g.run(LINK_A_TO_B);
        g.run("keys ctrl", "hold off minecraft:stone", "use", "keys", "tick");
        assertEquals(List.of("minecraft:stone"), g.game.lastFrame().items());

        g.run("keys shift", "scroll 1", "keys");
        g.run(LINK_A_TO_B);
        g.run("keys ctrl", "hold off minecraft:water_bucket", "use", "hold off minecraft:lava_bucket", "use", "keys");
        List<Integer> changes = new ArrayList<>();
        Set<List<String>> shown = new LinkedHashSet<>();
        List<String> last = null;
        for (int tick = 0; tick < 81; tick++) {
            g.run("tick");
            List<String> items = g.game.lastFrame().items();
            if (last != null && !items.equals(last)) {
                changes.add(tick);
            }
            shown.add(last = items);
        }
        assertEquals(Set.of(List.of("minecraft:stone", "minecraft:water_bucket"), List.of("minecraft:stone", "minecraft:lava_bucket")), shown);
        assertEquals(40, changes.get(1) - changes.get(0));
    }

    @Test
    void switchingModeShowsMessageAndCachedLinksAtOnce() {
        Game g = game();
        g.run(CHEST_A, CHEST_B, "hold main laziness:linker");
        g.run(LINK_A_TO_B);
        g.run("tick", "keys shift", "scroll 1", "keys");
        assertTrue(g.run("tick").contains("[action bar] Mode: Fluid"));
        g.run("tick", "keys shift", "scroll -1", "keys");
        // The tick that notices the switch draws Item's cached links before any answer comes.
        assertTrue(g.run("tick").contains("[action bar] Mode: Item"));
        assertEquals(2 * CUBE + RIBBON, alpha(g, 0.94F).size());
    }

    @Test
    void selfLinkHasNoRibbonReverseLinkIsDrawnAndOtherDimensionIsAStub() {
        Game g = game();
        g.run(CHEST_A, CHEST_B, "hold main laziness:linker", "aim 0 64 0 up", "use", "use", "tick");
        assertEquals(CUBE, alpha(g, 0.94F).size());

        g.run("aim 3 64 0 up", "use", "aim 0 64 0 up", "use");
        g.run(LINK_A_TO_B);
        g.run("tick");
        assertEquals(2 * CUBE + 2 * RIBBON, alpha(g, 0.94F).size());

        g.run("aim 0 64 0 up", "use", "dimension minecraft:the_nether", CHEST_A, "aim 0 64 0 up", "use", "tick");
        assertEquals(CUBE, alpha(g, 0.94F).size());
        // The face centre is 2 blocks below the eyes; the stub fades out over 16 segments of 0.05 blocks.
        List<Vertex> stub = drawn(g, "entity_translucent").stream().filter(v -> v.alpha() < 0.9F && v.alpha() != 0.35F).toList();
        assertEquals(256, stub.size());
        assertTrue(stub.stream().allMatch(v -> Math.sqrt(v.x() * v.x() + (v.y() + 2) * (v.y() + 2) + v.z() * v.z()) < 0.9));
        assertTrue(stub.stream().anyMatch(v -> v.alpha() == 0F));
    }
}
