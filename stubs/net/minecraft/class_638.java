// Stand-in for Minecraft's ClientWorld (intermediary class_638): its player list is live; the host adds and removes players.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    private final List<class_742> players = new ArrayList<>();

    /** getPlayers: the live list. */
    @Override
    public List<class_742> method_18456() {
        return players;
    }
}
