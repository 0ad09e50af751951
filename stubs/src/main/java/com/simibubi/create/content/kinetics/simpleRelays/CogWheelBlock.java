// Stand-in for Create's CogWheelBlock: a small or large cog on a shaft.
package com.simibubi.create.content.kinetics.simpleRelays;

import com.simibubi.create.content.kinetics.base.KineticBlock;

public class CogWheelBlock extends KineticBlock implements ICogWheel {
    private final boolean large;

    public CogWheelBlock(String name, boolean large) {
        super(name);
        this.large = large;
    }

    @Override
    public boolean isLargeCog() {
        return large;
    }
}
