// Stand-in for Minecraft's LivingEntityRenderer (intermediary class_922): a model plus its feature renderers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T>
        implements class_3883<T, M> {
    protected M field_4737;
    /** features: public here so the host can add (Fabric's registration helper) and draw them. */
    public final List<class_3887<T, M>> field_4738 = new ArrayList<>();

    protected class_922(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context);
        this.field_4737 = model;
    }

    @Override
    public M method_4038() {
        return field_4737;
    }

    /** getOverlay: u from the white flash progress, v marks a dying entity red. */
    public static int method_23622(class_1309 entity, float whiteOverlayProgress) {
        int u = (int) (whiteOverlayProgress * 15.0F);
        int v = entity.field_6213 > 0 ? 3 : 10;
        return u | v << 16;
    }
}
