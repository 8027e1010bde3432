/*
 * Builds every resource the game loads: plain one-colour PNGs, silent WAVs, number tables and four
 * generated course files, all written into src/main/resources. main makes each blob with the
 * helpers below and hands it to write. Out supplies little-endian u16, u32 and u24 writing for the
 * game's own containers, while shorts keeps the big-endian order of the table loaders. Holes
 * derives each hole's layout from the course index, hole index and par, sorts grid cells into
 * terrain types, merges them into rectangles and writes one block per hole, which course packs
 * with the par table into one archive.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes every file the game reads into src/main/resources. Run from the project root:
 * java tools/MakeResources.java
 *
 * Art is a blank placeholder of one plain colour at the size the drawing code needs, sounds are
 * short silent WAVs; the tables and courses are the game's rules. Layouts: ../shared/RESOURCES.md.
 */
public class MakeResources {
    /**
     * A relative path, so the output lands in the right place only when the tool is run from the
     * project root.
     */
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        // Creates the folder when it is missing; files already there with the same names are
        // overwritten by write.
        OUT.mkdirs();
        // Splash screens and the main menu header. The canvas is 176 pixels wide.
        write("monternet.png", png(176, 176, 0xFFFFFF));
        write("netwalk.png", png(100, 40, 0x2A9E));
        write("infusio.png", png(100, 40, 0xAD0000));
        write("intro.png", png(176, 120, 0x3B7A2A));
        write("mainmenu_header.png", png(176, 20, 0x0DA706));
        // Entries are found by their index, so the three unused 1x1 images hold slots 5..7 and
        // keep the header, title image and loading bar at 8, 9 and 10.
        write("menu.dat", archive(new byte[][] {
            png(32, 32, 0x8B5A2B), // 0 course icon, shown for course 3
            png(32, 32, 0xC03030), // 1 course icon, course 0
            png(32, 32, 0xB02060), // 2 course icon, course 1
            png(32, 32, 0x3050C0), // 3 course icon, course 2
            png(48, 48, 0xFFC50C), // 4 busy logo, drawn while paused
            png(1, 1, 0), png(1, 1, 0), png(1, 1, 0), // 5..7 unused
            png(176, 20, 0x0DA706), // 8 main menu header after a round
            png(30, 30, 0xFFFC00), // 9 title image: keypad sidebar and help header
            png(120, 8, 0x3BFB2A), // 10 loading bar
        }));
        // Six identical clips of 800 samples, a tenth of a second each at 8 kHz.
        byte[][] sounds = new byte[6][];
        for (int i = 0; i < sounds.length; i++)
            sounds[i] = silentWav(800);
        write("sound.dat", archive(sounds));

        // Sine of 0..90 whole degrees in 12-bit fixed point, as MathUtil.sin reads it.
        int[] sines = new int[91];
        // For example, 30 degrees gives round(0.5 * 4096) = 2048 and 90 degrees gives 4096; every
        // value fits the signed 16 bits that shorts writes.
        for (int a = 0; a <= 90; a++)
            sines[a] = (int) Math.round(Math.sin(Math.toRadians(a)) * 4096);
        // 91 values, so 182 bytes.
        write("sintable.bin", shorts(sines));

        // Per club level: launch power and launch angle in degrees from the vertical (placeBall
        // puts the cosine on the up axis). Distance grows along Round.nextLevel's order from the
        // putter: 13, 9, 8, 0, 1 .. 7, 10, 11, 12. The angle also scales backspin on the green.
        int[][] clubs = {
            {64, 54}, {68, 57}, {72, 60}, {76, 63}, {80, 66}, {83, 68}, {86, 70}, {89, 72},
            {57, 50}, {48, 45}, {100, 74}, {108, 76}, {120, 78}, {14, 90}};
        // Full-power distance in yards of each level from a tee with no wind, carry and roll on
        // the fairway, as a full swing in the game gives it; Round.chooseLevel picks by it. The
        // driver reaches the long-drive prompt's 290 yards only with the wind behind it.
        int[] distances = {135, 150, 162, 175, 188, 195, 198, 211, 113, 87, 240, 255, 287, 21};
        // Two bytes per level, power then angle, 28 bytes in all; the largest value is 120, so
        // every byte stays in 0..127 whether the reader treats it as signed or not.
        byte[] clubData = new byte[clubs.length * 2];
        for (int i = 0; i < clubs.length; i++) {
            clubData[i * 2] = (byte) clubs[i][0];
            clubData[i * 2 + 1] = (byte) clubs[i][1];
        }
        write("clubdata.bin", clubData);
        write("clubdistance.bin", shorts(distances));

