/*
 * Shows the about layout and ties analytics to visibility: started in onStart, stopped in onStop,
 * so each start has a matching stop.
 */
package com.pellelia.metro;

import android.app.Activity;
import android.os.Bundle;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.startAnalytics(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.stopAnalytics(this);
    }
}
