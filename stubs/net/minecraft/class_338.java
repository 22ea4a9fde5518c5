// Stand-in for Minecraft's ChatHud (intermediary class_338): each added message goes to a sink (stdout by default).
package net.minecraft;

import java.util.function.Consumer;

public class class_338 {
    /** Stand-in only: where chat lines go. */
    public Consumer<String> sink = System.out::println;

    /** addMessage. */
    public void method_1812(class_2561 message) {
        sink.accept(message.getString());
    }
}
