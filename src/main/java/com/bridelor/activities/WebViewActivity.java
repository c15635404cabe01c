/*
 * Activity that runs only the base activity's setup and sets no content view.
 */
package com.bridelor.activities;

import android.os.Bundle;

public class WebViewActivity extends BrideLorBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
