/*
 * Turns the text sources under DATA into game resources under OUT, in two passes. First, each line
 * of images.txt becomes a single-colour PNG. Then each subfolder becomes one packed file: main
 * hands its files, in sorted order, to convert, which picks an encoder by file ending and appends
 * the resulting byte entries to a shared list; main then writes the offset table and the entries.
 * The sprite and font encoders both finish in writeSprite. Multi-byte numbers use the
 * little-endian write helper, except in the MIDI data, which uses big-endian writeBig.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Packs the plain-text sources under DATA into the game's resources under OUT.
 * Each folder DATA/NAME becomes the packed file OUT/NAME (u16 entry count N+1, N+1 u32 offsets
 * counted from the end of the table, the data), its entries being its files in name order, each
 * turned into bytes by its ending:
 * .txt a text block, one string a line ("\n" stands for a line break), the strings separated by
 * one zero byte;
 * .spr a sprite; .font the 3x5 font; .flags bytes; .mid one MIDI file;
 * .map six entries (per layer: header, tiles, mirror bits); .obj object records; .scr script blocks.
 * DATA/images.txt lists the plain PNG placeholders: name width height RRGGBB.
 * Usage: java tools/Pack.java DATA OUT
 */
public final class Pack {

    // Script mnemonics: name, opcode, then the byte size of each operand.
    static final String[] OPS = {"cam 11 221", "spawn 21 111221", "remove 22 1", "setflags 23 14", "clearflags 24 14",
            "anim 26 11", "animvar 27 111", "pos 30 122", "vel 31 122", "mode 33 11", "waitanim 41 1", "wait 42 1",
            "cmd 43 11", "jump 44 1", "var 46 11"};

