// Stand-in for the country picker's country: ISO code, English name and a flag image resource.
package com.mukesh.countrypicker.models;

public class Country {

    private final String mCode;
    private final String mName;
    private final int mFlag;

    public Country(String code, String name, int flag) {
        mCode = code;
        mName = name;
        mFlag = flag;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public int getFlag() {
        return mFlag;
    }
}
