/**
 * Holds four static int colour tables; final fixes only the array references, so any code in the
 * package can still change their entries.
 */
final class ColorPalettes {
    static final int[] sunPalette = new int[] {
        0x0000, 0xD02329, 0xF27430, 0xFFC700, 0xF156FF,
        0x9BD906, 0x36ADE0, 0xF8962D, 0x6C7C7C, 0x9BD906
    };
    static final int[] cloudPalette = new int[] {
        0x92DDF4, 0x36ADE0, 0x386B81, 0xFEEA53, 0xEB2F35
    };
    static final int[] tintPalette = new int[] {
        0x619C1E, 0x9C1E1E, 0xE7AE00
    };
    static final int[] hazePalette = new int[] {
        0xEBF4B4, 0xFFD4BB, 0xFAE8AA
    };
}
