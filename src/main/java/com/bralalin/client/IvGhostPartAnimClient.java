/*
 * Keeps the latest animation variable values sent by the server for each ghost vehicle's parts and
 * binds them to the matching parts of the client impostor. apply merges a snapshot into a
 * per-vehicle store. If the ghost already exists in the registry, apply then finds each part by
 * its slot path and points the part's named variables and their '!' inverses at cached providers.
 * Providers read the store when evaluated, so later snapshots take effect without rewiring, and
 * wireExisting binds stored values onto parts created afterwards.
 */
package com.bralalin.client;

import com.bralalin.network.S2CIvGhostPartAnimSnapshot;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import minecrafttransportsimulator.baseclasses.ComputedVariable;
import minecrafttransportsimulator.entities.components.AEntityD_Definable;
import minecrafttransportsimulator.entities.components.AEntityF_Multipart;
import minecrafttransportsimulator.entities.instances.APart;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

public final class IvGhostPartAnimClient {
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Maps vehicle UUID, then part path key such as "2/0", then variable name to its last received
     * value.
     */
    private static final Map<UUID, Map<String, Map<String, Float>>> LIVE = new ConcurrentHashMap<>();

    /**
     * Providers are cached per part and variable name, keyed weakly by part.
     */
    private static final Map<APart, Map<String, ComputedVariable>> PROVIDERS = Collections.synchronizedMap(new WeakHashMap<>());

    private IvGhostPartAnimClient() {}

    public static void apply(S2CIvGhostPartAnimSnapshot pkt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || pkt == null || pkt.uuid == null) return;

        // 1) Merge the snapshot into the live store
        var partsLive = LIVE.computeIfAbsent(pkt.uuid, u -> new ConcurrentHashMap<>());
        // Values overwrite by name; names missing from this snapshot keep their earlier values.
        for (S2CIvGhostPartAnimSnapshot.PartAnim p : pkt.parts) {
            String key = pathKey(p.path);
            var liveVars = partsLive.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
            if (p.vars != null) {
                for (S2CIvGhostPartAnimSnapshot.NameVal nv : p.vars) {
                    if (nv == null || nv.name == null || nv.name.isEmpty()) continue;
                    liveVars.put(nv.name, nv.value);
                }
            }
        }

