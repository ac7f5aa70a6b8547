// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    /** get */
    public T m_231551_() { return value; }

    public void set(T value) { this.value = value; }
}
