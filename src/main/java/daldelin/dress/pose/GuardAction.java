/*
 * Declares five constants, NONE to RESET, with no fields or behaviour.
 */
package daldelin.dress.pose;

public enum GuardAction {
    NONE,
    PAUSE,
    SHIFT_ROOT,
    RESEAT,
    RESET
}
