// Stand-in for Minecraft's MatrixStack (intermediary class_4587): a stack of position matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.add(new class_4665(new Matrix4f()));
    }

    /** MatrixStack.Entry. */
    public static final class class_4665 {
        /**
         * Only the position matrix: Minecraft's entry also keeps a normal matrix, which scale and
         * rotate update too.
         */
        private final Matrix4f positionMatrix;

        class_4665(Matrix4f positionMatrix) {
            this.positionMatrix = positionMatrix;
        }

        /** getPositionMatrix. */
        public Matrix4f method_23761() {
            return positionMatrix;
        }
    }

    /** peek. */
    public class_4665 method_23760() {
        return stack.getLast();
    }

    /** push: a copy of the top. */
    public void method_22903() {
        stack.addLast(new class_4665(new Matrix4f(stack.getLast().positionMatrix)));
    }

    /** pop. */
    public void method_22909() {
        stack.removeLast();
    }

    /** translate. */
    public void method_22904(double x, double y, double z) {
        stack.getLast().positionMatrix.translate((float) x, (float) y, (float) z);
    }

    /** scale. */
    public void method_22905(float x, float y, float z) {
        stack.getLast().positionMatrix.scale(x, y, z);
    }

    /** multiply(rotation). */
    public void method_22907(Quaternionf rotation) {
        stack.getLast().positionMatrix.rotate(rotation);
    }
}
