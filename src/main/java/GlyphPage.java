import javax.microedition.lcdui.Image;

/**
 * One tinted copy of a BitmapFont: the colour it was drawn in, the 8 ink levels of that colour
 * as ARGB, and the glyph strips built from them (null until first drawn).
 */
final class GlyphPage {

    int color;

    /**
     * Eight ARGB entries, indexed by ink level.
     */
    int[] palette;

    Image[] pageImages;
}
