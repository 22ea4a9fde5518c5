package daldelin.dress.texture;

/** Параметры сборки. Конструктор без аргументов включает {@link #legWrap}. */
public final class ComposeOptions {
    public ComposeOptions() {
        legWrap = true;
    }

    /**
     * This constructor leaves legWrap false, unlike the no-argument one.
     */
    public ComposeOptions(boolean eraseHatFaces, ComposeTrace trace) {
        this.eraseHatFaces = eraseHatFaces;
        this.trace = trace;
    }

    /** Стирать ли грани шляпы при покраске тела. */
    public boolean eraseHatFaces;

    /** Оборачивать ли ноги при построении подложки скина. */
    public boolean legWrap;

    /** Диагностика этапов; null — без трассировки. */
    public ComposeTrace trace;

    @Override public String toString() {
        return "ComposeOptions[eraseHatFaces=" + eraseHatFaces + ", legWrap=" + legWrap + ", trace=" + (trace == null ? "NONE" : trace) + "]";
    }
}
