// Stand-in for AE2's IManagedGridNode: a block's main grid node holder.
package appeng.api.networking;

public interface IManagedGridNode {
    IGridNode getNode();
}
