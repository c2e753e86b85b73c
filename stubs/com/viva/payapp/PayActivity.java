// Stand-in for the Viva payment app on the device: an activity registered (by the shared device
// set-up) for VIEW intents of the Viva URI scheme. It accepts the intent and does nothing more.
package com.viva.payapp;

import android.app.Activity;
import android.os.Bundle;

public class PayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
