package org.lanrenia.helloapp.models;

/**
 * A user as MainSearchActivity lists it: the same fields of a Users node as Search.
 */
public class NewSearch extends Search {

    public NewSearch() {

    }
}
