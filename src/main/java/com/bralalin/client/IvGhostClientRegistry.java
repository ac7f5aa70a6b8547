/*
 * Keeps client-side "ghost" copies of vehicles that the server reports in snapshots, and places
 * each one beyond the player's render-distance radius. apply() reads each snapshot's public fields
 * by reflection, adds a timestamped frame to that ghost's history, and builds a client-only
 * EntityVehicleF_Physics once the pack and system names resolve to an ItemVehicle. tickSmoothing()
 * is meant to run every client tick: it moves each attached entity to a pose interpolated from the
 * history at a delayed target time, and advances its ticksExisted. A ghost is dropped when it
 * falls inside the cull radius, when the client world holds an entity with its vehicleEntityId, or
 * through removeByUUID. The ghosts and byEntityId maps share GhostEntry objects and are kept in
 * step by removeGhostIfPresent; the resolve cache and the vehicle index persist until clearAll.
 */
package com.bralalin.client;

import com.bralalin.network.S2CIvGhostSnapshot;
import com.mojang.logging.LogUtils;

import static com.bralalin.client.IvGhostPartsClient.safe;
import static com.bralalin.client.IvGhostPartsClient.systemVariants;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import minecrafttransportsimulator.baseclasses.ComputedVariable;
import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.components.AEntityC_Renderable;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.items.components.AItemPack;
import minecrafttransportsimulator.items.components.AItemSubTyped;
import minecrafttransportsimulator.items.instances.ItemVehicle;
import minecrafttransportsimulator.jsondefs.AJSONMultiModelProvider;
import minecrafttransportsimulator.jsondefs.JSONSubDefinition;
import minecrafttransportsimulator.jsondefs.JSONVehicle;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;
import minecrafttransportsimulator.mcinterface.IWrapperNBT;
import minecrafttransportsimulator.mcinterface.InterfaceManager;
import minecrafttransportsimulator.packloading.PackParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

import org.slf4j.Logger;

public final class IvGhostClientRegistry {
  private static final Logger LOG = LogUtils.getLogger();
  private static final IvGhostClientRegistry INSTANCE = new IvGhostClientRegistry();

  public static IvGhostClientRegistry get() { return INSTANCE; }

  // === Removal helper ===
  public static void removeByUUID(UUID id) {
    // A null id is ignored; an id with no ghost only produces a debug log line.
    if (id == null) return;
    INSTANCE.removeGhostIfPresent(id, "server-despawn");
  }

  // === State ===
  private final Map<UUID, GhostEntry> ghosts = new ConcurrentHashMap<>();
  /**
   * Second index onto the same GhostEntry objects held in ghosts, keyed by vehicle entity id; only
   * non-negative ids are added, and removeGhostIfPresent removes the entry again.
   */
  private final Map<Integer, GhostEntry> byEntityId = new ConcurrentHashMap<>();
  /**
   * Read by apply under a "pack:system" key; a mapped value of the form "pack:system" replaces
   * both names before the model is resolved.
   */
  private final Map<String, String> aliases = new HashMap<>();

  /**
   * Keyed by the exact-case key(pack, system, sub). Only successful lookups are stored, so a name
   * that fails to resolve is tried again on every attach attempt.
   */
  private final Map<String, ItemVehicle> resolveCache = new ConcurrentHashMap<>();
  /**
   * Built at most once by buildVehicleIndexIfNeeded; the flag is set even when building fails, so
   * no rebuild happens until clearAll resets it.
   */
  private volatile Map<String, ItemVehicle> vehicleIndex;
  private volatile boolean vehicleIndexBuilt = false;

  /**
   * A variable name starting with this character is the negated form of the name without it.
   */
  private static final char INVERTED_PREFIX = '!';
  private static final boolean USE_CATMULL = false;



  private IvGhostClientRegistry() {}

  // ----------------------- Clear all state -----------------------
  public synchronized void clearAll(String reason) {
    // The flag is reset along with the map, so the next fallback lookup rebuilds the index from
    // the packs loaded at that time. The aliases map is not cleared here.
    try {
      ghosts.clear();
      byEntityId.clear();
      resolveCache.clear();
      vehicleIndex = null;
      vehicleIndexBuilt = false;
      LOG.info("[BH-IVBVR] Client ghost state cleared ({})", reason);
    } catch (Throwable t) {
      LOG.warn("[BH-IVBVR] clearAll error: {}", t.toString());
    }
  }

  public void upsertSnapshot(S2CIvGhostSnapshot msg) { apply(msg); }

  // ----------------------- Public API -----------------------
  public static GhostEntry getOrCreate(int vehicleEntityId) {
    // Returns the entry already indexed under this entity id, or registers a new one under a
    // random UUID in both maps. A new entry has no pack or system name, so it gets no model until
    // a snapshot supplies them.
    IvGhostClientRegistry reg = INSTANCE;
    GhostEntry ge = reg.byEntityId.get(vehicleEntityId);
    if (ge == null) {
      ge = new GhostEntry(UUID.randomUUID());
      ge.vehicleEntityId = vehicleEntityId;
      reg.byEntityId.put(vehicleEntityId, ge);
      reg.ghosts.put(ge.uuid, ge);
    }
    return ge;
  }

