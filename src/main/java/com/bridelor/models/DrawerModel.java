/*
 * Describes one drawer entry in builder style: each with method sets one field and returns the
 * same instance so calls can be chained, and getters read the result. Fields never set keep their
 * defaults: null label, intent and preference, icon 0, default value 0 and colour filter on.
 */
package com.bridelor.models;

import android.content.Intent;

public class DrawerModel {
    private Intent mIntent;
    private String mLabel;
    private String mPref;
    private int mIcon = 0;
    /**
     * Default preference value as an int. It is 0 until withDefaultPreferenceEnabled sets it to 1,
     * and no method sets it back.
     */
    private int mDef = 0;
    private boolean mColorFilter = true;

    public DrawerModel() {
    }

    public DrawerModel withLabel(String label) {
        mLabel = label;
        return this;
    }

    public DrawerModel withIcon(int icon) {
        mIcon = icon;
        return this;
    }

    public DrawerModel withColorFilter(boolean colorFilter) {
        mColorFilter = colorFilter;
        return this;
    }

    public DrawerModel withIntent(Intent intent) {
        mIntent = intent;
        return this;
    }

    public DrawerModel withPreference(String preference) {
        mPref = preference;
        return this;
    }

    public DrawerModel withDefaultPreferenceEnabled() {
        mDef = 1;
        return this;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getIcon() {
        return mIcon;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public String getPreference() {
        return mPref;
    }

    public int getDefaultValue() {
        return mDef;
    }

    public boolean haveColorFilter() {
        return mColorFilter;
    }
}
