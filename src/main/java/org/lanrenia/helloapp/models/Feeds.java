/*
 * A bean holding one post key, named like the post_key of a FriendsPost entry.
 */
package org.lanrenia.helloapp.models;

public class Feeds {

    private String post_key;

    public Feeds() {

    }

    public String getPost_key() {
        return post_key;
    }

    public void setPost_key(String post_key) {
        this.post_key = post_key;
    }
}
