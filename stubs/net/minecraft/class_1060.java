// Stand-in for Minecraft's TextureManager (intermediary class_1060): textures registered by Identifier.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    /** getOrDefault(id, fallback). */
    public class_1044 method_34590(class_2960 id, class_1044 fallback) {
        return textures.getOrDefault(id, fallback);
    }

    /** registerTexture: a different texture registered before under the id is closed. */
    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** destroyTexture: unregisters and closes. */
    public void method_4615(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }
}
