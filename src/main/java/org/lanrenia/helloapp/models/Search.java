/*
 * A bean for one user as a search result: name, thumbnail and uid. Name and thumbnail match keys
 * written under each Users node, and the public no-argument constructor allows mapping.
 */
package org.lanrenia.helloapp.models;

public class Search {

    private String name;
    private String thumbnail;
    private String uid;

    public Search() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
