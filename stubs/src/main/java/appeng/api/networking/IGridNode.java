// Stand-in for AE2's IGridNode: a block's place in a grid.
package appeng.api.networking;

public interface IGridNode {
    boolean isActive();

    IGrid getGrid();
}
