/*
 * Draws everything into a 176x208 offscreen image, and flip copies it to the device context set by
 * setTarget. The class initializer builds the single instance, which reads the glyph table and
 * creates that buffer. UI images are loaded once for the splash, while game images are loaded for
 * each game and dropped between games. Text drawing needs loadUiImages first for the font image
 * and line height, the tile and sprite calls need loadGameImages, and flip needs setTarget.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * bitmap font data: four bytes per glyph, starting at ' ':
 * x offset, y offset, width, height
 */
public final class Gfx {

    /**
     * Created at class load only so the constructor runs and fills fontData and the offscreen
     * buffer.
     */
    private static final Gfx instance = new Gfx();
    /**
     * 256 bytes hold 64 glyph records of four bytes each.
     */
    private static byte[] fontData;
    public static Graphics offscreenGraphics;
    public static Image fontImage;
    /**
     * A third of the font image height; the palette argument picks one of three stacked rows, so
     * palette 2 moves the source two of these heights down.
     */
    private static int fontLineHeight;
    private static Image playerSprites;
    private static Image[] tiles;
    private static Image icons;
    private static Image items;
    public static Image arrows;
    private static Image titleImage;
    public static Image hiscoreImage;
    private static Image offscreenImage;
    private static Graphics targetGraphics;

