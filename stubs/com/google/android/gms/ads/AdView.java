// Stand-in for Google Mobile Ads' AdView, which no registry here serves: a plain grey banner
// that requests and shows no ad; its text tells the state the app's calls left it in.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFCFD8DC);
        setTextColor(0xFF263238);
    }

    /**
     * Ignores the ID, while the real AdView keeps it for requests.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        // Sets only a minimum height and ignores the width.
        setMinHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
    }

    public void loadAd(AdRequest request) {
        setText("AD");
    }

    public void pause() {
        setText("AD (paused)");
    }

    public void resume() {
        setText("AD");
    }

    public void destroy() {
        setText("AD (destroyed)");
    }
}
