/*
 * Holds static volatile flags read across threads: the switch checked before each impostor render
 * pass, and a second public flag, didLogOnceRenderTap.
 */
package com.bralalin.render;

public final class IvRenderState {

    private static volatile boolean enabled = true;

    private IvRenderState() {}
    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean value) { enabled = value; }
    public static volatile boolean didLogOnceRenderTap = false;
}
