// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.baseclasses;

import minecrafttransportsimulator.entities.components.AEntityD_Definable;

/** A named value of an entity: either set directly, or computed by a function of partial ticks. */
public class ComputedVariable {
    @FunctionalInterface
    public interface ComputedVariableOperator {
        double apply(double partialTicks);
    }

    /** The same variable read as a boolean NOT: 1 when this is 0, else 0. */
    public final ComputedVariable invertedVariable;
    private ComputedVariableOperator function;
    private double currentValue;

    public ComputedVariable(AEntityD_Definable<?> entity, String variable, ComputedVariableOperator function, boolean changesOnPartialTicks) {
        this.function = function;
        this.invertedVariable = new ComputedVariable(this);
    }

    private ComputedVariable(ComputedVariable base) {
        this.function = partialTicks -> base.getValue() == 0 ? 1 : 0;
        this.invertedVariable = base;
    }

    /** From now on this variable computes what the other one computes. */
    public void setFunctionTo(ComputedVariable other) {
        this.function = other.function;
    }

    public void setTo(double value) {
        this.function = null;
        this.currentValue = value;
    }

    public double getValue() {
        return function != null ? function.apply(0) : currentValue;
    }
}
