/*
 * Holds a user together with its index letter through plain getters and setters. Both fields start
 * null, and nothing checks the letter's form.
 */
package com.ixbetra.du.data.model;

/**
 * A user in the follow and fans lists with the letter it is sorted under ("A"-"Z" or "#").
 * Equality is identity, which the lists' remove and contains rely on.
 */
public class SortModel {

    private User user;

    private String sortLetters;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
