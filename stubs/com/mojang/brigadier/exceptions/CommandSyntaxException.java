// Stand-in for Brigadier's CommandSyntaxException: a command line that cannot be parsed or run, with the
// position it failed at.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT = 10;

    private final String text;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String text, String input, int cursor) {
        super(text);
        this.text = text;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() {
        return () -> text;
    }

    /** "text at position N: ...last ten chars<--[HERE]" */
    @Override
    public String getMessage() {
        int from = Math.max(0, cursor - CONTEXT);
        return text + " at position " + cursor + ": " + (from > 0 ? "..." : "")
                + input.substring(from, cursor) + "<--[HERE]";
    }
}
