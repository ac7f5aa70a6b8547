// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.jsondefs;

import java.util.ArrayList;
import java.util.List;

import minecrafttransportsimulator.baseclasses.Point3D;

/** One part slot of a definition: where it sits on its owner and what animates it. */
public class JSONPartDefinition {
    public Point3D pos;
    public List<JSONAnimationDefinition> animations = new ArrayList<>();
    public List<JSONAnimationDefinition> movementAnimations = new ArrayList<>();

    public JSONPartDefinition(Point3D pos) { this.pos = pos; }
}
