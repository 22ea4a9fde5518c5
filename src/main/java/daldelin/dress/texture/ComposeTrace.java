package daldelin.dress.texture;

import daldelin.dress.skin.SkinImage;

/** Диагностика сборки: вызывается по ходу этапов. По умолчанию — NONE. */
public interface ComposeTrace {

    /** Промежуточное изображение этапа. @param name имя этапа */
    void stage(String name, SkinImage img);

    /** Счётчик этапа. @param name имя счётчика */
    default void count(String name, int value) {}

    /**
     * NONE ignores stages, and count keeps its no-op default, so an implementation needs only
     * stage.
     */
    static final ComposeTrace NONE = new ComposeTrace() {
        @Override public void stage(String name, SkinImage img) {}
    };
}
