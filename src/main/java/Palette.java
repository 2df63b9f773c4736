/**
 * Colours of the recipe types (0 to 2, as ColorPalettes.tintPalette): a dark shade for edges and
 * strips and a light one for bodies, plus the dot colours of the sparkle bursts. Entries are
 * 0xRRGGBB with no alpha byte.
 */
final class Palette {
    /**
     * Indexed by recipe type 0 to 2, so darkColors and lightColors each keep exactly one entry per
     * type.
     */
    static final int[] darkColors = new int[] {
        0x3A5E12, 0x5E1212, 0x8B6800
    };
    static final int[] lightColors = new int[] {
        0xB0CE8E, 0xCE8E8E, 0xF3D67F
    };
    /**
     * This array has one entry more than there are types, and its first entry is white.
     */
    static final int[] sparkleColors = new int[] {
        0xFFFFFF, 0x619C1E, 0x9C1E1E, 0xE7AE00
    };
}
