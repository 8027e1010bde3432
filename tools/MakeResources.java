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
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        // Splash screens and the main menu header. The canvas is 176 pixels wide.
        write("monternet.png", png(176, 176, 0xFFFFFF));
        write("netwalk.png", png(100, 40, 0x2A9E));
        write("infusio.png", png(100, 40, 0xAD0000));
        write("intro.png", png(176, 120, 0x3B7A2A));
        write("mainmenu_header.png", png(176, 20, 0x0DA706));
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
        byte[][] sounds = new byte[6][];
        for (int i = 0; i < sounds.length; i++)
            sounds[i] = silentWav(800);
        write("sound.dat", archive(sounds));

        // Sine of 0..90 whole degrees in 12-bit fixed point, as MathUtil.sin reads it.
        int[] sines = new int[91];
        for (int a = 0; a <= 90; a++)
            sines[a] = (int) Math.round(Math.sin(Math.toRadians(a)) * 4096);
        write("sintable.bin", shorts(sines));

        // Per club level: launch power and launch angle in degrees from the vertical (placeBall
        // puts the cosine on the up axis). Distance grows along Round.nextLevel's order from the
        // putter: 13, 9, 8, 0, 1 .. 7, 10, 11, 12. The angle also scales backspin on the green.
        int[][] clubs = {
            {64, 54}, {68, 57}, {72, 60}, {76, 63}, {80, 66}, {83, 68}, {86, 70}, {89, 72},
            {57, 50}, {48, 45}, {92, 74}, {96, 76}, {100, 78}, {14, 90}};
        // Full-power distance in yards of each level on a flat fairway, as the flight of
        // ShotController.stepPhysics carries and rolls the launch above; Round.chooseLevel picks
        // by it.
        int[] distances = {151, 167, 180, 193, 208, 219, 223, 230, 125, 97, 235, 239, 251, 21};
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
        write("exciter_1.bin", bytes(frames(JUMP_FRAMES, FIGURE_W)));
        write("exciter_2.bin", bytes(frames(FLIP_FRAMES, FIGURE_W)));

        for (int c = 0; c < COURSES.length; c++)
            write(COURSES[c], course(PARS[c]));
    }

    static final String[] COURSES = {"bckhrn.dat", "crmsn.dat", "srt.dat", "blstn.dat"};
    /** One par per hole; the first course totals 71, the others 72. */
    static final int[][] PARS = {
        {4, 4, 3, 5, 4, 4, 3, 4, 4, 4, 3, 4, 5, 4, 4, 3, 4, 5},
        {4, 4, 3, 5, 4, 4, 3, 4, 5, 4, 3, 4, 5, 4, 4, 3, 4, 5},
        {5, 4, 4, 3, 4, 4, 5, 3, 4, 4, 4, 3, 5, 4, 3, 4, 4, 5},
        {4, 3, 4, 5, 4, 3, 4, 4, 5, 4, 5, 3, 4, 4, 4, 3, 5, 4}};

    /** The golfer's strips: frames of one width, side by side. */
    static final int FIGURE_W = 40;
    static final int IDLE_FRAMES = 8;
    static final int HIT_FRAMES = 12;
    static final int PUTTER_FRAMES = 15;
    static final int JUMP_FRAMES = 1;
    static final int FLIP_FRAMES = 2;

    static int[] frames(int count, int width) {
        int[] table = new int[count * 3];
        for (int i = 0; i < count; i++) {
            table[i * 3] = i * width;
            table[i * 3 + 1] = width;
        }
        return table;
    }

    /** Block 0 of a course file: hole count, an unused word, one par per hole. */
    static byte[] course(int[] pars) {
        Out b = new Out();
        b.u16(pars.length);
        b.u16(0);
        for (int p : pars)
            b.u16(p);
        return archive(new byte[][] {b.toByteArray()});
    }

    /** u16 unused, u16 count, one u16 start per entry, then the entries; little-endian. */
    static byte[] archive(byte[][] entries) {
        Out b = new Out();
        b.u16(0);
        b.u16(entries.length);
        int start = 4 + 2 * entries.length;
        for (byte[] e : entries) {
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
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    /** 8 kHz, 8-bit mono PCM, every sample at the silent midpoint. */
    static byte[] silentWav(int samples) {
        Out b = new Out();
        b.ascii("RIFF");
        b.u32(36 + samples);
        b.ascii("WAVEfmt ");
        b.u32(16);
        b.u16(1);
        b.u16(1);
        b.u32(8000);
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
            write(v & 0xFF);
            write((v >> 8) & 0xFF);
        }

        void u32(int v) {
            u16(v & 0xFFFF);
            u16(v >>> 16);
        }

        /** readUInt24: three u16 words, 0xRRGGBB as RR, GG, BB. */
        void u24(int rgb) {
            u16((rgb >> 16) & 0xFF);
            u16((rgb >> 8) & 0xFF);
            u16(rgb & 0xFF);
        }

        void ascii(String s) {
            for (int i = 0; i < s.length(); i++)
                write(s.charAt(i));
        }
    }
}
