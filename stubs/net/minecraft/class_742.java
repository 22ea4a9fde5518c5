// Stand-in for Minecraft's AbstractClientPlayerEntity (intermediary class_742): a player in the client world with skin textures.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    private class_8685 skinTextures;

    protected class_742(class_638 world, GameProfile profile, class_8685 skinTextures) {
        super(world, profile);
        this.skinTextures = skinTextures;
    }

    /** getSkinTextures (the mod's mixin target). */
    public class_8685 method_52814() {
        return skinTextures;
    }

    /** Stand-in only: the player's skin changes. */
    public void setSkinTextures(class_8685 skinTextures) {
        this.skinTextures = skinTextures;
    }
}
