/*
 * Drives the download list activity and the file viewer with the same intent actions the browser
 * sends. The file helper creates files of a chosen size and age in the app's download folder under
 * external storage, and start launches the list and lays out its rows. Then each test reads the
 * rows or clicks them and checks the started intents, the toasts and the files left on disk. Files
 * must be created before start, or across a pause and resume, because the list reads the folder
 * only when it is started or resumed.
 */
package dr.android.ez.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The download list and the file viewer, started by the intents that the app sends them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * A fixed instant in epoch milliseconds, so the file times and the formatted date in the rows
     * are the same on every run.
     */
    static final long NOW = 1_700_000_000_000L;

    ActivityController<DownloadActivity> controller;
    DownloadActivity activity;
    ListView list;

    /**
     * Creates a file of exactly size bytes by setting the length of an empty RandomAccessFile,
     * then dates it minutesAgo minutes before NOW; for example, 10 minutes gives NOW - 600000 ms.
     */
    File file(String name, long size, long minutesAgo) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "ezBrowser/download");
        // The folder may not exist yet on a fresh Robolectric storage, so it is created on each
        // call.
        folder.mkdirs();
        File file = new File(folder, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        file.setLastModified(NOW - minutesAgo * 60_000);
        return file;
    }

    void start() {
        // Uses the EZDOWN action that the main activity sends, and setup runs the activity through
        // create, start and resume.
        controller = Robolectric.buildActivity(DownloadActivity.class, new Intent("android.intent.action.EZDOWN")).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.download_list);
        // A Robolectric ListView has no child rows until populateItems builds them from the
        // adapter, so row() would find nothing without it.
        shadowOf(list).populateItems();
    }

    /**
     * Reads the text of view id inside the row at position; it needs populateItems to have run
     * since the last change.
     */
    String row(int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Runs the tasks posted to the main looper, such as work scheduled by dialog clicks.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsTheDownloadedFilesNewestFirst() throws Exception {
        file("old.txt", 2048, 10);
        // 1572864 bytes is 1.5 × 1048576, so the row is expected to read 1.50MB, while 2048 bytes
        // reads 2.00KB.
        file("new.bin", 1572864, 1);
        File empty = file("empty.html", 0, 5);
        start();
        // Three files are created but only two are listed: the zero-byte file is expected to be
        // deleted instead of shown.
        assertEquals(2, list.getChildCount());
        assertEquals("new.bin", row(0, R.id.list_file_name));
        assertEquals("1.50MB", row(0, R.id.list_file_size));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(NOW - 60_000)), row(0, R.id.list_file_date));
        assertEquals("old.txt", row(1, R.id.list_file_name));
        assertEquals("2.00KB", row(1, R.id.list_file_size));
        assertFalse(empty.exists());

        // A file added while paused must appear after resume, so the list is expected to reread
        // the folder in onResume.
        controller.pause();
        file("newest.txt", 10, 0);
        controller.resume();
        shadowOf(list).populateItems();
        assertEquals("newest.txt", row(0, R.id.list_file_name));

        // The action bar's home item is expected to finish the activity.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listedFilesOpenByTheirType() throws Exception {
        File page = file("page.html", 10, 3);
        File picture = file("picture.png", 10, 2);
        file("data.qqq", 10, 1);
        start();
        // Newest first, the rows are data.qqq (1 min), picture.png (2 min), page.html (3 min), so
        // position 2 is the HTML page.
        shadowOf(list).performItemClick(2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.EZDOWNFILE", intent.getAction());
        assertEquals(Uri.fromFile(page), intent.getData());
        // Resolves the intent through the package manager to show that the manifest routes
        // EZDOWNFILE to FileViewer.
        assertEquals(FileViewer.class.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        shadowOf(list).performItemClick(1);
        intent = shadowOf(activity).getNextStartedActivity();
        // An image is expected to go to any viewer by MIME type, not to the app's own viewer.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("image/png", intent.getType());
        assertEquals(Uri.fromFile(picture), intent.getData());

        shadowOf(list).performItemClick(0);
        // The unknown extension .qqq starts nothing and gives a toast instead.
        assertEquals(activity.getString(R.string.notice_open_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuDeletesAListedFile() throws Exception {
        File doomed = file("doomed.txt", 10, 1);
        file("kept.txt", 10, 1);
        start();
        // Both files have the same age, so their order is not fixed; the test finds the doomed row
        // by name instead of assuming it.
        int doomedRow = row(0, R.id.list_file_name).equals("doomed.txt") ? 0 : 1;
        assertEquals("kept.txt", row(1 - doomedRow, R.id.list_file_name));
        list.getChildAt(doomedRow).performLongClick();
        // Item 0 of the long-press menu is delete; idle runs the deletion before the file and
        // toast are checked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertFalse(doomed.exists());
        assertEquals(activity.getString(R.string.notice_delete_file), ShadowToast.getTextOfLatestToast());
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        assertEquals("kept.txt", row(0, R.id.list_file_name));
    }

    @Test
    public void fileViewerShowsTheFileAndKeepsThePageOnRecreation() throws Exception {
        // Opens the viewer directly with the file URI, as the list does for an HTML file.
        Intent intent = new Intent("android.intent.action.EZDOWNFILE", Uri.fromFile(file("page.html", 10, 1)));
        ActivityController<FileViewer> viewer = Robolectric.buildActivity(FileViewer.class, intent).setup();
        WebView web = viewer.get().findViewById(R.id.my_file_webview);
        assertEquals(intent.getDataString(), shadowOf(web).getLastLoadedUrl());

        // A JavaScript alert is expected to be handled by showing a dialog with the page's
        // message, which the neutral button dismisses.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, intent.getDataString(), "note", new JsResult(result -> { })));
        assertEquals("note", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // A link followed inside the viewer must be loaded there and kept across recreate, so the
        // recreated viewer loads the new URL, not the intent's.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///sdcard/other.html");
        viewer.recreate();
        web = viewer.get().findViewById(R.id.my_file_webview);
        assertEquals("file:///sdcard/other.html", shadowOf(web).getLastLoadedUrl());

        // The delete button is expected to finish the viewer.
        viewer.get().findViewById(R.id.fileviewer_del_btn).performClick();
        assertTrue(viewer.get().isFinishing());
    }
}
