/*
 * Builds the game's resource pack, src/main/resources/res.png and src/main/resources/resimg.png,
 * in the packed format that GameCanvas reads. Run it from the project folder:
 *
 *     java tools/ResourcePack.java
 *
 * The art is a placeholder: one PNG strip of flat colour swatches, and every tile is a swatch or
 * a part of one.
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ResourcePack {
    // Swatches of the strip, 24x24 each, left to right.
    static final int LAND = 0, FLOE = 1, FLOE_SELECTED = 2, KEY = 3, BARRIER = 4, TELEPORT = 5, CRACK = 6,
            EXIT = 7, ITEM = 8, PLAYER = 9, HAZARD = 10, MARK = 11, WHITE = 12, FRAME = 13;
    static final int[] COLOURS = {0x5E8C31, 0xE4F6FF, 0xFFF08A, 0xFFD700, 0x8B5A2B, 0xC040C0, 0x9FB6C6,
            0x20B040, 0xFF8000, 0xE02020, 0x282828, 0x203040, 0xFFFFFF, 0x305080};
    static final int CELL = 24;

    // Layer shifts and masks of a map int: layer 0 land, 1 ids, 2 kinds, 3 tile animation.
    static final byte[] LAYOUT = {0, 0, 4, 8, 12, 20, CELL, 0, CELL, 0, CELL, CELL};
    static final int[] LAYER_MASKS = {15, 15, 15, 255, 0};

    // Sprite kinds, in the order they are written.
    static final int KIND_PLAYER = 0, KIND_HAZARD = 1, KIND_FLOE = 2, KIND_KEY = 9, KIND_BARRIER = 10,
            KIND_TELEPORT = 11, KIND_CRACK = 12, KIND_EXIT = 13, KIND_ITEM = 14, KIND_CURSOR = 15;

    static List<int[]> tiles = new ArrayList<>();
    static List<int[]> groups = new ArrayList<>();

    /** A tile cut from swatch s, w x h pixels; returns its index. */
    static int tile(int s, int w, int h) {
        tiles.add(new int[]{(s * CELL + 2048) << 12 | 2048, w << 12 | h});
        return tiles.size() - 1;
    }

    /** One placement of a tile, offset from the drawing position. */
    static int place(int tile, int dx, int dy) {
        return tile << 20 | (dx + 512) << 10 | (dy + 512);
    }

    static int square(int s, int size) {
        return place(tile(s, size, size), 0, 0);
    }

    static int group(int... placements) {
        groups.add(placements);
        return 0x80000000 | (groups.size() - 1);
    }

    // Marks pointing down, right, up and left, the order of the directions in the game.
    static int mark(int dir) {
        int[][] offsets = {{0, 7}, {7, 0}, {0, -7}, {-7, 0}};
        return place(tile(MARK, 6, 6), offsets[dir][0], offsets[dir][1]);
    }

    /** A floe of move type 5-11 with marks toward the ways it moves. */
    static int floe(int type, int swatch) {
        int[][] ways = {{2}, {0}, {2, 0}, {3}, {1}, {3, 1}, {0, 1, 2, 3}};
        int[] marks = ways[type - 5];
        int[] placements = new int[marks.length + 1];
        placements[0] = square(swatch, 22);
        for (int i = 0; i < marks.length; i++) {
            placements[i + 1] = mark(marks[i]);
        }
        return group(placements);
    }

    /** A fall of four frames, shrinking to nothing. */
    static int[] fall(int swatch, int size) {
        return new int[]{square(swatch, size), square(swatch, size * 2 / 3), square(swatch, size / 3), blank};
    }

    static int kindFlags(int moveType, int speed) {
        return (CELL / 2) << 24 | (CELL / 2) << 16 | speed << 10 | moveType << 4;
    }

    static int blank;
    static List<Integer> kindFlags = new ArrayList<>();
    static List<int[][]> kindAnims = new ArrayList<>();

    static void kind(int flags, int[]... anims) {
        kindFlags.add(flags);
        kindAnims.add(anims);
    }

    /** A script word: trigger, mode, command and its arguments. */
    static int word(int trigger, int mode, int command, int args) {
        return trigger << 28 | mode << 24 | command << 20 | args;
    }

    static int showText(int trigger, int mode, int text) {
        return word(trigger, mode, 0, text << 10);
    }

    static class Level {
        String name;
        String[] texts;
        int[] script;
        String[] rows;

        Level(String name, String[] texts, int[] script, String... rows) {
            this.name = name;
            this.texts = texts;
            this.script = script;
            this.rows = rows;
        }
    }

    /*
     * Map cells: '.' water, '#' land, 'P' player start, 'k' key, 'i' item, 'b' barrier, 't'
     * teleport, 'c' cracking ice (on water), 'E' exit, 'H' hazard, and floes that move '^' up, 'v'
     * down, '|' up and down, '<' left, '>' right, '-' left and right, '+' all ways.
     * Solutions: 5 selects the player under the cursor; U, D, L, R are the arrows.
     */
    static final Level[] LEVELS = {
        // 5 R R D D R R
        new Level("First steps",
            new String[]{"^Hello! Press 5 to pick yourself up, then walk over the land with the arrows to the green exit."},
            new int[]{showText(0, 0, 0)},
            "P##..",
            "..#..",
            "..##E"),
        // 5 R R R R
        new Level("On the ice",
            new String[]{"Ready to ride the ice?", "Step onto the floe, then press on toward the water.", "Take your time, then."},
            new int[]{word(0, 0, 11, 0 << 14), showText(9, 0, 1), showText(10, 0, 2)},
            "......",
            "P>..#E",
            "......"),
        // 5 R R R D D L L L L
        new Level("Two ways",
            new String[]{"Where is the exit?\nSkip\nBottom left\nTop right", "Right. Ride the floes to it.", "No, it is at the bottom left."},
            new int[]{word(0, 0, 12, 0 << 14), showText(11, 1, 1), showText(11, 2, 2)},
            "P-..#",
            "....|",
            ".....",
            "E###."),
        // U R 5 D 5 L 5 R R R
        new Level("Pushing ice", null, null,
            ".v..",
            "P.#E",
            ".#.."),
        // 5 R R R, wait for the barrier to fall, R R R
        new Level("Keys", null, null,
            "Pkib#E",
            "......"),
        // 5 R R R R R
        new Level("Thin ice", null, null,
            ".......",
            "P>..c#E",
            "......."),
        // 5 L L R R
        new Level("Teleport", null, null,
            "...t#P",
            "......",
            "t#E..."),
        // 5 R R D D R R
        new Level("Danger", null, null,
            "P###H",
            "..#..",
            "..##E"),
        // 5 R D R R R
        new Level("All ways", null, null,
            "P+...",
            ".....",
            ".....",
            "....#",
            "...#E"),
        // 5 R R R, wait for the barrier to fall, R R D D D D
        new Level("Last crossing", null, null,
            "Pi#b#",
            "....v",
            ".....",
            "....c",
            "...#E"),
    };

    static int cell(char c) {
        int land = 1, id = 0, kind = 0;
        switch (c) {
            case '.': land = 0; break;
            case '#': break;
            case 'P': kind = 1; break;
            case 'H': kind = 2; break;
            case 'k': id = 1; break;
            case 'b': id = 2; break;
            case 't': id = 3; break;
            case 'c': land = 0; id = 13; break;
            case 'E': id = 14; break;
            case 'i': id = 15; break;
            default:
                land = 0;
                id = "^v|<>-+".indexOf(c) + 6;
                if (id < 6) {
                    throw new IllegalArgumentException("unknown cell " + c);
                }
        }
        return land << LAYOUT[1] | id << LAYOUT[2] | kind << LAYOUT[3];
    }

    static byte[] tune() {
        // Nokia tone data: ringing-tone programming, a basic song with no title, one pattern of
        // tempo, scale and notes (note, duration, no specifier), then the end.
        int[][] notes = {{5, 3}, {8, 3}, {10, 3}, {12, 2}};
        StringBuilder bits = new StringBuilder();
        bits.append(bin(2, 8)).append(bin(0x25, 7)).append('0').append(bin(0x1D, 7)).append(bin(1, 3))
            .append(bin(0, 4)).append(bin(1, 8)).append(bin(0, 3)).append(bin(0, 2)).append(bin(0, 4))
            .append(bin(notes.length + 2, 8)).append(bin(4, 3)).append(bin(15, 5)).append(bin(2, 3)).append(bin(1, 2));
        for (int[] note : notes) {
            bits.append(bin(1, 3)).append(bin(note[0], 4)).append(bin(note[1], 3)).append(bin(0, 2));
        }
        while (bits.length() % 8 != 0) {
            bits.append('0');
        }
        bits.append(bin(0, 8));
        byte[] data = new byte[bits.length() / 8];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        return data;
    }

    static String bin(int value, int width) {
        String s = Integer.toBinaryString(value);
        return "0".repeat(width - s.length()) + s;
    }

    static void writeInts(DataOutputStream out, int[] values) throws IOException {
        if (values == null) {
            out.writeShort(0);
            return;
        }
        out.writeShort(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
    }

    static void writeStrings(DataOutputStream out, String[] values) throws IOException {
        if (values == null) {
            out.writeShort(0);
            return;
        }
        out.writeShort(values.length);
        for (String v : values) {
            out.writeUTF(v);
        }
    }

    static void writeImages(DataOutputStream out) throws IOException {
        out.writeShort(1);
        out.writeShort(0);
    }

    public static void main(String[] args) throws IOException {
        blank = place(tile(WHITE, 0, 0), 0, 0);
        int land = tile(LAND, CELL, CELL);

        // Player: facing down, right, up, left, then the win and the fail flashes.
        int playerBody = square(PLAYER, 16);
        int[][] player = new int[6][];
        for (int dir = 0; dir < 4; dir++) {
            player[dir] = new int[]{group(playerBody, mark(dir))};
        }
        player[4] = new int[]{playerBody, square(EXIT, 16), playerBody, square(EXIT, 16), playerBody, square(EXIT, 16)};
        player[5] = new int[]{playerBody, square(HAZARD, 16), playerBody, square(HAZARD, 16), playerBody, square(HAZARD, 16)};
        kind(kindFlags(0, 4), player);
        int hazard = square(HAZARD, 18);
        kind(kindFlags(0, 4), new int[]{hazard}, new int[]{hazard}, new int[]{hazard},
            new int[]{hazard, square(PLAYER, 18)}, new int[]{hazard});
        // Floes of move types 5-11: animation 0 at rest, the others while sliding or selected.
        for (int type = 5; type <= 11; type++) {
            int[][] anims = new int[type == 11 ? 17 : type == 7 || type == 10 ? 6 : 5][];
            anims[0] = new int[]{floe(type, FLOE)};
            int selected = floe(type, FLOE_SELECTED);
            for (int i = 1; i < anims.length; i++) {
                anims[i] = new int[]{selected};
            }
            kind(kindFlags(type, 6), anims);
        }
        kind(0, new int[]{square(KEY, 10)});
        kind(0, new int[]{square(BARRIER, 20)}, fall(BARRIER, 20));
        kind(0, new int[]{square(TELEPORT, 18)});
        kind(0, new int[]{square(CRACK, 22)}, fall(CRACK, 22));
        kind(0, new int[]{square(EXIT, 20)});
        kind(0, new int[]{square(ITEM, 10)});
        int corner = tile(WHITE, 6, 6);
        kind(0, new int[]{group(place(corner, -9, -9), place(corner, 9, -9), place(corner, 9, 9), place(corner, -9, 9)), blank});

        // tileKinds[0]: layer-1 ids 1-15, then the cursor. tileKinds[1]: the player and the hazard.
        byte[] idKinds = {KIND_KEY, KIND_BARRIER, KIND_TELEPORT, 0, 0, KIND_FLOE, KIND_FLOE + 1, KIND_FLOE + 2, KIND_FLOE + 3,
            KIND_FLOE + 4, KIND_FLOE + 5, KIND_FLOE + 6, KIND_CRACK, KIND_EXIT,
            KIND_ITEM, KIND_CURSOR};
        byte[] layerKinds = {KIND_PLAYER, KIND_HAZARD};

        // Animations: splash background, menu background, UI sprites, about title.
        int[][] animations = new int[4][];
        animations[0] = new int[]{group(place(land, -36, 0), place(tile(FLOE, CELL, CELL), -12, 0),
            place(tile(PLAYER, CELL, CELL), 12, 0), place(tile(EXIT, CELL, CELL), 36, 0))};
        animations[1] = new int[]{group(place(land, -24, -24), place(land, 0, -24), place(tile(FLOE, CELL, CELL), 24, -24),
            place(tile(CRACK, CELL, CELL), -24, 0), place(tile(PLAYER, CELL, CELL), 0, 0), place(tile(TELEPORT, CELL, CELL), 24, 0))};
        int edgeCorner = tile(FRAME, 4, 4);
        int markSize = 8;
        animations[2] = new int[]{
            // Panel: corners top-left, top-right, bottom-right, bottom-left, top/bottom edge, side edge.
            group(place(edgeCorner, -2, -2), place(edgeCorner, 2, -2), place(edgeCorner, 2, 2), place(edgeCorner, -2, 2),
                place(tile(FRAME, 20, 4), 0, -2), place(tile(FRAME, 4, 16), -2, 0)),
            // Soft marks: left in play, left in a menu, right cancel or close, right in play or more.
            group(place(tile(FRAME, markSize, markSize), 5, -5), place(tile(FLOE_SELECTED, markSize, markSize), 5, -5),
                place(tile(PLAYER, markSize, markSize), -5, -5), place(tile(FRAME, markSize, markSize), -5, -5)),
            // Menu arrows left and right.
            group(place(tile(PLAYER, 4, 4), -3, 0), place(tile(PLAYER, 4, 4), 3, 0)),
            blank,
            blank};
        animations[3] = new int[]{group(place(tile(FLOE, 16, 16), -32, 8), place(tile(LAND, 16, 16), -16, 8),
            place(tile(PLAYER, 16, 16), 0, 8), place(tile(CRACK, 16, 16), 16, 8), place(tile(EXIT, 16, 16), 32, 8))};

        String[] levelNames = new String[LEVELS.length];
        for (int i = 0; i < LEVELS.length; i++) {
            levelNames[i] = (i + 1) + " " + LEVELS[i].name;
        }
        String[] labelTexts = {
            "New game\nHelp\nAbout\nSound %0\nExit",
            "Restart level\nChoose level\nNew game\nSound %0\nHelp\nSave and exit",
            "An ice floe puzzle\nin ten levels\nfor MIDP 2.0 phones.\nArt: placeholder\nswatches.",
            "#Goal\nReach the green exit on each of the ten levels.\n#Keys\nArrows move the cursor. 5 on yourself or on a floe picks it up, 5 again puts it down.\n"
                + "Picked up, you walk with the arrows over land, floes and ice, never into water.\n"
                + "On a floe, press toward the water to ride it. A floe picked up with the cursor slides until something stops it.\n"
                + "Left soft key: menu. Right soft key: cursor to you.\n#On the map\nWhite floes move the ways their marks show.\n"
                + "Yellow: a key. Orange: an item that breaks one brown barrier.\nGrey ice cracks and falls after you step off it.\n"
                + "Purple teleports come in pairs.\nThe black hazard is fatal from its left side.",
            "Starting in %0\nLoading...\nPlease wait\nCannot start a new game.",
            "Yes\nNo\nBack\nClose",
            "-",
            "Leave this level?",
            String.join("\n", levelNames),
            "Well done! You crossed all ten levels.",
            "on\noff"};
        int[] globalScript = {word(0, 0, 1, 0)};

        // Records after the header, each at an absolute offset.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeUTF("res");
        writeStrings(out, labelTexts);
        writeInts(out, globalScript);
        out.writeShort(tiles.size());
        for (int[] t : tiles) {
            out.writeInt(t[0]);
            out.writeInt(t[1]);
        }
        out.writeShort(groups.size());
        for (int[] g : groups) {
            writeInts(out, g);
        }
        out.writeByte(kindFlags.size());
        for (int k = 0; k < kindFlags.size(); k++) {
            out.writeInt(kindFlags.get(k));
            out.writeByte(kindAnims.get(k).length);
            for (int[] anim : kindAnims.get(k)) {
                writeInts(out, anim);
            }
        }
        int[][] tables = new int[6][];
        // Header: an int, then six offset tables: none, no strings, one sound, one image, the
        // animations and the levels.
        int[] counts = {0, 0, 1, 1, animations.length, LEVELS.length};
        int headerSize = 4;
        for (int count : counts) {
            headerSize += 2 + 4 * count;
        }
        byte[] sound = tune();
        tables[2] = new int[]{headerSize + body.size()};
        out.writeShort(sound.length);
        out.write(sound);
        tables[3] = new int[]{0};
        tables[4] = new int[animations.length];
        for (int i = 0; i < animations.length; i++) {
            tables[4][i] = headerSize + body.size();
            writeImages(out);
            writeInts(out, animations[i]);
        }
        tables[5] = new int[LEVELS.length];
        for (int i = 0; i < LEVELS.length; i++) {
            Level level = LEVELS[i];
            tables[5][i] = headerSize + body.size();
            out.writeUTF(level.name);
            writeImages(out);
            writeStrings(out, level.texts);
            writeInts(out, level.script);
            out.write(LAYOUT);
            for (int mask : LAYER_MASKS) {
                out.writeInt(mask);
            }
            out.writeShort(1);
            out.writeShort(land);
            out.writeShort(0);
            out.writeShort(idKinds.length);
            out.write(idKinds);
            out.writeShort(layerKinds.length);
            out.write(layerKinds);
            out.writeShort(0);
            out.writeByte(level.rows[0].length());
            out.writeByte(level.rows.length);
            for (String row : level.rows) {
                for (int c = 0; c < row.length(); c++) {
                    out.writeInt(cell(row.charAt(c)));
                }
            }
        }
        out.flush();

        try (DataOutputStream res = new DataOutputStream(new FileOutputStream("src/main/resources/res.png"))) {
            res.writeInt(tables.length << 24);
            for (int[] table : tables) {
                writeInts(res, table);
            }
            body.writeTo(res);
        }

        BufferedImage strip = new BufferedImage(COLOURS.length * CELL, CELL, BufferedImage.TYPE_INT_RGB);
        for (int s = 0; s < COLOURS.length; s++) {
            for (int x = 0; x < CELL; x++) {
                for (int y = 0; y < CELL; y++) {
                    strip.setRGB(s * CELL + x, y, COLOURS[s]);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", png);
        try (DataOutputStream images = new DataOutputStream(new FileOutputStream("src/main/resources/resimg.png"))) {
            images.writeShort(png.size());
            png.writeTo(images);
        }
    }
}
