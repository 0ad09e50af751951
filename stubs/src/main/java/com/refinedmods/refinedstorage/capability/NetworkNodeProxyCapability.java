// Stand-in for Refined Storage's NetworkNodeProxyCapability: the capability a block offers its network node by.
package com.refinedmods.refinedstorage.capability;

import com.refinedmods.refinedstorage.api.network.node.INetworkNodeProxy;
import net.minecraftforge.common.capabilities.Capability;

public final class NetworkNodeProxyCapability {
    public static final Capability<INetworkNodeProxy> NETWORK_NODE_PROXY_CAPABILITY = new Capability<>("network_node_proxy");

    private NetworkNodeProxyCapability() {
    }
}
