// Stand-in for Refined Storage's INetworkNode: a block's place in a network.
package com.refinedmods.refinedstorage.api.network.node;

import com.refinedmods.refinedstorage.api.network.INetwork;

public interface INetworkNode {
    INetwork getNetwork();
}
