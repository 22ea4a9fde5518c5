// Stand-in for Minecraft's PlayerEntityRenderer (intermediary class_1007).
package net.minecraft;

public class class_1007 extends class_922<class_742, class_591<class_742>> {

    public class_1007(class_5617.class_5618 context, boolean slim) {
        super(context, new class_591<>(slim), 0.5F);
    }

    /** getTexture: the skin texture of the player's skin record. */
    @Override
    public class_2960 method_3931(class_742 player) {
        return player.method_52814().comp_1626();
    }
}
