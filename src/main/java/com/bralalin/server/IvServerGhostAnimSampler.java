/*
 * Reads animation variable values from an entity object and its nested parts by reflection alone,
 * keyed by part and by a 16-bit hash of each variable name. samplePerPartAnimVars walks the part
 * tree through allParts or parts lists. For each part, partBaseNames gathers variable names from
 * its animation clocks, with two extra names for propeller classes, and partValue resolves each
 * name through getOrCreateVariable and getValue. Reflective steps fall back to null, an empty
 * result or 0, so a missing field or method gives fewer or zero-valued entries.
 */
package com.bralalin.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class IvServerGhostAnimSampler {

    private static final Logger LOG = LogManager.getLogger("BH-IVBVR-SRV-SAMPLER");

    private static final String VAR_PROP_ROT_DEG = "propeller_rotation";
    private static final String VAR_PROP_RPM = "propeller_rpm";

    private IvServerGhostAnimSampler() {}

    public static Map<Integer, Map<Short, Float>> samplePerPartAnimVars(Object ivEntity, float partialTicks) {
        Map<Integer, Map<Short, Float>> out = new HashMap<>();
        if (ivEntity == null) return out;

        try {
            List<?> rootParts = getAllPartsList(ivEntity);
            if (rootParts == null || rootParts.isEmpty()) return out;

            for (Object part : rootParts) {
                // Each root part gets a fresh seen-set. A part reachable from two roots is sampled
                // twice and rewrites the same keys, while a cycle under one root still ends.
                samplePartRecursive(part, out, partialTicks, new IdentityHashMap<Object, Boolean>());
            }
        } catch (Throwable t) {
            LOG.warn("[BH-IVBVR] samplePerPartAnimVars top-level failed: {}", t.toString());
        }

        return out;
    }

    private static void samplePartRecursive(Object part, Map<Integer, Map<Short, Float>> sink, float partialTicks, IdentityHashMap<Object, Boolean> seen) {
        if (part == null) return;
        // Identity is used, not equals, so distinct parts that compare equal are both visited and
        // a cycle stops here.
        if (seen.containsKey(part)) return;
        seen.put(part, Boolean.TRUE);

        try {
            int partKey = computePartKey(part);
            // A key of 0 (slot 0 with sub-index 0, or no readable fields) is not recorded, but the
            // part's children are still walked.
            if (partKey != 0) {
                Set<String> baseNames = partBaseNames(part);

                if (!baseNames.isEmpty()) {
                    // Parts that share a key merge into one map, and later values replace earlier
                    // ones with the same id.
                    Map<Short, Float> varMap = sink.computeIfAbsent(partKey, k -> new HashMap<Short, Float>());

                    for (String base : baseNames) {
                        // Names whose stableId collides share one entry, and the later name's
                        // value wins.
                        varMap.put(stableId(base), partValue(part, base, partialTicks));
                    }
                }
            }
        } catch (Throwable t) {
            LOG.debug("[BH-IVBVR] samplePartRecursive part error: {}", t.toString());
        }

        // A separate try, so a failure while sampling this part does not stop the walk into its
        // children.
        try {
            List<?> kids = getAllPartsList(part);
            if (kids != null) {
                for (Object kid : kids) samplePartRecursive(kid, sink, partialTicks, seen);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The part's animation variable names without leading '!', in first-seen order. Names of
     * constants, of the vehicle and of the parent are left out.
     */
    static Set<String> partBaseNames(Object part) {
        // Insertion-ordered, so names keep the order the clocks give them, and duplicates
        // collapse.
        Set<String> rawNames = new LinkedHashSet<String>();
        harvestAnimatedObjectVariables(part, rawNames);

        String cls = part.getClass().getName();
        // Classes named PartPropeller also get the rotation and rpm names, whether or not any
        // clock references them.
        boolean isProp = cls.endsWith("PartPropeller") || cls.contains(".PartPropeller");
        if (isProp) {
            rawNames.add(VAR_PROP_ROT_DEG);
            rawNames.add(VAR_PROP_RPM);
        }

        Set<String> baseNames = new LinkedHashSet<String>();
        for (String name : rawNames) {
            if (name == null || name.isEmpty()) continue;
            if (name.startsWith("constant_")) continue;
            if (name.startsWith("vehicle_")) continue;
            if (name.startsWith("parent_")) continue;

            String base = name;
            while (!base.isEmpty() && base.charAt(0) == '!') base = base.substring(1);
            if (!base.isEmpty()) baseNames.add(base);
        }
        return baseNames;
    }

    /**
     * Stays 0 when no variable or value is found, so every base name gets a value.
     */
    static float partValue(Object part, String base, float partialTicks) {
        float value = 0.0f;
        try {
            Object cv = invokeGetOrCreateVariable(part, base);
            // If the bare name yields nothing, the '!'-prefixed form is tried.
            if (cv == null) cv = invokeGetOrCreateVariable(part, "!" + base);
            if (cv != null) value = (float) invokeComputedValue(cv, partialTicks);
        } catch (Throwable ignored) {}
        return value;
    }

    private static void harvestAnimatedObjectVariables(Object owner, Set<String> sink) {
        try {
            // The walk goes from the switchbox map's values to each one's clocks list, then to
            // each clock's animation and its variable field. A missing link skips that entry, but
            // an exception outside the per-clock block ends the whole harvest.
            Field fMap = findFieldRecursive(owner.getClass(), "animatedObjectSwitchboxes");
            if (fMap == null) return;
            fMap.setAccessible(true);
            Object mapObj = fMap.get(owner);
            if (!(mapObj instanceof Map<?, ?>)) return;
            Map<?, ?> m = (Map<?, ?>) mapObj;

            for (Object sw : m.values()) {
                if (sw == null) continue;
                Field fClocks = findFieldRecursive(sw.getClass(), "clocks");
                if (fClocks == null) continue;
                fClocks.setAccessible(true);
                Object clocksObj = fClocks.get(sw);
                if (!(clocksObj instanceof List<?>)) continue;
                List<?> clocks = (List<?>) clocksObj;

                for (Object clock : clocks) {
                    try {
                        Field fAnim = findFieldRecursive(clock.getClass(), "animation");
                        if (fAnim == null) continue;
                        fAnim.setAccessible(true);
                        Object animation = fAnim.get(clock);
                        if (animation == null) continue;

                        Field fVar = findFieldRecursive(animation.getClass(), "variable");
                        if (fVar == null) continue;
                        fVar.setAccessible(true);
                        Object name = fVar.get(animation);
                        if (name != null) {
                            // The value goes through String.valueOf and trim, so a non-string
                            // variable still adds a name.
                            String s = String.valueOf(name).trim();
                            if (!s.isEmpty()) sink.add(s);
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * allParts is preferred; parts is read only when allParts is absent, unreadable or not a List.
     */
    private static List<?> getAllPartsList(Object owner) {
        try {
            Field fAll = findFieldRecursive(owner.getClass(), "allParts");
            if (fAll != null) {
                fAll.setAccessible(true);
                Object obj = fAll.get(owner);
                if (obj instanceof List<?>) return (List<?>) obj;
            }
        } catch (Throwable ignored) {}

        try {
            Field fParts = findFieldRecursive(owner.getClass(), "parts");
            if (fParts == null) return null;
            fParts.setAccessible(true);
            Object obj = fParts.get(owner);
            return (obj instanceof List<?>) ? (List<?>) obj : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int computePartKey(Object part) {
        int slot = 0;
        int sub = 0;

        try {
            Field fSlot = findFieldRecursive(part.getClass(), "placementSlot");
            if (fSlot != null) {
                fSlot.setAccessible(true);
                // getInt throws for field types that cannot widen to int, which leaves slot at 0.
                slot = fSlot.getInt(part);
            }
        } catch (Throwable ignored) {}

        try {
            // The first of these fields that holds a Number wins. A field that is found but holds
            // null or a non-number moves on to the next name.
            String[] names = new String[]{"index", "subIndex", "slot"};
            for (String n : names) {
                Field f = findFieldRecursive(part.getClass(), n);
                if (f == null) continue;
                f.setAccessible(true);
                Object v = f.get(part);
                if (v instanceof Number) {
                    sub = ((Number) v).intValue();
                    break;
                }
            }
        } catch (Throwable ignored) {}

        // Slot goes in the upper 16 bits and sub in the lower: slot 2 with sub 5 gives 0x20005 =
        // 131077. A negative sub keeps only its low 16 bits, and slots from 0x10000 up lose their
        // high bits.
        return (slot << 16) | (sub & 0xFFFF);
    }

    private static short stableId(String name) {
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            // A polynomial hash with int overflow, cut to its low 16 bits. The same name always
            // gives the same id, but different names can share one. For "a" the loop runs once,
            // giving 97.
            h = h * 0x9E3779B1 + name.charAt(i);
        }
        return (short) (h & 0xFFFF);
    }

    private static Object invokeGetOrCreateVariable(Object owner, String varName) {
        try {
            // The method lookup and setAccessible run on every call; nothing is cached.
            Method m = findMethodRecursive(owner.getClass(), "getOrCreateVariable", String.class);
            if (m == null) return null;
            m.setAccessible(true);
            return m.invoke(owner, varName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static double invokeComputedValue(Object computedVariable, float partialTicks) {
        if (computedVariable == null) return 0.0;

        try {
            // The getValue(float) form is used when it is found. Only if it is missing or throws
            // is the no-argument form tried, and a non-number result counts as 0.
            Method m = findMethodRecursive(computedVariable.getClass(), "getValue", float.class);
            if (m != null) {
                m.setAccessible(true);
                Object v = m.invoke(computedVariable, partialTicks);
                return (v instanceof Number) ? ((Number) v).doubleValue() : 0.0;
            }
        } catch (Throwable ignored) {}

        try {
            Method m = findMethodRecursive(computedVariable.getClass(), "getValue");
            if (m == null) return 0.0;
            m.setAccessible(true);
            Object v = m.invoke(computedVariable);
            return (v instanceof Number) ? ((Number) v).doubleValue() : 0.0;
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * Searches declared fields from the class upward through its superclasses, so private
     * inherited fields are found. The match nearest the class wins, and interfaces are not
     * searched.
     */
    static Field findFieldRecursive(Class<?> cls, String name) {
        Class<?> c = cls;
        while (c != null) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * The same upward search for declared methods, matching the exact parameter types.
     */
    private static Method findMethodRecursive(Class<?> cls, String name, Class<?>... params) {
        Class<?> c = cls;
        while (c != null) {
            try {
                return c.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }
}
