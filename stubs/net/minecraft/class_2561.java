// Stand-in for Minecraft's Text (intermediary class_2561): a chat component; getString() comes from Brigadier's Message.
package net.minecraft;

public interface class_2561 extends com.mojang.brigadier.Message {

    /** Text.literal(string). */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }
}
