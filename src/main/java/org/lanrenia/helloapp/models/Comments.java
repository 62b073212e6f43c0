/*
 * A bean holding a comment's text, named like the comment key of a Street/Comments node.
 */
package org.lanrenia.helloapp.models;

public class Comments {

    private String comment;

    public Comments() {

    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
