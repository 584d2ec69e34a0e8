/*
 * Three color schemes of five RGB ints each, chosen by index through Screen.setColorScheme, so
 * valid indexes are 0 to 2.
 */
package valledor.screens;

public final class ColorSchemes {
    // background, text, selection, selected text, bars
    public static final int[][] schemes = {
            {0xFFFFFF, 0x000000, 0x3060C0, 0xFFFFFF, 0xD8D8D8},
            {0x000000, 0xD0D0D0, 0x405880, 0xFFFFFF, 0x303030},
            {0xF4ECD8, 0x5B4636, 0x8B6F47, 0xFFFFFF, 0xE0D2B4}};
}
