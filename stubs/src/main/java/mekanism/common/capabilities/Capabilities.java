// Stand-in for Mekanism's Capabilities: the capability of each chemical kind's handler.
package mekanism.common.capabilities;

import mekanism.api.chemical.ChemicalTank;
import net.minecraftforge.common.capabilities.Capability;

/**
 * In Mekanism each of these has its own handler interface.
 */
public final class Capabilities {
    public static final Capability<ChemicalTank> GAS_HANDLER = new Capability<>("gas_handler");
    public static final Capability<ChemicalTank> INFUSION_HANDLER = new Capability<>("infusion_handler");
    public static final Capability<ChemicalTank> PIGMENT_HANDLER = new Capability<>("pigment_handler");
    public static final Capability<ChemicalTank> SLURRY_HANDLER = new Capability<>("slurry_handler");

    private Capabilities() {
    }
}
