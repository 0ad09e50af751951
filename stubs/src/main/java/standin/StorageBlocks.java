// Stand-in host: the game's AE2 and Refined Storage blocks.
package standin;

final class StorageBlocks {
    private StorageBlocks() {
    }

    static void register() {
    }
}
