package com.bralalin.server;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Samples each part's animation variables by name, addressed by the part's slot-index path from
 * the vehicle: the same path IvServerGhostBroadcaster sends in the parts list. The names follow
 * IvServerGhostAnimSampler's rules.
 */
public final class IvServerGhostPartVarSampler {

    /** One part's path of slot indices and its variable values by name. */
    public static final class PathVars {
        public final int[] path;
        public final Map<String, Float> vars;

        PathVars(int[] path, Map<String, Float> vars) {
            this.path = path;
            this.vars = vars;
        }
    }

    private IvServerGhostPartVarSampler() {}

    /**
     * Depth-first over partsInSlots, parents before their children. Parts with no animation
     * variables are left out; a null entity gives an empty list.
     */
    public static List<PathVars> sampleByNameWithPaths(Object ivEntity, float partialTicks) {
        List<PathVars> out = new ArrayList<>();
        if (ivEntity != null) collectInto(ivEntity, new int[0], partialTicks, out);
        return out;
    }

    private static void collectInto(Object container, int[] path, float partialTicks, List<PathVars> sink) {
        List<?> slots;
        try {
            Field fSlots = IvServerGhostAnimSampler.findFieldRecursive(container.getClass(), "partsInSlots");
            if (fSlots == null) return;
            fSlots.setAccessible(true);
            if (!(fSlots.get(container) instanceof List<?> list)) return;
            slots = list;
        } catch (Throwable ignored) {
            return;
        }

        // Null slots are skipped but still use up their index, so paths match slot positions.
        for (int i = 0; i < slots.size(); i++) {
            Object part = slots.get(i);
            if (part == null) continue;

            int[] partPath = Arrays.copyOf(path, path.length + 1);
            partPath[path.length] = i;

            Map<String, Float> vars = new LinkedHashMap<>();
            for (String base : IvServerGhostAnimSampler.partBaseNames(part)) {
                vars.put(base, IvServerGhostAnimSampler.partValue(part, base, partialTicks));
            }
            if (!vars.isEmpty()) sink.add(new PathVars(partPath, vars));

            collectInto(part, partPath, partialTicks, sink);
        }
    }
}
