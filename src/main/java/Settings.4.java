import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Settings
{
    public static final String[] iconFiles = {
        "f.png", "g"
    };
    public static String[] backupNames;
    public static final String[] textSlots = new String[3];
    public static final Hashtable allowedStores;
    public static final String[] primaryNames;
    public static final String[] secondaryNames;
    public static final Random random;
    public static int activeIndex;
    public static int selectedIndex;
    public static boolean started;
    public static String uriField;
    public static boolean needsRepaint;
    public static Vector historyList;
    public static Vector blockedList;
    public static boolean autoReconnect;
    public static boolean preCachedImages;
    public static int[] layoutValues;
    public static boolean compactMode;
    public static boolean hasNumericSections;
    public static boolean isTransparentCaption;
    private static byte[] unsetKey;
    public static int menuShown;
    public static boolean limitedFonts;
    public static int baseFontIndex;
    public static int altFontIndex;
    public static int boldFontIndex;
    public static int gemCount;
    public static int largeFontIndex;
    public static int localeFontIndex;
    public static Font[] fontArray;
    public static final byte[] charAdvance;
    private static byte[] charDescent;
    public static byte[][] byteTables;
    public static boolean glyphCacheEnabled;
    public static int useCustomIcons;
    public static int hueShiftMode;
    public static boolean isXhtml5Mobile;
    public static boolean galleryMode;
    public static boolean isGalleryOverlay;
    public static boolean numericKeys;
    public static boolean menuDisplayFlag;
    public static ViewState viewState;
    public static Vector bookmarks;
    private static NetworkTask networkTask;
    public static byte[] byteCache;
    public static Connection connection;
    public static DataInputStream inputStream;
    private static Timer timer;
    public static int titleHeight;
    public static int softKeyHeight;
    public static int tabHeight;
    public static int baseLineOffset;
    public static int ascentOffset;
    public static byte statusByte;
    public static boolean autoScale;

    public static void loadResources(boolean flag, boolean flag1)
    {
        // At most two passes: if stored icons fail, useCustomIcons drops to 0 and the built-in
        // sheet is tried; a failure of the built-in sheet ends the loop silently.
        do
            try
            {
                if(useCustomIcons == 0)
                {
                    loadIconSheet(UiPainter.loadImageResource(iconFiles[0]), openReader(iconFiles[1]), flag, flag1);
                    return;
                }
                byte abyte0[];
                loadIconSheet(UiPainter.decodeImageBytes(abyte0 = readRecord("f"), 0, abyte0.length), openLineReader(new ByteArrayInputStream(readRecord("g"))), flag, flag1);
                return;
            }
            catch(Exception exception)
            {
                if(useCustomIcons == 1)
                {
                    // stored icons are broken: drop them and retry with the built-in sheet
                    useCustomIcons = 0;
                    deleteStore("f");
                    deleteStore("g");
                    writeDataRecord();
                    // Forces a full load on the retry, so the early stop after slot 0 does not
                    // apply.
                    flag1 = true;
                    continue;
                }
                break;
            }
        while(true);
    }

    private static int skipSpaces(char ac[], int i)
    {
        for(; i < ac.length && ac[i] == ' '; i++);
        return i;
    }

    private static final int parseIntAt(char ac[], int i, int ai[], int j)
    {
        String s = "0123456789";
        int k;
        for(k = i; k < ac.length; k++)
            if(s.indexOf(ac[k]) == -1)
                break;

        // -1 is passed as the fallback for an empty or non-numeric run; the returned index is
        // already past any trailing spaces.
        ai[j] = TextUtils.parseIntOrDefault(new String(ac, i, k - i), -1);
        return skipSpaces(ac, k);
    }

    // Each line reads "<group><n> x y w h" or "<group><n> = <group><m>", where group is '$', '@' or '&'.
    private static void loadIconSheet(Image image, LineReader linereader, boolean flag, boolean flag1)
    {
        Image image1 = Image.createImage(1, 1);
        int ai[] = new int[8];
        try
        {
            String s;
            while((s = linereader.readLine()) != null)
            {
                char ac[] = s.toCharArray();
                int k1 = ai.length;
                // Every field starts at 0x80000000 so a missing value can be told apart from a
                // parsed 0 or the -1 that parseIntAt stores for an empty digit run.
                while(k1-- > 0)
                    ai[k1] = 0x80000000;
                if(ac.length != 0)
                {
                    int k = 0;
                    int i1 = ac.length;
                    char c;
                    // A ';' ends the useful part of the line, so text after it is ignored.
                    for(int i = 0; i < i1 && (c = ac[i++]) != ';'; i = skipSpaces(ac, i))
                    {
                        int l = 0;
                        int j1 = 0;
                        if(k == 0 && (c == '$' || (l = c == '@' ? 1 : 0) != 0 || (j1 = c == '&' ? 1 : 0) != 0))
                        {
                            if(l != 0)
                                hasNumericSections = true;
                            if(j1 != 0)
                                isTransparentCaption = true;
                            int j = skipSpaces(ac, i);
                            ai[0] = c == '$' ? 0 : c == '@' ? 1 : 2;
                            i = parseIntAt(ac, j, ai, 1);
                            k = 4;
                        }
                        if(k == 4)
                        {
                            int j2 = skipSpaces(ac, i);
                            if(ac[j2] == '=')
                            {
                                j2++;
                                int j3 = skipSpaces(ac, j2);
                                char c1 = ac[j3++];
                                ai[2] = c1 == '$' ? 0 : c1 == '@' ? 1 : 2;
                                parseIntAt(ac, j3, ai, 3);
                                break;
                            }
                            parseIntAt(ac, parseIntAt(ac, parseIntAt(ac, parseIntAt(ac, skipSpaces(ac, j2), ai, 4), ai, 5), ai, 6), ai, 7);
                            break;
                        }
                    }

                }
                if(ai[0] == 0x80000000 || ai[1] == 0x80000000)
                    continue;
                int j2_1 = groupOffset(ai[0], ai[1]);
                // With flag set, only slot 0 is read; slots from 525 up are ignored.
                if(flag && j2_1 != 0 || j2_1 == -1 || j2_1 >= 525)
                    continue;
                // An alias copies whatever the target slot holds at that moment, so the target
                // must appear earlier in the file or the alias copies null.
                if(ai[2] != 0x80000000 && ai[3] != 0x80000000)
                {
                    int l4;
                    if((l4 = groupOffset(ai[2], ai[3])) != -1 && l4 < 525)
                        AppCanvas.icons[j2_1] = AppCanvas.icons[l4];
                } else
                if(ai[6] > 0 && ai[7] > 0 && (j2_1 != 43 || !galleryMode || !isGalleryOverlay))
                    AppCanvas.icons[j2_1] = UiPainter.cropImage(image, ai[4], ai[5], ai[6], ai[7], 0);
                else
                    AppCanvas.icons[j2_1] = null;
                // When only slot 0 is wanted and no forced reload was asked for, reading stops as
                // soon as it has an image.
                if(flag && !flag1 && AppCanvas.icons[0] != null)
                    break;
                if(j2_1 == 36)
                {
                    titleHeight = AppCanvas.icons[j2_1].getHeight();
                    // A missing or 1-pixel-high slot 35 falls back to the image in slot 36.
                    if(AppCanvas.icons[35] == null || AppCanvas.icons[35].getHeight() == 1)
                        AppCanvas.icons[35] = AppCanvas.icons[36];
                } else
                if(j2_1 == 80)
                    softKeyHeight = AppCanvas.icons[j2_1].getHeight();
                else
                if(j2_1 == 17)
                    tabHeight = AppCanvas.icons[j2_1].getHeight();
            }
        }
        finally
        {
            closeQuietly(linereader);
        }
        // Every empty or zero-sized slot gets the shared 1x1 image, so later drawing code never
        // meets null here.
        int i3 = AppCanvas.icons.length;
        do
        {
            if(i3-- <= 0)
                break;
            if(AppCanvas.icons[i3] == null || AppCanvas.icons[i3].getWidth() == 0 || AppCanvas.icons[i3].getHeight() == 0)
                AppCanvas.icons[i3] = image1;
        } while(true);
        // Slots 44 to 48 are only staging images: they are copied to 51 to 55 when needed, then
        // cleared in every case, after the placeholder pass, so these five stay null.
        if(isXhtml5Mobile && preCachedImages)
        {
            AppCanvas.icons[51] = AppCanvas.icons[44];
            AppCanvas.icons[52] = AppCanvas.icons[45];
            AppCanvas.icons[53] = AppCanvas.icons[46];
            AppCanvas.icons[54] = AppCanvas.icons[47];
            AppCanvas.icons[55] = AppCanvas.icons[48];
        }
        AppCanvas.icons[44] = null;
        AppCanvas.icons[45] = null;
        AppCanvas.icons[46] = null;
        AppCanvas.icons[47] = null;
        AppCanvas.icons[48] = null;
    }

    // Maps a section group ('$' = 0, '@' = 1, '&' = 2) and its number to an icon slot.
    private static int groupOffset(int i, int j)
    {
        switch(i)
        {
        case 0:
            return j;

        case 1:
            return j + 109;

        case 2:
            return j + 444;
        }
        return -17;
    }

    public static void scaleIcons(int i)
    {
        for(int j = 0; j < AppCanvas.icons.length; j++)
            if(j == 43 && galleryMode && isGalleryOverlay)
            {
                AppCanvas.icons[j] = null;
            } else
            {
                int k = 0;
                if((i == 1 || i == 3 || i == 4) && (j > 0 && j <= 18 || j >= 23 && j <= 34 || j >= 39 && j <= 42 || j >= 67 && j <= 71 || j >= 81 && j <= 84 || j >= 89 && j <= 97 || j == 59 || j == 60 || j >= 444))
                    k = AppCanvas.rowHeight;
                else
                if(j == 38 || j == 37 || j == 36)
                    k = AppCanvas.titleIconHeight();
                else
                if(j == 80 || j == 35)
                    k = AppCanvas.barHeight - 2;
                else
                if(j == 107 || j == 58)
                    k = AppCanvas.rowHeight;
                else
                if(j == 86 && AppCanvas.icons[86].getHeight() > (AppCanvas.barHeight >> 1) - 2)
                    k = (AppCanvas.barHeight >> 1) - 2;
                if(k != 0)
                    AppCanvas.icons[j] = UiPainter.resizeImage(AppCanvas.icons[j], -1, k, autoScale, true);
                if(AppCanvas.icons[j] == null || AppCanvas.icons[j].getWidth() == 0 || AppCanvas.icons[j].getHeight() == 0)
                    AppCanvas.icons[j] = Image.createImage(1, 1);
            }

    }

    public static void saveResourcePair(Object aobj[])
    {
        try
        {
            // Old records are only deleted when both new parts are present; otherwise the built-in
            // icons are used.
            if(aobj != null && aobj[0] != null && aobj[1] != null)
            {
                deleteStore("f");
                deleteStore("g");
                writeRecord(-1, (byte[])aobj[0], "f", false);
                writeRecord(-1, (byte[])aobj[1], "g", false);
                return;
            }
            useCustomIcons = 0;
        }
        catch(Exception exception)
        {
            useCustomIcons = 0;
        }
        return;
    }

    public static void saveKlData(byte abyte0[])
    {
        try
        {
            if(abyte0 != null && abyte0.length > 0)
            {
                deleteStore("kl");
                writeRecord(-1, abyte0, "kl", false);
                return;
            }
            // Missing data, or a failed write, turns menuShown off.
            menuShown = 0;
        }
        catch(Exception exception)
        {
            menuShown = 0;
        }
        return;
    }

    public static void saveLpData(byte abyte0[])
    {
        try
        {
            if(abyte0 != null && abyte0.length > 0)
            {
                deleteStore("lp");
                writeRecord(-1, abyte0, "lp", false);
                return;
            }
            // Missing data, or a failed write, sets hueShiftMode back to 0.
            hueShiftMode = 0;
        }
        catch(Exception exception)
        {
            hueShiftMode = 0;
        }
        return;
    }

    public static void saveBkgData(byte abyte0[])
    {
        if(abyte0 != null && abyte0.length > 0)
        {
            deleteStore("bkg");
            writeRecord(-1, abyte0, "bkg", false);
        }
    }

    private static int sumCharWidths(int i, char ac[], int j, int k)
    {
        int l = 0;
        for(int i1 = j; i1 < j + k; i1++)
            l += getCharWidth(i, ac[i1]);

        return l;
    }

    public static void chainKeys(Vector vector)
    {
        if(!vector.isEmpty())
        {
            byte abyte0[] = new byte[16];
            for(int i = 0; i < vector.size(); i++)
                if(getIntAt((Object[])vector.elementAt(i), 5) != 82)
                {
                    // The parent array is only replaced when the bytes differ, so an equal
                    // existing array keeps its identity.
                    if(!keysEqual(abyte0, (byte[])((Object[])vector.elementAt(i))[8]))
                        ((Object[])vector.elementAt(i))[8] = abyte0;
                    // Each entry whose field 5 is not 82 gets the previous such entry's own key as
                    // its parent key; entries with 82 are skipped without breaking the chain.
                    abyte0 = (byte[])((Object[])vector.elementAt(i))[7];
                }

        }
    }

    private static void moveElement(Vector vector, int i, int j)
    {
        if(vector != null && i != -1 && i < vector.size() && j != -1 && j != i && j < vector.size())
        {
            swapElements(vector, i, j);
            notifyListChanged(vector);
        }
    }

    private static void notifyListChanged(Vector vector)
    {
        // The blocked list is persisted with the configuration; every other list goes through
        // saveList.
        if(vector == blockedList)
        {
            saveConfig();
            return;
        } else
        {
            saveList(vector, true);
            return;
        }
    }

    public static void moveElementTo(Vector vector, int i, int j)
    {
        if(vector != null && i != -1 && i < vector.size() && j != -1 && j != i)
        {
            // A target beyond the end pads the vector with nulls first.
            if(j + 1 > vector.size())
                vector.setSize(j + 1);
            vector.insertElementAt(vector.elementAt(i), j);
            // After the insert, the original sits at i when moving forward, or at i + 1 when
            // moving back; for example i = 3, j = 1 removes index 4.
            if(j > i)
                vector.removeElementAt(i);
            else
                vector.removeElementAt(i + 1);
            notifyListChanged(vector);
        }
    }

    private static byte[] newRandomKey()
    {
        byte abyte0[] = new byte[16];
        for(int i = 0; i < 16; i++)
            abyte0[i] = (byte)random.nextInt();

        return abyte0;
    }

    public static boolean regionMatchesIgnoreCase(String s, String s1, int i)
    {
        // Checks bounds first, so charAt never runs past either string.
        if(i < 0 || i > s.length() - s1.length())
            return false;
        for(int j = s1.length() - 1; j >= 0; j--)
            if(Character.toLowerCase(s.charAt(j + i)) != Character.toLowerCase(s1.charAt(j)))
                return false;

        return true;
    }

    public static boolean keysEqual(byte abyte0[], byte abyte1[])
    {
        if(abyte0 == null || abyte1 == null)
            return false;
        // Only the first 16 bytes are compared; a null on either side counts as unequal, and a
        // shorter array throws.
        for(int i = 0; i < 16; i++)
            if(abyte0[i] != abyte1[i])
                return false;

        return true;
    }

    public static int indexOfKey(Vector vector, byte abyte0[], boolean flag)
    {
        for(int i = 0; i < vector.size(); i++)
            if(keysEqual(abyte0, (byte[])((Object[])vector.elementAt(i))[flag ? 8 : 7]))
                return i;

        return -1;
    }

    public static void replaceChar(StringBuffer stringbuffer, int i, int j)
    {
        for(int k = 0; k < stringbuffer.length(); k++)
            if(stringbuffer.charAt(k) == i)
                if(j == 0)
                {
                    stringbuffer.deleteCharAt(k);
                    // Steps back so the character shifted into position k is checked too.
                    k--;
                } else
                {
                    stringbuffer.setCharAt(k, (char)j);
                }

    }

    public static Object[] newEntry(boolean flag)
    {
        // The flag is ignored: this always builds a full entry with keys.
        return createEntry(true);
    }

    public static Object[] createEntry(boolean flag)
    {
        Object aobj[];
        (aobj = new Object[10])[0] = flag ? defaultName() : "";
        aobj[1] = "";
        aobj[3] = new Integer(0);
        if(flag)
        {
            aobj[4] = new Integer(2);
            aobj[5] = new Integer(97);
            aobj[6] = new Integer(0);
            assignKeys(aobj);
        }
        aobj[9] = "/";
        return aobj;
    }

    // Gives the entry a fresh own key and the shared all-0xFF parent key.
    public static void assignKeys(Object aobj[])
    {
        aobj[7] = newRandomKey();
        if(unsetKey == null)
        {
            unsetKey = new byte[16];
            for(int i = 0; i < 16; i++)
                unsetKey[i] = -1;

        }
        // All entries share this one array, so changing its bytes would change the parent key of
        // every entry using it.
        aobj[8] = unsetKey;
    }

    public static Object[] copyArray(Object aobj[])
    {
        if(aobj == null)
            return null;
        Object aobj1[] = new Object[aobj.length];
        // Shallow copy: elements, including key arrays, are shared with the source.
        for(int i = aobj.length - 1; i >= 0; i--)
            aobj1[i] = aobj[i];

        return aobj1;
    }

    private static String[] copyStrings(String as[])
    {
        if(as == null)
            return null;
        String as1[] = new String[as.length];
        for(int i = as.length - 1; i >= 0; i--)
            as1[i] = as[i];

        return as1;
    }

    public static String openBookmark(int i, int j, boolean flag)
    {
        Object aobj[] = null;
        String s = null;
        // With numericKeys, directional and other key codes are turned into digit character codes
        // before lookup.
        if(numericKeys)
            switch(j)
            {
            case 1:
                j = 50;
                break;

            case 5:
                j = 54;
                break;

            case 9:
                j = 49;
                break;

            case 12:
                j = 57;
                break;

            case 10:
                j = 51;
                break;

            case 8:
                j = 53;
                break;

            case 11:
                j = 55;
                break;

            case 2:
                j = 52;
                break;

            case 6:
                j = 56;
                break;

            case 48:
                j = 48;
                break;
            }
        // Only with i = 42 ('*'): '1' to '9' pick bookmarks 0 to 8 and '0' picks bookmark 9
        // through 58.
        if(i == 42)
        {
            if(j == 48)
                j = 58;
            // Returns null unless the chosen bookmark exists and isValidHost is false for it.
            if(j >= 49 && j <= 58 && (aobj = getRecord2(bookmarks, j - 49)) != null && !isValidHost(aobj))
            {
                s = TextUtils.concat2("ext:", (String)aobj[0]);
                String s1 = (String)aobj[1];
                Url.stripScheme(s1 == null || s1.length() == 0 ? s : s1);
            }
        }
        return s;
    }

    public static long currentTime(boolean flag, boolean flag1)
    {
        long l = System.currentTimeMillis();
        if(flag1)
            l = TextUtils.adjustTime(l);
        // Adds 30 minutes (1,800,000 ms).
        if(flag)
            l += 1800000L;
        return l;
    }

    public static String replaceFirst(String s, String s1, String s2)
    {
        int i = s.indexOf(s1);
        if(i < 0)
            return s;
        else
            return TextUtils.concat3(s.substring(0, i), s2, s.substring(i + s1.length()));
    }

    public static String toHexPadded(int i, int j)
    {
        // Left-pads with up to seven zeros, then keeps the last j digits: i = 255, j = 4 gives
        // "00FF". j above 7 plus the digit count throws, and a longer value loses its high digits.
        String s = TextUtils.concat2("0000000", Integer.toHexString(i).toUpperCase());
        return s.substring(s.length() - j);
    }

    public static int getCharAdvance(int i, int j, int k)
    {
        int l;
        // Indexes from 6 up are bitmap fonts; below that, platform fonts or the locale font.
        if((l = resolveFontIndex(i, k)) >= 6)
            return BitmapFont.getFont(l).charWidth(j);
        else
            return getCharWidth(l, j);
    }

    public static int getCharHeight(int i, int j)
    {
        int k;
        if((k = resolveFontIndex(i, j)) >= 6)
            return BitmapFont.getFontHeight(k);
        if(usesLocaleFont(k))
            return BitmapFont.getFontHeight(k) + charAdvance[k] + charDescent[k];
        else
            return fontArray[k].getHeight() + charAdvance[k] + charDescent[k];
    }

    public static int measureChars(int i, char ac[], int j)
    {
        return measureCharsAt(i, ac, 0, ac.length, j);
    }

    public static int measureCharsAt(int i, char ac[], int j, int k, int l)
    {
        int i1;
        if((i1 = resolveFontIndex(i, l)) < 6 && !usesLocaleFont(i1))
        {
            if(!glyphCacheEnabled)
                return fontArray[i1].charsWidth(ac, j, k);
            else
                return sumCharWidths(i1, ac, j, k);
        } else
        {
            return BitmapFont.getFont(i1).measureChars(ac, j, k);
        }
    }

    public static int measureString(int i, String s, int j)
    {
        int k;
        if((k = resolveFontIndex(i, j)) < 6 && !usesLocaleFont(k))
        {
            if(!glyphCacheEnabled)
                return fontArray[k].stringWidth(s);
            else
                return sumCharWidths(k, s.toCharArray(), 0, s.length());
        } else
        {
            return BitmapFont.getFont(k).measureString(s);
        }
    }

    public static int resolveFontIndex(int i, int j)
    {
        int base = j != 0 ? j != 1 ? j != 2 ? j != 3 ? largeFontIndex : gemCount : boldFontIndex : altFontIndex != -1 ? altFontIndex : baseFontIndex : baseFontIndex;
        // Style j picks a base (1 uses altFontIndex unless it is -1); the table is read at i + 2 *
        // base, and bit 0 of the result comes from i: i = 1, base = 2 reads entry 5.
        return lookupTableValue(i + (base << 1), 0, limitedFonts ? 4 : 6) & 0xfffffffe | i & 1;
    }

    public static String extractParam(String s, String s1)
    {
        if(s == null || s1 == null)
            return null;
        // Wrapping in '&' lets the first and last parameters match like the rest; a bare name with
        // no '=' yields "".
        String s2 = TextUtils.concat3("&", s, "&");
        if(s2.indexOf(TextUtils.concat3("&", s1, "&")) >= 0)
            return "";
        int i;
        if((i = s2.indexOf(TextUtils.concat3("&", s1, "="))) < 0)
            return null;
        int k = i + (s1.length() + 2);
        String s4 = s2.substring(k, s2.indexOf('&', k));
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).ensureCapacity(s4.length());
        int j;
        // decode %XX escapes
        for(; (j = s4.indexOf('%')) >= 0; s4 = s4.substring(j + 3, s4.length()))
            stringbuffer.append(s4.substring(0, j)).append((char)Integer.parseInt(s4.substring(j + 1, j + 3), 16));

        return stringbuffer.append(s4).toString();
    }

    public static int subtractBorder(int i)
    {
        return i - (baseFontIndex << 1);
    }

    // Renders the sample text off-screen and widens the stored top/bottom padding of the font to fit its ink.
    private static void cacheFontMetrics(int i, String s)
    {
        if(s.length() == 0)
            return;
        if(i >= 6)
            return;
        Font font = null;
        int l = 0;
        int j = 0;
        int k1 = 0;
        try
        {
            int i1;
            int k;
            int j1;
            if(usesLocaleFont(i))
            {
                i1 = BitmapFont.getFont(i).measureString(s);
                k = BitmapFont.getCharWidth(i, s.charAt(0));
                j1 = BitmapFont.getFontHeight(i) + 10;
            } else
            {
                i1 = (font = fontArray[i]).stringWidth(s);
                k = font.charWidth(s.charAt(0));
                j1 = font.getHeight() + 10;
            }
            if(i1 == 0 || j1 == 0)
                return;
            Image image = Image.createImage(i1, j1);
            Graphics g = image.getGraphics();
            int ai[] = new int[i1];
            UiPainter.fillColorRect(g, 0, 0, i1, j1, 0xffffff, true);
            // The background is read back from the image, because the device may store the filled
            // white as a different pixel value.
            image.getRGB(ai, 0, 1, 0, 0, 1, 1);
            int j2 = ai[0];
            g.setColor(0);
            if(usesLocaleFont(i))
            {
                BitmapFont bitmapfont;
                (bitmapfont = BitmapFont.getFont(i)).setColor(0);
                int l1 = 0;
                for(int i4 = 0; i4 < s.length(); i4++)
                    l1 += bitmapfont.drawChar(g, s.charAt(i4), l1, 10);

            } else
            {
                g.setFont(font);
                g.drawString(s, 0, 10, 0);
            }
            int k2 = 0;
            int j3 = 0;
            boolean flag = false;
            int i3 = 0;
            // Rows are scanned bottom to top: the first row with ink sets j3 (lowest ink), the
            // last one sets k2 (topmost ink), both relative to the font box drawn from y = 10.
            for(int k3 = j1 - 1; k3 >= 0; k3--)
            {
                image.getRGB(ai, 0, i1, 0, k3, i1, 1);
                for(int l3 = 0; l3 < i1; l3++)
                    if(ai[l3] != j2)
                    {
                        if(!flag)
                        {
                            flag = true;
                            // Lowest ink in the bottom row gives 0; ink ending two rows higher
                            // gives -2.
                            j3 = (k3 + 1) - j1;
                        }
                        // Ends up telling whether the last ink pixel found in the topmost ink row
                        // lies right of the first character's width.
                        i3 = l3 >= k ? 1 : 0;
                        k2 = -k3;
                    }

            }

            if(i3 != 0)
                k2++;
            if(numericKeys || menuDisplayFlag)
            {
                k2++;
                j3++;
            }
            // Text is drawn at y = 10, so topmost ink in row 8 gives k2 = -8 and adds 2 pixels of
            // top padding.
            charAdvance[i] = (byte)addClamped(charAdvance[i], k2 + 10 + baseLineOffset);
            charDescent[i] = (byte)addClamped(charDescent[i], j3 + ascentOffset);
            return;
        }
        catch(Exception exception)
        {
            if(usesLocaleFont(i))
            {
                byteCache = null;
                BitmapFont.plainFonts[1] = null;
                BitmapFont.imageFonts[1] = null;
                localeFontIndex = -1;
                writeDataRecord();
                // A failing locale font is dropped and the change saved before the error is
                // raised; failures with other fonts are ignored.
                throw new RuntimeException();
            }
        }
    }
}
