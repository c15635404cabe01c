/*
 * Gives every activity that extends it the shared "prefs" file as a static field, refreshed in
 * each onCreate, so subclasses may read sPreferences only after calling super.onCreate.
 */
package com.bridelor.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BrideLorBaseActivity extends AppCompatActivity {

    public static SharedPreferences sPreferences;
    public static boolean sShouldPreventStart, sShouldStartServices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sPreferences = getSharedPreferences("prefs", MODE_PRIVATE);
    }
}
