package dr.android.ez.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityStarts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/welcome.html", shadowOf((WebView) a.findViewById(R.id.mywebview)).getLastLoadedUrl());
        assertEquals("http://local/welcome.html", ((EditText) a.findViewById(R.id.myurl)).getText().toString());
    }
}
