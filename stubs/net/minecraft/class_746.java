// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746). The host may use it for every player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {

    public class_746(class_638 world, GameProfile profile, class_8685 skinTextures) {
        super(world, profile, skinTextures);
    }

    /** The local player's messages go to the chat HUD (overlay ones too). */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (this == class_310.method_1551().field_1724) {
            class_310.method_1551().field_1705.method_1743().method_1812(message);
        }
    }
}
