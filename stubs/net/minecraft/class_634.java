// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): the server's player list.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    private final Map<UUID, class_640> entries = new LinkedHashMap<>();

    /** Stand-in only: a player joins the list (every entry is listed). */
    public void addEntry(class_640 entry) {
        entries.put(entry.method_2966().getId(), entry);
    }

    /** Stand-in only: a player leaves the list. */
    public void removeEntry(UUID id) {
        entries.remove(id);
    }

    /** getListedPlayerListEntries. */
    public Collection<class_640> method_45732() {
        return entries.values();
    }

    /** getPlayerList. */
    public Collection<class_640> method_2880() {
        return entries.values();
    }

    /** getPlayerListEntry. */
    public class_640 method_2871(UUID id) {
        return entries.get(id);
    }
}
