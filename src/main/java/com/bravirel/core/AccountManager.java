/*
 * Immutable holder of the user name and password that the base client reads through readUserName
 * and readPassword; neither value is checked for null.
 */
package com.bravirel.core;

/** The account a client logs in with. */
public class AccountManager {
    private final String userName;
    private final String password;

    public AccountManager(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
