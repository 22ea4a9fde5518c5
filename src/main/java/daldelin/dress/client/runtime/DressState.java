/*
 * Enumerates seven runtime states; each PlayerDress holds one in its volatile state field,
 * starting at NONE.
 */
package daldelin.dress.client.runtime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Состояние рантайма одежды игрока.
 */
@Environment(EnvType.CLIENT)
public enum DressState {
    NONE,
    EFFECT,
    SETTLING,
    DECODING,
    READY,
    UNBOUND,
    ERROR
}
