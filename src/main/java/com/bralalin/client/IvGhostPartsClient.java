/*
 * Rebuilds the parts of a client-side ghost vehicle from a server parts-init message.
 * applyPartsInit reads the registry's ghosts map by reflection, takes the ghost's ivEntity and
 * clears its existing parts. It then installs the entries shallowest path first, over up to three
 * passes, so that parents exist before their children. For each entry, tryInstallOne walks the
 * path through partsInSlots to a container and slot, then either reuses the part already there or
 * creates one from a pack item found by key. After adding the part it refreshes the part lists and
 * calls update once. Reflective lookups search whole class hierarchies, and failures are logged or
 * swallowed so one bad entry does not stop the others.
 */
package com.bralalin.client;

import com.bralalin.network.S2CIvGhostPartsInit;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import minecrafttransportsimulator.entities.components.AEntityD_Definable;
import minecrafttransportsimulator.entities.components.AEntityF_Multipart;
import minecrafttransportsimulator.entities.instances.APart;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.items.components.AItemPack;
import minecrafttransportsimulator.items.components.AItemPart;
import minecrafttransportsimulator.jsondefs.JSONPartDefinition;
import minecrafttransportsimulator.mcinterface.IWrapperNBT;
import minecrafttransportsimulator.mcinterface.IWrapperPlayer;
import minecrafttransportsimulator.mcinterface.InterfaceManager;
import minecrafttransportsimulator.packloading.PackParser;

import org.slf4j.Logger;

/**
 * 客户端：
 * - 解析 path -> 找到容器与槽位
 * - 优先复用已有部件；否则按 key 创建
 * - 成功 install 后，刷新部件列表并 kick 一次
 */
public final class IvGhostPartsClient {

  private static final Logger LOG = LogUtils.getLogger();
  private IvGhostPartsClient() {}

  /**
   * The whole rebuild runs inside one catch, so a failed reflective lookup or cast ends in a
   * warning instead of escaping. It returns early and changes nothing when no ghost exists for the
   * UUID or when its ivEntity is not a multipart physics vehicle.
   */
  public static void applyPartsInit(S2CIvGhostPartsInit msg) {
    try {
      // -------- 取 ghost & ivEntity --------
      IvGhostClientRegistry reg = IvGhostClientRegistry.get();
      // The registry field is looked up by the name "ghosts", so if that field is renamed the
      // lookup throws and the handler only logs an error.
      java.lang.reflect.Field fGhosts = IvGhostClientRegistry.class.getDeclaredField("ghosts");
      fGhosts.setAccessible(true);
      @SuppressWarnings("unchecked")
      Map<UUID, ?> ghosts = (Map<UUID, ?>) fGhosts.get(reg);

      Object ge = ghosts.get(msg.vehicleUUID);
          if (ge == null) {
        LOG.debug("[BH-IVBVR] parts-init dropped: no ghost for {}", msg.vehicleUUID);
            return;
          }
          // getField finds only public fields, so ivEntity must be public on the ghost entry's
          // class or its superclasses.
          java.lang.reflect.Field fIvEntity = ge.getClass().getField("ivEntity");
          Object iv = fIvEntity.get(ge);
      if (!(iv instanceof EntityVehicleF_Physics) || !(iv instanceof AEntityF_Multipart<?>)) {
        LOG.debug("[BH-IVBVR] parts-init skipped: ivEntity not ready for {}", msg.vehicleUUID);
            return;
          }

      AEntityF_Multipart<?> vehicle = (AEntityF_Multipart<?>) iv;

      // -------- 从浅到深排序：先创建父，再创建子 --------
      List<S2CIvGhostPartsInit.Entry> entries = new ArrayList<>(msg.parts);
      // Sorting by path length puts parents first: paths [2] and [2,0] sort as lengths 1 and 2. A
      // null path counts as length 1, like a top-level slot. List.sort is stable, so entries of
      // equal length keep the message order.
      entries.sort(Comparator.comparingInt(e -> e.path == null ? 1 : e.path.length));

      // -------- 全量清理 --------
      try {
        // A failure during the reset is only logged, and installation still goes ahead on whatever
        // parts remain.
        clearAllParts(vehicle);
        refreshAllPartLists(vehicle);
      } catch (Throwable t) {
        LOG.warn("[BH-IVBVR] full-reset clearAllParts failed: {}", t.toString());
      }

      // -------- 多轮重试 --------
      final int MAX_PASSES = 3;
      // An entry is removed once tryInstallOne returns true. A false result leaves it for the next
      // pass, for example a child whose parent slot was still empty. The loop stops after three
      // passes or as soon as no entries are left.
      for (int pass = 0; pass < MAX_PASSES && !entries.isEmpty(); pass++) {
        Iterator<S2CIvGhostPartsInit.Entry> it = entries.iterator();
        while (it.hasNext()) {
          S2CIvGhostPartsInit.Entry e = it.next();
          if (tryInstallOne(msg.vehicleUUID, vehicle, e)) {
            it.remove();
          }
        }
      }

      // Entries still left here failed in every pass; they are only logged.
      for (S2CIvGhostPartsInit.Entry e : entries) {
        LOG.warn("[BH-IVBVR] part unresolved after retries: path={} key={}:{}:{}",
          pathToString(e.path), safe(e.packId), safe(e.systemName), safe(e.subName));
      }
    } catch (Throwable t) {
      LOG.warn("[BH-IVBVR] parts-init handler error: {}", t.toString());
    }
  }