  // ----------------------- Ingest (server snapshot -> ghost state) -----------------------
  public void apply(S2CIvGhostSnapshot snap) {
    // Snapshots that arrive while there is no client world are dropped, not queued.
    if (Minecraft.m_91087_().f_91073_ == null) return;

    // --- UUID reflectively
    UUID uuid = null;
    // The uuid is read from a public field. If it is missing or not a UUID, the key is built from
    // this message object's identity hash, so such snapshots are not tied to a stable ghost.
    try {
      Field fu = snap.getClass().getField("uuid");
      fu.setAccessible(true);
      Object uo = fu.get(snap);
      if (uo instanceof UUID) uuid = (UUID) uo;
    } catch (Throwable ignored) {}
    if (uuid == null) uuid = new UUID(0L, System.identityHashCode(snap));

    // --- read primitives reflectively ---
    double sx=0, sy=0, sz=0; float syaw=0, spitch=0, sroll=0;
    // Coordinates that cannot be read stay 0.
    try { sx = getDouble(snap, "x"); sy = getDouble(snap, "y"); sz = getDouble(snap, "z"); } catch (Throwable ignored) {}
    // A position inside the radius removes any ghost already recorded under this uuid, and nothing
    // from the snapshot is stored.
    if (isInsideCullRadius(sx, sy, sz)) {
      removeGhostIfPresent(uuid, "inside render-distance cull @ apply()");
      return;
    }


    GhostEntry ge = ghosts.computeIfAbsent(uuid, GhostEntry::new);
    // The default -1 means no vehicle id; only non-negative ids are written and indexed.
    int veid = getIntSafe(snap, "vehicleEntityId", -1);
    if (veid >= 0) { ge.vehicleEntityId = veid; byEntityId.put(veid, ge); }

    // normalize turns blank strings into null, and a null pack or system later stops attachModel
    // from being called.
    String packId     = normalize(getStringSafe(snap, "packId"));
    String system     = normalize(getStringSafe(snap, "systemName"));
    String subName    = normalize(getStringSafe(snap, "subName"));
    // The alias key leaves out the sub-name. For example, "a:car" mapped to "b:truck" yields pack
    // "b" and system "truck". A mapped value with no colon, or one that starts with a colon, is
    // ignored.
    String aliasKey = key(packId, system, null);
    String mapped = aliases.get(aliasKey);
    if (mapped != null) {
      int idx = mapped.indexOf(':');
      if (idx > 0) {
        packId = normalize(mapped.substring(0, idx));
        system = normalize(mapped.substring(idx + 1));
      }
    }
    ge.packId = packId;
    ge.systemName = system;

    ge.subName = subName;
    int textureIndex = getIntSafe(snap, "textureIndex", 0);
    ge.textureIndex = textureIndex;
    // An entity that already exists gets the new texture index here; a new entity gets it in
    // attachModel.
    if (ge.ivEntity instanceof EntityVehicleF_Physics) {
      EntityVehicleF_Physics vehExisting = (EntityVehicleF_Physics) ge.ivEntity;
      applyTextureIndex(vehExisting, textureIndex);
    }


    try { syaw = getFloat(snap, "yaw"); spitch = getFloat(snap, "pitch"); sroll = getFloat(snap, "roll"); } catch (Throwable ignored) {}

    // Wall-clock time, the same clock tickSmoothing uses for its target time.
    long now = System.currentTimeMillis();
// Arrival time, bumped past the last frame so timestamps stay strictly increasing.
    long tPacket = now;
    if (!ge.history.isEmpty() && tPacket <= ge.history.peekLast().tMs) {
      tPacket = ge.history.peekLast().tMs + 1;
    }

    // Velocity comes from the newest stored frame. For example, x moving 5 over a 250 ms gap gives
    // vx = 5*1000/250 = 20 per second. tickSmoothing reads this velocity when it extrapolates.
    if (!ge.history.isEmpty()) {
      Frame last = ge.history.peekLast();
      double dt = tPacket - last.tMs;
      if (dt > 0) {
        ge.vx = (sx - last.x) * 1000.0 / dt;
        ge.vy = (sy - last.y) * 1000.0 / dt;
        ge.vz = (sz - last.z) * 1000.0 / dt;

        // EWMA on gap (used for dynamic delay)
        // The first measured gap seeds the average. After that each new gap has weight 0.25 (e.g.
        // old 100ms, new gap 60ms → 0.25*60 + 0.75*100 = 90ms).
        ge.ewmaGapMs = (ge.ewmaGapMs<=0) ? dt : (EWMA_ALPHA*dt + (1-EWMA_ALPHA)*ge.ewmaGapMs);
      }
    }
    ge.lastArrivalMs = tPacket;

    ge.x = sx; ge.y = sy; ge.z = sz; ge.yaw = syaw; ge.pitch = spitch; ge.roll = sroll;

    // tPacket is at least now, so the age trim can never remove the frame just added. History
    // stays in strictly increasing time order with at most MAX_HISTORY frames.
    ge.history.addLast(new Frame(tPacket, sx, sy, sz, syaw, spitch, sroll));
    while (ge.history.size() > MAX_HISTORY) ge.history.removeFirst();
    while (!ge.history.isEmpty() && now - ge.history.peekFirst().tMs > MAX_FRAME_AGE_MS) ge.history.removeFirst();

    // Attaching is tried on each snapshot until ivEntity is set, so a world or pack that is not
    // ready yet gets retried later.
    if (ge.ivEntity == null && ge.packId != null && ge.systemName != null) {
      attachModel(ge);
    }

    // --- ingest animation variables from the packet (if present) ---
    try {
      @SuppressWarnings("unchecked")
      java.util.List<?> vars = null;
      try {
        // Each list element needs public "name" and "value" fields, with value a Number; any other
        // element is skipped by the inner catch.
        java.lang.reflect.Field f = snap.getClass().getField("animVars");
        f.setAccessible(true);
        Object o = f.get(snap);
        if (o instanceof java.util.List) vars = (java.util.List<?>) o;
      } catch (Throwable ignored) {}

      if (vars != null && !vars.isEmpty()) {
        if (ge.liveAnim == null) ge.liveAnim = new ConcurrentHashMap<>();

        // 1) write latest values into ge.liveAnim
        for (Object v : vars) {
          try {
            java.lang.reflect.Field fn = v.getClass().getField("name");
            java.lang.reflect.Field fv = v.getClass().getField("value");
            String name = String.valueOf(fn.get(v)).trim();
            float val = ((Number) fv.get(v)).floatValue();
            if (!name.isEmpty()) {
              // Example: "!door" = 0 stores "!door" = 0 and "door" = 1.
              ge.liveAnim.put(name, val);
              // mirror both orientations: the base gets the NOT of a "!" value
              if (name.charAt(0) == INVERTED_PREFIX) ge.liveAnim.put(name.substring(1), val == 0f ? 1f : 0f);
            }
          } catch (Throwable inner) {
            // ignore malformed entries
          }
        }

        // 2) subscribe the IV entity to the new values
        if (ge.ivEntity instanceof EntityVehicleF_Physics) {
          EntityVehicleF_Physics veh = (EntityVehicleF_Physics) ge.ivEntity;
          // The providers read ge.liveAnim when they are evaluated, so updated values appear
          // without rebinding. This loop also binds names first seen in this snapshot.
          for (String k : ge.liveAnim.keySet()) {
            upsertComputed(veh, k, ge.liveAnim); // base name
            String base = k.startsWith(String.valueOf(INVERTED_PREFIX)) ? k.substring(1) : k;
            if (!base.isEmpty()) {
              // For each key, the last call uses the base name, and upsertComputed on a base name
              // also re-points the "!" slot to that provider's invertedVariable. The final binding
              // of both slots therefore comes from the base call.
              upsertComputed(veh, INVERTED_PREFIX + base, ge.liveAnim); // inverted
              upsertComputed(veh, base, ge.liveAnim);                   // base again is fine
            }
          }
        }
      }
    } catch (Throwable t) {
      LOG.warn("[BH-IVBVR] anim-var ingest failed: {}", t.toString());
    }


  }

