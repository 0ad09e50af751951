// Stand-in for Refined Storage's INetworkNodeProxy: what a block offers to reach its network node.
package com.refinedmods.refinedstorage.api.network.node;

public interface INetworkNodeProxy {
    INetworkNode getNode();
}
