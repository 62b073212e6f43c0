/*
 * A bean for a chat record whose fields are named like the keys written under messages and Chat
 * (from, type, message, key, time, seen). It has a public no-argument constructor and one
 * getter/setter pair per field, the shape Firebase's getValue(Class) mapping needs.
 */
package org.lanrenia.helloapp.models;

public class Chats {

    private String from;
    private String type;
    private String message;
    private String key;
    private String time;
    /**
     * A primitive, so it reads false until something sets it.
     */
    private boolean seen;

    public Chats() {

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean getSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
