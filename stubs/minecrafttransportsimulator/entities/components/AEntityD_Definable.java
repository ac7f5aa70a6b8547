// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.entities.components;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import minecrafttransportsimulator.baseclasses.AnimationSwitchbox;
import minecrafttransportsimulator.baseclasses.ComputedVariable;
import minecrafttransportsimulator.jsondefs.AJSONMultiModelProvider;
import minecrafttransportsimulator.jsondefs.JSONAnimationDefinition;
import minecrafttransportsimulator.jsondefs.JSONSubDefinition;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;

public abstract class AEntityD_Definable<JSONDefinition extends AJSONMultiModelProvider> extends AEntityC_Renderable {
    public final JSONDefinition definition;
    public final JSONSubDefinition subDefinition;
    /** One switchbox per animated object of the definition. */
    public final Map<String, AnimationSwitchbox> animatedObjectSwitchboxes = new LinkedHashMap<>();
    private final Map<String, ComputedVariable> variables = new LinkedHashMap<>();

    protected AEntityD_Definable(AWrapperWorld world, JSONDefinition definition, JSONSubDefinition subDefinition) {
        super(world);
        this.definition = definition;
        this.subDefinition = subDefinition;
        for (Map.Entry<String, List<JSONAnimationDefinition>> object : definition.animatedObjects.entrySet()) {
            animatedObjectSwitchboxes.put(object.getKey(), new AnimationSwitchbox(object.getValue()));
        }
    }

    public ComputedVariable getOrCreateVariable(String variable) {
        return variables.computeIfAbsent(variable, name -> new ComputedVariable(this, name, null, false));
    }
}
