// Stand-in for the country picker: finds the user's country from the SIM, else from the locale.
package com.mukesh.countrypicker.fragments;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mukesh.countrypicker.models.Country;

import java.util.Locale;

public class CountryPicker {

    public static CountryPicker newInstance(String dialogTitle) {
        return new CountryPicker();
    }

    // No flag images are shipped: every country gets the same framework bitmap as its flag.
    public Country getUserCountryInfo(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = telephony != null ? telephony.getSimCountryIso() : null;
        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getCountry();
        }
        if (code.isEmpty()) {
            return null;
        }
        code = code.toUpperCase(Locale.ENGLISH);
        return new Country(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH), android.R.drawable.ic_dialog_map);
    }
}
