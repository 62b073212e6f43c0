/*
 * Drives the feedback, gallery, settings and terms screens through Robolectric against a Firebase
 * database, auth and storage that TestSupport resets before each test, with Ada signed up and
 * signed in. Tests either build MainActivity with main() and open a screen through its navigation
 * drawer with fromDrawer, or build FeedbackActivity directly. Results are checked by reading
 * database paths back with read, counting registered listeners with listeners, and inspecting
 * action bar titles, visible text, toasts and whether the screen is finishing.
 */
package org.lanrenia.helloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lanrenia.helloapp.AccountTest.next;
import static org.lanrenia.helloapp.TestSupport.idle;
import static org.lanrenia.helloapp.TestSupport.listeners;
import static org.lanrenia.helloapp.TestSupport.read;
import static org.lanrenia.helloapp.TestSupport.ref;
import static org.lanrenia.helloapp.TestSupport.shows;
import static org.lanrenia.helloapp.TestSupport.signUp;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanrenia.helloapp.activities.FeedbackActivity;
import org.lanrenia.helloapp.activities.GalleryActivity;
import org.lanrenia.helloapp.activities.MainActivity;
import org.lanrenia.helloapp.activities.SettingsActivity;
import org.lanrenia.helloapp.activities.TermsAndConditionsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Feedback, and the plain screens (gallery, settings, terms), reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Set in setUp from signUp; the sent feedback's user field must equal it.
     */
    private String uid;
    /**
     * Set only by main(), so fromDrawer works only after main() has run in the same test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Dropping the Firebase singletons first keeps data, accounts and listeners from an
        // earlier test out of this one.
        TestSupport.reset();
        uid = signUp("Ada");
    }

    private MainActivity main() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the callbacks the new activity posted to the main thread, so they have run before a
        // test taps anything.
        idle();
        return main;
    }

    private AppCompatActivity fromDrawer(int itemId, Class<? extends AppCompatActivity> screen) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Asserting the result makes the test fail here when the drawer cannot perform the item
        // with that id, rather than later on a missing screen.
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        // next is given the class the tap should have opened; its result is cast, so every screen
        // passed here must be an AppCompatActivity.
        return (AppCompatActivity) next(main, screen);
    }

    @Test
    public void feedbackFromTheDrawerIsPushedWithTheSender() {
        main();
        FeedbackActivity feedback = (FeedbackActivity) fromDrawer(R.id.nav_feedback, FeedbackActivity.class);
        assertEquals("Feedback", feedback.getSupportActionBar().getTitle());
        ((EditText) feedback.findViewById(R.id.inputFeedback)).setText(" Works well ");
        // The text was entered with a leading and a trailing space; the stored value checked below
        // has neither, so sending trims it.
        feedback.findViewById(R.id.btnFeedback).performClick();
        // Runs what the click posted to the main thread before the database is read.
        idle();

        DataSnapshot all = read("Feedback");
        // The entry's key is not checked, so the only child is taken as the sent entry.
        assertEquals(1, all.getChildrenCount());
        DataSnapshot sent = all.getChildren().iterator().next();
        assertEquals(uid, sent.child("user").getValue());
        assertEquals("Ada", sent.child("name").getValue());
        // The same photo URL signUp wrote into Ada's Users node, so the sender's photo comes from
        // her profile.
        assertEquals("file:///nonexistent/Ada.jpg", sent.child("user_photo").getValue());
        assertEquals("Works well", sent.child("feedback").getValue());
        // Only the type of time is checked, as its value depends on the clock.
        assertTrue(sent.child("time").getValue() instanceof String);
        assertTrue(feedback.isFinishing());
    }

    /**
     * A second tap while sending adds nothing, and the sender is read once: a later change to the
     * profile leaves the sent feedback as it was.
     */
    @Test
    public void sentFeedbackKeepsTheSenderAsSent() throws Exception {
        // Counted before the screen is built, so an equal count at the end shows that sending
        // leaves no database listener registered while the screen stays open.
        int before = listeners();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.inputFeedback)).setText("Works well");
        feedback.findViewById(R.id.btnFeedback).performClick();
        // The second tap comes before idle, while the first send is still pending; one entry at
        // the end shows it added nothing.
        feedback.findViewById(R.id.btnFeedback).performClick();
        idle();
        // Renaming Ada after the send; the entry must keep the name read at send time.
        ref("Users/" + uid + "/name").setValue("Ada L");
        idle();
        assertEquals(1, read("Feedback").getChildrenCount());
        assertEquals("Ada", read("Feedback").getChildren().iterator().next().child("name").getValue());
        assertEquals(before, listeners());
    }

    /** Blank input sends nothing and, as the code is written, shows no message; offline says so. */
    @Test
    public void feedbackBlankSendsNothingAndOfflineSaysSo() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.inputFeedback)).setText("   ");
        // Three spaces count as blank: the click must write nothing, show no toast and keep the
        // screen open.
        feedback.findViewById(R.id.btnFeedback).performClick();
        idle();
        // No toast has been shown earlier in this test, so null means the blank tap showed none.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertFalse(read("Feedback").exists());

        // With no active network the device looks offline to the screen built next.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A new screen is built, since the first one stayed open with its blank text.
        FeedbackActivity offline = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) offline.findViewById(R.id.inputFeedback)).setText("Hello");
        offline.findViewById(R.id.btnFeedback).performClick();
        idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(offline.isFinishing());
        // Offline, the tap neither writes nor closes the screen; it only shows the toast.
        assertFalse(read("Feedback").exists());
    }

    @Test
    public void plainScreensOpenFromTheDrawerAndShowTheirText() {
        // The three screens are opened in turn from the same MainActivity, whose drawer is tapped
        // again for each.
        main();
        AppCompatActivity gallery = fromDrawer(R.id.nav_gallery, GalleryActivity.class);
        assertEquals("Gallery", gallery.getSupportActionBar().getTitle());
        assertTrue(shows(gallery.getWindow().getDecorView(), "No photos in your gallery yet."));

        AppCompatActivity settings = fromDrawer(R.id.nav_settings, SettingsActivity.class);
        assertEquals("Settings", settings.getSupportActionBar().getTitle());
        assertTrue(shows(settings.getWindow().getDecorView(), "There are no settings to change yet."));

        AppCompatActivity terms = fromDrawer(R.id.nav_terms, TermsAndConditionsActivity.class);
        assertEquals("Terms and Conditions", terms.getSupportActionBar().getTitle());
        // The terms text is compared with the string resource itself, so editing that resource
        // needs no change here.
        assertTrue(shows(terms.getWindow().getDecorView(), terms.getString(R.string.terms)));
    }
}