  // one entry; return true if handled
  private static boolean tryInstallOne(UUID vehicleUUID, AEntityF_Multipart<?> vehicle, S2CIvGhostPartsInit.Entry e) {
    try {
      // A null or empty path falls back to the single top-level slot, so slotIndex 3 becomes path
      // [3].
      int[] path = (e.path != null && e.path.length > 0) ? e.path : new int[]{ e.slotIndex };

      // 定位容器和槽位
      ContainerRef ref = resolveContainerAndSlot(vehicle, path);
      if (ref == null) return false;

      // 已有则复用
      if (ref.container.partsInSlots.size() > ref.slotIndex) {
        Object existing = ref.container.partsInSlots.get(ref.slotIndex);
        if (existing instanceof APart existPart) {
          try { IvGhostPartAnimClient.wireExisting(vehicleUUID, path, existPart); } catch (Throwable ignore) {}
          return true;
        }
      }

      // 解析 item
      AItemPart item = resolvePartItem(e.packId, e.systemName, e.subName);
      if (item == null) {
        LOG.warn("[BH-IVBVR] part resolve FAIL: path={} key={}:{}:{}",
          pathToString(path), safe(e.packId), safe(e.systemName), safe(e.subName));
        return true; // 不阻塞其它件
      }

      // 生成安装定义：直接使用 slotDef 原值
      JSONPartDefinition slotDef = ref.slotDef;
      if (slotDef == null) {
        LOG.warn("[BH-IVBVR] slotDef missing for path={} (slotIndex={})", pathToString(path), ref.slotIndex);
        return false; // 交给下一轮
      }

      // The part is created with a blank NBT wrapper. The placer stays null when there is no
      // client interface or when getting the player throws.
      IWrapperNBT blank = InterfaceManager.coreInterface.getNewNBTWrapper();
      IWrapperPlayer placer = null;
      try {
        if (InterfaceManager.clientInterface != null) {
          placer = InterfaceManager.clientInterface.getClientPlayer();
        }
      } catch (Throwable ignore) {}

      APart part = item.createPart(ref.container, placer, slotDef, blank);
      forceTicksExisted(part, 1);
      ref.container.addPart(part, false);

      // 刷列表 & 踢一脚（让父子关系/渲染就绪）
      refreshAllPartLists(vehicle);
      tryKickPart(part);

      // 记录，供动画同步/渲染矩阵使用
      try { IvGhostPartAnimClient.wireExisting(vehicleUUID, path, part); } catch (Throwable ignore) {}

      // 更新音色，失败则忽略
      try { part.updateTone(false); } catch (Throwable ignore) {}

      return true;
    } catch (Throwable t) {
      LOG.warn("[BH-IVBVR] tryInstallOne error @{}: {}", pathToString(e.path), t.toString());
      return false;
    }
  }

  // 返回容器与槽位：子件路径则下钻
  private static ContainerRef resolveContainerAndSlot(AEntityF_Multipart<?> vehicle, int[] path) {
    if (vehicle == null || path == null || path.length == 0) return null;
    AEntityD_Definable definable = vehicle;
    APart parentPart = null;

    for (int i = 0; i < path.length - 1; i++) {
      int idx = path[i];
      // Each descended part is cast to AEntityF_Multipart. If that cast fails, the
      // ClassCastException reaches tryInstallOne's catch, which returns false.
      List<JSONPartDefinition> slots = safeSlots((AEntityF_Multipart<?>) definable);
      if (slots == null || idx < 0 || idx >= slots.size()) return null;

      // The index must fit both the definition's slot list and the live partsInSlots list before
      // the slot is read.
      if (((AEntityF_Multipart<?>) definable).partsInSlots.size() <= idx) return null;
      Object child = ((AEntityF_Multipart<?>) definable).partsInSlots.get(idx);
      if (!(child instanceof APart)) return null;
      APart next = (APart) child;
      definable = next;
      parentPart = next;
    }

    int slotIndex = path[path.length - 1];
    List<JSONPartDefinition> slots = safeSlots((AEntityF_Multipart<?>) definable);
    if (slots == null || slotIndex < 0 || slotIndex >= slots.size()) return null;
    return new ContainerRef((AEntityF_Multipart<?>) definable, parentPart, slotIndex, slots.get(slotIndex));
  }

