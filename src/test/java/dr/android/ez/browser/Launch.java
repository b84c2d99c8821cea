/*
 * Starts the app's main activity the way the launcher or a link would, under Robolectric, for a
 * manual look rather than as an assertion. Robolectric's WebView fires no page callbacks, so the
 * test calls onPageStarted and onPageFinished itself with the last loaded URL, letting the
 * activity update its address bar as on a device. It then prints the address bar, the loaded URL
 * and the home page field, and draws the whole window into a PNG. With no url property, a URL
 * never reaches the activity through the intent.
 */
package dr.android.ez.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts ezBrowser as Android would, under Robolectric, and runs only when named:
 * mvn -B test -Dtest=Launch [-Durl=https://example.org/]. With a url it is opened as a VIEW intent.
 * Prints what the screen shows and writes it to target/ezBrowser.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        String url = System.getProperty("url");
        // Without the url property this is the package's launch intent from the manifest; with it,
        // a VIEW intent with BROWSABLE, as a link clicked in another app sends.
        Intent intent = url == null
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("dr.android.ez.browser")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Robolectric's WebView renders nothing: tell the page's client what a device's engine would.
        WebView webView = activity.findViewById(R.id.mywebview);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, loaded, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded);

        System.out.println("address bar: " + ((TextView) activity.findViewById(R.id.myurl)).getText());
        System.out.println("loaded:      " + loaded);
        System.out.println("home page:   " + ((TextView) activity.findViewById(R.id.home_url)).getText());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup has laid it out; NATIVE graphics mode
        // lets draw put real pixels in it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/ezBrowser.png")) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:      target/ezBrowser.png");
    }
}
