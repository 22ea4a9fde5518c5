// Stand-in for Minecraft's BipedEntityModel (intermediary class_572): the seven biped parts, posed by a plain walk cycle.
package net.minecraft;

public class class_572<T extends class_1309> extends class_583<T> {
    /** body, head, hat, rightArm, leftArm, rightLeg, leftLeg. */
    public final class_630 field_3391 = new class_630(0.0F, 0.0F, 0.0F);
    public final class_630 field_3398 = new class_630(0.0F, 0.0F, 0.0F);
    public final class_630 field_3394 = new class_630(0.0F, 0.0F, 0.0F);
    public final class_630 field_3401;
    public final class_630 field_27433;
    public final class_630 field_3392 = new class_630(-1.9F, 12.0F, 0.0F);
    public final class_630 field_3397 = new class_630(1.9F, 12.0F, 0.0F);

    /** Slim arms hang half a pixel lower. */
    public class_572(boolean slimArms) {
        float armY = slimArms ? 2.5F : 2.0F;
        field_3401 = new class_630(-5.0F, armY, 0.0F);
        field_27433 = new class_630(5.0F, armY, 0.0F);
    }

    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress,
                            float headYaw, float headPitch) {
        field_3398.field_3675 = (float) Math.toRadians(headYaw);
        field_3398.field_3654 = (float) Math.toRadians(headPitch);
        field_3394.field_3675 = field_3398.field_3675;
        field_3394.field_3654 = field_3398.field_3654;
        // Arms and legs swing in opposite phase, with the stride.
        float swing = (float) Math.cos(limbAngle * 0.6662F) * limbDistance;
        field_3401.field_3654 = -swing;
        field_27433.field_3654 = swing;
        field_3392.field_3654 = 1.4F * swing;
        field_3397.field_3654 = -1.4F * swing;
    }
}
