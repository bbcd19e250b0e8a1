/*
 * Loads the player's progress once, when a Progress is built, and writes it back each time save is
 * called. Both directions use a single record in the "progress" store, with six fields in a fixed
 * order. Any exception is printed and swallowed, so the game runs on with whatever values it has.
 * A store that has no record keeps the field defaults: tutorial on, and zero stars, level and
 * scores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/** The player's progress, kept in the record store between runs. Index 0 is this game. */
public final class Progress {
    public static final String STORE = "progress";
    /** On until the tutorial is done; a first run has no record and starts with it. */
    public boolean tutorialActive = true;
    /**
     * Each array holds one slot, index 0, for this game.
     */
    public int[] stars = new int[1];
    public int unlockedLevel;
    public boolean[] seenFirst = new boolean[1];
    /** [0][0] the best normal round, [0][1] the best challenge round. */
    public int[][] bestScores = new int[1][2];

    public Progress() {
        try {
            // The store is created if it is absent, so a first run finds no record and the
            // defaults stand.
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                // The fields are read in the same order that save writes them. A change to either
                // order must be made to both, or the record will be misread.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                tutorialActive = in.readBoolean();
                stars[0] = in.readInt();
                unlockedLevel = in.readInt();
                seenFirst[0] = in.readBoolean();
                bestScores[0][0] = in.readInt();
                bestScores[0][1] = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception error) {
            // If a read fails partway, the fields read before it keep their loaded values and the
            // rest keep their defaults.
            error.printStackTrace();
        }
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(tutorialActive);
            out.writeInt(stars[0]);
            out.writeInt(unlockedLevel);
            out.writeBoolean(seenFirst[0]);
            out.writeInt(bestScores[0][0]);
            out.writeInt(bestScores[0][1]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Progress lives only in record 1, which is overwritten when present; otherwise it is
            // added as the new store's first record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
