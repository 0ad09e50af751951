// Stand-in host: the game's Mekanism and Botania blocks.
package standin;

final class ChemicalBlocks {
    private ChemicalBlocks() {
    }

    static void register() {
    }
}
