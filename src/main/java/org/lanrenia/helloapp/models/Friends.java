/*
 * Empty model class that declares no fields or methods and carries no data.
 */
package org.lanrenia.helloapp.models;

public class Friends {
}
