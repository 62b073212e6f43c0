/*
 * A bean holding the text of one reply, with a public no-argument constructor.
 */
package org.lanrenia.helloapp.models;

public class Replies {

    private String reply;

    public Replies() {

    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }
}
