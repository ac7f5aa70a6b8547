// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.packloading;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import minecrafttransportsimulator.items.components.AItemPack;
import minecrafttransportsimulator.items.components.AItemSubTyped;

/** The loaded packs' items, each under its pack id and its system name joined to its sub-name. */
public final class PackParser {
    private static final Map<String, Map<String, AItemPack<?>>> packItemMap = new LinkedHashMap<>();

    private PackParser() {}

    public static void addItem(AItemPack<?> item) {
        String subName = item instanceof AItemSubTyped<?> subTyped ? subTyped.subDefinition.subName : "";
        packItemMap.computeIfAbsent(item.sourcePackID, k -> new LinkedHashMap<>()).put(item.definition.systemName + subName, item);
    }

    public static AItemPack<?> getItem(String packID, String systemName) {
        return getItem(packID, systemName, "");
    }

    /** Exact match only; a null sub-name is the empty one. */
    public static AItemPack<?> getItem(String packID, String systemName, String subName) {
        Map<String, AItemPack<?>> items = packItemMap.get(packID);
        return items == null ? null : items.get(systemName + (subName == null ? "" : subName));
    }

    public static Set<String> getAllPackIDs() { return packItemMap.keySet(); }

    public static List<AItemPack<?>> getAllItemsForPack(String packID, boolean onlyAccessible) {
        Map<String, AItemPack<?>> items = packItemMap.get(packID);
        return items == null ? null : new ArrayList<>(items.values());
    }
}
