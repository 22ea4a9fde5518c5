/*
 * Six plain constants with no fields or methods, ordered as declared.
 */
package daldelin.dress.mesh;

/**
 * Вид прохода отрисовки.
 */
public enum PassKind {
    MAIN,
    FIRST_PERSON,
    SHADOW,
    GUI,
    PORTAL_NESTED,
    EMERGE
}
