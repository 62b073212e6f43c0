package org.lanrenia.helloapp.models;

/**
 * A saved post as SaveActivity binds it: the fields the post rows read, as in Posts.
 */
public class Street extends Posts {

    public Street() {

    }
}
