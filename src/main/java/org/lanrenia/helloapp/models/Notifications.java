/*
 * A bean for a notification record, with a public no-argument constructor and one getter/setter
 * pair per field. Its from, type, post and com_key match the keys of an AllNotifications entry. In
 * that entry type reads comment when someone comments on a post, and com_key holds the comment's
 * push key.
 */
package org.lanrenia.helloapp.models;

public class Notifications {

    private String from;
    private String type;
    private String date;
    private String post;
    /**
     * These fields keep the underscore names of the keys, because a mapper derives each key from
     * the getter name, as in getPost_key giving post_key.
     */
    private String post_key;
    private String com_key;
    private String reply_key;

    public Notifications() {

    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getPost_key() {
        return post_key;
    }

    public void setPost_key(String post_key) {
        this.post_key = post_key;
    }

    public String getCom_key() {
        return com_key;
    }

    public void setCom_key(String com_key) {
        this.com_key = com_key;
    }

    public String getReply_key() {
        return reply_key;
    }

    public void setReply_key(String reply_key) {
        this.reply_key = reply_key;
    }
}
