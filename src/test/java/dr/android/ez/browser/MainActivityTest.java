/*
 * Drives MainActivity through its controls, the WebView's clients and its download and permission
 * callbacks, the way a user and Android would. Robolectric's WebView loads nothing, so pageLoads
 * plays the engine's part, adding the last requested URL to history and calling the client's start
 * and finish callbacks. Clicks, keys and drawer moves are followed by idling the main looper so
 * work the activity posts has run before an assertion. Downloads use the LegacyDownloadManager
 * shadows, so a test fills the request's file, MIME type and status itself before sending the
 * completion broadcast. Each test builds a fresh activity with start before using any helper.
 */
package dr.android.ez.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity's jobs, each done as a user does it on the started activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LegacyDownloadManager.class, LegacyDownloadManager.LegacyRequest.class, LegacyDownloadManager.LegacyEnvironment.class})
public class MainActivityTest {
    // The page the WebView is expected to load when the home page is shown.
    static final String WELCOME = "file:///android_asset/welcome.html";
    // The address the user sees for the welcome page; the address bar and home field show this,
    // and typing it loads WELCOME.
    static final String HOME = "http://local/welcome.html";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    void start(Intent intent) {
        // Setup runs create, start and resume, so the activity has loaded its first page before a
        // test looks.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Later helpers and tests reach the WebView through this field, so start must run first.
        web = activity.findViewById(R.id.mywebview);
    }

    void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    ShadowWebView webShadow() {
        return shadowOf(web);
    }

    /** What a device's engine tells the client when the page that was last asked for loads. */
    void pageLoads() {
        // Reads the last requested URL, which is what a device would be loading now.
        String url = webShadow().getLastLoadedUrl();
        // Pushing to history is what makes goBack, goForward and the navigation buttons see the
        // page; loadUrl alone does not.
        webShadow().pushEntryToHistory(url);
        webShadow().getWebViewClient().onPageStarted(web, url, null);
        webShadow().getWebViewClient().onPageFinished(web, url);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idles after the click because the activity may post the click's effect, such as a toast
        // or a dialog, to the main looper.
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Sets the text directly, with no key events, so only an Enter key or the go item loads it.
    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void key(View view, int keyCode) {
        // Sends only the key-down event, which is where the activity is expected to act on Enter
        // and Back.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    void openDrawer() {
        // Opens without animation so the drawer is open at once, before the button inside it is
        // clicked.
        drawer().openDrawer(GravityCompat.START, false);
        idle();
    }

    /** Lets the drawer's slide run its frames, as a device's renderer drives them. */
    boolean drawerClosed() {
        // 30 frames of 20 ms give the close animation 600 ms of looper time, with computeScroll
        // advancing the slide on each frame; the result is checked only after all frames.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer().computeScroll();
        }
        return !drawer().isDrawerOpen(GravityCompat.START);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void startShowsTheWelcomePage() {
        start();
        // The home page is shown as HOME in both the address bar and the drawer's home field,
        // while the WebView loads the asset.
        assertEquals(WELCOME, webShadow().getLastLoadedUrl());
        assertEquals(HOME, text(R.id.myurl));
        assertEquals(HOME, text(R.id.home_url));
    }

    @Test
    public void startLoadsTheSavedHomePageOrTheViewIntentsUrl() {
        // Writes the saved home page before start, because the activity reads it while it is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences("PreferencesEx", 0)
                .edit().putString("homeUrl", "http://example.org/home").commit();
        start();
        assertEquals("http://example.org/home", webShadow().getLastLoadedUrl());
        assertEquals("http://example.org/home", text(R.id.myurl));
        // Destroys the first activity so the second start is a separate launch with the VIEW
        // intent.
        controller.pause().stop().destroy();

        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/linked")));
        assertEquals("https://example.org/linked", webShadow().getLastLoadedUrl());
        pageLoads();
        // The address bar takes a linked URL only after the page loads, so pageLoads must run
        // before it is read.
        assertEquals("https://example.org/linked", text(R.id.myurl));
    }

    @Test
    public void typedAddressLoadsOnEnterOrGo() {
        start();
        type(R.id.myurl, "example.org/a");
        key(activity.findViewById(R.id.myurl), KeyEvent.KEYCODE_ENTER);
        assertEquals("http://example.org/a", webShadow().getLastLoadedUrl());

        type(R.id.myurl, "https://example.org/b");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.mygo_url));
        assertEquals("https://example.org/b", webShadow().getLastLoadedUrl());

