// Stand-in for Minecraft 1.20.1's PoseStack (a stack of JOML matrices), not packaged into the mod's jar.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.add(new Pose(new Matrix4f())); }

    /** push */
    public void m_85836_() { poses.addLast(new Pose(new Matrix4f(poses.getLast().pose))); }
    /** pop */
    public void m_85849_() { poses.removeLast(); }
    /** translate */
    public void m_85837_(double x, double y, double z) { poses.getLast().pose.translate((float) x, (float) y, (float) z); }
    /** scale */
    public void m_85841_(float x, float y, float z) { poses.getLast().pose.scale(x, y, z); }
    /** last */
    public Pose m_85850_() { return poses.getLast(); }

    public static final class Pose {
        private final Matrix4f pose;
        Pose(Matrix4f pose) { this.pose = pose; }
        /** pose */
        public Matrix4f m_252922_() { return pose; }
    }
}