  /**
   * Reads the public definition.parts fields by reflection. Any failure, or a null definition,
   * returns null, which callers treat as having no slots.
   */
  private static List<JSONPartDefinition> safeSlots(AEntityF_Multipart<?> container) {
    try {
      Field fDef = container.getClass().getField("definition");
      Object def = fDef.get(container);
      if (def == null) return null;
      Field fParts = def.getClass().getField("parts");
      @SuppressWarnings("unchecked")
      List<JSONPartDefinition> list = (List<JSONPartDefinition>) fParts.get(def);
      return list;
    } catch (Throwable t) {
      return null;
    }
  }

  // ---- reflection helpers ----

  private static void forceTicksExisted(Object entityLike, int value) {
    try {
      // The field is searched for up the class chain, so a private or inherited ticksExisted is
      // found; the written value is never below 1.
      Field f = findFieldRecursive(entityLike.getClass(), "ticksExisted");
      if (f != null) { f.setAccessible(true); f.setInt(entityLike, Math.max(1, value)); }
    } catch (Throwable ignore) {}
  }

  /** 若有 updatePartList/updateAllpartList 就调用一次，尽可能接近 IV 的内部刷新 */
  private static void refreshAllPartLists(AEntityF_Multipart<?> rootVehicle) {
    // The two refresh methods are tried independently, and a missing method or a throwing call is
    // ignored for each.
    if (rootVehicle == null) return;
    try {
      Method mAll = findMethodRecursive(rootVehicle.getClass(), "updateAllpartList");
      if (mAll != null) { mAll.setAccessible(true); mAll.invoke(rootVehicle); }
    } catch (Throwable ignore) {}
    try {
      Method mList = findMethodRecursive(rootVehicle.getClass(), "updatePartList");
      if (mList != null) { mList.setAccessible(true); mList.invoke(rootVehicle); }
    } catch (Throwable ignore) {}
  }

  /**
   * Prefers update(float) called with 0; the no-argument update runs only when the float version
   * is not found or throws.
   */
  private static void tryKickPart(APart part) {
    if (part == null) return;
    try {
      Method m = findMethodRecursive(part.getClass(), "update", float.class);
      if (m != null) { m.setAccessible(true); m.invoke(part, 0.0F); return; }
    } catch (Throwable ignore) {}
    try {
      Method m = findMethodRecursive(part.getClass(), "update");
      if (m != null) { m.setAccessible(true); m.invoke(part); }
    } catch (Throwable ignore) {}
  }

  /**
   * Uses getDeclaredField on each class up to the top of the hierarchy, so private superclass
   * fields are found; returns null if no class declares the name.
   */
  private static Field findFieldRecursive(Class<?> cls, String name) {
    Class<?> c = cls;
    while (c != null) {
      try { return c.getDeclaredField(name); } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
    }
    return null;
  }

  /**
   * Same hierarchy walk as findFieldRecursive, matching on the method name and the exact parameter
   * types.
   */
  private static Method findMethodRecursive(Class<?> cls, String name, Class<?>... params) {
    Class<?> c = cls;
    while (c != null) {
      try { return c.getDeclaredMethod(name, params); } catch (NoSuchMethodException ignored) { c = c.getSuperclass(); }
    }
    return null;
  }

  /**
   * Tries the three-part key, then the two-part key, then each spelling from systemVariants with
   * and without subName, stopping at the first AItemPart. A null packId or systemName returns null
   * at once.
   */
  private static AItemPart resolvePartItem(String packId, String systemName, String subName) {
    if (packId == null || systemName == null) return null;

    AItemPack<?> item = null;

    // 1) 三段式
    try { item = PackParser.getItem(packId, systemName, subName); } catch (Throwable ignore) {}
    if (!(item instanceof AItemPart)) {
      // 2) 二段式
      try { item = PackParser.getItem(packId, systemName); } catch (Throwable ignore) {}
    }
    if (!(item instanceof AItemPart)) {
      for (String v : systemVariants(systemName)) {
        try {
          item = PackParser.getItem(packId, v, subName);
          if (item instanceof AItemPart) break;
          item = PackParser.getItem(packId, v);
          if (item instanceof AItemPart) break;
        } catch (Throwable ignore) {}
      }
    }
    return (item instanceof AItemPart) ? (AItemPart) item : null;
  }