        // Frame tables: x of the frame in its strip, its width, its x shift.
        write("ironclip_1.bin", shorts(frames(IDLE_FRAMES, FIGURE_W)));
        write("ironclip_2.bin", shorts(frames(HIT_FRAMES, FIGURE_W)));
        write("putterclip.bin", shorts(frames(PUTTER_FRAMES, FIGURE_W)));
        // bytes rejects values above 127, and frame x grows by 30 per frame, so these byte tables
        // hold only strips of up to 5 frames; 1 frame gives {0, 30, 0} and 2 frames give {0, 30,
        // 0, 30, 30, 0}.
        write("exciter_1.bin", bytes(frames(JUMP_FRAMES, FIGURE_W)));
        write("exciter_2.bin", bytes(frames(FLIP_FRAMES, FIGURE_W)));

        // The golfer: plain strips whose frames match the frame tables above.
        int h = FIGURE_H;
        // Strip widths follow frames: 8 x 30 = 240 pixels for the swing start, 360 for the hit and
        // 450 for the putter.
        write("game.dat", archive(new byte[][] {
            png(18, 13, 0xFFFC00), // 0 slope marks: two 9x13 cells
            png(14 * 43, 20, 0x305589), // 1 club strip: one 43x20 cell per level
            png(8, 8, 0xEE0000), // 2 full-power marker
            png(JUMP_FRAMES * FIGURE_W, h, 0xF0F0F0), // 3 cheer strip 1
            png(FLIP_FRAMES * FIGURE_W, h, 0xE0E0E0), // 4 cheer strip 2
            png(40, 8, 0x1E5A1E), // 5 horizon edge, as wide as the sky tile
            png(IDLE_FRAMES * FIGURE_W, h, 0xFFFFFF), // 6 swing strip, ticks 0..7
            png(HIT_FRAMES * FIGURE_W, h, 0xF8F8F8), // 7 swing strip, ticks 8..19
            png(133, 10, 0x195F00), // 8 label strip, cells from Round.digitOffsets
            png(45, 22, 0x8BE05A), // 9 putter cell of the club box
            png(PUTTER_FRAMES * FIGURE_W, h, 0xFAFAFA), // 10 putter strip
            png(8, 8, 0xEE0000), // 11 putter marker
            png(40, 35, 0x7EC0EE), // 12 sky tile
            png(16 * 21, 21, 0xFFFFFF), // 13 aim arrows: 16 frames of 21x21
        }));
        // The second player's overlays, drawn over the same strips a few pixels down.
        write("red.dat", archive(new byte[][] {
            png(JUMP_FRAMES * FIGURE_W, 16, 0xD02020),
            png(FLIP_FRAMES * FIGURE_W, 16, 0xD02020),
            png(IDLE_FRAMES * FIGURE_W, 16, 0xD02020),
            png(HIT_FRAMES * FIGURE_W, 16, 0xD02020),
            png(PUTTER_FRAMES * FIGURE_W, 16, 0xD02020),
        }));
        // Objects on the courses: frames of growing size, each one hit box over the whole frame.
        write("tree.spr", sprite(0x1E5A1E, 6, 12, new int[] {3, 6, 10, 16, 24, 34, 48}, 2));
        // Bush frames use tall 1, so the 4-pixel frame is 4 * 1 * 2 / 3 = 2 pixels high.
        write("bush.spr", sprite(0x2E7A2E, 3, 2, new int[] {4, 8, 12, 18, 26}, 1));

