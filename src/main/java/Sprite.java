import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (rectangles of palette pixels), frames made of modules, animations
 * made of frames. The font is a sprite too: frame c - 32 is the glyph of character c, drawn
 * above the baseline it is given. All numbers in the data are little-endian.
 */
public final class Sprite {

    /** Scratch buffer of getModuleData. The level loader sets it to null to free it. */
    static byte[] sharedBuffer;
    /** The page shown by drawPage callers, and the page count of the last paginate. */
    static int page;
    static int pageCount;
    private static int linesPerPage = 1;

    /** Bit value 2: images are built from the palette data. */
    int flags;
    int moduleCount;
    byte[] moduleX;
    byte[] moduleY;
    byte[] moduleW;
    byte[] moduleH;
    private int[] moduleOffsets;
    /** Per frame, 4 bytes a module: module, dx, dy, flags. */
    private byte[][] frames;
    /** Per animation, 4 bytes a frame: frame, duration, dx, dy. */
    private byte[][] anims;
    int[][] palettes;
    int paletteCount;
    int currentPalette;
    byte[] imageData;
    Image[][] images;
    private int lineSpace;

    Sprite() {
    }

    Sprite(int index) {
    }

    void load(byte[] data, int offset) {
        loadWithBase(data, offset, 0);
    }

    // base is added to every pixel's palette index.
    void loadWithBase(byte[] data, int offset, int base) {
        int p = offset;
        flags = data[p++] & 255;
        moduleCount = u16(data, p);
        p += 2;
        moduleX = new byte[moduleCount];
        moduleY = new byte[moduleCount];
        moduleW = new byte[moduleCount];
        moduleH = new byte[moduleCount];
        moduleOffsets = new int[moduleCount];
        int size = 0;
        for(int i = 0; i < moduleCount; i++) {
            moduleX[i] = data[p++];
            moduleY[i] = data[p++];
            moduleW[i] = data[p++];
            moduleH[i] = data[p++];
            moduleOffsets[i] = size;
            size += (moduleW[i] & 255) * (moduleH[i] & 255);
        }
        frames = new byte[u16(data, p)][];
        p = readLists(data, p + 2, frames);
        anims = new byte[u16(data, p)][];
        p = readLists(data, p + 2, anims);
        paletteCount = data[p++] & 255;
        int colours = data[p++] & 255;
        palettes = new int[paletteCount][colours];
        for(int i = 0; i < paletteCount; i++) {
            for(int c = 0; c < colours; c++) {
                palettes[i][c] = u16(data, p) | u16(data, p + 2) << 16;
                p += 4;
            }
        }
        imageData = new byte[size];
        for(int i = 0; i < size; i++) {
            imageData[i] = (byte)(data[p + i] + base);
        }
        currentPalette = 0;
        images = new Image[paletteCount][2];
    }

    private static int readLists(byte[] data, int p, byte[][] lists) {
        for(int i = 0; i < lists.length; i++) {
            lists[i] = new byte[(data[p++] & 255) * 4];
            System.arraycopy(data, p, lists[i], 0, lists[i].length);
            p += lists[i].length;
        }
        return p;
    }

    private static int u16(byte[] data, int p) {
        return data[p] & 255 | (data[p + 1] & 255) << 8;
    }

    void releaseData() {
        imageData = null;
    }

    // An index past the palettes leaves the palette as it is.
    void setPalette(int palette) {
        if(palette >= 0 && palette < paletteCount) {
            currentPalette = palette;
        }
    }

    // The w*h pixel indices of one module, from index 0.
    byte[] getModuleData(int module) {
        int size = (moduleW[module] & 255) * (moduleH[module] & 255);
        if(sharedBuffer == null || sharedBuffer.length < size) {
            sharedBuffer = new byte[size];
        }
        System.arraycopy(imageData, moduleOffsets[module], sharedBuffer, 0, size);
        return sharedBuffer;
    }

    int animLength(int anim) {
        return anims[anim].length / 4;
    }

    // In game frames.
    int frameDuration(int anim, int animFrame) {
        return anims[anim][animFrame * 4 + 1] & 255;
    }

    // The box x1, y1, x2, y2 of the animation frame around its anchor, in pixels.
    int[] frameBounds(int anim, int animFrame) {
        byte[] a = anims[anim];
        byte[] f = frames[a[animFrame * 4] & 255];
        int[] box = {0, 0, 0, 0};
        for(int i = 0; i < f.length; i += 4) {
            int x = a[animFrame * 4 + 2] + f[i + 1];
            int y = a[animFrame * 4 + 3] + f[i + 2];
            box[0] = i == 0 ? x : Math.min(box[0], x);
            box[1] = i == 0 ? y : Math.min(box[1], y);
            box[2] = i == 0 ? x + (moduleW[f[i] & 255] & 255) : Math.max(box[2], x + (moduleW[f[i] & 255] & 255));
            box[3] = i == 0 ? y + (moduleH[f[i] & 255] & 255) : Math.max(box[3], y + (moduleH[f[i] & 255] & 255));
        }
        return box;
    }

