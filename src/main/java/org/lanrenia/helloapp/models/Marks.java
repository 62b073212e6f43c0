/*
 * A bean holding a uid, as stored under each ComMark entry.
 */
package org.lanrenia.helloapp.models;

public class Marks {

    private String uid;

    public Marks() {

    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