  // ----------------------- Debug & pruning -----------------------
  public synchronized Collection<GhostEntry> debugGhosts() { return new ArrayList<>(ghosts.values()); }
  /**
   * Returns the live concurrent view, which can change while a caller iterates; debugGhosts
   * returns a copy instead.
   */
  public Collection<GhostEntry> allGhosts() { return ghosts.values(); }

  /**
   * Only ghosts with an attached entity are checked here, and the test uses the entity's current
   * position, not the last snapshot position.
   */
  public void pruneGhostsNearPlayer() {
    Minecraft mc = Minecraft.m_91087_();
    LocalPlayer player = mc.f_91074_;
    if (player == null) return;
    if (ghosts.isEmpty()) return;

    // The radius is read once for the whole pass.
    double cullR2 = currentCullRadiusSq();

    Iterator<Map.Entry<UUID, GhostEntry>> it = ghosts.entrySet().iterator();
    while (it.hasNext()) {
      var e = it.next();
      GhostEntry ge = e.getValue();
      if (ge.ivEntity instanceof EntityVehicleF_Physics) {
        EntityVehicleF_Physics ghostEnt = (EntityVehicleF_Physics) ge.ivEntity;
        double dx = ghostEnt.position.x - player.m_20185_();
        double dy = ghostEnt.position.y - player.m_20186_();
        double dz = ghostEnt.position.z - player.m_20189_();
        if (dx*dx + dy*dy + dz*dz <= cullR2) {
          removeGhostIfPresent(e.getKey(), "inside render distance (prune pass)");
          it.remove();
          LOG.info("[BH-IVBVR] Culled ghost '{}' inside render distance (<= ~{}m).",
                  safe(ge.systemName), (int)Math.sqrt(cullR2));
        }
      }
    }
  }