    /**
     * args[0] is the source folder and args[1] the output folder; DATA/images.txt must exist,
     * since Files.readAllLines throws on a missing file.
     */
    public static void main(String[] args) throws Exception {
        File data = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        for(String line : lines(new File(data, "images.txt"))) {
            String[] f = line.split(" ");
            // Every pixel gets the same colour, parsed from hex; "ff0000", for example, fills the
            // image with 0xff0000.
            BufferedImage image = new BufferedImage(Integer.parseInt(f[1]), Integer.parseInt(f[2]), BufferedImage.TYPE_INT_RGB);
            for(int y = 0; y < image.getHeight(); y++) {
                for(int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, Integer.parseInt(f[3], 16));
                }
            }
            ImageIO.write(image, "png", new File(out, f[0]));
        }
        // Only direct subfolders are packed, so images.txt and any other loose files in DATA are
        // skipped.
        File[] dirs = data.listFiles(File::isDirectory);
        for(File dir : dirs) {
            File[] files = dir.listFiles();
            // Sorting by path fixes the entry order, and the game finds entries by index; a .map
            // file adds six entries, which shifts the indices of every later file.
            Arrays.sort(files);
            List<byte[]> entries = new ArrayList<>();
            for(File file : files) {
                convert(file, entries);
            }
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            // With entry sizes 3 and 5 this writes count 3, then offsets 0 and 3, then a final 8;
            // that last offset is the total data length, so entry i is offset[i+1] - offset[i]
            // bytes long.
            write(packed, entries.size() + 1, 2);
            int offset = 0;
            for(byte[] entry : entries) {
                write(packed, offset, 4);
                offset += entry.length;
            }
            write(packed, offset, 4);
            for(byte[] entry : entries) {
                packed.write(entry);
            }
            try(FileOutputStream stream = new FileOutputStream(new File(out, dir.getName()))) {
                packed.writeTo(stream);
            }
        }
    }

    static void convert(File file, List<byte[]> entries) throws Exception {
        String name = file.getName();
        // A name with no dot yields the whole name as its kind, which reaches the default case and
        // throws.
        String kind = name.substring(name.lastIndexOf('.') + 1);
        List<String> lines = lines(file);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        switch(kind) {
        // Zero bytes go between strings, never after the last one; lines "A" and "B\nC" become A,
        // 0, B, 10, C.
        case "txt":
            for(int i = 0; i < lines.size(); i++) {
                if(i > 0) {
                    b.write(0);
                }
                b.write(lines.get(i).replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
            }
            break;
        // Each number becomes one byte, its low eight bits. These raw lines are not passed through
        // code, so '#' comments are not allowed here.
        case "flags":
            for(String line : lines) {
                for(String v : line.split(" +")) {
                    b.write(Integer.parseInt(v));
                }
            }
            break;
        case "spr":
            sprite(lines, b);
            break;
        case "font":
            font(lines, b);
            break;
        case "mid":
            midi(lines, b);
            break;
        // map adds its six entries directly, and the return keeps the empty buffer b from being
        // added as a seventh.
        case "map":
            map(lines, entries);
            return;
        case "obj":
            // Each record is a field-count byte followed by each field as a u16; negative values
            // keep their two's-complement low 16 bits.
            for(String line : code(lines)) {
                String[] f = line.split(" +");
                b.write(f.length);
                for(String v : f) {
                    write(b, Integer.parseInt(v), 2);
                }
            }
            break;
        case "scr":
            script(code(lines), b);
            break;
        default:
            throw new IllegalArgumentException("unknown kind: " + file);
        }
        entries.add(b.toByteArray());
    }

    /**
     * Only trailing blank lines are dropped, so a final newline adds no empty string or grid row;
     * blank lines in the middle stay.
     */
    static List<String> lines(File file) throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        while(!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    // Drops comments (from '#') and blank lines, and expands "N* line" into N copies of line.
    static List<String> code(List<String> lines) {
        List<String> out = new ArrayList<>();
        for(String line : lines) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            int times = 1;
            // "3* wait 5" yields three copies of "wait 5". The empty-line test in the loop below
            // means comment-only lines, and "N*" with nothing after it, add nothing.
            if(line.matches("\\d+\\*.*")) {
                times = Integer.parseInt(line.substring(0, line.indexOf('*')));
                line = line.substring(line.indexOf('*') + 1).trim();
            }
            for(int i = 0; i < times && !line.isEmpty(); i++) {
                out.add(line);
            }
        }
        return out;
    }

    /**
     * Low byte first, and bits above size bytes are dropped; value 0x1234 with size 2 writes 0x34
     * then 0x12.
     */
    static void write(ByteArrayOutputStream b, int value, int size) {
        for(int i = 0; i < size; i++) {
            b.write(value >> 8 * i);
        }
    }

    /**
     * Lines: "palette AARRGGBB ..." (one a palette), "module W H C" (a solid module of colour C),
     * "frame M DX DY ..." (modules of a frame), "anim F DURATION DX DY ..." (frames of an animation).
     * Modules are laid out in rows of at most 128 pixels on the sheet.
     */
    static void sprite(List<String> source, ByteArrayOutputStream b) {
        List<int[]> modules = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        List<int[]> palettes = new ArrayList<>();
        for(String line : code(source)) {
            String[] f = line.split(" +");
            int[] v = new int[f.length - 1];
            for(int i = 1; i < f.length; i++) {
                // Palette values go through Long so that AARRGGBB values such as ffffffff fit; the
                // cast keeps their bits. Any keyword other than palette, module or frame is stored
                // as an animation.
                v[i - 1] = (int)Long.parseLong(f[i], f[0].equals("palette") ? 16 : 10);
            }
            (f[0].equals("palette") ? palettes : f[0].equals("module") ? modules : f[0].equals("frame") ? frames : anims).add(v);
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        List<int[]> placed = new ArrayList<>();
        // Pixels are stored module after module, each filled row by row with its colour index;
        // sheet positions are worked out later, in writeSprite.
        for(int[] m : modules) {
            placed.add(new int[] {m[0], m[1]});
            for(int i = 0; i < m[0] * m[1]; i++) {
                pixels.write(m[2]);
            }
        }
        writeSprite(b, placed, frames, anims, palettes, pixels.toByteArray());
    }

    static void writeSprite(ByteArrayOutputStream b, List<int[]> modules, List<int[]> frames, List<int[]> anims,
            List<int[]> palettes, byte[] pixels) {
        // Modules are placed left to right. A module that would pass x 128 starts a new row below
        // the tallest module so far, unless the row is empty. With widths 100 and 40, the second
        // goes to (0, height of the first).
        b.write(2);
        write(b, modules.size(), 2);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for(int[] m : modules) {
            if(x + m[0] > 128 && x > 0) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            b.write(x);
            b.write(y);
            b.write(m[0]);
            b.write(m[1]);
            x += m[0];
            rowHeight = Math.max(rowHeight, m[1]);
        }
        // Each frame part is three values (module, dx, dy) padded with a zero byte to four bytes;
        // each animation part has four values. Each value is one byte, so -5 is written as 0xFB.
        for(List<int[]> lists : Arrays.asList(frames, anims)) {
            write(b, lists.size(), 2);
            for(int[] list : lists) {
                b.write(list.length / (lists == frames ? 3 : 4));
                for(int i = 0; i < list.length; i++) {
                    b.write(list[i]);
                    if(lists == frames && i % 3 == 2) {
                        b.write(0);
                    }
                }
            }
        }
        // The colours-per-palette byte comes from the first palette, so a sprite needs at least
        // one palette line.
        b.write(palettes.size());
        b.write(palettes.get(0).length);
        for(int[] palette : palettes) {
            for(int colour : palette) {
                write(b, colour, 4);
            }
        }
        b.write(pixels, 0, pixels.length);
    }

    // Lines: a character, then its five rows of three pixels ('#' ink, '.' none).
    static void font(List<String> source, ByteArrayOutputStream b) {
        List<int[]> modules = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        // 64 empty frames cover characters 32 to 95; a character outside that range has no slot.
        for(int c = 32; c < 96; c++) {
            frames.add(new int[0]);
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        // The raw lines are read here rather than passed through code, because code would cut each
        // pixel row at its first '#'.
        for(String line : source) {
            String[] f = line.split(" ");
            // The character's frame holds a single part: its own 3x5 module, drawn 5 pixels up.
            frames.set(line.charAt(0) - 32, new int[] {modules.size(), 0, -5});
            modules.add(new int[] {3, 5});
            for(int row = 1; row <= 5; row++) {
                for(int col = 0; col < 3; col++) {
                    pixels.write(f[row].charAt(col) == '#' ? 1 : 0);
                }
            }
        }
        List<int[]> palettes = new ArrayList<>();
        // Index 0 is transparent black and index 1 opaque white, matching the 0 and 1 pixel
        // values.
        palettes.add(new int[] {0, 0xffffffff});
        writeSprite(b, modules, frames, new ArrayList<>(), palettes, pixels.toByteArray());
    }

    // Lines: "NOTE MILLISECONDS"; the notes play one after another at 120 beats a minute.
    static void midi(List<String> source, ByteArrayOutputStream b) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for(String line : code(source)) {
            String[] f = line.split(" +");
            int note = Integer.parseInt(f[0]);
            track.write(0);
            track.write(0x90);
            track.write(note);
            track.write(100);
            // Ticks come from 96 per quarter note and 500 ms per quarter at 120 beats a minute;
            // 250 ms gives 48 ticks. Each note-on has delta 0 and the note-off waits the duration.
            writeVarLength(track, Integer.parseInt(f[1]) * 96 / 500);
            track.write(0x80);
            track.write(note);
            track.write(0);
        }
        // End-of-track meta event FF 2F 00 at delta 0, where -1 is written as 0xFF.
        track.write(new byte[] {0, -1, 0x2f, 0}, 0, 4);
        b.write("MThd".getBytes(), 0, 4);
        writeBig(b, 6);
        // Format 0, one track, 96 ticks per quarter note.
        b.write(new byte[] {0, 0, 0, 1, 0, 96}, 0, 6);
        b.write("MTrk".getBytes(), 0, 4);
        writeBig(b, track.size());
        b.write(track.toByteArray(), 0, track.size());
    }

    static void writeBig(ByteArrayOutputStream b, int value) {
        for(int i = 3; i >= 0; i--) {
            b.write(value >> 8 * i);
        }
    }

    /**
     * Starts at the highest non-empty 7-bit group (at most four groups) and sets the top bit on
     * every group but the last. For 200 this writes 0x81 then 0x48, since 1 × 128 + 72 = 200.
     */
    static void writeVarLength(ByteArrayOutputStream b, int value) {
        int shift = 21;
        while(shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for(; shift > 0; shift -= 7) {
            b.write(value >> shift & 127 | 128);
        }
        b.write(value & 127);
    }

    /**
     * Lines: "modules0 ..." and "modules1 ...", each layer's module index per tile (-1 none);
     * "tile C T0 T1", the tiles of both layers where the grid shows C; then the grid rows.
     */
    static void map(List<String> source, List<byte[]> entries) {
        int[][] modules = new int[2][];
        int[][] legend = new int[128][];
        List<String> rows = new ArrayList<>();
        for(String line : source) {
            String[] f = line.split(" +");
            if(f[0].startsWith("modules")) {
                // The digit after "modules" picks the layer. Legend slots are indexed by character
                // code, so grid characters must be below 128, and each one needs a tile line.
                modules[f[0].charAt(7) - '0'] = Arrays.stream(f).skip(1).mapToInt(Integer::parseInt).toArray();
            } else if(f[0].equals("tile")) {
                legend[f[1].charAt(0)] = new int[] {Integer.parseInt(f[2]), Integer.parseInt(f[3])};
            } else {
                rows.add(line);
            }
        }
        // The grid width is taken from the first row.
        int width = rows.get(0).length();
        for(int layer = 0; layer < 2; layer++) {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            // The header holds width u16, height u16, a module-count byte, then each module index
            // as u16; -1 is written as 0xFFFF.
            write(header, width, 2);
            write(header, rows.size(), 2);
            header.write(modules[layer].length);
            for(int m : modules[layer]) {
                write(header, m, 2);
            }
            byte[] tiles = new byte[width * rows.size()];
            for(int i = 0; i < tiles.length; i++) {
                // A tile value of -1 (none) is stored as byte 0xFF.
                tiles[i] = (byte)legend[rows.get(i / width).charAt(i % width)][layer];
            }
            entries.add(header.toByteArray());
            entries.add(tiles);
            // The mirror-bits entry is all zeros and as long as the tiles entry. Each layer adds
            // header, tiles and mirror in that order.
            entries.add(new byte[tiles.length]);
        }
    }

    static void script(List<String> source, ByteArrayOutputStream b) {
        // After a leading zero byte, each block is written as a u16 size followed by its bytes. A
        // block is written out when the next "block" line arrives, or at the end; instructions
        // must follow a "block" line.
        b.write(0);
        ByteArrayOutputStream block = null;
        for(String line : source) {
            String[] f = line.split(" +");
            if(f[0].equals("block")) {
                if(block != null) {
                    write(b, block.size(), 2);
                    b.write(block.toByteArray(), 0, block.size());
                }
                block = new ByteArrayOutputStream();
                continue;
            }
            String op = null;
            for(String o : OPS) {
                // The trailing space forces a whole-name match; if names repeated, the last one
                // would win.
                if(o.startsWith(f[0] + " ")) {
                    op = o;
                }
            }
            String[] spec = op.split(" ");
            block.write(Integer.parseInt(spec[1]));
            for(int i = 0; i < spec[2].length(); i++) {
                // The digits of spec[2] give each operand's byte size; "pos 3 -10 200" becomes 30,
                // 3, F6 FF, C8 00.
                write(block, Integer.parseInt(f[i + 1]), spec[2].charAt(i) - '0');
            }
        }
        write(b, block.size(), 2);
        b.write(block.toByteArray(), 0, block.size());
    }
}
