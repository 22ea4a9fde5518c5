package daldelin.dress.mesh;

/**
 * Приёмник готовых четырёхугольников.
 */
public interface QuadSink {
    /** Готовый четырёхугольник. */
    void quad(float[] qcur, float[] pcur, float[] pnoff, int pnbase);

    /** Конец набора, накопленное доливаем. */
    void end();
}
