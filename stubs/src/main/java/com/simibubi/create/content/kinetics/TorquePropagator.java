// Stand-in for Create's TorquePropagator: the kinetic networks of each level, by id.
package com.simibubi.create.content.kinetics;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.Level;

public class TorquePropagator {
    public static final Map<Level, Map<Long, KineticNetwork>> networks = new HashMap<>();
}
