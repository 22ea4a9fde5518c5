/*
 * Every read of the player's skin textures, named getSkinTextures() in the class comment, goes
 * through SkinSubstitution. It receives the player and the vanilla textures, and its result is
 * what every caller gets.
 */
package daldelin.dress.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import daldelin.dress.client.skin.SkinSubstitution;

/**
 * Подстановка скина игрока в точке чтения {@code getSkinTextures()}: результат проходит через
 * {@link SkinSubstitution#substitute}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_742.class)
public abstract class AbstractClientPlayerEntityMixin {
    @ModifyReturnValue(method = "method_52814()Lnet/minecraft/class_8685;", at = @At("RETURN"))
    private class_8685 votivedress$substitute(class_8685 vanilla) {
        // The cast through Object is needed because the mixin class is not declared as a subtype
        // of class_742. At runtime this is the player instance.
        return SkinSubstitution.substitute((class_742) (Object) this, vanilla);
    }
}
