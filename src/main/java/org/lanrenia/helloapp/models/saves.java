/*
 * Empty model class that declares no fields or methods beyond the default constructor.
 */
package org.lanrenia.helloapp.models;

public class saves {
}
