package daldelin.dress.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;

import daldelin.dress.client.render.RenderWindow;

/**
 * Окна рендера игрока: {@code render} и {@code renderArm} открывают окно {@link RenderWindow#enter}
 * и закрывают его {@link RenderWindow#exit} на любом выходе.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerEntityRendererMixin {
    /**
     * The matrices arrive untouched, so enter saves the entry matrix before LivingEntityRenderer
     * pushes, rotates or scales. Exit sits in finally: a window left open by a throw would keep
     * answering top() for this player.
     */
    @WrapMethod(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V")
    private void votivedress$window(class_742 player, float yaw, float tickDelta, class_4587 matrices,
            class_4597 vertexConsumers, int light, Operation<Void> original) {
        RenderWindow.enter(player, matrices, false);
        try {
            original.call(player, yaw, tickDelta, matrices, vertexConsumers, light);
        }
        finally {
            RenderWindow.exit(player);
        }
    }

    /**
     * Inside this window renderArm reads getSkinTextures(), so the first-person arm gets the
     * substituted body texture.
     */
    @WrapMethod(method = "method_23205(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_742;Lnet/minecraft/class_630;Lnet/minecraft/class_630;)V")
    private void votivedress$armWindow(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player,
            class_630 arm, class_630 sleeve, Operation<Void> original) {
        RenderWindow.enter(player, matrices, true);
        try {
            original.call(matrices, vertexConsumers, light, player, arm, sleeve);
        }
        finally {
            RenderWindow.exit(player);
        }
    }
}
