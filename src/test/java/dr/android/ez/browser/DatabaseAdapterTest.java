/*
 * Checks that the bookmark table survives closing and reopening the adapter on Robolectric's
 * application context. Each step writes through one adapter, reopens, and reads through a fresh
 * one, so every assertion reads what was stored rather than an in-memory copy.
 */
package dr.android.ez.browser;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {
    /**
     * Closes the old adapter, if any, before opening a new one, so two adapters never hold the
     * database at once; passing null opens the first.
     */
    DatabaseAdapter reopen(DatabaseAdapter db) {
        if (db != null) {
            db.close();
        }
        DatabaseAdapter opened = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        opened.open();
        return opened;
    }

    @Test
    public void bookmarksAreKeptAcrossReopening() {
        DatabaseAdapter db = reopen(null);
        db.addBookmark("1", "One", "http://example.org/1");
        db.addBookmark("1", "Two", "http://example.org/2");
        // Reopening here means the searches below see only what was written before the close.
        db = reopen(db);
        assertEquals("http://example.org/1", db.searchBookmark("http://example.org/1"));
        // A URL that was never added is expected to give an empty string, not null.
        assertEquals("", db.searchBookmark("http://example.org/3"));

        Cursor c = db.fetchAllBookmarks();
        c.moveToFirst();
        // The bookmark added second comes back first, so the list is expected newest first; the
        // ids are read in that order.
        assertEquals("Two", c.getString(DatabaseAdapter.NAME_INDEX));
        String twoId = c.getString(DatabaseAdapter.ID_INDEX);
        c.moveToNext();
        String oneId = c.getString(DatabaseAdapter.ID_INDEX);
        c.close();

        // Rewrites the first bookmark and deletes the second, then reopens, so exactly one row
        // with the new name and URL must remain.
        db.updateBookmark(oneId, "1", "Three", "http://example.org/3");
        db.deleteBookmark(twoId);
        db = reopen(db);
        c = db.fetchAllBookmarks();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Three", c.getString(DatabaseAdapter.NAME_INDEX));
        assertEquals("http://example.org/3", c.getString(DatabaseAdapter.URL_INDEX));
        c.close();
        db.close();
    }
}
