/*
 * Wraps one user id string; the empty constructor leaves it null until setUid runs.
 */
package org.lanrenia.helloapp.models;

public class Users {
    private String Uid;

    public Users() {
    }

    public Users(String uid) {
        Uid = uid;
    }

    public String getUid() {
        return Uid;
    }

    public void setUid(String uid) {
        Uid = uid;
    }
}