    // Flags bit value 2 mirrors horizontally, using the mirrored image.
    void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        byte[] f = frames[frame];
        for(int i = 0; i < f.length; i += 4) {
            int m = f[i] & 255;
            int w = moduleW[m] & 255;
            int h = moduleH[m] & 255;
            int mirror = (flags ^ f[i + 3]) >> 1 & 1;
            int px = mirror != 0 ? x - hx - f[i + 1] - w : x - hx + f[i + 1];
            int py = y - hy + f[i + 2];
            int cx = Math.max(px, GameCanvas.clipX);
            int cy = Math.max(py, GameCanvas.clipY);
            int cw = Math.min(px + w, GameCanvas.clipX + GameCanvas.clipW) - cx;
            int ch = Math.min(py + h, GameCanvas.clipY + GameCanvas.clipH) - cy;
            Image image = images[currentPalette][mirror];
            if(cw > 0 && ch > 0 && image != null) {
                g.setClip(cx, cy, cw, ch);
                g.drawImage(image, px - (moduleX[m] & 255), py - (moduleY[m] & 255), 20);
            }
        }
    }

    void paintAnimFrame(Graphics g, int anim, int animFrame, int x, int y, int flags, int hx, int hy) {
        byte[] a = anims[anim];
        int dx = (flags & 2) != 0 ? -a[animFrame * 4 + 2] : a[animFrame * 4 + 2];
        paintFrame(g, a[animFrame * 4] & 255, x + dx, y + a[animFrame * 4 + 3], flags, hx, hy);
    }

    // Counts the pages of a wrapped text and turns to the first.
    static void paginate(String text, int lines) {
        linesPerPage = lines;
        pageCount = (split(text).length + lines - 1) / lines;
        page = 0;
    }

    void setLineHeight(int extra) {
        lineSpace = extra;
    }

    int lineCount(String s) {
        return split(s).length - 1;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawWrapped(g, s, x, y, anchor);
    }

    void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, split(s), 0, Integer.MAX_VALUE, x, y, anchor);
    }

    // The lines of one page of the last paginate.
    void drawPage(Graphics g, String s, int pageIndex, int x, int y, int anchor) {
        drawLines(g, split(s), pageIndex * linesPerPage, linesPerPage, x, y, anchor);
    }

    /**
     * Glyphs are 3x5 and advance 4 px; lines are 6 px apart plus the line height. y is the first
     * line's baseline; VCENTER (2) moves the block up by half its height, BOTTOM (32) by all of it.
     * HCENTER (1) centres each line on x, RIGHT (8) ends it there.
     */
    private void drawLines(Graphics g, String[] lines, int first, int count, int x, int y, int anchor) {
        int last = (int)Math.min(lines.length, (long)first + count);
        int pitch = 6 + lineSpace;
        int height = (last - first - 1) * pitch + 5;
        if((anchor & 32) != 0) {
            y -= height;
        } else if((anchor & 2) != 0) {
            y -= height / 2;
        }
        for(int i = first; i < last; i++) {
            int lx = x;
            if((anchor & 1) != 0) {
                lx -= textWidth(lines[i]) / 2;
            } else if((anchor & 8) != 0) {
                lx -= textWidth(lines[i]);
            }
            String line = lines[i].toUpperCase();
            for(int c = 0; c < line.length(); c++, lx += 4) {
                int frame = line.charAt(c) - 32;
                if(frame > 0 && frame < frames.length) {
                    paintFrame(g, frame, lx, y, 0, 0, 0);
                }
            }
            y += pitch;
        }
    }

    private static int textWidth(String line) {
        return line.length() * 4 - 1;
    }

    // Breaks each line at spaces so that it fits width pixels.
    String wrapText(String s, int width) {
        String[] lines = split(s);
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < lines.length; i++) {
            String line = "";
            int start = 0;
            String text = lines[i];
            while(start <= text.length()) {
                int end = text.indexOf(' ', start);
                if(end < 0) {
                    end = text.length();
                }
                String word = text.substring(start, end);
                if(line.length() > 0 && textWidth(line + " " + word) > width) {
                    out.append(line).append('\n');
                    line = word;
                } else {
                    line = line.length() > 0 ? line + " " + word : word;
                }
                start = end + 1;
            }
            out.append(line);
            if(i < lines.length - 1) {
                out.append('\n');
            }
        }
        return out.toString();
    }

    private static String[] split(String s) {
        int n = 1;
        for(int i = 0; i < s.length(); i++) {
            if(s.charAt(i) == '\n') {
                n++;
            }
        }
        String[] lines = new String[n];
        int start = 0;
        for(int i = 0; i < n; i++) {
            int end = s.indexOf('\n', start);
            if(end < 0) {
                end = s.length();
            }
            lines[i] = s.substring(start, end);
            start = end + 1;
        }
        return lines;
    }
}