  // ----------------------- Smoothing tick -----------------------
  public void tickSmoothing() {
    if (Minecraft.m_91087_().f_91073_ == null) return;
    long now = System.currentTimeMillis();

    // The loop runs over a copy, so removeGhostIfPresent can change the map safely during
    // iteration.
    for (GhostEntry ge : new ArrayList<>(ghosts.values())) {
      // When the client world returns an entity for this id, the ghost is removed so the vehicle
      // is not drawn twice.
      if (ge.vehicleEntityId >= 0 && Minecraft.m_91087_().f_91073_ != null &&
              Minecraft.m_91087_().f_91073_.m_6815_(ge.vehicleEntityId) != null) {
        removeGhostIfPresent(ge.uuid, "real IV entity present");
        continue;
      }
      // --- Ghost visual fallback (fail-safe) ---
      if (isInsideCullRadius(ge.x, ge.y, ge.z)) {
        // This check uses the last snapshot position; the interpolated position is checked again
        // further down.
        removeGhostIfPresent(ge.uuid, "inside render-distance (fallback)");
        continue;
      }



      // Entries with no model or no frames are kept but not moved.
      if (ge.ivEntity == null || ge.history.isEmpty()) continue;

      // advance sim
      if (ge.ivEntity instanceof EntityVehicleF_Physics) {
        EntityVehicleF_Physics veh = (EntityVehicleF_Physics) ge.ivEntity;
        advanceIvSim(veh, now, ge);
      }

      // render delay grows with the observed packet gap, capped
      long dynamicDelay = SMOOTH_DELAY_MS;
      if (ge.ewmaGapMs > 0) {
        // Example: an average gap of 60 ms gives 120, raised to 150; a gap of 120 gives 240; a gap
        // of 300 gives 600, capped at 400.
        dynamicDelay = Math.max(SMOOTH_DELAY_MS, (long)Math.min(DYNAMIC_DELAY_CAP_MS, ge.ewmaGapMs * 2.0));
      }
      // The target lies in the past, so usually a frame exists on both sides of it. The age trim
      // that follows is measured against this target.
      long target = now - dynamicDelay;

      while (!ge.history.isEmpty() && target - ge.history.peekFirst().tMs > MAX_FRAME_AGE_MS) ge.history.removeFirst();
      if (ge.history.isEmpty()) continue;

      // f0 is the last frame at or before the target, and f1 the first frame at or after it; both
      // are the same frame when one sits exactly on the target.
      Frame f0 = null, f1 = null, fPrev = null, fNext = null;
      for (Frame f : ge.history) {
        if (f.tMs <= target) f0 = f;
        if (f.tMs >= target) { f1 = f; break; }
      }
      // If the target is before every frame, the first two frames are used. If it is after every
      // frame, f1 is the last frame, which f0 already is.
      if (f0 == null) { f0 = ge.history.peekFirst(); f1 = ge.history.size() > 1 ? ge.history.toArray(new Frame[0])[1] : f0; }
      else if (f1 == null) { f1 = ge.history.peekLast(); }

      Frame[] arr = ge.history.toArray(new Frame[0]);
      int idx0 = -1, idx1 = -1;
      for (int i=0;i<arr.length;i++){ if (arr[i]==f0) idx0=i; if (arr[i]==f1){ idx1=i; break; } }
      fPrev = idx0>0 ? arr[idx0-1] : f0;
      fNext = (idx1>=0 && idx1+1<arr.length) ? arr[idx1+1] : f1;

      // The span is at least 1 ms, so f0 == f1 does not divide by zero.
      double span = Math.max(1.0, (double)(f1.tMs - f0.tMs));
      // Example: f0 at 1000, f1 at 1100 and target 1050 give a raw value of 0.5, with bounds -1.2
      // and 2.2 for this 100 ms span.
      double t = Mth.m_14008_((double)(target - f0.tMs)/span, -SMALL_EXTRAP_MS/span, 1.0 + SMALL_EXTRAP_MS/span);

      Point3D tmpPos = new Point3D();
      // Example: f0.x = 10, f1.x = 20 and t = 0.5 give x = 15.
      if (target <= f1.tMs) {
        tmpPos.x = lerp(f0.x, f1.x, t); tmpPos.y = lerp(f0.y, f1.y, t); tmpPos.z = lerp(f0.z, f1.z, t);
      } else {
        // Past the newest frame, the position is extrapolated from the last measured velocity for
        // at most 200 ms. For example, vx = 20 and a target 300 ms past f1 add 20 * 0.2 = 4.
        long dtMs = Math.min(PREDICT_MAX_MS, target - f1.tMs);
        double dtSec = dtMs/1000.0;
        tmpPos.x = f1.x + ge.vx * dtSec;
        tmpPos.y = f1.y + ge.vy * dtSec;
        tmpPos.z = f1.z + ge.vz * dtSec;
      }

      // Angles take the short way around: lerpAngle(170, -170, 0.5) moves by +10 to 180, which
      // wraps to -180.
      float yaw = lerpAngle(f0.yaw, f1.yaw, (float)t);
      float pitch = lerpAngle(f0.pitch, f1.pitch, (float)t);
      float roll = lerpAngle(f0.roll, f1.roll, (float)t);

      // Interpolation or extrapolation can bring the pose inside the radius even when the last
      // snapshot was outside it.
      if (isInsideCullRadius(tmpPos.x, tmpPos.y, tmpPos.z)) {
        removeGhostIfPresent(ge.uuid, "inside render-distance cull during smoothing");
        continue;
      }

      // The previous pose is copied before it is overwritten, so prev and current always differ by
      // exactly one tick's move.
      ge.ivEntity.prevPosition.set(ge.ivEntity.position);
      ge.ivEntity.prevOrientation.set(ge.ivEntity.orientation);

      ge.ivEntity.position.set(tmpPos.x, tmpPos.y, tmpPos.z);

      // The remaps return their inputs unchanged; the Point3D takes the angles in pitch, yaw, roll
      // order.
      float y = EULER.remapYaw(yaw);
      float p = EULER.remapPitch(pitch);
      float r = EULER.remapRoll(roll);
      ge.ivEntity.orientation.setToAngles(new Point3D(p, y, r));

      // Validity and lighting are set again on every tick for each moved ghost.
      ge.ivEntity.isValid = true;
      applyLightingHack(ge.ivEntity);
    }
  }