  /**
   * The name is trimmed before variants are built. For example, " My-Part " gives My-Part,
   * My_Part, my-part, MY-PART and my_part. The LinkedHashSet drops the repeated spellings and
   * keeps first-seen order, and the unchanged base is always tried first.
   */
  static List<String> systemVariants(String systemName) {
    if (systemName == null) return Collections.emptyList();
    String base = systemName.trim();

    Set<String> out = new LinkedHashSet<>();
    out.add(base);
    out.add(base.replace('-', '_'));
    out.add(base.replace('_', '-'));
    out.add(base.replace(" ", ""));
    out.add(base.toLowerCase(Locale.ROOT));
    out.add(base.toUpperCase(Locale.ROOT));
    out.add(base.replace('-', '_').toLowerCase(Locale.ROOT));
    out.add(base.replace('_', '-').toLowerCase(Locale.ROOT));
    out.add(base.replace(" ", "").toLowerCase(Locale.ROOT));

    return new ArrayList<>(out);
  }

  /**
   * Joins the indices with slashes, so [1,0,2] gives "1/0/2"; a null or empty path gives "-".
   */
  private static String pathToString(int[] path) {
    if (path == null || path.length == 0) return "-";
    StringBuilder sb = new StringBuilder(path.length * 3);
    for (int i = 0; i < path.length; i++) { if (i > 0) sb.append('/'); sb.append(path[i]); }
    return sb.toString();
  }
  /**
   * Used in log messages so that null key parts print as "<null>".
   */
  static String safe(String s) { return (s == null) ? "<null>" : s; }

  // ================= Full-reset helpers =================

  private static void clearAllParts(Object container) {
    if (container == null) return;

    try { clearInSlots(container); } catch (Throwable ignore) {}
    try { clearGenericChildren(container); } catch (Throwable ignore) {}
  }

  @SuppressWarnings("unchecked")
  private static void clearInSlots(Object container) throws Exception {
    Field fSlots = findFieldRecursive(container.getClass(), "partsInSlots");
    if (fSlots == null) return;
    fSlots.setAccessible(true);
    Object slotsObj = fSlots.get(container);
    if (!(slotsObj instanceof List)) return;
    List slots = (List) slotsObj;

    // The loop runs backwards so that a removal which shrinks the list cannot skip an element or
    // go out of range. If removePart is missing or throws, the slot is set to null so it reads as
    // empty.
    for (int i = slots.size() - 1; i >= 0; i--) {
      Object part = slots.get(i);
      if (part == null) continue;

      clearAllParts(part);

      if (!tryRemovePart(container, part)) {
        slots.set(i, null);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void clearGenericChildren(Object container) throws Exception {
    // Lists found under these field names are cleared the same way, child first and then removed
    // or nulled.
    String[] fields = { "parts", "childParts" };
    for (String fname : fields) {
      Field f = findFieldRecursive(container.getClass(), fname);
      if (f == null) continue;
      f.setAccessible(true);
      Object listObj = f.get(container);
      if (!(listObj instanceof List)) continue;
      List list = (List) listObj;

      for (int i = list.size() - 1; i >= 0; i--) {
        Object part = list.get(i);
        if (part == null) continue;

        clearAllParts(part);

        if (!tryRemovePart(container, part)) {
          list.set(i, null);
        }
      }
    }
  }

  /**
   * Calls removePart(APart, boolean) with false. Returns false when the method is not found or the
   * call throws, which tells callers to null the entry themselves.
   */
  private static boolean tryRemovePart(Object container, Object part) {
    try {
      Method m = findMethodRecursive(container.getClass(), "removePart", APart.class, boolean.class);
      if (m == null) return false;
      m.setAccessible(true);
      m.invoke(container, part, false);
      return true;
    } catch (Throwable ignore) {
      return false;
    }
  }

  /**
   * Holds the multipart that owns the slot, the part the path descended into (null for the vehicle
   * itself), the slot index and that slot's entry from the container's definition.parts.
   */
  private record ContainerRef(AEntityF_Multipart<?> container,
                              APart parentPart, // null => root vehicle
                              int slotIndex,
                              JSONPartDefinition slotDef) {}
}