        // Course c takes the c-th file name and the c-th row of PARS, so the two arrays must keep
        // the same order and length.
        for (int c = 0; c < COURSES.length; c++)
            write(COURSES[c], Holes.course(c, PARS[c]));
    }

    /**
     * Height of every golfer strip in game.dat; the red.dat overlays are only 16 pixels high.
     */
    static final int FIGURE_H = 48;

    /** NAME.spr: u24 overview colour, u16 diameter and height in yards, then the frames. */
    static byte[] sprite(int colour, int diameter, int height, int[] widths, int tall) {
        // The header is colour, diameter, height and frame count; each frame is then its PNG's
        // byte length, the PNG, and one hit box.
        Out b = new Out();
        b.u24(colour);
        b.u16(diameter);
        b.u16(height);
        b.u16(widths.length);
        for (int w : widths) {
            // Integer arithmetic: a 48-wide tree frame with tall 2 gets 48 * 2 * 2 / 3 = 64. The
            // floor of 1 keeps a tiny frame from asking BufferedImage for a height of zero, which
            // it refuses.
            int fh = Math.max(1, w * tall * 2 / 3);
            byte[] img = png(w, fh, colour);
            b.u16(img.length);
            b.write(img, 0, img.length);
            // One box at 0,0 with the frame's own width and height, so the box always covers the
            // whole frame.
            b.u16(1);
            b.u16(0);
            b.u16(0);
            b.u16(w);
            b.u16(fh);
        }
        return b.toByteArray();
    }

    /**
     * The index of a name here is the course index that Holes receives.
     */
    static final String[] COURSES = {"bckhrn.dat", "crmsn.dat", "srt.dat", "blstn.dat"};
    /** One par per hole; the first course totals 71, the others 72. */
    static final int[][] PARS = {
        {4, 4, 3, 5, 4, 4, 3, 4, 4, 4, 3, 4, 5, 4, 4, 3, 4, 5},
        {4, 4, 3, 5, 4, 4, 3, 4, 5, 4, 3, 4, 5, 4, 4, 3, 4, 5},
        {5, 4, 4, 3, 4, 4, 5, 3, 4, 4, 4, 3, 5, 4, 3, 4, 4, 5},
        {4, 3, 4, 5, 4, 3, 4, 4, 5, 4, 5, 3, 4, 4, 4, 3, 5, 4}};

    /** The golfer's strips: frames of one width, side by side. */
    static final int FIGURE_W = 30;
    static final int IDLE_FRAMES = 8;
    static final int HIT_FRAMES = 12;
    static final int PUTTER_FRAMES = 15;
    static final int JUMP_FRAMES = 1;
    static final int FLIP_FRAMES = 2;

    /**
     * Only x and width are filled; the shift column stays at the array's default of 0.
     */
    static int[] frames(int count, int width) {
        int[] table = new int[count * 3];
        for (int i = 0; i < count; i++) {
            table[i * 3] = i * width;
            table[i * 3 + 1] = width;
        }
        return table;
    }

    /** u16 unused, u16 count, one u16 start per entry, then the entries; little-endian. */
    static byte[] archive(byte[][] entries) {
        Out b = new Out();
        b.u16(0);
        b.u16(entries.length);
        // Offsets count from the start of the archive: a 4-byte header, then 2 bytes per entry, so
        // the 11 entries of menu.dat begin at 26.
        int start = 4 + 2 * entries.length;
        for (byte[] e : entries) {
            // An offset is written as u16 and would wrap past 0xFFFF; the check covers where each
            // entry starts, not where the last one ends.
            if (start > 0xFFFF)
                throw new IllegalStateException("entry starts past 64 KiB");
            b.u16(start);
            start += e.length;
        }
        for (byte[] e : entries)
            b.write(e, 0, e.length);
        return b.toByteArray();
    }

    static byte[] png(int w, int h, int rgb) {
        // TYPE_INT_RGB has no alpha, so every image is fully opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            // Rethrown unchecked so that png can be called inside the array initialisers of main.
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    /** 8 kHz, 8-bit mono PCM, every sample at the silent midpoint. */
    static byte[] silentWav(int samples) {
        Out b = new Out();
        b.ascii("RIFF");
        // The RIFF size counts everything after its own field: 4 for "WAVE", 24 for the fmt chunk
        // and 8 for the data header make 36, plus one byte per sample, so 836 for 800 samples.
        b.u32(36 + samples);
        b.ascii("WAVEfmt ");
        b.u32(16);
        b.u16(1);
        b.u16(1);
        b.u32(8000);
        // Byte rate is sample rate times block align, 8000 x 1, since each mono 8-bit sample is
        // one byte.
        b.u32(8000);
        b.u16(1);
        b.u16(8);
        b.ascii("data");
        b.u32(samples);
        for (int i = 0; i < samples; i++)
            b.write(128);
        return b.toByteArray();
    }

    /** Big-endian 16-bit values, as StartupCanvas.loadShortTable reads them. */
    static byte[] shorts(int[] values) {
        byte[] out = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            // High byte first: 4096 gives 0x10, 0x00. Only the low 16 bits survive, so -1 comes
            // out as FF FF.
            out[i * 2] = (byte) (values[i] >> 8);
            out[i * 2 + 1] = (byte) values[i];
        }
        return out;
    }

    /** Signed bytes, as StartupCanvas.loadByteTable reads them. */
    static byte[] bytes(int[] values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            if (values[i] < -128 || values[i] > 127)
                throw new IllegalStateException("byte table value " + values[i]);
            out[i] = (byte) values[i];
        }
        return out;
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(OUT, name));
        out.write(data);
        out.close();
    }

    /** Little-endian writer for the game's own formats. */
    static class Out extends ByteArrayOutputStream {
        void u16(int v) {
            // Low byte first: 0x1234 becomes 34 12, and bits above 16 are dropped.
            write(v & 0xFF);
            write((v >> 8) & 0xFF);
        }

        void u32(int v) {
            u16(v & 0xFFFF);
            // The unsigned shift keeps the sign bit from spreading into the high word.
            u16(v >>> 16);
        }

        /** readUInt24: three u16 words, 0xRRGGBB as RR, GG, BB. */
        void u24(int rgb) {
            // Six bytes per colour, each channel in its own word, for example 0xAD0000 as AD 00,
            // 00 00, 00 00.
            u16((rgb >> 16) & 0xFF);
            u16((rgb >> 8) & 0xFF);
            u16(rgb & 0xFF);
        }

        void ascii(String s) {
            for (int i = 0; i < s.length(); i++)
                write(s.charAt(i));
        }
    }

    /**
     * The holes of the four courses, blocks 1..18 of each course file after the par table. Each
     * hole is laid on a grid of 10-yard cells, each cell given one terrain type; runs of equal
     * cells are merged into rectangles, two triangles each, so no zone overlaps another. Cells of
     * the ground type are left out: the ground colour fills what no zone covers.
     */
    static class Holes {
        // Terrain colours in the block's order; the names are CourseView's. Sand behaves as the
        // fairway (a drive landing on it counts), Hole is the putting green, Green the bunker,
        // Fairway the fringe, Edge a path, Trees stops the ball at once.
        static final int TEE = 0x7CC24A, SAND = 0x4CAF3C, HOLE = 0x8BE05A, TREES = 0x1E4A1E,
                WATER = 0x2E6FD0, GROUND = 0x2F7D2F, ROUGH = 0x3A8A35, FAIRWAY = 0x5FB845,
                GREEN = 0xE8D9A0, EDGE = 0xB0A890;
        /**
         * Terrain is decided once per 10-yard cell, from the type at the cell's centre.
         */
        static final int CELL = 10;
        /**
         * All other geometry is measured from here, so changing these values moves every hole.
         */
        static final int TEE_X = 150, TEE_Z = 40;

        static byte[] course(int c, int[] pars) {
            byte[][] blocks = new byte[pars.length + 1][];
            Out b = new Out();
            // Block 0 is the hole count, a zero word and one par per hole; with 18 holes the
            // archive header is 4 + 2 x 19 = 42 bytes.
            b.u16(pars.length);
            b.u16(0);
            for (int p : pars)
                b.u16(p);
            blocks[0] = b.toByteArray();
            for (int i = 0; i < pars.length; i++)
                blocks[i + 1] = pack(new Holes(c, i, pars[i]).block());
            return archive(blocks);
        }

        /** A packed block with no runs: the literal prefix is the whole output. */
        static byte[] pack(byte[] data) {
            Out b = new Out();
            // Both length words equal the raw size, so a block is limited to 65535 bytes.
            b.u16(data.length);
            b.u16(data.length);
            b.write(data, 0, data.length);
            return b.toByteArray();
        }

        final int par, feature, length, bend, holeX, holeZ, waterZ, minX, maxX, maxZ;

        Holes(int course, int hole, int par) {
            this.par = par;
            // Six layouts in turn, so that each course meets every terrain type.
            feature = (hole + course) % 6;
            // Varies hole length across courses and holes: course 0, hole 1, par 4 gives k = 11,
            // 11 % 6 = 5, so length = 340 + 80 = 420.
            int k = course * 7 + hole * 11;
            if (par == 3)
                length = 140 + k % 5 * 12;
            else if (par == 4)
                length = 340 + k % 6 * 16;
            else
                length = 480 + k % 4 * 17;
            // Only features 1 and 3 bend, and never on a par 3; that hole has feature 1, so bend =
            // 50 and holeX = 200.
            bend = par == 3 ? 0 : feature == 1 ? 50 : feature == 3 ? -50 : 0;
            holeX = TEE_X + bend;
            // Length is rounded down to whole cells, and a bent hole is pulled back 20: 40 + 420 -
            // 20 = 440 for that hole.
            holeZ = TEE_Z + length / CELL * CELL - (bend != 0 ? 20 : 0);
            // On a par 3 the water lies 60 short of the hole; on longer holes it is always 150
            // past the tee line.
            waterZ = par == 3 ? holeZ - 60 : TEE_Z + 150;
            // A 90-yard margin on each side of both the tee and the hole: 60..290 for the bent
            // example, and maxZ = 490.
            minX = Math.min(TEE_X, holeX) - 90;
            maxX = Math.max(TEE_X, holeX) + 90;
            maxZ = holeZ + 50;
        }

        /** The fairway's centre line: straight, or bending by bend yards past the corner. */
        int centre(int z) {
            // The bend starts at z 260 on par 4 and z 300 on par 5 and takes 80 yards: with bend
            // 50 and corner 260, z = 300 gives 150 + 50 * 40 / 80 = 175.
            int corner = TEE_Z + (par == 5 ? 260 : 220);
            if (bend == 0 || z <= corner)
                return TEE_X;
            if (z >= corner + 80)
                return holeX;
            return TEE_X + bend * (z - corner) / 80;
        }

        boolean in(int v, int from, int to) {
            // A half-open range, so cells on the upper edge fall outside.
            return v >= from && v < to;
        }

        int type(int x, int z) {
            // d is the distance from the centre line, so every band below follows the bend.
            int d = Math.abs(x - centre(z));
            int gx = x - holeX, gz = z - holeZ;
            // The checks are tried in order and the first match wins, so the tee beats the green,
            // the green beats water, and the 60-yard square around the hole beats any later band.
            if (Math.abs(x - TEE_X) <= 10 && in(z, 30, 50))
                return TEE;
            if (Math.abs(gx) < 20 && Math.abs(gz) < 20)
                return HOLE;
            if (feature == 2 && in(z, waterZ, waterZ + 20) && d < 60)
                return WATER;
            if (feature == 5 && par != 3 && in(gx, 30, 60) && Math.abs(gz) < 20)
                return WATER;
            if ((feature == 0 || feature == 4 || par == 3) && in(gx, 20, 30) && in(gz, -10, 10))
                return GREEN;
            if (feature == 4 && in(gx, -30, -20) && in(gz, -10, 10))
                return GREEN;
            if (Math.abs(gx) < 30 && Math.abs(gz) < 30)
                return FAIRWAY;
            if (feature == 1 && par != 3 && in(x - centre(z), 20, 30) && in(z, TEE_Z + 200, TEE_Z + 220))
                return GREEN;
            // z / 30 % 3 == 0 lets trees stand only in bands 0..29, 90..119, 180..209 and so on
            // along z.
            if ((feature == 1 || feature == 4) && in(d, 45, 65) && z / 30 % 3 == 0)
                return TREES;
            if (feature == 3 && in(x - centre(z), 50, 60) && in(z, 50, holeZ))
                return EDGE;
            // A par 3 gets this band only in the last 70 yards before the hole; longer holes get
            // it from z 90.
            if (d < 20 && z >= (par == 3 ? holeZ - 70 : 90) && z < holeZ)
                return SAND;
            // Everything else within 45 yards of the line and not already typed becomes rough.
            if (d < 45 && z >= 50 && z < holeZ + 40)
                return ROUGH;
            return GROUND;
        }

        Out out = new Out();

        void point(int x, int z) {
            out.u16(x);
            out.u16(z);
        }

        void points(int[][] list) {
            out.u16(list.length);
            for (int[] p : list)
                point(p[0], p[1]);
        }

        byte[] block() {
            // Rectangles of equal cells: merge each row into runs, then equal runs down the rows.
            int cols = (maxX - minX) / CELL, rows = maxZ / CELL;
            java.util.List<int[]> rects = new java.util.ArrayList<int[]>();
            java.util.Map<String, int[]> open = new java.util.HashMap<String, int[]>();
            for (int r = 0; r < rows; r++) {
                java.util.Map<String, int[]> next = new java.util.HashMap<String, int[]>();
                for (int c0 = 0; c0 < cols;) {
                    int t = type(minX + c0 * CELL + CELL / 2, r * CELL + CELL / 2);
                    int c1 = c0 + 1;
                    while (c1 < cols && type(minX + c1 * CELL + CELL / 2, r * CELL + CELL / 2) == t)
                        c1++;
                    if (t != GROUND) {
                        // A run extends the open rectangle only when it has the same start column,
                        // end column and type as a run on the row just above; any difference
                        // starts a new rectangle.
                        String key = c0 + "," + c1 + "," + t;
                        int[] rect = open.get(key);
                        if (rect == null) {
                            rect = new int[] {minX + c0 * CELL, r * CELL, minX + c1 * CELL, 0, t};
                            rects.add(rect);
                        }
                        // The rectangle's lower z edge follows the last row that matched.
                        rect[3] = (r + 1) * CELL;
                        next.put(key, rect);
                    }
                    c0 = c1;
                }
                // Only the previous row's runs stay open, so a rectangle broken by one row can
                // never be continued below it.
                open = next;
            }

            // Each name has a u16 length before it and names the tree.spr and bush.spr sprites
            // whose positions follow later.
            out.u16(4);
            out.ascii("tree");
            out.u16(4);
            out.ascii("bush");
            // The palette is written in this fixed order, matching the constants above.
            for (int colour : new int[] {TEE, SAND, HOLE, TREES, WATER, GROUND, ROUGH, FAIRWAY, GREEN, EDGE})
                out.u24(colour);
            out.u16(minX);
            out.u16(0);
            out.u16(maxX);
            out.u16(maxZ);
            // The green's slope, whole yards along x and z; the tee.
            point(feature % 3 == 1 ? 1 : 0, feature % 3 == 2 ? 1 : 0);
            // Off the tee box's diagonal: a point on a triangle's edge has no terrain.
            point(TEE_X, TEE_Z - 2);
            // Four corners per rectangle, in order around it, so rectangle i uses vertices
            // 4i..4i+3.
            out.u16(rects.size() * 4);
            for (int[] q : rects) {
                point(q[0], q[1]);
                point(q[2], q[1]);
                point(q[2], q[3]);
                point(q[0], q[3]);
            }
            out.u16(rects.size() * 2);
            for (int i = 0; i < rects.size(); i++) {
                out.u16(2);
                out.u24(rects.get(i)[4]);
                int v = i * 4;
                out.u16(v);
                out.u16(v + 1);
                out.u16(v + 2);
                // The two triangles share the diagonal from v to v+2.
                out.u16(v);
                out.u16(v + 2);
                out.u16(v + 3);
            }
            out.u16(0);

            java.util.List<int[]> trees = new java.util.ArrayList<int[]>();
            // Pairs of trees 75 yards either side of the line every 40 yards; with holeZ 380, z
            // runs from 70 to 390, giving 9 pairs, or 18 trees.
            for (int z = 70; z < holeZ + 30; z += 40) {
                trees.add(new int[] {centre(z) - 75, z});
                trees.add(new int[] {centre(z) + 75, z});
            }
            java.util.List<int[]> bushes = new java.util.ArrayList<int[]>();
            // Bushes 33 yards off the line, changing sides every 90 yards; with holeZ 380 they
            // stand at z 130, 220 and 310.
            for (int z = 130, side = 1; z < holeZ - 40; z += 90, side = -side)
                bushes.add(new int[] {centre(z) + side * 33, z});
            // The total is written first, and the two position lists that follow it hold trees
            // first, then bushes.
            out.u16(trees.size() + bushes.size());
            // Hole positions: normal, and one each for advanced and pro; none on the diagonal of
            // the green's rectangle.
            points(new int[][] {{holeX - 2, holeZ + 3}, {holeX + 6, holeZ - 4}, {holeX - 8, holeZ + 7}});
            points(trees.toArray(new int[0][]));
            points(bushes.toArray(new int[0][]));
            // Drop points after water, short of it on the line of play.
            if (feature == 2)
                points(new int[][] {{centre(waterZ - 15), waterZ - 15}});
            else if (feature == 5 && par != 3)
                points(new int[][] {{holeX + 25, holeZ - 35}});
            else
                out.u16(0);
            // A hole that bends is aimed at its corner from the tee.
            if (bend != 0)
                points(new int[][] {{TEE_X, TEE_Z + (par == 5 ? 260 : 220)}});
            else
                out.u16(0);
            return out.toByteArray();
        }
    }
}
