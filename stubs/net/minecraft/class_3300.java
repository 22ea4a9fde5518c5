// Stand-in for Minecraft's ResourceManager (intermediary class_3300); getResource really sits on ResourceFactory.
// One abstract method, so the host can give it as a lambda.
package net.minecraft;

import java.util.Optional;

public interface class_3300 {

    /** getResource. */
    Optional<class_3298> method_14486(class_2960 id);
}
