package daldelin.dress.preset;

/**
 * Пресет битый или чужого формата. {@link #tag} — тег секции, на которой разбор встал.
 */
public final class PresetFormatException extends Exception {
    private static final long serialVersionUID = 1L;
    /** Тег секции, на которой разбор споткнулся. */
    public final String tag;

    /**
     * The tag is prefixed to the message, so getMessage() reads "tag: message". A null tag prints
     * as "null".
     */
    public PresetFormatException(String tag, String message) {
        super(tag + ": " + message);
        this.tag = tag;
    }

    public PresetFormatException(String tag, String message, Throwable cause) {
        super(tag + ": " + message, cause);
        this.tag = tag;
    }
}
