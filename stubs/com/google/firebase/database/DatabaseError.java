// Stand-in for the Firebase Realtime Database client: the type onCancelled takes. This stand-in
// never cancels a listener, so nothing makes one.
package com.google.firebase.database;

public class DatabaseError {
}
