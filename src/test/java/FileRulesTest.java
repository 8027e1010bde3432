/*
 * Checks the StartupCanvas readers against menu.dat and bckhrn.dat, read as plain classpath
 * resources, and checks the unpacking of packed blocks on small hand-made arrays. It also checks
 * the rank that ScoreEntry.insertScore gives a new entry in one high-score table. The headless
 * emulator is started once for the class, before any test, with TrialHost as the class named last.
 * The score test rebuilds ScoreEntry.table with initTable itself and reads one table through a
 * kept reference, so every insert shows in rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The readers the start rests on, on the game's own files, and the high-score ranking. */
public class FileRulesTest {
    @BeforeClass
    public static void emulator() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TrialHost"});
    }

    static byte[] resource(String name) throws Exception {
        // getResourceAsStream returns null for a missing resource, and the first read then throws
        // NullPointerException.
        InputStream in = FileRulesTest.class.getResourceAsStream("/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
            out.write(b);
        return out.toByteArray();
    }

    @Test
    public void archiveEntriesRunToTheNextStartAndTheLastToTheEnd() throws Exception {
        byte[] menu = resource("menu.dat");
        int[] range = new int[2];
        // Entry 10 is the last in menu.dat. Its size is both returned and stored in range[1], and
        // its start in range[0] plus that size must reach the file's end.
        int size = StartupCanvas.locateEntry(menu, 10, range);
        assertEquals(size, range[1]);
        assertEquals(menu.length, range[0] + range[1]);
        // Block 0 is checked only by its first two bytes.
        byte[] first = StartupCanvas.extractBlock(menu, 0);
        assertEquals((byte) 0x89, first[0]);
        assertEquals('P', first[1]);
        // Past the count nothing is found and the block is empty.
        assertEquals(-1, StartupCanvas.locateEntry(menu, 11, new int[2]));
        assertEquals(0, StartupCanvas.extractBlock(menu, 11).length);

        byte[] course = resource("bckhrn.dat");
        // Block 0 of the course file begins with the value 18, and block 18 is read next.
        assertEquals(18, StartupCanvas.extractBlock(course, 0)[0]);
        // Hole 18 is a packed block that opens with its first sprite file's name.
        byte[] hole = StartupCanvas.unpackData(StartupCanvas.extractBlock(course, 18));
        // The name is read as Latin-1 from offset 2, after two leading bytes.
        assertEquals("tree", new String(hole, 2, 4, "ISO-8859-1"));
    }

    @Test
    public void packedBlockIsAPrefixThenRunsSharingAFill() {
        byte[] packed = {6, 0, 2, 0, 'a', 'b', 2, 0, 'c', 'd'};
        // The first byte, 6, matches the length of the expected output, which is built from the
        // eight bytes that follow.
        assertArrayEquals(new byte[] {'a', 'b', 'c', 0, 'd', 0}, StartupCanvas.unpackData(packed));
        // A block whose stream ends early comes back partly filled.
        byte[] cut = {4, 0, 1, 0, 'a'};
        // The declared length is 4 but only one data byte follows, so the last three bytes stay
        // zero.
        assertArrayEquals(new byte[] {'a', 0, 0, 0}, StartupCanvas.unpackData(cut));
    }

    static ScoreEntry entry(int strokes, int points) {
        ScoreEntry e = new ScoreEntry();
        // The name joins both numbers, so rows whose stats match can still be told apart in a
        // failure message.
        e.name = "p" + strokes + "/" + points;
        e.stats[0] = strokes;
        e.stats[1] = points;
        return e;
    }

    @Test
    public void insertScoreRanksByStrokesThenPointsAndTiesGoBelow() {
        // Golf.strings is given StartupCanvas.strings before initTable is called.
        Golf.strings = StartupCanvas.strings;
        ScoreEntry.initTable();
        ScoreEntry[] rows = ScoreEntry.table[1][2];
        // Defaults are 78, 80, ... 96 strokes.
        assertEquals(1, ScoreEntry.insertScore(entry(70, 0), 1, 2));
        // Every default moves down one row and the last, 96, falls off, so row 9 now holds 94.
        assertEquals(96 - 2, rows[9].stats[0]);
        // Same strokes as row 3 (82) with more points ranks above it.
        assertEquals(4, ScoreEntry.insertScore(entry(82, 5000), 1, 2));
        // An exact tie goes below the row it ties.
        ScoreEntry tie = new ScoreEntry();
        tie.copyFrom(rows[1]);
        // A copy of the row at rank 2 ties it exactly and is placed directly below it, at rank 3.
        assertEquals(3, ScoreEntry.insertScore(tie, 1, 2));
        // 120 strokes is worse than all ten rows, so 0 is returned.
        assertEquals(0, ScoreEntry.insertScore(entry(120, 0), 1, 2));
        // Inserts into table[1][2] leave table[0][2] at its first default of 78.
        assertTrue(ScoreEntry.table[0][2][0].stats[0] == 78);
    }
}
