/*
 * Stand-in for the trial-on-launches billing library, which no package registry serves. It is
 * not the library itself: it keeps only the two members that Golf.startApp calls and answers
 * unpaid, so the trial stays in force. Launches are counted in a record store of its own; once
 * LAUNCHES launches have been let through, expirationOnLaunches answers true and the game does
 * not start. No start option, setting, property or date changes that.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TrialOnLaunches {
    /** Number of launches the trial allows. */
    public static final int LAUNCHES = 10;

    private static final String STORE = "trial-launches";

    private TrialOnLaunches() {
    }

    /** True when the trial's launches are used up: the caller must not start. */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        return readCount() >= LAUNCHES;
    }

    /** Counts the launch that expirationOnLaunches let through. */
    public static void setIsCheckedExpiration() {
        writeCount(readCount() + 1);
    }

    private static int readCount() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() == 0)
                    return 0;
                byte[] data = store.getRecord(store.getNextRecordID() - 1);
                return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // An unreadable count is taken as used up: the trial stays in force.
            return LAUNCHES;
        }
    }

    private static void writeCount(int count) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] data = { (byte) (count >> 8), (byte) count };
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, 2);
            else
                store.setRecord(store.getNextRecordID() - 1, data, 0, 2);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
