package daldelin.dress.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import daldelin.dress.client.render.RenderWindow;

/**
 * Итоговая текстура тела: {@code Identifier}, из которого {@code getRenderLayer} строит слой тела,
 * проходит через {@link RenderWindow#recordBodyTexture} без изменений.
 */
@Environment(EnvType.CLIENT)
// Applied after default-priority mixins, so texture swaps by other mods are already in the value.
@Mixin(value = class_922.class, priority = 1500)
public abstract class LivingEntityRendererMixin {
    @ModifyExpressionValue(method = "method_24302(Lnet/minecraft/class_1309;ZZZ)Lnet/minecraft/class_1921;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_922;method_3931(Lnet/minecraft/class_1297;)Lnet/minecraft/class_2960;"))
    private class_2960 votivedress$recordBodyTexture(class_2960 id, class_1309 entity) {
        return RenderWindow.recordBodyTexture(entity, id);
    }
}
