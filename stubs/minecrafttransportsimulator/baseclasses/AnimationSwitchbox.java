// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.baseclasses;

import java.util.ArrayList;
import java.util.List;

import minecrafttransportsimulator.jsondefs.JSONAnimationDefinition;

/** The clocks that drive one animated object of an entity, one per animation. */
public class AnimationSwitchbox {
    public final List<DurationDelayClock> clocks = new ArrayList<>();

    public AnimationSwitchbox(List<JSONAnimationDefinition> animations) {
        for (JSONAnimationDefinition animation : animations) clocks.add(new DurationDelayClock(animation));
    }
}
