package daldelin.dress.mesh;

/**
 * Приёмник готовых четырёхугольников.
 */
public interface QuadSink {
    /** Готовый четырёхугольник. */
    void quad(float[] xyz, float[] uv, float[] nrm, int argb);

    /** Конец набора, накопленное доливаем. */
    void end();
}
