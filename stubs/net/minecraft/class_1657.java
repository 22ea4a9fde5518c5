// Stand-in for Minecraft's PlayerEntity (intermediary class_1657).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(world);
        this.profile = profile;
        this.uuid = profile.getId();
        this.name = class_2561.method_43470(profile.getName());
    }

    /** getGameProfile. */
    public GameProfile method_7334() {
        return profile;
    }

    /** sendMessage(text, overlay): players other than the local one show nothing. */
    public void method_7353(class_2561 message, boolean overlay) {
    }
}