        // local/welcome.html becomes HOME after the scheme is added, and HOME is mapped to the
        // welcome asset; typing HOME itself must map the same way.
        type(R.id.myurl, "local/welcome.html");
        key(activity.findViewById(R.id.myurl), KeyEvent.KEYCODE_ENTER);
        assertEquals(WELCOME, webShadow().getLastLoadedUrl());
        type(R.id.myurl, HOME);
        shadowOf(activity).clickMenuItem(R.id.mygo_url);
        assertEquals(WELCOME, webShadow().getLastLoadedUrl());
    }

    @Test
    public void navigationButtonsFollowTheHistory() {
        start();
        // After the first page only one history entry exists, so the previous button must stay
        // hidden.
        pageLoads();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nav_previous).getVisibility());
        web.loadUrl("http://example.org/2");
        pageLoads();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_previous).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nav_forward).getVisibility());
        // Once onPageFinished has run, the progress bar is expected to be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // click() idles, so the button's goBack has acted before the URL is checked.
        click(R.id.nav_previous);
        assertEquals(WELCOME, web.getUrl());
        click(R.id.nav_forward);
        assertEquals("http://example.org/2", web.getUrl());
    }

    @Test
    public void progressBarFollowsTheEngine() throws Exception {
        start();
        ProgressBar bar = activity.findViewById(R.id.progress);
        webShadow().getWebChromeClient().onProgressChanged(web, 60);
        // The bar is not required to hold 60 at once, so the loop sleeps 20 ms and idles until it
        // does, giving up after 100 tries, about 2 seconds.
        for (int i = 0; i < 100 && bar.getProgress() != 60; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(60, bar.getProgress());
    }

    @Test
    public void backKeyGoesBackOrFinishesOnTheSecondPress() {
        start();
        pageLoads();
        web.loadUrl("http://example.org/2");
        pageLoads();
        View focus = activity.getWindow().getDecorView();
        // With a page behind the current one, Back is expected to go back rather than finish.
        key(focus, KeyEvent.KEYCODE_BACK);
        assertEquals(WELCOME, web.getUrl());
        assertFalse(activity.isFinishing());

        // With no history left, the first Back only shows the exit notice; a second Back soon
        // after is needed to finish.
        key(focus, KeyEvent.KEYCODE_BACK);
        assertEquals(string(R.string.sign_check_end), toast());
        assertFalse(activity.isFinishing());
        // Letting 2 seconds of looper time pass means the next Back counts again as a first press,
        // so it shows the notice and does not finish; the immediate fourth press then finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        key(focus, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isFinishing());
        key(focus, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLinksStayInTheWebViewAndOtherSchemesStartActivities() {
        start();
        // Returning true means the activity handles the URL itself, here by loading it in the same
        // WebView.
        assertTrue(webShadow().getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/link"));
        assertEquals("https://example.org/link", webShadow().getLastLoadedUrl());
        assertTrue(webShadow().getWebViewClient().shouldOverrideUrlLoading(web, HOME));
        assertEquals(WELCOME, webShadow().getLastLoadedUrl());

        String scan = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        assertTrue(webShadow().getWebViewClient().shouldOverrideUrlLoading(web, scan));
        Intent market = shadowOf(activity).getNextStartedActivity();
        // With nothing able to handle the scheme, the activity is expected to open a market search
        // for the named package.
        assertEquals("market://search?q=pname:com.example.scanner", market.getDataString());

        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("zxing");
        // Registers an activity in that package with a VIEW, BROWSABLE filter for zxing, so the
        // parsed intent now resolves.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        assertTrue(webShadow().getWebViewClient().shouldOverrideUrlLoading(web, scan));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the scheme's URL and is limited to the named package.
        assertEquals("zxing://scan/", started.getDataString());
        assertEquals("com.example.scanner", started.getPackage());
    }

    @Test
    public void javascriptAlertShowsADialog() {
        start();
        // The alert is expected to be handled, which is why onJsAlert returns true and shows a
        // dialog with the page's message.
        assertTrue(webShadow().getWebChromeClient().onJsAlert(web, WELCOME, "hello",
                new JsResult(result -> { })));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(dialog).getMessage());
        // The neutral button dismisses the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void homePageSettingsInTheDrawer() {
        start();
        // The first click of the home button opens the edit field and relabels the button to save;
        // the second click saves.
        click(R.id.home_url_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_url_edit).getVisibility());
        assertEquals(string(R.string.button_save), text(R.id.modify_text));
        type(R.id.home_url_edit, "example.org/start");
        click(R.id.home_url_btn);
        assertEquals("http://example.org/start", text(R.id.home_url));
        assertEquals(View.GONE, activity.findViewById(R.id.home_url_edit).getVisibility());
        assertEquals(string(R.string.notice_home_modify), toast());

        click(R.id.home_url_btn);
        type(R.id.home_url_edit, "other");
        // Cancel keeps the saved home page and puts the button back to modify.
        click(R.id.home_url_cancel_btn);
        assertEquals("http://example.org/start", text(R.id.home_url));
        assertEquals(string(R.string.button_modify), text(R.id.modify_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_move_btn).getVisibility());

        openDrawer();
        click(R.id.home_move_btn);
        assertEquals("http://example.org/start", webShadow().getLastLoadedUrl());
        // Going home from the drawer also closes it, which drawerClosed checks after running the
        // slide's frames.
        assertTrue(drawerClosed());

        // Init puts back the default home, HOME, which again loads the welcome asset.
        click(R.id.init_btn);
        assertEquals(HOME, text(R.id.home_url));
        assertEquals(string(R.string.notice_home_init), toast());
        click(R.id.home_move_btn);
        assertEquals(WELCOME, webShadow().getLastLoadedUrl());

        // On the welcome page the current address already is the home page, so setting it only
        // shows a notice.
        click(R.id.home_present_url_btn);
        assertEquals(string(R.string.notice_registered_home_url), toast());
        web.loadUrl("http://example.org/now");
        // Uses the WebView's current URL, set by loadUrl, as the new home page.
        click(R.id.home_present_url_btn);
        assertEquals("http://example.org/now", text(R.id.home_url));
        assertEquals(string(R.string.notice_register_url), toast());
    }

    @Test
    public void bookmarksAreAddedListedLoadedAndDeleted() {
        start();
        click(R.id.present_url_btn);
        // The welcome page cannot be bookmarked; only a toast is shown.
        assertEquals(string(R.string.notice_no_reister_welcome), toast());

        web.loadUrl("http://example.org/one");
        click(R.id.present_url_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The add dialog is expected to be filled in with the current URL; the test sets only the
        // title.
        assertEquals("http://example.org/one", ((EditText) dialog.findViewById(R.id.favorite_url)).getText().toString());
        ((EditText) dialog.findViewById(R.id.title)).setText("One");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(string(R.string.notice_register_bookmark), toast());

        // Adding the same URL again is refused with a notice, with no dialog.
        click(R.id.present_url_btn);
        assertEquals(string(R.string.notice_registered_url), toast());

        web.loadUrl("http://example.org/two");
        click(R.id.present_url_btn);
        // The second bookmark keeps whatever title the dialog starts with.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ListView list = activity.findViewById(R.id.list);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        // The list shows the newest bookmark first, so row 0 is the two page and row 1 is One.
        assertEquals("http://example.org/two", ((TextView) list.getChildAt(0).findViewById(R.id.list_url)).getText());
        assertEquals("One", ((TextView) list.getChildAt(1).findViewById(R.id.list_name)).getText());

        // Clicking a bookmark loads it and puts it in the address bar.
        shadowOf(list).performItemClick(1);
        assertEquals("http://example.org/one", webShadow().getLastLoadedUrl());
        assertEquals("http://example.org/one", text(R.id.myurl));

        // The delete button switches the list into delete mode, relabels itself, and shows a
        // delete mark on each row.
        click(R.id.favorite_url_del_btn);
        assertEquals(string(R.string.button_complate_delete), text(R.id.favorite_url_del_btn));
        shadowOf(list).populateItems();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.bookmark_del).getVisibility());
        // In delete mode a row click asks for confirmation instead of loading; the positive button
        // deletes.
        shadowOf(list).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(string(R.string.notice_delete_bookmark), toast());
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        // The deleted URL is no longer found in the database.
        assertEquals("", activity.dbAdapter.searchBookmark("http://example.org/one"));

        // A second click leaves delete mode and restores the label.
        click(R.id.favorite_url_del_btn);
        assertEquals(string(R.string.button_delete), text(R.id.favorite_url_del_btn));
    }

    @Test
    public void frontBookmarkGivesTheBookmarksAsJson() {
        start();
        pageLoads();
        // The activity registers this object as the FrontBookmark JavaScript interface, so the
        // test calls it as a page would.
        MainActivity.FrontBookmark front = (MainActivity.FrontBookmark) webShadow().getJavascriptInterface("FrontBookmark");
        // With no bookmarks the welcome page gets an empty JSON array.
        assertEquals("[]", front.getFrontBookmark());
        activity.dbAdapter.addBookmark("1", "A name much longer than thirteen", "http://example.org/1");
        activity.dbAdapter.addBookmark("1", "Say \"hi\"\\\n", "http://example.org/2");
        // Newest first, with names cut to 13 characters ("A name much l") and quotes, backslashes
        // and newlines escaped for JSON.
        assertEquals("[{\"name\":\"Say \\\"hi\\\"\\\\\\n\",\"url\":\"http://example.org/2\"},"
                + "{\"name\":\"A name much l\",\"url\":\"http://example.org/1\"}]", front.getFrontBookmark());

        web.loadUrl("http://example.org/page");
        pageLoads();
        // Once a page other than the welcome page is current, no bookmarks are returned.
        assertEquals("", front.getFrontBookmark());
    }

    @Test
    public void pageContextMenuViewsImagesAndCopiesLinks() {
        start();
        // Sets what the long press hits, since Robolectric has no rendered page to hit-test.
        webShadow().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://example.org/cat.png"));
        web.showContextMenu();
        // For an image, item 1 of the menu opens the image itself in the WebView and the address
        // bar.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("http://example.org/cat.png", webShadow().getLastLoadedUrl());
        assertEquals("http://example.org/cat.png", text(R.id.myurl));

        webShadow().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.org/link"));
        web.showContextMenu();
        // For a link, item 0 copies the URL to the clipboard and confirms with a toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://example.org/link", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals(string(R.string.notice_save_link_url), toast());
    }

    @Test
    public void drawerButtonsOpenDownloadsAndClose() {
        start();
        openDrawer();
        click(R.id.download_page_btn);
        // The downloads button starts the download list by its EZDOWN action and closes the
        // drawer.
        assertEquals("android.intent.action.EZDOWN", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(drawerClosed());

        openDrawer();
        // Back with the drawer open is expected to close the drawer instead of going back or
        // finishing.
        key(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        assertTrue(drawerClosed());

        click(R.id.activity_finish_btn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adBannerFollowsTheActivity() {
        start();
        LinearLayout ads = activity.findViewById(R.id.adLayout);
        // The banner's text is expected to follow the activity's pause, resume and destroy.
        TextView banner = (TextView) ads.getChildAt(0);
        assertEquals("AD", banner.getText());
        controller.pause();
        assertEquals("AD (paused)", banner.getText());
        controller.resume();
        assertEquals("AD", banner.getText());
        controller.pause().stop().destroy();
        assertEquals("AD (destroyed)", banner.getText());
    }

    // Both storage permissions, asked together; answerPermission checks the request against this
    // exact order.
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    File downloads() {
        return new File(Environment.getExternalStorageDirectory(), "ezBrowser/download");
    }

    ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    DownloadManager.Request lastRequest() {
        // down_id holds the id of the most recent enqueued download, so this is always the latest
        // request.
        return downloadManager().getRequest(activity.down_id);
    }

    /** What Android does when the user answers the storage permission request. */
    void answerPermission(boolean grant) {
        // Asserts first that the activity asked for exactly the two storage permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(java.util.Arrays.asList(STORAGE), java.util.Arrays.asList(asked.requestedPermissions));
        int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) {
            // Grants in the application before delivering the result, so an activity that checks
            // the permission again sees it granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        activity.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[] {answer, answer});
    }

    @Test
    public void downloadAsksForStorageThenEnqueues() {
        start();
        DownloadListener listener = webShadow().getDownloadListener();
        // A download with no Content-Disposition takes its name from the last path segment,
        // report.pdf.
        listener.onDownloadStart("http://example.org/files/report.pdf", "agent", null, "application/pdf", 10);
        answerPermission(false);
        assertEquals(string(R.string.permission_deny), toast());
        // A denied permission enqueues nothing.
        assertEquals(0, downloadManager().getRequestCount());

        listener.onDownloadStart("http://example.org/files/report.pdf", "agent", null, "application/pdf", 10);
        answerPermission(true);
        assertEquals("report.pdf", shadowOf(lastRequest()).getTitle());
        // The file goes into ezBrowser/download on external storage through the LegacyRequest
        // shadow.
        assertEquals(new File(downloads(), "report.pdf").getPath(), shadowOf(lastRequest()).getDestination().getPath());
        assertEquals(string(R.string.notice_downloading), toast());
    }

    @Test
    public void downloadNamesComeFromTheUrlTheHeaderOrTheImage() {
        start();
        // Permission is already granted, so each download is enqueued at once with no request to
        // answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        DownloadListener listener = webShadow().getDownloadListener();
        // The filename from the header wins over the URL; quoted and unquoted names both work and
        // the size parameter is ignored.
        listener.onDownloadStart("http://example.org/get?id=1", "agent", "attachment; filename=\"quoted.zip\"; size=3", "application/zip", 3);
        assertEquals("quoted.zip", shadowOf(lastRequest()).getTitle());
        listener.onDownloadStart("http://example.org/get?id=2", "agent", "attachment; filename=plain.zip; size=3", "application/zip", 3);
        assertEquals("plain.zip", shadowOf(lastRequest()).getTitle());
        // Path parts in the header's filename are dropped, so ../../up.zip is saved as up.zip
        // inside the download folder.
        listener.onDownloadStart("http://example.org/get?id=a%26b", "agent", "attachment; filename=\"../../up.zip\"", "application/zip", 3);
        // The request keeps the URL as given, still encoded.
        assertEquals("http://example.org/get?id=a%26b", shadowOf(lastRequest()).getUri().toString());
        assertEquals(new File(downloads(), "up.zip").getPath(), shadowOf(lastRequest()).getDestination().getPath());

        // An image URL whose query holds another image URL is expected to download that inner URL,
        // with its own query cut off.
        webShadow().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "http://example.org/view?img=http://cdn.example.org/p/dog.jpg?size=2"));
        web.showContextMenu();
        // For an image, item 0 of the page's menu downloads it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("http://cdn.example.org/p/dog.jpg", shadowOf(lastRequest()).getUri().toString());
        assertEquals("dog.jpg", shadowOf(lastRequest()).getTitle());
        webShadow().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "http://example.org/thumb?name=cat.png"));
        web.showContextMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Here the name is expected to come from the query value cat.png, since the path ends in
        // thumb.
        assertEquals("cat.png", shadowOf(lastRequest()).getTitle());
    }

    @Test
    public void videoDownloadAsksToPlayOrDownload() {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        DownloadListener listener = webShadow().getDownloadListener();
        // A video download first asks whether to play, cancel or download.
        listener.onDownloadStart("http://example.org/v/clip", "agent", null, "video/mp4", 100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // Positive plays the stream by starting a VIEW intent with the URL and the MIME type.
        assertEquals("http://example.org/v/clip", play.getDataString());

        listener.onDownloadStart("http://example.org/v/clip", "agent", null, "video/mp4", 100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Negative enqueues nothing.
        assertEquals(0, downloadManager().getRequestCount());
        listener.onDownloadStart("http://example.org/v/clip", "agent", null, "video/mp4", 100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // Neutral downloads; the URL has no extension, so the name gets .mp4 from the video MIME
        // type.
        assertEquals("clip.mp4", shadowOf(lastRequest()).getTitle());
    }

    @Test
    public void completedDownloadGetsItsExtensionAndOpensTheList() throws Exception {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        webShadow().getDownloadListener().onDownloadStart("http://example.org/my-photo", "agent", null, "image/jpeg", 4);
        // Keeps the photo's id, because the next download overwrites down_id.
        long photo = activity.down_id;
        webShadow().getDownloadListener().onDownloadStart("http://example.org/other.bin", "agent", null, "application/octet-stream", 4);
        new FileOutputStream(new File(downloads(), "my-photo.jpg")).close();
        // my-photo.jpg and my-photo-1.jpg already exist, so giving the download its extension must
        // pick the next free name, my-photo-2.jpg.
        new FileOutputStream(new File(downloads(), "my-photo-1.jpg")).close();

        DownloadManager.Request request = downloadManager().getRequest(photo);
        // The LegacyDownloadManager shadow reports the request's MIME type, so it is set here as a
        // server's would be.
        request.setMimeType("image/jpeg");
        // Writes the file at the request's destination so there is something to rename.
        try (FileOutputStream out = new FileOutputStream(shadowOf(request).getDestination().getPath())) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        // Marked successful so getUriForDownloadedFile returns the destination; the broadcast then
        // tells the activity the download is done.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, photo));
        idle();
        assertEquals(string(R.string.notice_download_completed), toast());
        assertTrue(new File(downloads(), "my-photo-2.jpg").exists());
        // The extensionless file is renamed, not copied, so no my-photo is left.
        assertFalse(new File(downloads(), "my-photo").exists());
        // A completed download also opens the download list.
        assertEquals("android.intent.action.EZDOWN", shadowOf(activity).getNextStartedActivity().getAction());

        // A failed download shows a notice and starts nothing.
        shadowOf(lastRequest()).setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.down_id));
        idle();
        assertEquals(string(R.string.notice_download_failed), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
