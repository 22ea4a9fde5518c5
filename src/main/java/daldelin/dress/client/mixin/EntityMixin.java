package daldelin.dress.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_238;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import daldelin.dress.client.render.DressCulling;

/**
 * Бокс видимости сущности проходит через {@link DressCulling#expand}: игрокам с платьем он
 * расширяется.
 */
@Environment(EnvType.CLIENT)
// Players do not override getVisibilityBoundingBox, so the hook sits on Entity; expand filters players.
@Mixin(class_1297.class)
public abstract class EntityMixin {
    @ModifyReturnValue(method = "method_5830()Lnet/minecraft/class_238;", at = @At("RETURN"))
    private class_238 votivedress$culling(class_238 box) {
        return DressCulling.expand((class_1297) (Object) this, box);
    }
}
