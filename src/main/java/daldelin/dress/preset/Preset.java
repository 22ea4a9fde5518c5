/*
 * Bundles the parsed section objects of one preset under its name: header, texture maps, cloth,
 * hair, ribbons, eyes, retouch operations, atlas and counters. The constructor is package-private,
 * so instances are created only within this package.
 */
package daldelin.dress.preset;

/**
 * Готовый результат разбора пресета: только данные секций, без состояния симуляции.
 */
public final class Preset {
    public final PresetHeader header;
    public final TextureMaps maps;
    public final ClothData cloth;
    public final HairData hair;
    public final RibbonData ribbons;
    public final EyeSpec[] eyes;
    public final RetouchOp[] retouch;
    public final AtlasLayout atlas;
    public final PresetCounters counters;

    /** Имя пресета. */
    public final String name;

    Preset(String name, PresetHeader header, TextureMaps maps, ClothData cloth, HairData hair,
           RibbonData ribbons, EyeSpec[] eyes, RetouchOp[] retouch, AtlasLayout atlas,
           PresetCounters counters) {
        this.name = name; this.header = header; this.maps = maps; this.cloth = cloth;
        this.hair = hair; this.ribbons = ribbons; this.eyes = eyes; this.retouch = retouch;
        this.atlas = atlas; this.counters = counters;
    }

    @Override
    public String toString() {
        // Dereferences header, cloth, hair and ribbons. A Preset built with any of them null
        // throws NullPointerException when printed.
        return "Preset[" + name + ", вариант " + header.variant
                + ", ткань " + cloth.n + ", волосы " + hair.n + ", ленты " + ribbons.locks + "]";
    }
}
