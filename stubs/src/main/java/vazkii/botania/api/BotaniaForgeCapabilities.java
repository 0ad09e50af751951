// Stand-in for Botania's BotaniaForgeCapabilities: the capability of a block that receives mana.
package vazkii.botania.api;

import net.minecraftforge.common.capabilities.Capability;
import vazkii.botania.api.mana.ManaReceiver;

public final class BotaniaForgeCapabilities {
    public static final Capability<ManaReceiver> MANA_RECEIVER = new Capability<>("mana_receiver");

    private BotaniaForgeCapabilities() {
    }
}
