package daldelin.dress.client.skin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dress.skin.SettleTracker;
import daldelin.dress.skin.SkinInfo;

/**
 * Клиентское состояние скина игрока для
 * {@link daldelin.dress.client.runtime.PlayerDress}: {@link SettleTracker},
 * таймер ретрая и результат последнего разбора.
 */
@Environment(EnvType.CLIENT)
public final class SkinTrack {

    /**
     * Final and created together with the track, so it is never null or replaced.
     */
    public final SettleTracker settle = new SettleTracker();
    public int retryTick;

    public boolean hashRequested;
    /** Имя принудительного пресета вместо авто-матча. */
    public String forcedPreset;
    /** Источник скина; '-' — не задан. */
    public char source = '-';
    /** Результат разбора скина для диагностики. */
    public volatile SkinInfo info;
    /** Удержание ошибки последнего декода. */
    boolean holdError;
}
