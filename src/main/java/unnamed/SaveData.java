/*
 * Keeps the sound and music switches and 16 bytes of level progress as records 1, 2 and 3 of the
 * "options" store. The ten high scores go to a separate "hiscores" store as 20 records, a name
 * then its score as decimal text. These record IDs rely on records added to an empty store being
 * numbered 1, 2, 3 and so on, which is why both save methods add records in a fixed order the
 * first time and overwrite them by ID after that.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData {

    private static SaveData instance = new SaveData();

    // settings
    public boolean soundOn = true;
    public boolean musicOn = true;
    /**
     * Each game loads into the shared instance, so load and save act on one state.
     */
    public byte[] levelProgress = new byte[16];

    private SaveData() {
        // initialize level progress: entries 0, 4, 8 and 12 are marked as reached
        for (int i = 0; i < 16; ++i) {
            levelProgress[i] = 0;
        }
        levelProgress[0] = 1;
        levelProgress[4] = 1;
        levelProgress[8] = 1;
        levelProgress[12] = 1;
    }

    public static SaveData getInstance() {
        return instance;
    }

    public void load() {
        // Opening with create set to true makes the store if it is missing, so a first run sees
        // zero records.
        try {
            RecordStore options = RecordStore.openRecordStore("options", true);
            if (0 != options.getNumRecords()) {
                try {
                    // A sound or music record that cannot be read turns that setting off rather
                    // than keeping the default of on.
                    soundOn = (0 != options.getRecord(1)[0]);
                } catch (Exception e) {
                    soundOn = false;
                }
                try {
                    musicOn = (0 != options.getRecord(2)[0]);
                } catch (Exception e) {
                    musicOn = false;
                }
                try {
                    // The stored array replaces the default outright, so earlier marks are lost.
                    levelProgress = options.getRecord(3);
                } catch (Exception e) {
                }
                options.closeRecordStore();
            } else {
                options.closeRecordStore();
                // An empty store is filled with the current defaults so later saves can overwrite
                // the records by ID.
                save();
            }
        } catch (RecordStoreException rse) {
            save();
        }
    }

    public void save() {
        RecordStore optionsData = null;
        try {
            optionsData = RecordStore.openRecordStore("options", true);
            byte[] buffer = new byte[1];
            if (0 != optionsData.getNumRecords()) {
                buffer[0] = (byte) (soundOn ? 1 : 0);
                optionsData.setRecord(1, buffer, 0, buffer.length);
                buffer[0] = (byte) (musicOn ? 1 : 0);
                optionsData.setRecord(2, buffer, 0, buffer.length);
                // Writes exactly 16 bytes, so levelProgress must have at least 16 entries.
                optionsData.setRecord(3, levelProgress, 0, 16);
            } else {
                buffer[0] = (byte) (soundOn ? 1 : 0);
                optionsData.addRecord(buffer, 0, buffer.length);
                buffer[0] = (byte) (musicOn ? 1 : 0);
                optionsData.addRecord(buffer, 0, buffer.length);
                optionsData.addRecord(levelProgress, 0, 16);
            }
        } catch (RecordStoreException rse) {            
        } finally {
            close(optionsData);
        }
    }

    /**
     * Both arrays need at least ten entries; when the store is empty, they are left as the caller
     * filled them.
     */
    public void loadHiscores(String[] names, int[] nums) {
        RecordStore hsData = null;
        try {
            hsData = RecordStore.openRecordStore("hiscores", true);
            if (0 != hsData.getNumRecords()) {
                int idx = 0;
                for (int i = 0; i < 10; ++i) {
                    // Entry i maps to records 2i+1 and 2i+2; for example, entry 3 is records 7 and
                    // 8.
                    idx = 2 * i + 1;
                    byte[] nameBytes = hsData.getRecord(idx);
                    names[i] = new String(nameBytes);
                    byte[] scoreBytes = hsData.getRecord(idx + 1);
                    nums[i] = Integer.parseInt(new String(scoreBytes));
                }
            }
        } catch (RecordStoreException rse) {
        } finally {
            close(hsData);
        }
    }

    public void saveHiscores(String[] names, int[] nums) {
        RecordStore hsData = null;
        try {
            hsData = RecordStore.openRecordStore("hiscores", true);
            if (0 != hsData.getNumRecords()) {
                int idx = 0;
                for (int j = 0; j < 10; ++j) {
                    idx = 2 * j + 1;
                    // Every name must be non-null, since getBytes is called on each one.
                    byte[] nameBytes = names[j].getBytes();
                    hsData.setRecord(idx, nameBytes, 0, nameBytes.length);
                    byte[] scoreBytes = String.valueOf(nums[j]).getBytes();
                    hsData.setRecord(idx + 1, scoreBytes, 0, scoreBytes.length);
                }
            } else {
                for (int j = 0; j < 10; ++j) {
                    byte[] nameBytes = names[j].getBytes();
                    hsData.addRecord(nameBytes, 0, nameBytes.length);
                    byte[] scoreBytes = String.valueOf(nums[j]).getBytes();
                    hsData.addRecord(scoreBytes, 0, scoreBytes.length);
                }
            }
        } catch (RecordStoreException rse) {
        } finally {
            close(hsData);
        }
    }

    /** Closes a store that was opened, also when a read or write in it failed. */
    private static void close(RecordStore store) {
        if (null != store) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
        }
    }
}