        // 2) Wire every part that already exists on the IV impostor right now
        try {
            var reg = IvGhostClientRegistry.get();
            // Reads the registry's ghosts map by reflection to get the impostor entity for this
            // UUID.
            var fGhosts = IvGhostClientRegistry.class.getDeclaredField("ghosts");
            fGhosts.setAccessible(true);
            var ghosts = (Map<UUID, ?>) fGhosts.get(reg);
            Object ge = (ghosts != null) ? ghosts.get(pkt.uuid) : null;
            // With no ghost yet, the merged values stay stored for a later wireExisting call.
            if (ge == null) return;

            var fIv = ge.getClass().getDeclaredField("ivEntity");
            fIv.setAccessible(true);
            Object ivObj = fIv.get(ge);
            if (!(ivObj instanceof EntityVehicleF_Physics)) return;
            EntityVehicleF_Physics iv = (EntityVehicleF_Physics) ivObj;
            if (!(iv instanceof AEntityF_Multipart)) return;

            for (S2CIvGhostPartAnimSnapshot.PartAnim p : pkt.parts) {
                String k = pathKey(p.path);
                Map<String, Float> liveVars = partsLive.get(k);
                if (liveVars == null || liveVars.isEmpty()) continue;

                APart part = resolvePartByPath(iv, p.path);
                if (part == null) continue;

                if (p.vars != null && !p.vars.isEmpty()) {
                    for (S2CIvGhostPartAnimSnapshot.NameVal nv : p.vars) {
                        if (nv == null || nv.name == null || nv.name.isEmpty()) continue;
                        // Binds each sent name and its counterpart: a plain name also gets its '!'
                        // form, and a '!' name also gets its base name.
                        upsertAndSet(part, nv.name, liveVars);
                        if (!nv.name.startsWith("!")) {
                            upsertAndSet(part, "!" + nv.name, liveVars);
                        } else {
                            String base = nv.name.substring(1);
                            if (!base.isEmpty()) upsertAndSet(part, base, liveVars);
                        }
                    }
                } else {
                    // A part sent with no variables rewires every stored name. The key set is
                    // copied because another snapshot may add to the map meanwhile.
                    for (String name : new ArrayList<>(liveVars.keySet())) {
                        if (name == null || name.isEmpty()) continue;
                        upsertAndSet(part, name, liveVars);
                        if (!name.startsWith("!")) {
                            upsertAndSet(part, "!" + name, liveVars);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOG.warn("[BH-IVBVR] part-anim apply/wire error: {}", t.toString());
        }
    }

    /** Wires any stored live values for this vehicle and part path onto the given part. */
    public static void wireExisting(UUID uuid, int[] path, APart part) {
        if (uuid == null || part == null || path == null || path.length == 0) return;
        var partsLive = LIVE.get(uuid);
        if (partsLive == null) return;
        var liveVars = partsLive.get(pathKey(path));
        if (liveVars == null || liveVars.isEmpty()) return;

        for (String name : new ArrayList<>(liveVars.keySet())) {
            if (name == null || name.isEmpty()) continue;
            upsertAndSet(part, name, liveVars);
            if (!name.startsWith("!")) {
                upsertAndSet(part, "!" + name, liveVars);
            }
        }
    }

    /**
     * Shorthand for a top-level slot using a one-element path; negative indices are ignored.
     */
    public static void wireExisting(UUID uuid, int slotIndex, APart part) {
        if (slotIndex < 0) return;
        wireExisting(uuid, new int[] { slotIndex }, part);
    }


    /**
     * The provider captures the live map for the path, not a copy, and reads it on every
     * evaluation.
     */
    private static void upsertAndSet(APart part, String name, Map<String, Float> live) {
        if (part == null || name == null || name.isEmpty()) return;

        ComputedVariable provider;
        synchronized (PROVIDERS) {
            var byName = PROVIDERS.computeIfAbsent(part, k -> new ConcurrentHashMap<>());
            provider = byName.get(name);
            if (provider == null) {
                provider = new ComputedVariable(part, name, pt -> {
                    // For a '!' name, a directly sent value wins; otherwise the base is inverted.
                    // A base of 0 gives 1.0, any non-zero base such as 0.5 gives 0.0, and a
                    // missing value gives 0.0.
                    if (name.charAt(0) == '!') {
                        Float direct = live.get(name);
                        if (direct != null) return direct.doubleValue();
                        String base = name.substring(1);
                        Float v = live.get(base);
                        return v == null ? 0.0 : (v == 0.0f ? 1.0 : 0.0);
                    }
                    Float v = live.get(name);
                    return v == null ? 0.0 : v.doubleValue();
                }, true);
                byName.put(name, provider);
            }
        }

        // The plain slot takes the provider, and its '!' slot takes the provider's inverted
        // variable. When apply then wires the '!' name itself, that call replaces the '!' slot
        // with the '!' provider.
        ComputedVariable slot = part.getOrCreateVariable(name);
        slot.setFunctionTo(provider);

        if (!name.startsWith("!")) {
            ComputedVariable invSlot = part.getOrCreateVariable("!" + name);
            invSlot.setFunctionTo(provider.invertedVariable);
        }
    }

    /**
     * Every index but the last picks a child part from partsInSlots, and the last picks the
     * target, so [2, 0] means slot 0 of the part in slot 2. An index past the list end, or an
     * empty or non-part slot, yields null.
     */
    private static APart resolvePartByPath(AEntityF_Multipart<?> vehicle, int[] path) {
        if (vehicle == null || path == null || path.length == 0) return null;
        AEntityD_Definable<?> definable = vehicle;
        for (int i = 0; i < path.length - 1; i++) {
            int idx = path[i];
            if (((AEntityF_Multipart<?>) definable).partsInSlots.size() <= idx) return null;
            Object child = ((AEntityF_Multipart<?>) definable).partsInSlots.get(idx);
            if (!(child instanceof APart)) return null;
            definable = (APart) child;
        }
        int slotIndex = path[path.length - 1];
        if (((AEntityF_Multipart<?>) definable).partsInSlots.size() <= slotIndex) return null;
        Object target = ((AEntityF_Multipart<?>) definable).partsInSlots.get(slotIndex);
        return (target instanceof APart) ? (APart) target : null;
    }

    /**
     * Joins the indices with '/', so [2, 0] becomes "2/0"; a null or empty path maps to "-".
     */
    private static String pathKey(int[] path) {
        if (path == null || path.length == 0) return "-";
        StringBuilder sb = new StringBuilder(path.length * 3);
        for (int i = 0; i < path.length; i++) {
            if (i > 0) sb.append('/');
            sb.append(path[i]);
        }
        return sb.toString();
    }
}