  // ----------------------- Attach -> client-only IV entity -----------------------
  private void attachModel(GhostEntry ge) {
    // Builds the entity from the resolved item with a blank NBT wrapper and puts it at the last
    // snapshot pose. Each early return leaves ivEntity null, so a later snapshot retries.
    try {
      AWrapperWorld ivWorld = InterfaceManager.clientInterface.getClientWorld();
      if (ivWorld == null) { LOG.warn("[BH-IVBVR] clientInterface.getClientWorld() was null; delaying model attach."); return; }
      if (isInsideCullRadius(ge.x, ge.y, ge.z)) {
        removeGhostIfPresent(ge.uuid, "inside render-distance cull @ attach()");
        return;
      }

      // Returns null when every lookup strategy fails; see resolveVehicleItem.
      ItemVehicle vehicleItem = resolveVehicleItem(ge.packId, ge.systemName, ge.subName);
      if (vehicleItem == null) return;

      IWrapperNBT blank = InterfaceManager.coreInterface.getNewNBTWrapper();
      EntityVehicleF_Physics entity = new EntityVehicleF_Physics(ivWorld, null, vehicleItem, blank);

      LOG.info("[BH-IVBVR] entity ctor OK for {}:{}", safe(ge.packId), safe(ge.systemName));


      // prev is set equal to current, so the first rendered frame does not jump.
      entity.prevPosition.set(ge.x, ge.y, ge.z);
      entity.position.set(ge.x, ge.y, ge.z);

      float y = EULER.remapYaw(ge.yaw);
      float p = EULER.remapPitch(ge.pitch);
      float r = EULER.remapRoll(ge.roll);
      entity.orientation.setToAngles(new Point3D(p, y, r));
      entity.prevOrientation.set(entity.orientation);

      entity.isValid = true;

      // advanceIvSim counts elapsed time from this moment, not from the first snapshot.
      ge.lastSimTimeMs = System.currentTimeMillis();
      entity.ticksExisted = 0;

      applyTextureIndex(entity, ge.textureIndex);

      applyLightingHack(entity);

      // tickSmoothing skips the entry until this assignment, so it never sees a half-configured
      // entity.
      ge.ivEntity = entity;

      // Animation values that arrived before the model existed are bound now, in the same way
      // apply binds them.
      if (ge.liveAnim != null && !ge.liveAnim.isEmpty() && ge.ivEntity instanceof EntityVehicleF_Physics) {
        for (String k : ge.liveAnim.keySet()) {
          upsertComputed(entity, k, ge.liveAnim);
          String base = k.startsWith(String.valueOf(INVERTED_PREFIX)) ? k.substring(1) : k;
          if (!base.isEmpty()) {
            upsertComputed(entity, INVERTED_PREFIX + base, ge.liveAnim);
            upsertComputed(entity, base, ge.liveAnim);
          }
        }
      }


      LOG.info("[BH-IVBVR] IV model attached for {}:{}{}", safe(ge.packId), safe(ge.systemName), ge.subName != null ? (":" + ge.subName) : "");

    } catch (Throwable t) {
      // On any failure ivEntity stays null, so the attach is retried on the next snapshot.
      LOG.warn("[BH-IVBVR] Failed to attach IV model for {}:{}{} — {}", safe(ge.packId), safe(ge.systemName), (ge.subName != null ? (":" + ge.subName) : ""), t.toString());
    }
  }

  // ----------------------- Robust resolve -----------------------
  private ItemVehicle resolveVehicleItem(String packId, String systemName, String subName) {
    // Lookups are tried in order: cache, exact pack/system/sub, pack/system, each system variant
    // with and then without the sub-name, lower-cased names, the first sub-definition of the root
    // item, and finally the prebuilt index. The first ItemVehicle found wins and is cached under
    // the exact-case key.
    if (packId == null || systemName == null) return null;
    String k3 = key(packId, systemName, subName);
    ItemVehicle cached = resolveCache.get(k3);
    if (cached != null) return cached;

    Object o = null;

    try { o = PackParser.getItem(packId, systemName, subName); } catch (Throwable ignored) {}
    if (!(o instanceof ItemVehicle)) { try { o = PackParser.getItem(packId, systemName); } catch (Throwable ignored) {} }

    if (!(o instanceof ItemVehicle)) {
      // o may briefly hold a non-vehicle item; only the instanceof checks decide whether a later
      // step runs.
      for (String v : systemVariants(systemName)) {
        try {
          o = PackParser.getItem(packId, v, subName);
          if (o instanceof ItemVehicle) break;
          o = PackParser.getItem(packId, v);
          if (o instanceof ItemVehicle) break;
        } catch (Throwable ignored) {}
      }
    }

    if (!(o instanceof ItemVehicle)) {
      try { o = PackParser.getItem(packId.toLowerCase(Locale.ROOT), systemName.toLowerCase(Locale.ROOT), subName); } catch (Throwable ignored) {}
      if (!(o instanceof ItemVehicle)) {
        try { o = PackParser.getItem(packId.toLowerCase(Locale.ROOT), systemName.toLowerCase(Locale.ROOT)); } catch (Throwable ignored) {}
      }
    }

    if (!(o instanceof ItemVehicle)) {
      try {
        AItemPack<?> root = PackParser.getItem(packId, systemName);
        if (root instanceof AItemSubTyped) {
          AItemSubTyped<?> st = (AItemSubTyped<?>) root;
          AJSONMultiModelProvider def = st.definition;
          // Falls back to the sub-name of the first entry in the root item's definition list.
          if (def instanceof JSONVehicle && def.definitions != null && !def.definitions.isEmpty()) {
            String firstSub = def.definitions.get(0).subName;
            o = PackParser.getItem(packId, def.systemName, firstSub);
          }
        }
      } catch (Throwable ignored) {}
    }

    if (!(o instanceof ItemVehicle)) {
      // The index is built only when a vehicle is still unresolved after every direct lookup.
      buildVehicleIndexIfNeeded();
      if (vehicleIndex != null) {
        for (String k : compositeKeys(packId, systemName, subName)) {
          ItemVehicle v = vehicleIndex.get(k);
          if (v != null) { o = v; break; }
        }
      }
    }

    if (o instanceof ItemVehicle) {
      ItemVehicle iv = (ItemVehicle) o;
      resolveCache.put(k3, iv);
      LOG.info("[BH-IVBVR] resolved {} → {}:{} (cached)", k3, iv.definition.packID, iv.definition.systemName);
      return iv;
    }
    return null;
  }

