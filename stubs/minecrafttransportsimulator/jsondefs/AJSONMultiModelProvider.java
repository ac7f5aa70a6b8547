// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.jsondefs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A pack definition with sub-types (definitions), part slots and animated objects. */
public abstract class AJSONMultiModelProvider {
    public String packID;
    public String systemName;
    public List<JSONSubDefinition> definitions = new ArrayList<>();
    public List<JSONPartDefinition> parts = new ArrayList<>();
    /** Animated object name to the animations that move it. */
    public Map<String, List<JSONAnimationDefinition>> animatedObjects = new LinkedHashMap<>();
}
