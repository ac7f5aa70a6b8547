// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.baseclasses;

import minecrafttransportsimulator.jsondefs.JSONAnimationDefinition;

public class DurationDelayClock {
    public final JSONAnimationDefinition animation;

    public DurationDelayClock(JSONAnimationDefinition animation) { this.animation = animation; }
}
