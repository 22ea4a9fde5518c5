// Stand-in for Brigadier's Message: text a command shows; Minecraft's Text (class_2561) is one.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
