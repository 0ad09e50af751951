// Stand-in for Create's KineticNetwork: the kinetic blocks that turn together, with their capacity and stress.
package com.simibubi.create.content.kinetics;

import java.util.LinkedHashMap;
import java.util.Map;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

public class KineticNetwork {
    /** Each member with its stress, or a generator with its capacity. */
    public final Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();
    public float unloadedCapacity;
    public float unloadedStress;

    public float calculateCapacity() {
        return sum(true);
    }

    public float calculateStress() {
        return sum(false);
    }

    private float sum(boolean generators) {
        float sum = 0;
        for (Map.Entry<KineticBlockEntity, Float> member : members.entrySet()) {
            if (member.getKey().isSource() == generators) {
                sum += member.getValue();
            }
        }
        return sum;
    }

    public void updateNetwork() {
        boolean overStressed = calculateStress() + unloadedStress > calculateCapacity() + unloadedCapacity;
        members.keySet().forEach(member -> member.overStressed = overStressed);
    }
}
