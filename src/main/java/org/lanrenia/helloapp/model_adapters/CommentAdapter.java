/*
 * Declares an empty public class named CommentAdapter, with no members at all.
 */
package org.lanrenia.helloapp.model_adapters;

public class CommentAdapter {
}
