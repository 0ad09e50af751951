// Stand-in host: the game's Create's kinetic blocks.
package standin;

final class CreateBlocks {
    private CreateBlocks() {
    }

    static void register() {
    }
}
