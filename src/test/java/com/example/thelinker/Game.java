package com.example.thelinker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import standin.StandInGame;

/**
 * A fresh world in the stand-in game; run() types lines as a player would and returns what they printed.
 */
final class Game {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final StandInGame game = new StandInGame(new PrintStream(bytes, true, StandardCharsets.UTF_8));

    String run(String... lines) {
        int start = bytes.size();
        for (String line : lines) {
            game.execute(line);
        }
        return bytes.toString(StandardCharsets.UTF_8).substring(start);
    }
}