    private Gfx() {
        fontData = new byte[256];
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/misc/font_5px_outline.dat"));
            dis.readFully(fontData);
            dis.close();
            offscreenImage = Image.createImage(176, 208);
            offscreenGraphics = offscreenImage.getGraphics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setTarget(Graphics graphics) {
        targetGraphics = graphics;
    }

    public static void flip() {
        // blit the offscreen buffer to the specified device graphics context (double buffering)
        targetGraphics.setClip(0, 0, 176, 208);
        targetGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void unloadGameImages() {
        // unload images to release memory
        tiles = null;
        playerSprites = null;
        items = null;
        icons = null;
    }

    public static void loadUiImages() {
        try {
            arrows = Image.createImage("/images/arrows.png");
            titleImage = Image.createImage("/images/title.png");
            hiscoreImage = Image.createImage("/images/hiscore.png");
            fontImage = Image.createImage("/images/font5px_outline.png");
            fontLineHeight = fontImage.getHeight() / 3;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadGameImages() {
        tiles = loadTiles("/images/tiles16x16.png", 16, 16);
        try {
            playerSprites = Image.createImage("/images/rockford16x19.png");
            items = Image.createImage("/images/items15.png");
            icons = Image.createImage("/images/icons2.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int drawGlyph(int code, int x, int y, int palette) {
        if (code >= 'a') {
            code -= 0x20; // convert 'a'-'z' to 'A'-'Z'
        }
        code -= 0x20; // skip non-printable range of first 32 characters of the ASCII table
        
        // map starting indexes (0, 4, 8...) for each glyph
        byte xOffs, width, useHeight;
        // For example, 'b' folds to 'B' (0x42), becomes 34, and its record starts at byte 136 with
        // its width at byte 138.
        int code4 = code << 2;
        width = fontData[code4 + 2];
        
        if (0 == width) {
            // no width = invalid character
            return width;
        }
        
        useHeight = fontData[code4 + 3];
        xOffs = fontData[code4];

        int yOffs = fontData[code4 + 1] + palette * fontLineHeight;
        if (32 != code) {
            // glyph code 32 is not drawn
            setClip(x, y, width, useHeight);
            // The whole font image is drawn shifted so the glyph's source corner lands on x, y,
            // and the clip keeps just that glyph.
            offscreenGraphics.drawImage(fontImage, x - xOffs, y - yOffs, Graphics.TOP | Graphics.LEFT);
        }
        // Returns one less than the width, so the next glyph overlaps this one by a column.
        return width - 1;
    }

    public static void drawText(String string, int x, int y, int palette) {
        if (null == string) {
            return;
        }
        for (int i = 0; i < string.length(); ++i) {
            // Once x reaches 176 it no longer advances, so every character after that is skipped
            // too.
            if (x > -8 && x < 176) {
                x += drawGlyph(string.charAt(i), x, y, palette);
            }
        }
    }

    public static void drawLabel(String string, int x, int y, boolean overlayBackground, int palette) {
        if (null == string) {
            return;
        }
        if (overlayBackground) {
            drawText(string, x, y, palette);
        } else {
            int width = 1 + textWidth(string);
            offscreenGraphics.setColor(0xccff66);
            setClip(x, y, width, 7);
            offscreenGraphics.fillRect(x, y, width, 7);
        }
    }

    public static void drawCenteredText(String string, int y, int palette) {
        if (null == string) {
            return;
        }
        // For example, a text 41 pixels wide starts at x 67.
        int x = (176 - textWidth(string)) / 2;
        drawText(string, x, y, palette);
    }

    public static void fillRect(int x, int y, int width, int height) {
        offscreenGraphics.fillRect(x, y, width, height);
    }

    public static void drawFramedRect(int x, int y, int width, int height, int fillColor, int framecolor) {
        // One wider and taller because drawRect outlines width+1 by height+1 pixels.
        setClip(x, y, 1 + width, 1 + height);
        setColor(fillColor);
        offscreenGraphics.fillRect(x, y, width, height);
        if (fillColor != framecolor) {
            setColor(framecolor);
            offscreenGraphics.drawRect(x, y, width, height);
        }
    }

    public static int textWidth(String string) {
        if (null == string) {
            return 0;
        }
        // Starts at 1 and adds width-1 per character, matching the one-column overlap in
        // drawGlyph; widths 4 and 5 give 1+3+4 = 8.
        int width = 1;
        for (int i = 0; i < string.length(); ++i) {
            width += charWidth(string.charAt(i)) - 1;
        }
        return width;
    }

    public static int charWidth(char c) {
        // Lower case is measured as drawGlyph draws it, folded onto upper case.
        if (c >= 'a') {
            c -= 0x20;
        }
        return fontData[((c - 0x20) << 2) + 2];
    }

    public static void setClip(int x, int y, int width, int height) {
        offscreenGraphics.setClip(x, y, width, height);
    }

    private static Image[] loadTiles(String tileImage, int tileWidth, int tileHeight) {
        try {
            Image src = Image.createImage(tileImage);
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();
            // Tiles are cut column by column, x outer and y inner, so a 32x48 sheet of 16x16 tiles
            // gives six tiles: 0-2 down the left column and 3-5 down the right.
            Image[] dst = new Image[(srcWidth / tileWidth) * (srcHeight / tileHeight)];
            int index = 0;
            for (int x = 0; x < srcWidth; x += tileWidth) {
                for (int y = 0; y < srcHeight; y += tileHeight) {
                    // Each tile is a new mutable image, and the sheet is drawn into it shifted so
                    // that only the wanted cell falls inside.
                    Image chipped = Image.createImage(tileWidth, tileHeight);
                    Graphics chippedGraphics = chipped.getGraphics();
                    chippedGraphics.setClip(0, 0, tileWidth, tileHeight);
                    chippedGraphics.drawImage(src, -x, -y, Graphics.TOP | Graphics.LEFT);
                    dst[index++] = chipped;
                }
            }
            return dst;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the tile array is null.
            return null;
        }
    }

    public static void drawPlayerFrame(int animFrame, int x, int y) {
        setClip(x, y, 16, 19);
        // Frames are stacked vertically at 19 pixels each, so frame 2 shifts the strip up 38
        // pixels under the clip.
        offscreenGraphics.drawImage(playerSprites, x, y - (animFrame * 19), Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTile(int tileIndex, int x, int y) {
        offscreenGraphics.drawImage(tiles[tileIndex], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawItem(int animFrame, int x, int y) {
        setClip(x, y, 15, 15);
        // Same vertical strip scheme as the player, with 15-pixel frames.
        offscreenGraphics.drawImage(items, x, y - (animFrame * 15), Graphics.TOP | Graphics.LEFT);
    }

    public static void drawIcon(int idx, int x, int y) {
        // Icons are stacked 9 pixels apart; idx 11 uses slice 2, but the clip is 14 wide only when
        // idx itself is 2.
        int slice = idx % 9;
        setClip(x, y, (2 == idx) ? 14 : 10, 9);
        offscreenGraphics.drawImage(icons, x, y - (slice * 9), Graphics.TOP | Graphics.LEFT);
    }

    public static void drawArrow(int direction, int x, int y, boolean disabled) {
        int sx = 0;
        // The disabled set sits 18 pixels below the normal one in the arrow sheet.
        int sy = disabled ? 18 : 0;
        int width = 5;
        int height = 8;
        // Left is at x 0 and right at x 5, both 5x8; up is at y 8 and down at y 13, both 10x5.
        // Other direction values draw the left arrow.
        switch (direction) {
            case 0: {
                // left arrow
                break;
            }
            case 1: {
                // right arrow
                sx += 5;
                break;
            }
            case 2: {
                // up arrow
                width = 10;
                height = 5;
                sy += 8;
                break;
            }
            case 3: {
                // down arrow
                width = 10;
                height = 5;
                sy += 13;
                break;
            }
        }
        setClip(x, y, width, height);
        offscreenGraphics.drawImage(arrows, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawNumber(int number, int x, int y, int numDigits, int palette) {
        int size = 5;
        // Prints the last numDigits digits, up to five, with leading zeros; 123 with numDigits 4
        // prints "0123", and digits above the ten-thousands are not shown.
        for (int exp = 10000; exp > 1; exp /= 10) {
            if (numDigits >= size) {
                int digit = '0' + ((number / exp) % 10);
                x += drawGlyph(digit, x, y, palette);
            }
            size--;
        }
        drawGlyph('0' + (number % 10), x, y, palette);
    }

    public static void setColor(int rgb) {
        offscreenGraphics.setColor(rgb);
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        offscreenGraphics.drawImage(img, x, y, anchor);
    }

    public static void translate(int x, int y) {
        offscreenGraphics.translate(x, y);
    }

    public static int drawParagraph(Graphics g, String str, int palette, boolean centered) {
        // A paragraph is wrapped text that starts 2 pixels from the top.
        return drawWrappedText(g, str, palette, centered, 2);
    }

    /**
     * Draws into the given context, not the offscreen buffer, and returns the y where the next
     * paragraph starts.
     */
    public static int drawWrappedText(Graphics g, String str, int palette, boolean centered, int y) {
        char c;
        int len = str.length();
        int x = 0;
        if (centered) {
            // Centering uses the width of the whole string and applies only to the first line,
            // because a line break resets x to 0.
            x = 88 - (textWidth(str) / 2);
        }
        for (int idx = 0; idx < len; ++idx) {
            if ('@' == (c = str.charAt(idx))) {
                // line break
                y += 8;
                x = 0;
            } else if ('$' == c) {
                // advance to the next 16-pixel tab stop
                x = (1 + (x / 16)) * 16;
            } else {
                x += drawChar(c, g, x, y, palette);
            }
        }
        if (x > 0) {
            // line break for next paragraph
            y += 8;
        }
        return y;
    }

    /**
     * Same glyph lookup as drawGlyph, but it draws into a caller's context and sets that context's
     * clip.
     */
    private static int drawChar(char code, Graphics g, int x, int y, int palette) {
        if (code >= 'a') {
            code -= 0x20; // convert 'a'-'z' to 'A'-'Z'
        }
        code = (char) (code - 0x20); // skip non-printable range of first 32 characters of the ASCII table
        // map starting indexes (0, 4, 8...) for each glyph
        byte xOffs, width, useHeight;
        int code4 = code << 2;
        width = fontData[code4 + 2];
        if (0 == width) {
            // no width = invalid character
            return width;
        }
        useHeight = fontData[code4 + 3];
        xOffs = fontData[code4];

        int yOffs = fontData[code4 + 1] + palette * fontLineHeight;
        if (' ' != code) {
            // glyph code 32 is not drawn
            g.setClip(x, y, width, useHeight);
            g.drawImage(fontImage, x - xOffs, y - yOffs, Graphics.TOP | Graphics.LEFT);
        }
        return width - 1;
    }

    public static void drawMessageBox(String line1, String line2) {
        setColor(0);
        setClip(0, 0, 176, 208);
        fillRect(0, 0, 176, 208);
        drawImage(titleImage, 88, 0, Graphics.HCENTER | Graphics.TOP);
        // The two lines sit at y 94 and 104; if line1 is null, line2 takes y 94.
        int y = 94;
        if (null != line1) {
            drawCenteredText(line1, y, 0);
            y += 10;
        }
        if (null != line2) {
            drawCenteredText(line2, y, 0);
        }
    }
}
