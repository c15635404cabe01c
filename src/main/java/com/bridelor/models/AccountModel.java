/*
 * Holds an account's key, password and ACCOUNT type (GOOGLE or PTC). All three are set only in the
 * constructor and read back through getters, with no checks.
 */
package com.bridelor.models;

public class AccountModel {
    public enum ACCOUNT {GOOGLE,PTC};

    private String mKey;
    private String mPass;
    private ACCOUNT mAccountType;

    public AccountModel(String key, String pass, ACCOUNT account) {
        mKey = key;
        mPass = pass;
        mAccountType = account;
    }

    public String getKey() {
        return mKey;
    }

    public String getPass() {
        return mPass;
    }

    public ACCOUNT getAccountType() {
        return mAccountType;
    }
}
