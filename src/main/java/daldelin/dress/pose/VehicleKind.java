package daldelin.dress.pose;

/** Вид транспорта, на котором едет сущность. */
public enum VehicleKind {
    /**
     * NONE means no vehicle; the other constants name one.
     */
    NONE,
    HORSE,
    SEAT_STAND,
    BOAT_CART,
    PLAYER,
    OTHER
}
