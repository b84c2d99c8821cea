/*
 * Runs a one-screen web browser: a WebView driven by an address bar, back and forward buttons, and
 * a navigation drawer that holds the home-page settings, a bookmark list and a link to the
 * downloads screen. Page loads pass through the WebViewClient, which keeps the address bar,
 * progress bar, pageUrl and nav buttons in step and sends non-http schemes to other apps.
 * Downloads from the WebView or the image context menu are stored in fields, wait for the storage
 * permission, and are then queued with DownloadManager. completeReceiver handles the finished
 * download and may add an image extension to its file name. The bookmark cursor and
 * DatabaseAdapter are opened in onResume and closed in onPause, so bookmark handlers depend on the
 * activity being resumed.
 */
package dr.android.ez.browser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    EditText myurl;
    ProgressBar bar;
    WebView myView;
    /**
     * Written on the UI thread in onPageStarted and read by FrontBookmark, which JavaScript calls
     * on a WebView background thread; volatile makes the latest page address visible to that
     * thread.
     */
    volatile String pageUrl;    // 페이지 스크립트가 돌 때 열려 있는 주소
    ImageView nav_previous, nav_forward;

    TextView home_url;
    LinearLayout home_url_cancel_btn, home_url_btn, home_init_btn, home_move_btn, home_present_url_btn;
    EditText home_url_edit;

    Button present_url_btn;

    LinearLayout activity_finish_btn, download_page_btn;

    /**
     * Items come from mCustomList, which is read through the outer field on every adapter call, so
     * assigning a new list and calling notifyDataSetChanged is enough to refresh the drawer.
     */
    ListView listView;
    CustomAdapter mCustomAdapter;
    /**
     * Replaced with a new list by matchFromCursorToList each time the cursor is fetched again.
     */
    List<CustomRow> mCustomList;

    /**
     * Counts back presses made when the WebView has no history; the second press within two
     * seconds closes the activity, and CntTimer resets the count to zero.
     */
    private int backPressCount = 0;
    /**
     * Cursor over all bookmarks. It is opened in onResume, closed in onPause, and closed and
     * fetched again after each add or delete, so only one is open at a time.
     */
    Cursor c;
    DatabaseAdapter dbAdapter;

    Button favorite_url_del_btn;
    /**
     * Delete mode for the bookmark list; getView reads it to show the delete icons, and
     * onItemClick reads it to choose between deleting a row and opening it.
     */
    boolean is_visibility_del;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread where views can be touched.
     */
    Handler handler = new Handler();
    /**
     * Holds the "homeUrl" entry. If it equals the home_url string, it means the bundled welcome
     * asset.
     */
    SharedPreferences pref;

    // SDCard에 폴더 만들기
    File SDCARD_PATH = Environment.getExternalStorageDirectory();
    String BASIC_PATH = "ezBrowser/";
    /**
     * Relative path ezBrowser/download/. It is used both as the DownloadManager public destination
     * and to build File paths for the rename in completeReceiver, so the two must stay the same.
     */
    String DOWNLOAD_PATH = BASIC_PATH + "download/";

    /*
     * DownloadManager
     */
    DownloadManager manager;
    /**
     * Keep the pending download's url, disposition, mime type, length and name while the
     * permission dialog is open, so onRequestPermissionsResult can resume the same download.
     */
    String userAgent, contentDisposition, mimetype, url, imageName;
    long contentLength;
    /**
     * Id returned by enqueue. completeReceiver takes its id from the broadcast extra instead.
     */
    long down_id;

    /**
     * Unit id given to the banner AdView built at the end of onCreate.
     */
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before any listener is attached, because the listeners below read
        // these fields when they fire.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        LayoutInflater.from(this).inflate(R.layout.my_bookmark, null);

        pref = getSharedPreferences("PreferencesEx", Context.MODE_PRIVATE);

        bar = (ProgressBar) findViewById(R.id.progress);

        myurl = (EditText) findViewById(R.id.myurl);
        myView = (WebView) findViewById(R.id.mywebview);

        nav_previous = (ImageView) findViewById(R.id.nav_previous);
        nav_forward = (ImageView) findViewById(R.id.nav_forward);

        // Lets a long press on the page reach onCreateContextMenu, which builds the image and link
        // menus.
        registerForContextMenu(myView);

        nav_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard keeps a tap from doing anything when there is no history in that
                // direction. checkVisibleNavBtn also hides the button in that case.
                if (myView.canGoBack()) {
                    myView.goBack();
                }
            }
        });

        nav_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myView.canGoForward()) {
                    myView.goForward();
                }
            }
        });

        // JavaScript must stay enabled for pages and for the FrontBookmark bridge. Wide viewport
        // and overview mode make desktop pages fit the screen.
        myView.getSettings().setJavaScriptEnabled(true);
        myView.getSettings().setBuiltInZoomControls(true);
        myView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        myView.getSettings().setSupportMultipleWindows(true);
        myView.getSettings().setLoadsImagesAutomatically(true);
        myView.getSettings().setAppCacheEnabled(true);
        myView.getSettings().setDomStorageEnabled(true);
        myView.getSettings().setUseWideViewPort(true); // 메타 태그 사용
        myView.getSettings().setLoadWithOverviewMode(true); // 화면 맞추기

        // Enter loads whatever is typed and consumes the key; other keys return false and reach
        // the EditText as usual.
        myurl.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String url = myurl.getText().toString();

                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    // The home_url string is what the address bar shows for the welcome page, so
                    // typing it loads the bundled asset instead of going to the network.
                    if (url.equals(MainActivity.this.getString(R.string.home_url))) {
                        url = MainActivity.this.getString(R.string.file_android_asset);
                    }

                    myView.loadUrl(url);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard so the loaded page is not covered.
                    imm.hideSoftInputFromWindow(myurl.getWindowToken(), 0);
                    flag = true;
                }
                return flag;
            }
        });

        myView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(final WebView view,
                                     String url, String message, final JsResult result) {
                // Shows the alert message in a non-cancelable dialog whose button only closes it.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setNeutralButton(MainActivity.this.getString(R.string.button_close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg,
                                                        int which) {
                                    }
                                }).show();

                // Confirming right away lets the page's script carry on without waiting for the
                // dialog button, and returning true tells the WebView the alert was handled, so it
                // shows no default dialog.
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Sets an absolute value through a relative call: with the bar at 30 and progress
                // 70, it adds 40. The thread only posts back to the main-thread handler, so the
                // bar is changed on the UI thread.
                final int value = progress;
                new Thread() {
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                bar.incrementProgressBy(value - bar.getProgress());
                            }
                        });
                    }
                }.start();
            }

        });

        myView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                // Only video/mp4 gets the choice dialog; every other type goes straight to the
                // permission check and download path.
                Log.i("MainActivity", "##########" + mimetype);

                // Streaming URL
                if (mimetype.equals("video/mp4")) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(MainActivity.this.getString(R.string.dialog_title_action_download))
                            .setPositiveButton(MainActivity.this.getString(R.string.button_action), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Hands the stream address to whichever app handles video/mp4,
                                    // so the video plays without being saved.
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setDataAndType(Uri.parse(url), "video/mp4");
                                    startActivity(i);
                                }
                            })
                            .setNeutralButton(MainActivity.this.getString(R.string.title_download), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Uri downloadUri = Uri.parse(url);
                                    // The name comes from the last path segment. ".../clip"
                                    // becomes "clip.mp4", while "a.mp4" keeps its name because the
                                    // extension is already present.
                                    String videoName = downloadUri.getLastPathSegment();
                                    if (videoName.lastIndexOf(".mp4") == -1) {
                                        videoName = videoName + ".mp4";
                                    }

                                    verifyStoragePermissions(MainActivity.this, url, userAgent, contentDisposition, mimetype, contentLength, videoName);
                                }
                            })
                            .setNegativeButton(MainActivity.this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                } else {
                    // A null name makes processDownloadManager derive one from Content-Disposition
                    // or the URL path.
                    verifyStoragePermissions(MainActivity.this, url, userAgent, contentDisposition, mimetype, contentLength, null);
                }
            }
        });

        myView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean flag = true;

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // A link to the home_url string is redirected to the welcome asset, the same
                    // as typed input.
                    if (url.equals(MainActivity.this.getString(R.string.home_url))) {
                        myView.loadUrl(MainActivity.this.getString(R.string.file_android_asset));
                    } else {
                        view.loadUrl(url);
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(myurl.getWindowToken(), 0);
                } else {
                    try {
                        // Parses intent: URIs as well as plain schemes. Adding BROWSABLE and
                        // clearing the component and selector limit the launch to activities that
                        // accept browsable links, rather than a component named inside the URI.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);

                        // GooglePlay Market 체크
                        if (getPackageManager().resolveActivity(intent, 0) == null) {
                            String packagename = intent.getPackage();

                            if (packagename != null) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            }
                        }
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("MainActivity", "~~~~~ Scheme Error");
                        // Returning false after a failed launch lets the WebView try to handle the
                        // address itself.
                        flag = false;
                    }
                }
                return flag;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Set before the page's scripts run, so FrontBookmark judges the page that is
                // loading and not the previous one.
                pageUrl = url;

                // The asset address is shown as the home_url text, which the key and menu handlers
                // turn back into the asset.
                if (url.equals(MainActivity.this.getString(R.string.file_android_asset))) {
                    myurl.setText(MainActivity.this.getString(R.string.home_url));
                } else {
                    myurl.setText(url);
                }

                // Resets the bar for the new page; onProgressChanged then moves it and
                // onPageFinished hides it.
                bar.setProgress(0);
                bar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                bar.setVisibility(View.GONE);
                // Back and forward history is only up to date once the load finishes, so the nav
                // buttons are refreshed here.
                checkVisibleNavBtn();
            }
        });

        // Exposes getFrontBookmark to page script under the name FrontBookmark; the method itself
        // checks which page is asking.
        myView.addJavascriptInterface(new FrontBookmark(), "FrontBookmark");    // 자바스크립트에 즐겨찾기를 전달

        // 홈페이지 설정
        home_url = (TextView) findViewById(R.id.home_url);
        // Shows the saved home page, or the home_url string when none has been saved.
        home_url.setText(pref.getString("homeUrl", getString(R.string.home_url)));

        home_url_cancel_btn = (LinearLayout) findViewById(R.id.home_url_cancel_btn);
        // Leaves edit mode without saving: it hides the editor, restores the saved value and the
        // other buttons, and sets the label back to the modify text.
        home_url_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home_url_edit.setVisibility(View.GONE);
                home_url_cancel_btn.setVisibility(View.GONE);

                home_url.setText(pref.getString("homeUrl", MainActivity.this.getString(R.string.home_url)));
                home_move_btn.setVisibility(View.VISIBLE);
                home_present_url_btn.setVisibility(View.VISIBLE);
                home_init_btn.setVisibility(View.VISIBLE);

                TextView text = (TextView) home_url_btn.findViewById(R.id.modify_text);
                text.setText(MainActivity.this.getString(R.string.button_modify));

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(myurl.getWindowToken(), 0);
            }
        });

        home_url_btn = (LinearLayout) findViewById(R.id.home_url_btn);
        home_url_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode is held only in this label's text. When it reads the save text the
                // click saves; otherwise it opens the editor and changes the label to the save
                // text.
                TextView text = (TextView) home_url_btn.findViewById(R.id.modify_text);
                if (text.getText().equals(MainActivity.this.getString(R.string.button_save))) {
                    String homeUrl;
                    if (!home_url_edit.getText().toString().contains("http://")
                            && !home_url_edit.getText().toString().contains("https://")) {
                        homeUrl = "http://" + home_url_edit.getText().toString();
                    } else {
                        homeUrl = home_url_edit.getText().toString();
                    }

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("homeUrl", homeUrl);
                    // commit writes synchronously, so the getString right after reads the new
                    // value.
                    editor.commit();

                    home_url_edit.setVisibility(View.GONE);
                    home_url_cancel_btn.setVisibility(View.GONE);

                    home_url.setText(pref.getString("homeUrl", MainActivity.this.getString(R.string.home_url)));
                    home_move_btn.setVisibility(View.VISIBLE);
                    home_present_url_btn.setVisibility(View.VISIBLE);
                    home_init_btn.setVisibility(View.VISIBLE);

                    text.setText(MainActivity.this.getString(R.string.button_modify));

                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.notice_home_modify), Toast.LENGTH_SHORT).show();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(myurl.getWindowToken(), 0);
                } else {
                    home_move_btn.setVisibility(View.GONE);

                    // home_url_edit is first assigned here. The cancel and save branches use it,
                    // and their buttons only appear after this branch has run.
                    home_url_edit = (EditText) findViewById(R.id.home_url_edit);
                    home_url_edit.setVisibility(View.VISIBLE);
                    home_url_cancel_btn.setVisibility(View.VISIBLE);

                    home_present_url_btn.setVisibility(View.GONE);
                    home_init_btn.setVisibility(View.GONE);

                    home_url_edit.setText(pref.getString("homeUrl", MainActivity.this.getString(R.string.home_url)));
                    text.setText(MainActivity.this.getString(R.string.button_save));
                }
            }
        });

        home_init_btn = (LinearLayout) findViewById(R.id.init_btn);
        home_init_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = pref.edit();
                // Resets the home page to this literal address and shows it in the label.
                editor.putString("homeUrl", "http://local/welcome.html");
                editor.commit();

                home_url.setText(pref.getString("homeUrl", "http://local/welcome.html"));

                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.notice_home_init), Toast.LENGTH_SHORT).show();
            }
        });

        home_move_btn = (LinearLayout) findViewById(R.id.home_move_btn);
        home_move_btn.setOnClickListener(this);

        home_present_url_btn = (LinearLayout) findViewById(R.id.home_present_url_btn);
        home_present_url_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test is A or (not A and B), which reduces to A or B: it saves unless the
                // stored home is still the default and the current page is the welcome asset. With
                // a custom home, any page, including the asset, replaces it.
                if (!pref.getString("homeUrl", MainActivity.this.getString(R.string.home_url)).equals(MainActivity.this.getString(R.string.home_url)) ||
                        (pref.getString("homeUrl", MainActivity.this.getString(R.string.home_url)).equals(MainActivity.this.getString(R.string.home_url)) && !myView.getUrl().equals(MainActivity.this.getString(R.string.file_android_asset)))) {

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("homeUrl", myView.getUrl());
                    editor.commit();

                    home_url.setText(pref.getString("homeUrl", "http://local/welcome.html"));

                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.notice_register_url), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.notice_registered_home_url), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 즐겨찾기 버튼
        present_url_btn = (Button) findViewById(R.id.present_url_btn);
        present_url_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The welcome asset cannot be bookmarked.
                if (myView.getUrl().equals(MainActivity.this.getString(R.string.file_android_asset))) {
                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.notice_no_reister_welcome), Toast.LENGTH_SHORT).show();
                } else {
                    // searchBookmark's result is compared with the current URL. A match means the
                    // page is already saved; otherwise the add dialog opens.
                    String register_url = dbAdapter.searchBookmark(myView.getUrl());
                    if (register_url.equals(myView.getUrl())) {
                        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.notice_registered_url), Toast.LENGTH_SHORT).show();
                    } else {
                        addBookmark();
                    }
                }
            }
        });

        /* 즐겨찾기 */
        listView = (ListView) findViewById(R.id.list);
        // Row taps go to onItemClick, which either deletes or opens the row depending on
        // is_visibility_del.
        listView.setOnItemClickListener(this);

        // 즐겨찾기 지우기 버튼
        favorite_url_del_btn = (Button) findViewById(R.id.favorite_url_del_btn);
        favorite_url_del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label shows the next action. The redraw that notifyDataSetChanged
                // triggers runs after this handler returns, so getView sees the flag flipped
                // below.
                if (is_visibility_del) {
                    favorite_url_del_btn.setText(MainActivity.this.getString(R.string.button_delete));
                    mCustomAdapter.notifyDataSetChanged();
                } else {
                    favorite_url_del_btn.setText(MainActivity.this.getString(R.string.button_complate_delete));
                    mCustomAdapter.notifyDataSetChanged();
                }
                is_visibility_del = !is_visibility_del;
            }
        });

        download_page_btn = (LinearLayout) findViewById(R.id.download_page_btn);
        download_page_btn.setOnClickListener(this);

        // 브라우저 최초 생성시 downloadManager의 Receiver 등록
        this.registerReceiver(completeReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // 외부의 URL 호출
        Intent i = getIntent();
        // A URL from the launching intent takes priority. If loading it throws, the home page is
        // loaded, using the same rule as a normal start.
        if (i != null && i.getDataString() != null) {
            try {
                myView.loadUrl(i.getDataString());
            } catch (Exception e) {
                if (pref.getString("homeUrl", getString(R.string.home_url)).equals(getString(R.string.home_url))) {
                    myView.loadUrl(getString(R.string.file_android_asset));
                    myurl.setText(getString(R.string.home_url));
                } else {
                    myView.loadUrl(pref.getString("homeUrl", getString(R.string.file_android_asset)));
                    myurl.setText(pref.getString("homeUrl", getString(R.string.home_url)));
                }
            }
        } else {
            // The default home maps to the bundled asset while the address bar shows the home_url
            // text; any other saved value is loaded and shown as it is.
            if (pref.getString("homeUrl", getString(R.string.home_url)).equals(getString(R.string.home_url))) {
                // 폰 자체스트리지에 저장된 HTML파일을 연다
                myView.loadUrl(getString(R.string.file_android_asset));
                myurl.setText(getString(R.string.home_url));
            } else {
                myView.loadUrl(pref.getString("homeUrl", getString(R.string.file_android_asset)));
                myurl.setText(pref.getString("homeUrl", getString(R.string.home_url)));
            }
        }

        // 닫기 버튼
        activity_finish_btn = (LinearLayout) findViewById(R.id.activity_finish_btn);
        activity_finish_btn.setOnClickListener(this);

        // The banner is built in code, added to adLayout and asked for an ad; onPause, onResume
        // and onDestroy forward lifecycle calls to it.
        LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
        adView = new AdView(this);
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);

        layout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Pre-fills a dialog with the page title and URL. The wrapper keeps the two EditTexts, so Save
     * reads whatever the user has edited.
     */
    private final void addBookmark() {
        View addView = LayoutInflater.from(this)
                .inflate(R.layout.add_edit, null);

        ((EditText) addView.findViewById(R.id.title)).setText(myView.getTitle());
        ((EditText) addView.findViewById(R.id.favorite_url)).setText(myView.getUrl());

        final DialogWrapper wrapper = new DialogWrapper(addView);

        new AlertDialog.Builder(MainActivity.this)
                .setTitle(MainActivity.this.getString(R.string.dialog_title_add_bookmark))
                .setView(addView)
                .setPositiveButton(MainActivity.this.getString(R.string.button_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        processAdd(wrapper);
                    }
                })
                .setNegativeButton(MainActivity.this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    private final void processAdd(DialogWrapper wrapper) {
        // Needs dbAdapter and c to be open, which holds only between onResume and onPause. The old
        // cursor is closed before the refetch so only one stays open, and the list is rebuilt
        // before the adapter is told to redraw.
        dbAdapter.addBookmark("1", wrapper.getName(), wrapper.getUrl());

        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.notice_register_bookmark), Toast.LENGTH_SHORT).show();
        c.close();
        c = dbAdapter.fetchAllBookmarks();
        matchFromCursorToList();
        mCustomAdapter.notifyDataSetChanged();
    }

    /**
     * Gives the add dialog's positive button access to the title and URL fields of the inflated
     * view.
     */
    class DialogWrapper {
        EditText titleField;
        EditText urlField;

        public DialogWrapper(View base) {
            titleField = (EditText) base.findViewById(R.id.title);
            urlField = (EditText) base.findViewById(R.id.favorite_url);
        }

        public String getName() {
            return titleField.getText().toString();
        }

        public String getUrl() {
            return urlField.getText().toString();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Creates only the top ezBrowser folder, and only when storage exists, is writable and the
     * folder is absent; mkdir makes a single level.
     */
    private void createDownloadPath() {
        // 최초 다운로드 폴더 생성
        File basic_path = new File(SDCARD_PATH + "/" + BASIC_PATH);
        if (SDCARD_PATH.exists() && SDCARD_PATH.canWrite() && !basic_path.exists()) {
            File basic_dir = new File(SDCARD_PATH.getAbsolutePath() + "/" + BASIC_PATH);
            basic_dir.mkdir();
        }
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Stores the download arguments in fields first, because when permission is missing the
     * request returns asynchronously to onRequestPermissionsResult, which reads them back. With
     * permission already granted, it goes straight on to the download.
     */
    public void verifyStoragePermissions(Activity activity, String url, String userAgent, String contentDisposition, String mimetype, long contentLength, String imageName) {
        this.url = url;
        this.contentDisposition = contentDisposition;
        this.mimetype = mimetype;
        this.contentLength = contentLength;
        this.imageName = imageName;

        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE
            );
        } else {
            createDownloadPath();

            processDownloadManager(url, userAgent, contentDisposition, mimetype, contentLength, imageName);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // If request is accept
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    createDownloadPath();

                    processDownloadManager(url, userAgent, contentDisposition, mimetype, contentLength, imageName);
                }
                // If request is deny
                else {
                    Toast.makeText(this, getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();

                    // Denied
                    Log.d("MainActivity", "Permission always deny");
                }

                break;
        }
    }

    private void processDownloadManager(String url, final String userAgent, String contentDisposition, final String mimetype, final long contentLength, final String imageName) {
        // The raw URL is used for the request and the cookie lookup; the decoded copy is used only
        // in the log and the notification description.
        final String requestUrl = url;    // 디코딩은 이름과 설명에만 쓴다
        try {
            // The charset is chosen by whether "UTF-8" appears in the URL; "%ED%95" decodes
            // differently under the two charsets. An unsupported charset leaves url undecoded.
            if (url.toUpperCase().contains("UTF-8")) {
                url = URLDecoder.decode(url, "utf-8");
            } else {
                url = URLDecoder.decode(url, "iso-8859-1");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.i("MainActivity", "^^^^^^^^^" + url + "!!!!!!" + contentDisposition);

        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(requestUrl);

        try {
            String fileName = "";

            // Name priority is Content-Disposition filename first, then the given imageName, then
            // the URL's last path segment.
            if (imageName != null) {
                fileName = imageName;
            } else {
                fileName = downloadUri.getLastPathSegment();
            }
            if (contentDisposition != null) {
                // The search is case-insensitive, but the substring is cut from the original text.
                // 'attachment; filename="a b.pdf"; x=1' gives '"a b.pdf"; x=1', then '"a b.pdf"'
                // after the cut at the last ';', then a b.pdf once the quotes are removed.
                int pos = contentDisposition.toLowerCase().lastIndexOf("filename=");
                if (pos >= 0) {
                    fileName = contentDisposition.substring(pos + 9);
                    pos = fileName.lastIndexOf(";");

                    if (pos > 0) {
                        fileName = fileName.substring(0, pos);
                    }

                    if (fileName.contains("\"")) {
                        fileName = fileName.replaceAll("\"", "");
                    }
                }
            }
            // Keeps only the part after the last slash, so "../x/y.png" becomes "y.png". A null
            // path segment throws here and ends in the error toast.
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);    // 다운로드 폴더 밖을 가리키지 않게
            MimeTypeMap mtm = MimeTypeMap.getSingleton();

            String mimeType = "";

            // A name without a dot keeps an empty mime type; an extension MimeTypeMap doesn't know
            // gives null.
            if (fileName.lastIndexOf(".") != -1) {
                String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
                mimeType = mtm.getMimeTypeFromExtension(fileExtension);
            }
            Log.i("MainActivity", "~~~~~~mimeType : " + mimeType);

            DownloadManager.Request request = new DownloadManager.Request(downloadUri);

            // Wifi, Moblie 둘다 허용
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setVisibleInDownloadsUi(true);
            request.setTitle(fileName);
            request.setDescription(url);
            request.setMimeType(mimeType);
            // The destination lies in the public ezBrowser/download folder, and mkdirs makes sure
            // that path exists before enqueue.
            request.setDestinationInExternalPublicDir("/" + DOWNLOAD_PATH, fileName);
            Environment.getExternalStoragePublicDirectory("/" + DOWNLOAD_PATH).mkdirs();

            Log.i("MainActivity", "~~~~~~FileName : " + fileName + ", size : " + contentLength);

            // Sends the WebView's cookies for the raw URL, so files behind a logged-in session
            // download with the same session.
            String strCookie = CookieManager.getInstance().getCookie(requestUrl);
            request.addRequestHeader("Cookie", strCookie);

            // Any failure while building or queuing the request goes to the catch below and shows
            // the error toast instead of crashing.
            down_id = manager.enqueue(request);
            Toast.makeText(MainActivity.this, getString(R.string.notice_downloading), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("MainActivity", e.toString());
            Toast.makeText(MainActivity.this, getString(R.string.notice_error_accured), Toast.LENGTH_SHORT).show();
        }

    }

    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Resources res = context.getResources();

            try {
                // Looks up the download by the id in the broadcast. The cursor is closed once
                // status and reason are read, before the other DownloadManager calls. A null
                // cursor or file Uri ends in the catch, which shows the failure toast.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager.Query query = new DownloadManager.Query();

                query.setFilterById(id);
                Cursor c = manager.query(query);

                c.moveToFirst();

                int state = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                c.close();
                String mimeType = manager.getMimeTypeForDownloadedFile(id);
                Log.i("MainActivity", "mimeType===============" + mimeType);

                String fileName = manager.getUriForDownloadedFile(id).getLastPathSegment();

                switch (state) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Toast.makeText(context, res.getString(R.string.notice_download_completed), Toast.LENGTH_SHORT).show();

                        // 다운로드 종료 후 FileName확장자 없을 경우 mimeType에서 뽑아서 생성
                        if (fileName.lastIndexOf(".") == -1) {
                            System.out.println("============진입");
                            String ext = "";
                            if (mimeType.equals("image/jpeg")) {
                                ext = "jpg";
                            } else if (mimeType.equals("image/png")) {
                                ext = "png";
                            } else if (mimeType.equals("image/gif")) {
                                ext = "gif";
                            }

                            String newFileName = fileName + "." + ext;

                            File file = new File(SDCARD_PATH.getAbsoluteFile() + "/" + DOWNLOAD_PATH + fileName);
                            File file2 = new File(SDCARD_PATH.getAbsoluteFile() + "/" + DOWNLOAD_PATH + newFileName);

                            // Finds a free name by counting up: if photo.png exists it tries
                            // photo-1.png, then photo-2.png, parsing the number between the last
                            // '-' and the last '.'.
                            while (file2.exists()) {
                                if (newFileName.equals(fileName + "." + ext)) {
                                    newFileName = fileName + "-1." + ext;
                                    file2 = new File(SDCARD_PATH.getAbsoluteFile() + "/" + DOWNLOAD_PATH + newFileName);
                                } else {
                                    int num = Integer.parseInt(newFileName.substring(newFileName.lastIndexOf("-") + 1, newFileName.lastIndexOf(".")));

                                    num += 1;
                                    System.out.println("^&^&^&^&^&^" + num);
                                    newFileName = newFileName.substring(0, newFileName.lastIndexOf("-") + 1) + num + "." + ext;
                                    file2 = new File(SDCARD_PATH.getAbsoluteFile() + "/" + DOWNLOAD_PATH + newFileName);
                                }
                            }
                            // Renames the file in the download folder to the free name found
                            // above.
                            file.renameTo(file2);

                            Log.i("MainActivity", "~~~~~~" + mimeType + "," + "~~~~" + fileName + "," + "~~~~" + newFileName);
                        }

                        // Opens the downloads screen; CLEAR_TOP with SINGLE_TOP reuses an existing
                        // instance instead of stacking a new one.
                        Intent i = new Intent("android.intent.action.EZDOWN").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);

                        break;
                    case DownloadManager.STATUS_FAILED: {
                        // The failure reason is only logged; the user sees the same failure toast
                        // for every reason.
                        switch (reason) {
                            case DownloadManager.ERROR_CANNOT_RESUME:
                                Log.i("MainActivity", "************ERROR_CANNOT_RESUME");
                                break;
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                Log.i("MainActivity", "************ERROR_DEVICE_NOT_FOUND");
                                break;
                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                Log.i("MainActivity", "************ERROR_FILE_ALREADY_EXISTS");
                                break;
                            case DownloadManager.ERROR_FILE_ERROR:
                                Log.i("MainActivity", "************ERROR_FILE_ERROR");
                                break;
                            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                Log.i("MainActivity", "************ERROR_HTTP_DATA_ERROR");
                                break;
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                Log.i("MainActivity", "************ERROR_INSUFFICIENT_SPACE");
                                break;
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                Log.i("MainActivity", "************ERROR_TOO_MANY_REDIRECTS");
                                break;
                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                Log.i("MainActivity", "************ERROR_UNHANDLED_HTTP_CODE");
                                break;
                            case DownloadManager.ERROR_UNKNOWN:
                                Log.i("MainActivity", "************ERROR_UNKNOWN");
                                break;
                        }

                        Log.i("MainActivity", "************" + reason);
                        Toast.makeText(context, res.getString(R.string.notice_download_failed), Toast.LENGTH_SHORT).show();

                        break;
                    }
                }
            } catch (NullPointerException e) {
                Log.e("MainActivity", e.toString());
                Toast.makeText(context, res.getString(R.string.notice_download_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // One handler serves three drawer buttons. The home button loads the asset for the default
        // home, shows the saved value in the address bar, and closes the drawer.
        if (v.getId() == R.id.home_move_btn) {
            if (pref.getString("homeUrl", getString(R.string.home_url)).equals(getString(R.string.home_url))) {
                // 폰 자체스트리지에 저장된 HTML파일을 연다
                myView.loadUrl(getString(R.string.file_android_asset));
            } else {
                myView.loadUrl(pref.getString("homeUrl", getString(R.string.home_url)));
            }
            myurl.setText(pref.getString("homeUrl", getString(R.string.home_url)));

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        } else if (v.getId() == R.id.download_page_btn) {
            Intent i = new Intent("android.intent.action.EZDOWN");
            startActivity(i);

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        } else if (v.getId() == R.id.activity_finish_btn) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // In delete mode a tap asks for confirmation first; pos is copied into a final local so
        // the dialog callback can read it later.
        if (is_visibility_del) {
            final int pos = position;
            new AlertDialog.Builder(this)
                    .setTitle(this.getString(R.string.dialog_title_del_bookmark))
                    .setMessage(this.getString(R.string.dialog_title_del_bookmark_confirm))
                    .setPositiveButton(this.getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            CustomRow customRow = mCustomList.get(pos);
                            // Deletes by database row id, not list position, then closes the
                            // cursor, fetches it again and rebuilds the list so positions match
                            // the rows again.
                            dbAdapter.deleteBookmark(String.valueOf(customRow.id));
                            c.close();
                            c = dbAdapter.fetchAllBookmarks();
                            matchFromCursorToList();
                            mCustomAdapter.notifyDataSetChanged();

                            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.notice_delete_bookmark), Toast.LENGTH_SHORT).show();

                            // Reloads the current page, so the welcome asset fetches its bookmark
                            // list through FrontBookmark again.
                            myView.reload();
                        }

                    }).setNegativeButton(this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        } else {
            // In normal mode a tap opens the bookmark and closes the drawer.
            myView.loadUrl(mCustomList.get(position).url);
            myurl.setText(mCustomList.get(position).url);

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * One bookmark row: id is the database row id used for deletion, and name and url are the text
     * shown in the list.
     */
    class CustomRow {
        int id;
        String name;
        String url;

        public CustomRow(int id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }
    }

    /**
     * Reads the outer mCustomList directly, so it always shows the latest list. getItem returns
     * the position, not the row, so callers use mCustomList.
     */
    private class CustomAdapter extends BaseAdapter {
        private Context mContext = null;
        private int mLayout = 0;

        public CustomAdapter(Context context, int layout) {
            mContext = context;
            mLayout = layout;
        }

        @Override
        public int getCount() {
            return mCustomList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomRow mCustomRow = mCustomList.get(position);

            // Recycled row views are reused, and only new rows are inflated.
            if (convertView == null) {
                LayoutInflater inflate = LayoutInflater.from(mContext);
                convertView = inflate.inflate(mLayout, parent, false);
            }

            ImageView bookmark_del = (ImageView) convertView.findViewById(R.id.bookmark_del);
            // Delete icons follow is_visibility_del every time a row is bound, which is why
            // toggling the flag and calling notifyDataSetChanged is enough.
            if (is_visibility_del) {
                bookmark_del.setVisibility(View.VISIBLE);
            } else {
                bookmark_del.setVisibility(View.GONE);
            }

            TextView list_name = (TextView) convertView.findViewById(R.id.list_name);
            list_name.setText(mCustomRow.name);

            TextView list_url = (TextView) convertView.findViewById(R.id.list_url);
            list_url.setText(mCustomRow.url);

            return convertView;
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();

        // Closes the cursor and database opened in onResume; bookmark handlers and FrontBookmark
        // must not touch them until the next onResume.
        c.close();
        dbAdapter.close();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(completeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Opens the database again and fetches the cursor after every pause, then binds a new
        // adapter so the list reflects any changes made meanwhile.
        dbAdapter = new DatabaseAdapter(this);
        dbAdapter.open();

        c = dbAdapter.fetchAllBookmarks();
        matchFromCursorToList();

        mCustomAdapter = new CustomAdapter(this, R.layout.bookmark_list_row);
        listView.setAdapter(mCustomAdapter);

        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Builds a new list rather than clearing the old one. It expects a cursor fresh from
     * fetchAllBookmarks, still positioned before its first row, because moveToNext starts from the
     * current position.
     */
    private void matchFromCursorToList() {
        mCustomList = new ArrayList<CustomRow>();

        if (c.getCount() != 0) {
            while (c.moveToNext()) {
                // Column positions come from DatabaseAdapter's index constants, so they must match
                // the query that fetchAllBookmarks runs.
                int _id = c.getInt(DatabaseAdapter.ID_INDEX);
                String name = c.getString(DatabaseAdapter.NAME_INDEX);
                String url = c.getString(DatabaseAdapter.URL_INDEX);

                mCustomList.add(new CustomRow(_id, name, url));
            }
        }
    }

    private void checkVisibleNavBtn() {
        if (myView.canGoBack()) {
            nav_previous.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the toolbar layout does not
            // shift.
            nav_previous.setVisibility(View.INVISIBLE);
        }

        if (myView.canGoForward()) {
            nav_forward.setVisibility(View.VISIBLE);
        } else {
            nav_forward.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean flag;
        if (item.getItemId() == R.id.mygo_url) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(myurl.getWindowToken(), 0);

            String url = myurl.getText().toString();

            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            if (url.equals(MainActivity.this.getString(R.string.home_url))) {
                url = MainActivity.this.getString(R.string.file_android_asset);
            }

            myView.loadUrl(url);
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The hit-test result is read when the menu opens and captured for the item handler,
        // because the menu item clicks come later.
        final WebView.HitTestResult result = myView.getHitTestResult();

        final ClipboardManager clipBoardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {
                        // Saving an image: dot_idx marks the first of .jpg, .gif or .png found,
                        // checked in that order, using its last occurrence.
                        String url = result.getExtra();
                        int dot_idx = -1;

                        if (url.contains(".jpg")) {
                            dot_idx = url.lastIndexOf(".jpg");
                        } else if (url.contains(".gif")) {
                            dot_idx = url.lastIndexOf(".gif");
                        } else if (url.contains(".png")) {
                            dot_idx = url.lastIndexOf(".png");
                        }

                        // URL에 "="가 있고 http가 있으면 substring
                        if (url.contains("=http://") && dot_idx != -1) {
                            url = url.substring(url.indexOf("=http://") + 1, dot_idx + 4);
                        }

                        Uri tUri = Uri.parse(url);
                        String imageName = tUri.getLastPathSegment();

                        Log.d("MainActivity", "imageName : " + imageName);

                        if (!imageName.contains(".jpg") && !imageName.contains(".gif") && !imageName.contains(".png") && dot_idx != -1) {
                            String tUrl = url.substring(0, dot_idx + 4);
                            if (tUrl.lastIndexOf("=") != -1) {
                                imageName = url.substring(tUrl.lastIndexOf("=") + 1, dot_idx + 4);
                            }
                        }

                        // Goes through the same permission and download path as page downloads,
                        // with the parsed name and no disposition or mime type.
                        verifyStoragePermissions(MainActivity.this, url, null, null, null, 0, imageName);

                        break;
                    }
                    case 2: {
                        // Shows the image alone in the WebView and puts its address in the address
                        // bar.
                        myView.loadUrl(result.getExtra());
                        myurl.setText(result.getExtra());
                        break;
                    }
                    case 3: {
                        // Copies the link address to the clipboard as plain text.
                        clipBoardManager.setPrimaryClip(ClipData.newPlainText(null, result.getExtra()));
                        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.notice_save_link_url), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 4: {
                        Toast.makeText(MainActivity.this, "클립보드에 링크 내용을 저장했습니다.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                return true;
            }
        };

        // Images, including linked images, get Save and View entries; plain links get one copy
        // entry. Other hit types get no menu items.
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle(result.getExtra());
            menu.add(0, 1, 0, "이미지 저장").setOnMenuItemClickListener(handler);
            menu.add(0, 2, 0, "이미지 보기").setOnMenuItemClickListener(handler);
        } else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.ANCHOR_TYPE) {
            menu.setHeaderTitle(result.getExtra());
            menu.add(0, 3, 0, MainActivity.this.getString(R.string.dialog_save_link_url)).setOnMenuItemClickListener(handler);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;

        // With history, Back goes back one page; without it, the first press shows a hint and the
        // second within two seconds closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && myView.canGoBack()) {
            myView.goBack();

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !myView.canGoBack()) {
            backPressCount++;
            if (backPressCount >= 2) {
                finish();
                return true;
            }

            Toast.makeText(getApplicationContext(), MainActivity.this.getString(R.string.sign_check_end), Toast.LENGTH_SHORT).show();

            // Two seconds with a 1 ms tick: press one sets the count to 1, a second press before
            // onFinish sets it to 2 and finishes, and after two seconds the count returns to 0.
            CntTimer timer = new CntTimer(2000, 1);
            timer.start();

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
        return flag;
    }

    /**
     * Only onFinish matters; it clears backPressCount so the double press to exit must happen
     * within the timer's window.
     */
    private class CntTimer extends CountDownTimer {
        public CntTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            backPressCount = 0;
        }
    }

    /**
     * Called from page script on a WebView background thread. It returns the bookmark data only
     * when pageUrl is the welcome asset and an empty string on any other page. Errors such as a
     * closed database are logged and also give an empty string.
     */
    class FrontBookmark {
        @JavascriptInterface
        public String getFrontBookmark() {
            String frontBookmark = "";

            try {
                // 즐겨찾기는 앱의 welcome 페이지에만 준다
                if (getString(R.string.file_android_asset).equals(pageUrl)) {
                    frontBookmark = dbAdapter.getFrontBookmark();
                }
            } catch (Exception e) {
                Log.e("MainActivity", e.toString());
            }

            return frontBookmark;
        }
    }
}
