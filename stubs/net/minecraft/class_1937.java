// Stand-in for Minecraft's World (intermediary class_1937).
package net.minecraft;

import java.util.List;
import java.util.UUID;

public abstract class class_1937 {

    /** getPlayers. */
    public abstract List<? extends class_1657> method_18456();

    /** getPlayerByUuid. */
    public class_1657 method_18470(UUID uuid) {
        for (class_1657 p : method_18456()) {
            if (p.method_5667().equals(uuid)) {
                return p;
            }
        }
        return null;
    }
}