  /**
   * synchronized, so concurrent callers build the index only once; the flag is checked first on
   * each call.
   */
  private synchronized void buildVehicleIndexIfNeeded() {
    if (vehicleIndexBuilt) return;
    Map<String, ItemVehicle> idx = new HashMap<>();
    try {
      Set<String> packs = PackParser.getAllPackIDs();
      for (String pack : packs) {
        List<AItemPack<?>> items = PackParser.getAllItemsForPack(pack, false);
        if (items == null) continue;

        for (AItemPack<?> ai : items) {
          // Items that are not ItemVehicle are skipped, as are packs whose item list is null.
          if (!(ai instanceof ItemVehicle)) continue;
          String sys = ai.definition.systemName;

          // Each vehicle is keyed by pack+system and also by its own sub-name. A later item
          // with the same normalized key replaces the earlier one.
          idx.put(normKey(pack, sys, null), (ItemVehicle) ai);

          if (ai instanceof AItemSubTyped) {
            AJSONMultiModelProvider def = ((AItemSubTyped<?>) ai).definition;
            if (def instanceof JSONVehicle && def.definitions != null) {
              for (JSONSubDefinition sd : def.definitions) {
                // Only the sub-definition that is this item's own subDefinition (compared by
                // reference) adds a key, so each item adds at most two keys.
                if (sd == ((AItemSubTyped<?>) ai).subDefinition) idx.put(normKey(pack, sys, sd.subName), (ItemVehicle) ai);
              }
            }
          }
        }
      }
      // The map is published only after it is complete, so readers never see a half-filled index.
      vehicleIndex = idx;
      vehicleIndexBuilt = true;
      LOG.info("[BH-IVBVR] Indexed {} IV vehicle keys for pack-agnostic lookup.", idx.size());
    } catch (Throwable t) {
      // After a failure the index is an empty map and is not rebuilt until clearAll.
      vehicleIndex = Collections.emptyMap();
      vehicleIndexBuilt = true;
      LOG.warn("[BH-IVBVR] Failed to index IV vehicles: {}", t.toString());
    }
  }

  /** Trimmed; null and blank become null. */
  private static String normalize(String s) {
    if (s == null) return null;
    String t = s.trim();
    return t.isEmpty() ? null : t;
  }

  /** "pack:system", or "pack:system:sub" when there is a sub-name; the form alias values take. */
  private static String key(String packId, String systemName, String subName) {
    // Example: ("p", "s", null) gives "p:s"; ("p", "s", "x") gives "p:s:x".
    return packId + ":" + systemName + (subName != null ? ":" + subName : "");
  }

  /** The key lower-cased, as the vehicle index is built under. */
  private static String normKey(String packId, String systemName, String subName) {
    return key(lower(packId), lower(systemName), lower(subName));
  }

  private static String lower(String s) { return s == null ? null : s.toLowerCase(Locale.ROOT); }

  /**
   * The index keys to try, most exact first: each system-name variant with the sub-name, then
   * without it.
   */
  private static List<String> compositeKeys(String packId, String systemName, String subName) {
    // The LinkedHashSet keeps first-seen order and removes duplicates, such as two variants that
    // lower-case to the same key.
    Set<String> out = new LinkedHashSet<>();
    for (String v : systemVariants(systemName)) {
      if (subName != null) out.add(normKey(packId, v, subName));
      out.add(normKey(packId, v, null));
    }
    return new ArrayList<>(out);
  }

  // ----------------------- Smoothing fields & config -----------------------
  private static final long SMOOTH_DELAY_MS = 150;
  /**
   * Frames are trimmed by this age both in apply (measured against now) and in tickSmoothing
   * (measured against the target).
   */
  private static final long MAX_FRAME_AGE_MS = 2000;
  private static final int  MAX_HISTORY = 128;
  /**
   * Bounds how far t may pass 0 or 1, expressed in milliseconds of the current frame span.
   */
  private static final long SMALL_EXTRAP_MS = 120;
  /**
   * Extrapolation beyond the newest frame runs at most this far past it.
   */
  private static final long PREDICT_MAX_MS = 200;
  private static final double EWMA_ALPHA = 0.25;
  private static final long   DYNAMIC_DELAY_CAP_MS = 400;
  /**
   * 0.02 ticks per millisecond is 20 ticks per second.
   */
  private static final double TICKS_PER_MS = 0.02;

