/*
 * Saves and loads a single string, such as the token, in record 1 of a named record store that is
 * created on first use. The store is opened and closed on every call. On load, any failure, an
 * empty store or an empty record gives null. On save, failures are ignored.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/* Keeps one string in the first record of a record store. */
public final class TokenStore {
    private static final String STORE_NAME = "keyagain-midp1";

    public static String load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // An empty store means nothing was saved yet.
            if (store.getNumRecords() == 0) {
                return null;
            }
            byte[] data = store.getRecord(1);
            // save writes null as zero bytes, which reads back as null here.
            return data == null || data.length == 0 ? null : AsciiEncoder.decode(data);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    public static void save(String key) {
        RecordStore store = null;
        try {
            // The string is encoded before opening the store, so an encoding failure is caught
            // before the store is touched.
            byte[] data = key == null ? new byte[0] : AsciiEncoder.encode(key);
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                // The first save creates the record, which load then reads as ID 1.
                store.addRecord(data, 0, data.length);
            } else {
                // Later saves overwrite record 1, so the store never holds more than one record.
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ignored) {
            /* best effort; failures are ignored. */
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                // A failure while closing is ignored, so it never hides the value returned by load
                // or the result of save.
                store.closeRecordStore();
            } catch (RecordStoreException ignored) {
            }
        }
    }
}
