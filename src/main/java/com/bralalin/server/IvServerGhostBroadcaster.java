/*
 * Streams a lightweight copy of certain vehicle entities to players who are not tracking them,
 * either because they are in another level or are beyond the entity type's tracking range plus a
 * margin. Player and entity events call adoptPairNow, which puts the pair's key into FAR and at
 * once sends a head snapshot, the part tree and the part animation values. onServerTick then
 * resends snapshots, any changed part tree and animation values each tick for every pair in FAR.
 * onStartTracking and onEntityLeaveLevel clear the pair's entries in the four static maps, and
 * leaving also sends a despawn. All vehicle data is read by reflection from the object held in the
 * wrapper entity's "entity" field.
 */
package com.bralalin.server;

import com.bralalin.network.BhIvNetwork;
import com.bralalin.network.S2CIvGhostDespawn;
import com.bralalin.network.S2CIvGhostPartAnimSnapshot;
import com.bralalin.network.S2CIvGhostPartsInit;
import com.bralalin.network.S2CIvGhostSnapshot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handlers are static and listen on the Forge bus, so the maps below are shared by every level and
 * every player on the server.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IvServerGhostBroadcaster {
    private static final Logger LOG = LogManager.getLogger("BH-IVBVR-SRV");

    /**
     * Pair keys from pairKey that this class currently feeds; onServerTick sends per-tick
     * snapshots only for keys in this set. adoptPairNow adds keys, and only onStartTracking and
     * onEntityLeaveLevel remove them.
     */
    private static final Set<Long> FAR = ConcurrentHashMap.newKeySet();
    /**
     * Set once a part list has reached the player for a pair; refreshPartsIfChanged uses its
     * presence to choose between a fingerprint comparison and an unconditional resend.
     */
    private static final Map<Long, Boolean> SENT_PARTS = new ConcurrentHashMap<>();
    /**
     * Fingerprint of the last part list sent per pair, from computePartsFingerprint; a later part
     * list is resent only when its fingerprint differs.
     */
    private static final Map<Long, String> LAST_PARTS_FP = new ConcurrentHashMap<>();
    /**
     * Tick countdown for one extra part-animation send after an adoption. Trace: adoptPairNow
     * stores 2, the next tick stores 1, the one after stores 0, and the third tick sees 0, sends
     * and removes the entry.
     */
    private static final Map<Long, Integer> LATE_JOIN_REBIND_TTL = new ConcurrentHashMap<>();

    /**
     * Added to the tracking range before the distance test. With the fallback range the threshold
     * is 128 + 16 = 144 blocks, compared as 20736 against the squared distance.
     */
    private static final int TRACK_MARGIN_BLOCKS = 16;
    /**
     * Used when no EntityType method yields a range between 1 and 2047, or when the lookup throws.
     */
    private static final int FALLBACK_TRACK_BLOCKS = 128;

    private IvServerGhostBroadcaster() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent e) {
        // Login, respawn and dimension change all run the same scan, so a player arriving anywhere
        // picks up vehicles already outside their range.
        if (e.getEntity() instanceof ServerPlayer p) adoptAllFarFor(p);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) adoptAllFarFor(p);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) adoptAllFarFor(p);
    }

    /**
     * Scans every entity in the player's level and adopts, with a late rebind, each builder entity
     * that isClearlyUntracked reports as out of range. The try wraps the whole loop, so an
     * exception ends the scan for the remaining entities and is only logged at warn.
     */
    private static void adoptAllFarFor(ServerPlayer p) {
        try {
            // Players for which m_213877_ returns true are skipped.
            if (p == null || p.m_213877_()) return;
            ServerLevel level = p.m_284548_();
            for (Entity e : level.m_8583_()) {
                if (!isIvBuilderExisting(e)) continue;
                if (!isClearlyUntracked(p, e)) continue;
                adoptPairNow(p, e, true);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("[BH-IVBVR] Adopted all FAR vehicles for join: {}", p.m_36316_().getName());
            }
        } catch (Throwable t) {
            LOG.warn("[BH-IVBVR] adoptAllFarFor error: {}", t.toString());
        }
    }

    /**
     * When a builder entity enters a level, every player in that level who is already out of range
     * is adopted at once, instead of waiting for the next tick's check.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Levels for which m_5776_ returns true are ignored, so only the other branch reaches the
        // ServerLevel cast below.
        if (event.getLevel().m_5776_()) return;
        Entity e = event.getEntity();
        if (e == null || !isIvBuilderExisting(e)) return;
        try {
            ServerLevel level = (ServerLevel) e.m_9236_();
            for (ServerPlayer p : level.m_6907_()) {
                if (p == null || p.m_213877_()) continue;
                if (!isClearlyUntracked(p, e)) continue;
                adoptPairNow(p, e, true);
            }
        } catch (Throwable t) {
            LOG.warn("[BH-IVBVR] onEntityJoinLevel adoption error: {}", t.toString());
        }
    }

    /**
     * Once the player starts tracking the entity, the pair stops being fed here: removing the key
     * from FAR stops the tick sends, and clearing the other three maps means a later adoption
     * starts from a clean state.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Entity target = event.getTarget();
        if (target == null || !isIvBuilderExisting(target)) return;
        long key = pairKey(p, target);
        FAR.remove(key);
        SENT_PARTS.remove(key);
        LAST_PARTS_FP.remove(key);
        LATE_JOIN_REBIND_TTL.remove(key);
    }

    /**
     * Losing tracking adopts the pair at once, without the late rebind countdown that join-time
     * adoptions get.
     */
    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Entity target = event.getTarget();
        if (target == null || !isIvBuilderExisting(target)) return;
        adoptPairNow(p, target, false);
    }

    /**
     * Runs once per server tick at END phase. For each level with players it pairs every player
     * with every builder entity, so the cost grows with players times entities. It adopts newly
     * distant pairs, then for every pair in FAR sends a snapshot, refreshes parts, sends part
     * animations and steps the rebind countdown.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        try {
            // An exception anywhere in the pass, including this lookup, is caught at the bottom
            // and logged, which ends the pass for that tick.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

            for (ServerLevel level : server.m_129785_()) {
                List<ServerPlayer> players = level.m_6907_();
                if (players.isEmpty()) continue;

                for (ServerPlayer p : players) {
                    for (Entity e : level.m_8583_()) {
                        if (!isIvBuilderExisting(e)) continue;

                        long key = pairKey(p, e);

                        // A pair adopted here already got a full send from adoptPairNow, and the
                        // code below sends a second snapshot for it in the same tick.
                        if (!FAR.contains(key) && isClearlyUntracked(p, e)) {
                            adoptPairNow(p, e, true);
                        }
                        // Pairs still in range that were never adopted, or were cleared by
                        // onStartTracking, get nothing.
                        if (!FAR.contains(key)) continue;

                        // Null when the wrapper's class does not declare an "entity" field or
                        // reading it fails; the identifiers then stay null, textureIndex stays 0
                        // and the variable list is empty.
                        Object ivEntity = resolveIvEntity(e);

                        String packId = null;
                        String systemName = null;
                        String subName = null;
                        int textureIndex = 0;

                        // Any reflection failure here keeps the values read so far and the
                        // snapshot is still sent. String.valueOf on a null field value gives the
                        // text "null", not a null reference.
                        try {
                            if (ivEntity != null) {
                                Object def = field(ivEntity, "definition");
                                if (def != null) {
                                    packId = String.valueOf(field(def, "packID"));
                                    systemName = String.valueOf(field(def, "systemName"));
                                }
                                Object subDef = fieldOptional(ivEntity, "subDefinition");
                                if (subDef != null) {
                                    subName = String.valueOf(fieldOptional(subDef, "subName"));
                                }
                                // textureIndex comes from
                                // getOrCreateVariable("textureIndex").getValue(), and only a
                                // Number result is used; otherwise it stays 0.
                                Method mGetOrCreate = method(ivEntity.getClass(), "getOrCreateVariable", String.class);
                                if (mGetOrCreate != null) {
                                    Object texVar = mGetOrCreate.invoke(ivEntity, "textureIndex");
                                    if (texVar != null) {
                                        Method mVal = method(texVar.getClass(), "getValue");
                                        if (mVal != null) {
                                            Object val = mVal.invoke(texVar);
                                            if (val instanceof Number n) textureIndex = n.intValue();
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}

                        float[] ypr = getIvYprOrVanilla(e);
                        List<S2CIvGhostSnapshot.Var> vars = sampleAnimatedVariables(ivEntity);

                        S2CIvGhostSnapshot pkt = new S2CIvGhostSnapshot(
                                e.m_20148_(),
                                e.m_20185_(), e.m_20186_(), e.m_20189_(),
                                ypr[0], ypr[1], ypr[2],
                                packId, systemName, subName,
                                e.m_19879_(), vars, textureIndex
                        );
                        if (BhIvNetwork.CHANNEL != null) BhIvNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
                        refreshPartsIfChanged(p, e, ivEntity, key);

                        // Part animation values are sampled with partialTicks 0 on every tick for
                        // every pair in FAR.
                        sendPartAnimsNow(p, e, ivEntity, 0f);

                        Integer ttl = LATE_JOIN_REBIND_TTL.get(key);
                        if (ttl != null) {
                            // The extra send happens on the tick that finds the counter already at
                            // 0, which is the third tick after adoptPairNow stored 2.
                            if (ttl <= 0) {
                                sendPartAnimsNow(p, e, ivEntity, 0f);
                                LATE_JOIN_REBIND_TTL.remove(key);
                                if (LOG.isDebugEnabled()) LOG.debug("[BH-IVBVR] Late-join rebind anims sent for {}", e.m_20148_());
                            } else {
                                LATE_JOIN_REBIND_TTL.put(key, ttl - 1);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOG.warn("[BH-IVBVR] Tick broadcaster error: {}", t.toString());
        }
    }




    /**
     * Puts the pair into FAR and sends a full initial state: the head snapshot, the part tree with
     * its stored fingerprint, and the part animations. It does nothing, and leaves FAR unchanged,
     * when the entity is not a builder entity or the channel is missing.
     */
    private static void adoptPairNow(ServerPlayer p, Entity e, boolean scheduleLateRebind) {
        if (p == null || e == null || !isIvBuilderExisting(e)) return;
        if (BhIvNetwork.CHANNEL == null) {
            return;
        }

        long key = pairKey(p, e);
        FAR.add(key);

        // Clearing these means that if sendPartsNow fails, SENT_PARTS stays unset and the next
        // tick's refreshPartsIfChanged resends the part list without comparing fingerprints.
        SENT_PARTS.remove(key);
        LAST_PARTS_FP.remove(key);

        Object ivEntity = resolveIvEntity(e);

        String packId = null;
        String systemName = null;
        String subName = null;
        int textureIndex = 0;

        try {
            if (ivEntity != null) {
                Object def = field(ivEntity, "definition");
                if (def != null) {
                    packId = String.valueOf(field(def, "packID"));
                    systemName = String.valueOf(field(def, "systemName"));
                }
                Object subDef = fieldOptional(ivEntity, "subDefinition");
                if (subDef != null) subName = String.valueOf(fieldOptional(subDef, "subName"));

                // Same textureIndex lookup as in onServerTick; failures leave 0.
                Method mGetOrCreate = method(ivEntity.getClass(), "getOrCreateVariable", String.class);
                if (mGetOrCreate != null) {
                    Object texVar = mGetOrCreate.invoke(ivEntity, "textureIndex");
                    if (texVar != null) {
                        Method mVal = method(texVar.getClass(), "getValue");
                        if (mVal != null) {
                            Object val = mVal.invoke(texVar);
                            if (val instanceof Number n) textureIndex = n.intValue();
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        float[] ypr = getIvYprOrVanilla(e);
        List<S2CIvGhostSnapshot.Var> vars = sampleAnimatedVariables(ivEntity);

        S2CIvGhostSnapshot head = new S2CIvGhostSnapshot(
                e.m_20148_(),
                e.m_20185_(), e.m_20186_(), e.m_20189_(),
                ypr[0], ypr[1], ypr[2],
                packId, systemName, subName,
                e.m_19879_(),
                vars, textureIndex
        );
        BhIvNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), head);

        String fp = sendPartsNow(p, e, ivEntity);
        // On success sendPartsNow has already marked SENT_PARTS, so this fingerprint becomes the
        // baseline for the next tick's comparison.
        LAST_PARTS_FP.put(key, fp);

        sendPartAnimsNow(p, e, ivEntity, 0f);

        if (scheduleLateRebind) {
            // Only join-type adoptions pass true; onStopTracking passes false.
            LATE_JOIN_REBIND_TTL.put(key, 2);
        }
    }

    /**
     * Builds the whole part tree, sends it and marks SENT_PARTS, then returns the fingerprint of
     * what was sent. On any exception it logs and returns an empty string without marking
     * SENT_PARTS.
     */
    private static String sendPartsNow(ServerPlayer player, Entity target, Object ivEntity) {
        try {
            List<S2CIvGhostPartsInit.Entry> parts = collectPartsRecursive(ivEntity);
            S2CIvGhostPartsInit init = new S2CIvGhostPartsInit(target.m_20148_(), parts);
            BhIvNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), init);
            SENT_PARTS.put(pairKey(player, target), Boolean.TRUE);
            return computePartsFingerprint(parts);
        } catch (Throwable t) {
            LOG.warn("[BH-IVBVR] parts send failed {} -> {}: {}", player.m_36316_().getName(), target.m_19879_(), t.toString());
            return "";
        }
    }

    /**
     * putIfAbsent both tests and sets the mark. If the pair was already marked, the part list is
     * resent only when its fingerprint differs from LAST_PARTS_FP. If not, it is marked now and
     * the list is sent without comparison. The part tree is collected by reflection in both
     * branches on every tick.
     */
    private static void refreshPartsIfChanged(ServerPlayer player, Entity target, Object ivEntity, long key) {
        try {
            if (Boolean.TRUE.equals(SENT_PARTS.putIfAbsent(key, Boolean.TRUE))) {
                List<S2CIvGhostPartsInit.Entry> parts = collectPartsRecursive(ivEntity);
                String newFp = computePartsFingerprint(parts);
                String oldFp = LAST_PARTS_FP.get(key);

                if (!Objects.equals(newFp, oldFp)) {
                    S2CIvGhostPartsInit init = new S2CIvGhostPartsInit(target.m_20148_(), parts);
                    BhIvNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), init);
                    LAST_PARTS_FP.put(key, newFp);
                }
                return;
            }
            List<S2CIvGhostPartsInit.Entry> parts = collectPartsRecursive(ivEntity);
            S2CIvGhostPartsInit init = new S2CIvGhostPartsInit(target.m_20148_(), parts);
            BhIvNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), init);
            LAST_PARTS_FP.put(key, computePartsFingerprint(parts));
        } catch (Throwable t) {
            LOG.warn("[BH-IVBVR] parts refresh failed {} -> {}: {}", player.m_36316_().getName(), target.m_19879_(), t.toString());
        }
    }

    /**
     * Concatenates "path|pack|system|sub;" per entry, with null fields left empty. Example: path
     * [0,2], pack "a", system "b", no sub gives "0/2|a|b|;". Entries appear in collection order,
     * so a reordered but otherwise equal list yields a different fingerprint.
     */
    private static String computePartsFingerprint(List<S2CIvGhostPartsInit.Entry> parts) {
        if (parts == null || parts.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(parts.size() * 32);
        for (S2CIvGhostPartsInit.Entry e : parts) {
            sb.append(pathToString(e.path)).append('|');
            if (e.packId != null) sb.append(e.packId);
            sb.append('|');
            if (e.systemName != null) sb.append(e.systemName);
            sb.append('|');
            if (e.subName != null) sb.append(e.subName);
            sb.append(';');
        }
        return sb.toString();
    }

    /**
     * Null or empty gives "-"; [1,0,3] gives "1/0/3".
     */
    private static String pathToString(int[] path) {
        if (path == null || path.length == 0) return "-";
        StringBuilder sb = new StringBuilder(path.length * 3);
        for (int i = 0; i < path.length; i++) {
            if (i > 0) sb.append('/');
            sb.append(path[i]);
        }
        return sb.toString();
    }

    /**
     * Depth-first walk that starts at the vehicle object's own partsInSlots list; a null vehicle
     * gives an empty list.
     */
    private static List<S2CIvGhostPartsInit.Entry> collectPartsRecursive(Object ivEntity) throws Exception {
        List<S2CIvGhostPartsInit.Entry> out = new ArrayList<>();
        if (ivEntity == null) return out;
        Deque<Integer> path = new ArrayDeque<>();
        collectInto(ivEntity, path, out);
        return out;
    }

    /**
     * Reads the container's partsInSlots list, searching superclasses. Each non-null slot i gets
     * the path parent-path plus i, and null slots are skipped but keep their index. For example,
     * slot 1 inside slot 0 becomes [0,1]. An entry is recorded only when both pack and system
     * names were found. Recursion into the part happens either way, so an unnamed part can still
     * contribute named children.
     */
    private static void collectInto(Object container, Deque<Integer> path, List<S2CIvGhostPartsInit.Entry> sink) throws Exception {
        Field fSlots = findFieldRecursive(container.getClass(), "partsInSlots");
        if (fSlots == null) return;
        fSlots.setAccessible(true);
        Object slotsObj = fSlots.get(container);
        if (!(slotsObj instanceof List<?> slots)) return;

        for (int i = 0; i < slots.size(); i++) {
            Object part = slots.get(i);
            if (part == null) continue;

            String packId = null;
            String systemName = null;
            String subName = null;

            try {
                // Names come first from the part's cachedItem: sourcePackID and systemName. When
                // the item has a definition field, its systemName takes precedence over the item's
                // own.
                Field fCachedItem = findFieldRecursive(part.getClass(), "cachedItem");
                if (fCachedItem != null) {
                    fCachedItem.setAccessible(true);
                    Object item = fCachedItem.get(part);
                    if (item != null) {
                        Field fPack = findFieldRecursive(item.getClass(), "sourcePackID");
                        if (fPack != null) { fPack.setAccessible(true); packId = safeStr(fPack.get(item)); }
                        Field fSys = findFieldRecursive(item.getClass(), "systemName");
                        if (fSys != null) { fSys.setAccessible(true); systemName = safeStr(fSys.get(item)); }

                        Field fDef = findFieldRecursive(item.getClass(), "definition");
                        if (fDef != null) {
                            fDef.setAccessible(true);
                            Object def = fDef.get(item);
                            if (def != null) {
                                Field fSys2 = findFieldRecursive(def.getClass(), "systemName");
                                if (fSys2 != null) { fSys2.setAccessible(true); systemName = safeStr(fSys2.get(def)); }
                            }
                        }

                        Field fSub = findFieldRecursive(item.getClass(), "subDefinition");
                        if (fSub != null) {
                            fSub.setAccessible(true);
                            Object sd = fSub.get(item);
                            if (sd != null) {
                                Field fSubName = findFieldRecursive(sd.getClass(), "subName");
                                if (fSubName != null) { fSubName.setAccessible(true); subName = safeStr(fSubName.get(sd)); }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}

            // When the item gave no subName, the part's own subDefinition is tried.
            if (subName == null) {
                try {
                    Field fSub = findFieldRecursive(part.getClass(), "subDefinition");
                    if (fSub != null) {
                        fSub.setAccessible(true);
                        Object sd = fSub.get(part);
                        if (sd != null) {
                            Field fSubName = findFieldRecursive(sd.getClass(), "subName");
                            if (fSubName != null) { fSubName.setAccessible(true); subName = safeStr(fSubName.get(sd)); }
                        }
                    }
                } catch (Throwable ignored) {}
            }

            int[] fullPath = appendPath(path, i);

            if (packId != null && systemName != null) {
                sink.add(new S2CIvGhostPartsInit.Entry(fullPath, packId, systemName, subName));
            }

            // Each recursion gets its own deque copied from fullPath, so deeper levels never
            // change the path used by later siblings.
            collectInto(part, new ArrayDeque<>(Arrays.stream(fullPath).boxed().toList()), sink);
        }
    }

    /**
     * Copies base head-first and appends next: base [0,2] with next 5 gives [0,2,5].
     */
    private static int[] appendPath(Deque<Integer> base, int next) {
        int[] arr = new int[base.size() + 1];
        int k = 0;
        for (int v : base) arr[k++] = v;
        arr[k] = next;
        return arr;
    }

    /**
     * Unlike String.valueOf, keeps a null value as null, which collectInto relies on for its pack
     * and system check.
     */
    private static String safeStr(Object o) { return o == null ? null : String.valueOf(o); }

    /**
     * Collects variable names from three reflective sources into an insertion-ordered set, then
     * reads each value through getOrCreateVariable. getValue is tried with a float argument, then
     * a double argument, then with no arguments. Any failure yields 0 for that name, and every
     * stripped name produces an entry. A null vehicle or no names gives an empty list.
     */
    private static List<S2CIvGhostSnapshot.Var> sampleAnimatedVariables(Object ivEntity) {
        List<S2CIvGhostSnapshot.Var> out = new ArrayList<>();
        if (ivEntity == null) return out;

        try {
            Set<String> names = new LinkedHashSet<>();

            harvestAnimatedObjectVariables(ivEntity, names);
            harvestClockVariables(ivEntity, names);

            harvestPartDefinitionAnimVariables(ivEntity, names);

            if (names.isEmpty()) return out;

            Set<String> baseNames = new LinkedHashSet<>();
            for (String raw : names) {
                if (raw == null || raw.isEmpty()) continue;
                // Leading '!' characters are stripped before deduplication, so "!!door", "!door"
                // and "door" collapse into one "door" entry; a name made only of '!' is dropped.
                String base = raw;
                while (!base.isEmpty() && base.charAt(0) == '!') base = base.substring(1);
                if (!base.isEmpty()) baseNames.add(base);
            }

            // findMethodRecursive looks only at declared methods up the superclass chain, so a
            // method declared only on an interface is not found and values stay 0.
            Method mGetOrCreate = findMethodRecursive(ivEntity.getClass(), "getOrCreateVariable", String.class);
            for (String var : baseNames) {
                double val = 0.0;
                try {
                    if (mGetOrCreate != null) {
                        Object cv = mGetOrCreate.invoke(ivEntity, var);
                        if (cv != null) {
                            Method gv = findMethodRecursive(cv.getClass(), "getValue", float.class);
                            if (gv != null) {
                                val = ((Number) gv.invoke(cv, 0f)).doubleValue();
                            } else {
                                gv = findMethodRecursive(cv.getClass(), "getValue", double.class);
                                if (gv != null) val = ((Number) gv.invoke(cv, 0.0d)).doubleValue();
                                else {
                                    gv = findMethodRecursive(cv.getClass(), "getValue");
                                    if (gv != null) val = ((Number) gv.invoke(cv)).doubleValue();
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                out.add(new S2CIvGhostSnapshot.Var(var, (float) val));
            }
        } catch (Throwable ignored) {}

        return out;
    }


    /**
     * Walks animatedObjectSwitchboxes map values, then each value's clocks list, then each clock's
     * animation, and takes the animation's variable name, trimmed and non-empty.
     */
    private static void harvestAnimatedObjectVariables(Object owner, Set<String> sink) {
        try {
            Field fMap = findFieldRecursive(owner.getClass(), "animatedObjectSwitchboxes");
            if (fMap == null) return;
            fMap.setAccessible(true);
            Object mapObj = fMap.get(owner);
            if (!(mapObj instanceof Map<?, ?> m)) return;

            for (Object sw : m.values()) {
                if (sw == null) continue;
                Field fClocks = findFieldRecursive(sw.getClass(), "clocks");
                if (fClocks == null) continue;
                fClocks.setAccessible(true);
                Object clocksObj = fClocks.get(sw);
                if (!(clocksObj instanceof List<?> clocks)) continue;

                for (Object clock : clocks) {
                    if (clock == null) continue;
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
                        String s = String.valueOf(name).trim();
                        if (!s.isEmpty()) sink.add(s);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Same extraction as above, but from the vehicle's own animationClocks collection. An
     * exception stops this source and keeps the names already added.
     */
    private static void harvestClockVariables(Object ivEntity, Set<String> sink) {
        try {
            Field fClocks = findFieldRecursive(ivEntity.getClass(), "animationClocks");
            if (fClocks == null) return;
            fClocks.setAccessible(true);
            Object clocksObj = fClocks.get(ivEntity);
            if (!(clocksObj instanceof Collection<?> clocks)) return;

            for (Object clock : clocks) {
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
                    String s = String.valueOf(name).trim();
                    if (!s.isEmpty()) sink.add(s);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reads variable names from the animations and movementAnimations lists of every part
     * definition in definition.parts.
     */
    private static void harvestPartDefinitionAnimVariables(Object ivEntity, Set<String> sink) {
        try {
            Object def = field(ivEntity, "definition");
            if (def == null) return;

            Field fParts = findFieldRecursive(def.getClass(), "parts");
            if (fParts == null) return;
            fParts.setAccessible(true);

            Object partsObj = fParts.get(def);
            if (!(partsObj instanceof List<?> parts)) return;

            for (Object partDef : parts) {
                for (String field : new String[]{"animations", "movementAnimations"}) {
                    Field fAnims = findFieldRecursive(partDef.getClass(), field);
                    if (fAnims == null) continue;

                    fAnims.setAccessible(true);
                    Object listObj = fAnims.get(partDef);
                    if (!(listObj instanceof List<?> list)) continue;

                    for (Object anim : list) {
                        Field fVar = findFieldRecursive(anim.getClass(), "variable");
                        if (fVar == null) continue;
                        fVar.setAccessible(true);
                        Object name = fVar.get(anim);
                        if (name != null) {
                            String s = String.valueOf(name).trim();
                            if (!s.isEmpty()) sink.add(s);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Exact runtime class name match, so a subclass of either named class is not treated as a
     * builder entity.
     */
    private static boolean isIvBuilderExisting(Entity e) {
        String n = e.getClass().getName();
        return "mcinterface1201.BuilderEntityExisting".equals(n)
                || "minecrafttransportsimulator.mcinterface.BuilderEntityExisting".equals(n);
    }

    /**
     * Uses getDeclaredField on the wrapper's own class only, without the superclass search the
     * other helpers use.
     */
    private static Object resolveIvEntity(Entity wrapper) {
        try {
            Field fEntity = wrapper.getClass().getDeclaredField("entity");
            fEntity.setAccessible(true);
            return fEntity.get(wrapper);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns {yaw, pitch, roll}. It tries numeric yaw, pitch and roll fields on the vehicle
     * object first, then orientation.angles with x as pitch, y as yaw and z as roll. Last it uses
     * the wrapper's m_146908_ and m_146909_ with roll 0. The order matches the snapshot
     * constructor's three angle arguments.
     */
    private static float[] getIvYprOrVanilla(Entity wrapper) {
        try {
            float wy = wrapper.m_146908_();
            float wp = wrapper.m_146909_();
            float wr = 0.0f;

            Object iv = resolveIvEntity(wrapper);
            if (iv != null) {
                Float fy = tryGetFloat(iv, "yaw");
                Float fp = tryGetFloat(iv, "pitch");
                Float fr = tryGetFloat(iv, "roll");
                // All three must be readable numbers; a partial set falls through to the next
                // source.
                if (fy != null && fp != null && fr != null) {
                    return new float[]{ fy, fp, fr };
                }

                Object orient = tryGetField(iv, "orientation");
                Object angles = (orient != null) ? tryGetField(orient, "angles") : null;
                if (angles != null) {
                    Double ax = tryGetDouble(angles, "x"); // pitch
                    Double ay = tryGetDouble(angles, "y"); // yaw
                    Double az = tryGetDouble(angles, "z"); // roll

                    if (ax != null && ay != null && az != null) {
                        // The angles are kept in degrees, small ones included.
                        return new float[]{
                                ay.floatValue(),
                                ax.floatValue(),
                                az.floatValue()
                        };
                    }
                }
            }

            return new float[]{ wy, wp, wr };
        } catch (Throwable ignored) {
            return new float[]{ wrapper.m_146908_(), wrapper.m_146909_(), 0f };
        }
    }

    /**
     * Folds each UUID to the XOR of its two halves and XORs the results into one long. Swapping
     * which UUID is the player gives the same key, and any two pairs whose folded values XOR to
     * the same long share one entry in every map.
     */
    private static long pairKey(ServerPlayer p, Entity e) {
        UUID a = p.m_20148_();
        UUID b = e.m_20148_();
        return (a.getLeastSignificantBits() ^ a.getMostSignificantBits())
                ^ (b.getLeastSignificantBits() ^ b.getMostSignificantBits());
    }

    /**
     * True when the two are in different levels. Otherwise it compares squared distance with
     * (range + 16)². Example: range 80 gives 96 and threshold 9216, so an entity 100 blocks away
     * (10000) counts as untracked. Null arguments give false.
     */
    private static boolean isClearlyUntracked(ServerPlayer p, Entity e) {
        if (p == null || e == null) return false;
        // Level objects are compared by reference.
        if (p.m_284548_() != e.m_9236_()) return true;

        double dx = e.m_20185_() - p.m_20185_();
        double dy = e.m_20186_() - p.m_20186_();
        double dz = e.m_20189_() - p.m_20189_();

        int track = trackingRangeBlocks(e) + TRACK_MARGIN_BLOCKS;
        return (dx * dx + dy * dy + dz * dz) >= (double) track * (double) track;
    }

    /**
     * Tries four public no-argument method names on EntityType in order, and the first that
     * returns a Number between 1 and 2047 wins. A missing method or an out-of-range value moves on
     * to the next name. Any other exception goes to the outer catch and gives the fallback.
     */
    private static int trackingRangeBlocks(Entity e) {
        try {
            EntityType<?> type = e.m_6095_();
            for (String n : new String[]{"clientTrackingRange", "getClientTrackingRange", "trackingRange", "getTrackingRange"}) {
                try {
                    Method m = EntityType.class.getMethod(n);
                    Object v = m.invoke(type);
                    if (v instanceof Number num) {
                        int r = num.intValue();
                        if (r > 0 && r < 2048) return r;
                    }
                } catch (NoSuchMethodException ignored) {}
            }
            return FALLBACK_TRACK_BLOCKS;
        } catch (Throwable ignored) {
            return FALLBACK_TRACK_BLOCKS;
        }
    }

    /**
     * Searches the class, then each superclass, for a declared field of any visibility; the
     * nearest match wins, so a subclass field hides one of the same name above it. Interfaces are
     * not searched.
     */
    private static Field findFieldRecursive(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {}
        }
        return null;
    }

    /**
     * Same walk for methods; parameter types must match exactly, and the method found is made
     * accessible before it is returned.
     */
    private static Method findMethodRecursive(Class<?> c, String name, Class<?>... params) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {}
        }
        return null;
    }

    private static Method method(Class<?> c, String name, Class<?>... params) {
        return findMethodRecursive(c, name, params);
    }

    /**
     * Returns null when no field has the name but throws when access fails; fieldOptional and
     * tryGetField turn that throw into null.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = findFieldRecursive(o.getClass(), name);
        if (f == null) return null;
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object fieldOptional(Object o, String name) {
        try { return field(o, name); } catch (Throwable ignored) { return null; }
    }

    private static Object tryGetField(Object o, String name) {
        try { return field(o, name); } catch (Throwable ignored) { return null; }
    }

    /**
     * A non-numeric or null field value gives null, which makes getIvYprOrVanilla fall through to
     * its next source.
     */
    private static Float tryGetFloat(Object o, String name) {
        try {
            Field f = findFieldRecursive(o.getClass(), name);
            if (f == null) return null;
            f.setAccessible(true);
            Object v = f.get(o);
            return (v instanceof Number n) ? n.floatValue() : null;
        } catch (Throwable ignored) { return null; }
    }

    private static Double tryGetDouble(Object o, String name) {
        try {
            Field f = findFieldRecursive(o.getClass(), name);
            if (f == null) return null;
            f.setAccessible(true);
            Object v = f.get(o);
            return (v instanceof Number n) ? n.doubleValue() : null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Sampling is done by IvServerGhostPartVarSampler.sampleByNameWithPaths; each path's
     * name-to-value map becomes a list, with null values sent as 0. Paths with no values are
     * dropped, and nothing is sent when none remain. Exceptions are logged at warn.
     */
    private static void sendPartAnimsNow(ServerPlayer player, Entity target, Object ivEntity, float partialTicks) {
        if (player == null || target == null || ivEntity == null || BhIvNetwork.CHANNEL == null) return;
        try {
            List<IvServerGhostPartVarSampler.PathVars> list =
                    IvServerGhostPartVarSampler.sampleByNameWithPaths(ivEntity, partialTicks);
            if (list == null || list.isEmpty()) return;

            List<S2CIvGhostPartAnimSnapshot.PartAnim> parts = new ArrayList<>(list.size());
            for (IvServerGhostPartVarSampler.PathVars pv : list) {
                if (pv == null || pv.path == null || pv.vars == null || pv.vars.isEmpty()) continue;
                List<S2CIvGhostPartAnimSnapshot.NameVal> nv = new ArrayList<>(pv.vars.size());
                for (Map.Entry<String, Float> v : pv.vars.entrySet()) {
                    nv.add(new S2CIvGhostPartAnimSnapshot.NameVal(v.getKey(), v.getValue() != null ? v.getValue() : 0f));
                }
                parts.add(new S2CIvGhostPartAnimSnapshot.PartAnim(pv.path, nv));
            }
            if (parts.isEmpty()) return;

            S2CIvGhostPartAnimSnapshot pkt = new S2CIvGhostPartAnimSnapshot(target.m_20148_(), parts);
            BhIvNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), pkt);
        } catch (Throwable t) {
            LOG.warn("[BH-IVBVR] part-anims send failed {} -> {}: {}", player.m_36316_().getName(), target.m_19879_(), t.toString());
        }
    }

    /**
     * Sends a despawn to every player in the entity's level whether or not their pair was in FAR,
     * and clears all four maps for those pairs. Players in other levels get no despawn and keep
     * their entries.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;

        Entity e = event.getEntity();
        if (e == null || !isIvBuilderExisting(e)) return;

        if (BhIvNetwork.CHANNEL == null) return;

        // The m_5776_ check above ensures this cast only runs for the level branch this class
        // handles.
        ServerLevel lvl = (ServerLevel) event.getLevel();
        S2CIvGhostDespawn pkt = new S2CIvGhostDespawn(e.m_20148_());

        for (ServerPlayer p : lvl.m_6907_()) {
            BhIvNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            long key = pairKey(p, e);
            FAR.remove(key);
            SENT_PARTS.remove(key);
            LAST_PARTS_FP.remove(key);
            LATE_JOIN_REBIND_TTL.remove(key);
        }
    }
}