  // ----------------------- Math helpers -----------------------
  private static void catmullRom(double x0, double y0, double z0,
                                 double x1, double y1, double z1,
                                 double x2, double y2, double z2,
                                 double x3, double y3, double z3,
                                 double t, Point3D out) {
    double t2 = t*t, t3 = t2*t;
    out.x = 0.5 * ((2*x1) + (-x0 + x2)*t + (2*x0 - 5*x1 + 4*x2 - x3)*t2 + (-x0 + 3*x1 - 3*x2 + x3)*t3);
    out.y = 0.5 * ((2*y1) + (-y0 + y2)*t + (2*y0 - 5*y1 + 4*y2 - y3)*t2 + (-y0 + 3*y1 - 3*y2 + y3)*t3);
    out.z = 0.5 * ((2*z1) + (-z0 + z2)*t + (2*z0 - 5*z1 + 4*z2 - z3)*t2 + (-z0 + 3*z1 - 3*z2 + z3)*t3);
  }
  /**
   * Maps any angle into [-180, 180); for example, 190 becomes -170 and -190 becomes 170.
   */
  private static float wrapDeg(float a) { a = (a % 360f + 360f) % 360f; return a >= 180f ? a - 360f : a; }
  /**
   * Gives the signed shortest turn from one angle to the other, within [-180, 180].
   */
  private static float deltaAngle(float from, float to) { float d = wrapDeg(to) - wrapDeg(from); if (d > 180f) d -= 360f; if (d < -180f) d += 360f; return d; }
  /**
   * t is passed through Mth.m_14036_ with 0 and 1 before scaling the turn.
   */
  private static float lerpAngle(float a, float b, float t) { return wrapDeg(a + deltaAngle(a, b) * Mth.m_14036_(t, 0f, 1f)); }
  /**
   * t is passed through Mth.m_14008_ with 0 and 1 before the blend.
   */
  private static double lerp(double a, double b, double t) { return a + (b - a) * Mth.m_14008_(t, 0.0, 1.0); }

  // ----------------------- Culling -----------------------
  private boolean isInsideCullRadius(double x, double y, double z) {
    // With no local player this returns false, so nothing is culled before a player exists.
    Minecraft mc = Minecraft.m_91087_();
    LocalPlayer p = mc.f_91074_;
    if (p == null) return false;
    double dx = x - p.m_20185_();
    double dy = y - p.m_20186_();
    double dz = z - p.m_20189_();
    return (dx*dx + dy*dy + dz*dz) <= currentCullRadiusSq();
  }

  /**
   * Example: 12 chunks gives 12*16-8 = 188 m; 1 chunk gives 8, which is raised to 24. A failed
   * read leaves chunks at 0, which also gives 24.
   */
  private static int currentCullRadiusMeters() {
    // Cull radius follows the client's render distance setting
    int chunks = 0;
    try { chunks = Minecraft.m_91087_().f_91066_.m_231984_().m_231551_(); } catch (Throwable ignored) {}
    int meters = chunks * 16 - 8; // safety margin
    if (meters < 24)  meters = 24;
    if (meters > 1024) meters = 1024; // absolute cap to avoid absurd values
    return meters;
  }

  /**
   * Callers compare squared distances against this value, so no square root is needed.
   */
  private static double currentCullRadiusSq() {
    int m = currentCullRadiusMeters();
    return (double)m * (double)m;
  }

  /**
   * Removes the entry from both maps and drops the entity reference; nothing else is called on the
   * entity here.
   */
  private void removeGhostIfPresent(UUID id, String reason) {
    GhostEntry ge = ghosts.remove(id);
    if (ge != null) {
      if (ge.vehicleEntityId >= 0) byEntityId.remove(ge.vehicleEntityId);
      ge.ivEntity = null;
    }
    // The debug line is written even when no ghost was present.
    if (reason != null) LOG.debug("[BH-IVBVR] ghost {} removed: {}", id, reason);
  }

  // ----------------------- Lighting -----------------------
  private static int lightAt(Point3D pos) {
    // The fixed value is returned both when there is no client world and when the lighting query
    // throws.
    try {
      if (Minecraft.m_91087_().f_91073_ == null) return 0xF000F0;
      return InterfaceManager.renderingInterface.getLightingAtPosition(pos);
    } catch (Throwable t) {
      return 0xF000F0;
    }
  }
  /**
   * Fields are tried in order, and the first public int field that exists receives the light
   * value.
   */
  private static void applyLightingHack(AEntityC_Renderable e) {
    int packed = lightAt(e.position);
    if (trySetInt(e, "worldLightOverride", packed)) return;
    if (trySetInt(e, "worldLightValue",   packed)) return;
    trySetInt(e, "packedLight", packed);
  }
  private static boolean trySetInt(Object target, String fieldName, int value) {
    if (target == null) return false;
    try {
      // getField only finds public fields, inherited ones included; any failure returns false.
      Field f = target.getClass().getField(fieldName);
      if (f.getType() != int.class && f.getType() != Integer.class) return false;
      f.setAccessible(true);
      f.setInt(target, value);
      return true;
    } catch (Throwable ignored) { return false; }
  }
  private static Field findFieldRecursive(Class<?> cls, String name) {
    Class<?> c = cls;
    while (c != null) {
      try { return c.getDeclaredField(name); }
      catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
    }
    return null;
  }

  // ----------------------- Sim advance -----------------------
  private void advanceIvSim(EntityVehicleF_Physics e, long nowMs, GhostEntry ge) {
    if (e == null) return;

    // The first call only starts the clock; attachModel normally sets lastSimTimeMs already.
    if (ge.lastSimTimeMs == 0L) {
      ge.lastSimTimeMs = nowMs;
      return;
    }

    long dtMs = nowMs - ge.lastSimTimeMs;
    if (dtMs <= 0) return;

    // Fractional ticks carry over between calls. For example, 130 ms gives 2.6, so 2 ticks are
    // added and 0.6 is kept.
    ge.simFrac += dtMs * TICKS_PER_MS;
    int whole = (int) Math.floor(ge.simFrac);
    if (whole > 0) {
      e.ticksExisted += whole;
      ge.simFrac -= whole;
    }
    ge.lastSimTimeMs = nowMs;
  }

