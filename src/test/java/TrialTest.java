/*
 * Tests the launch-count trial from outside the game: ten counted launches turn
 * expirationOnLaunches from false to true, and Golf.startApp then leaves Golf.instance and
 * GameScreen.startupCanvas null.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fourthpass.billing.midp.TrialOnLaunches;
import org.junit.Test;

/** Job 2: once the trial's launches are used up, startApp returns and the game never starts. */
public class TrialTest {
    @Test
    public void expiredTrialDoesNotStartTheGame() throws Exception {
        // The emulator must be running before the trial code opens its record store; the next
        // assertion needs the count to start below LAUNCHES.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TrialHost"});
        Golf golf = new Golf();
        assertFalse(TrialOnLaunches.expirationOnLaunches(golf));
        // Each call stores the count plus one, so LAUNCHES calls take a count of 0 to exactly the
        // threshold.
        for (int i = 0; i < TrialOnLaunches.LAUNCHES; i++)
            TrialOnLaunches.setIsCheckedExpiration();
        assertTrue(TrialOnLaunches.expirationOnLaunches(golf));

        golf.startApp();
        assertNull(Golf.instance);
        assertNull(GameScreen.startupCanvas);
    }
}