  // ----------------------- Helpers -----------------------
  private static final class EulerMap {
    /**
     * Each remap returns its input unchanged; every angle written by attachModel and tickSmoothing
     * passes through these methods.
     */
    float remapPitch(float p) { return p; }
    float remapYaw(float y) { return  y; }
    float remapRoll(float r) { return r; }
  }
  private static final EulerMap EULER = new EulerMap();

  /**
   * Binds a name to a provider that reads the live map at evaluation time; a missing value reads
   * as 0.
   */
  private static void upsertComputed(EntityVehicleF_Physics e, String name, Map<String, Float> live) {
    if (e == null || name == null || name.isEmpty()) return;

    // For a "!" name, an explicit value in the map is used if present; otherwise the result is the
    // NOT of the base value, or 0 when the base is absent too.
    ComputedVariable provider = new ComputedVariable(e, name, (partialTicks) -> {
      // invert if the key starts with '!'
      if (name.charAt(0) == INVERTED_PREFIX) {
        Float direct = live.get(name);
        if (direct != null) return direct.doubleValue(); // explicit !foo wins
        Float base = live.get(name.substring(1));
        if (base == null) return 0.0;
        return (base == 0f) ? 1.0 : 0.0;                  // boolean NOT
      }
      Float v = live.get(name);
      return v != null ? v.doubleValue() : 0.0;
    }, true);

    ComputedVariable slot = e.getOrCreateVariable(name);
    slot.setFunctionTo(provider);

    // A base name also points its "!" slot at the provider's invertedVariable, replacing whatever
    // that slot held before.
    if (!name.startsWith(String.valueOf(INVERTED_PREFIX))) {
      ComputedVariable invSlot = e.getOrCreateVariable(INVERTED_PREFIX + name);
      invSlot.setFunctionTo(provider.invertedVariable); // inverted counterpart of the provider
    }
  }


  /**
   * Mutable state for one ghost, written by apply and attachModel and read and updated by
   * tickSmoothing.
   */
  public static final class GhostEntry {
    public final UUID uuid;
    /**
     * -1 means no vehicle entity id has been received.
     */
    public int vehicleEntityId = -1;
    public double x, y, z; public float yaw, pitch, roll;
    public String packId, systemName;
    public String subName;
    /**
     * Null until attachModel succeeds, and set back to null on removal.
     */
    public AEntityC_Renderable ivEntity;
    /**
     * Frames are in strictly increasing tMs order, with at most MAX_HISTORY of them.
     */
    public final Deque<Frame> history = new ArrayDeque<>(MAX_HISTORY);
    /**
     * Created on the first snapshot that carries animation variables.
     */
    public Map<String, Float> liveAnim;
    /**
     * Together with simFrac, drives advanceIvSim; 0 means the clock has not started.
     */
    long lastSimTimeMs;
    double simFrac;
    public int textureIndex = 0; // packet-provided texture index
    /**
     * Stays 0 until a second frame gives a measurable gap.
     */
    public double ewmaGapMs;
    public long   lastArrivalMs;
    public double vx, vy, vz;     // meters/sec

    GhostEntry(UUID uuid) { this.uuid = uuid; }
  }

  /**
   * An immutable pose sample at its adjusted arrival time.
   */
  private static final class Frame {
    final long tMs; final double x, y, z; final float yaw, pitch, roll;
    Frame(long tMs, double x, double y, double z, float yaw, float pitch, float roll) {
      this.tMs = tMs; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch; this.roll = roll;
    }
  }

  /**
   * These readers only see public fields. A missing field, wrong type or exception yields the
   * default; strings use String.valueOf, so other field types come back as text.
   */
  private static String getStringSafe(Object o, String field) {
    try { Field f = o.getClass().getField(field); f.setAccessible(true); Object v = f.get(o); return v != null ? String.valueOf(v) : null; }
    catch (Throwable t) { return null; }
  }
  private static int getIntSafe(Object o, String field, int def) {
    try { Field f = o.getClass().getField(field); f.setAccessible(true); Object v = f.get(o); return v instanceof Number ? ((Number) v).intValue() : def; }
    catch (Throwable t) { return def; }
  }
  private static double getDouble(Object o, String field) {
    try { Field f = o.getClass().getField(field); f.setAccessible(true); Object v = f.get(o); return v instanceof Number ? ((Number) v).doubleValue() : 0.0; }
    catch (Throwable t) { return 0.0; }
  }
  private static float getFloat(Object o, String field) {
    try { Field f = o.getClass().getField(field); f.setAccessible(true); Object v = f.get(o); return v instanceof Number ? ((Number) v).floatValue() : 0f; }
    catch (Throwable t) { return 0f; }
  }

  /**
   * The provider returns the captured index as a constant, and each call replaces the earlier
   * binding.
   */
  private static void applyTextureIndex(EntityVehicleF_Physics entity, int textureIndex) {
    try {
      ComputedVariable provider = new ComputedVariable(entity, "textureIndex", partialTicks -> (double) textureIndex, true);
      entity.getOrCreateVariable("textureIndex").setFunctionTo(provider);
    } catch (Throwable t) {
      LOG.debug("[BH-IVBVR] textureIndex apply failed: {}", t.toString());
    }
  }
}
