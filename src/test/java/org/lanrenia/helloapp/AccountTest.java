package org.lanrenia.helloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lanrenia.helloapp.TestSupport.idle;
import static org.lanrenia.helloapp.TestSupport.listeners;
import static org.lanrenia.helloapp.TestSupport.me;
import static org.lanrenia.helloapp.TestSupport.read;
import static org.lanrenia.helloapp.TestSupport.ref;
import static org.lanrenia.helloapp.TestSupport.shows;
import static org.lanrenia.helloapp.TestSupport.signUp;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanrenia.helloapp.activities.CountryAndCityActivity;
import org.lanrenia.helloapp.activities.EmailAndPassword;
import org.lanrenia.helloapp.activities.FinishedActivity;
import org.lanrenia.helloapp.activities.MainActivity;
import org.lanrenia.helloapp.activities.MainLoginActivity;
import org.lanrenia.helloapp.activities.NamesActivity;
import org.lanrenia.helloapp.activities.ProfilePhotoActivity;
import org.lanrenia.helloapp.activities.TermsAndConditionsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** The launcher, registration and its setup steps, sign in and sign out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommentsTest.FileImageDecoder.class)
public class AccountTest {

    /**
     * Called before each test; each test then creates the users it relies on itself.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launcherShowsSignInOrGoesStraightToMain() {
        // The intent a home launcher sends, limited to this package, so the query below finds only
        // this app's launcher entry.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest must make the sign-in screen, not the home screen, the launcher activity.
        assertEquals(MainLoginActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name);

        // setup() runs create, start and resume. With nobody signed in, the form stays, the screen
        // keeps running and nothing else is started.
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginForm).getVisibility());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        // signUp leaves Ada signed in, so a second launch must skip the form, finish itself and
        // open MainActivity.
        signUp("Ada");
        MainLoginActivity again = Robolectric.buildActivity(MainLoginActivity.class, launch).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerWalksFromSignInThroughSetupToMain() throws Exception {
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        // Register hides the sign-in form (GONE) and shows the registration part of the same
        // screen.
        login.findViewById(R.id.btnRegister).performClick();
        idle();
        assertEquals(View.GONE, login.findViewById(R.id.loginForm).getVisibility());
        login.findViewById(R.id.termLink).performClick();
        // getNextStartedActivity consumes the terms intent here, so next() below sees the intent
        // that Proceed starts.
        assertEquals(TermsAndConditionsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.btnProceed).performClick();
        assertTrue(login.isFinishing());

        // Each next() starts the screen the previous one launched, with that same intent, and
        // returns it, so the steps chain.
        EmailAndPassword account = (EmailAndPassword) next(login, EmailAndPassword.class);
        type(account, R.id.inputEmail, "ada@example.org");
        type(account, R.id.inputPassword, "secret1");
        account.findViewById(R.id.btnCreate).performClick();
        idle();
        // Creating the account writes the email, plus a time stored as a String, under the new
        // user's Users node.
        DataSnapshot user = read("Users/" + me());
        assertEquals("ada@example.org", user.child("email").getValue());
        assertTrue(user.child("time").getValue() instanceof String);

        NamesActivity names = (NamesActivity) next(account, NamesActivity.class);
        type(names, R.id.first_name, "Ada");
        type(names, R.id.last_name, "Lovelace");
        names.findViewById(R.id.btnReg).performClick();
        idle();
        // The name step stores first and last name joined by one space: Ada and Lovelace give Ada
        // Lovelace.
        assertEquals("Ada Lovelace", read("Users/" + me() + "/name").getValue());

        CountryAndCityActivity place = (CountryAndCityActivity) next(names, CountryAndCityActivity.class);
        type(place, R.id.inputCountry, "Kenya");
        type(place, R.id.inputCity, "Nairobi");
        place.findViewById(R.id.btnNext).performClick();
        idle();

        ProfilePhotoActivity photo = (ProfilePhotoActivity) next(place, ProfilePhotoActivity.class);
        photo.findViewById(R.id.btnChoose).performClick();
        // Choose starts a gallery pick. The PNG below is registered at the picked content Uri so
        // the screen can read real image bytes from it.
        Intent pick = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Delivering the pick makes the screen start the cropper.
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // peek leaves the crop intent queued so next() can still start it. The copy kept here is
        // the request the crop result must answer.
        Intent cropIntent = shadowOf(photo).peekNextStartedActivity();
        Activity crop = next(photo, CropImageActivity.class);
        // The cropper finishes with RESULT_OK during setup, so its result intent can be handed
        // back at once.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(photo).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        photo.findViewById(R.id.btnUpload).performClick();
        idle();
        // Uploading stores one URL as both profile_photo and thumbnail, and that URL points to a
        // file that exists on disk.
        user = read("Users/" + me());
        String url = (String) user.child("profile_photo").getValue();
        assertNotNull(url);
        assertEquals(url, user.child("thumbnail").getValue());
        assertTrue(new File(Uri.parse(url).getPath()).isFile());

        FinishedActivity finished = (FinishedActivity) next(photo, FinishedActivity.class);
        idle();
        // The last step reads back what the earlier steps stored.
        assertEquals("Ada Lovelace", text(finished, R.id.username));
        assertEquals("Kenya", text(finished, R.id.tvCountry));
        assertEquals("Nairobi", text(finished, R.id.tvCity));
        finished.findViewById(R.id.btnFinish).performClick();
        // Finish must open MainActivity; next() fails if anything else was started.
        next(finished, MainActivity.class);
    }

    /** Home sends a signed-out visitor to sign in, and an unfinished profile back to its setup step. */
    @Test
    public void homeSendsTheSignedOutAndTheUnfinishedOn() {
        // With nobody signed in, home sends the visitor to sign in and finishes.
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(MainLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());

        String uid = signUp("Ada");
        // Parallel arrays: removing keys[i] must send home to steps[i], so a missing country leads
        // to CountryAndCityActivity. signUp must have set all three keys, or home would redirect
        // for a key other than the one removed.
        String[] keys = {"name", "country", "profile_photo"};
        Class<?>[] steps = {NamesActivity.class, CountryAndCityActivity.class, ProfilePhotoActivity.class};
        for (int i = 0; i < keys.length; i++) {
            // The value is kept and restored after the check, so each pass lacks exactly one key.
            // Without the restore, pass 1 would lack name as well and test a different case.
            Object kept = read("Users/" + uid + "/" + keys[i]).getValue();
            ref("Users/" + uid + "/" + keys[i]).removeValue();
            home = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            assertEquals(steps[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertTrue(home.isFinishing());
            ref("Users/" + uid + "/" + keys[i]).setValue(kept);
        }
    }

    /** The last setup step lets go of the user node once it is left. */
    @Test
    public void finishedStepStopsListeningWhenLeft() throws Exception {
        signUp("Ada");
        // Sampled after signUp and before the screen exists, so an equal count after destroy means
        // the screen removed every listener it registered.
        int before = listeners();
        ActivityController<FinishedActivity> finished = Robolectric.buildActivity(FinishedActivity.class).setup();
        idle();
        finished.get().findViewById(R.id.btnFinish).performClick();
        // Pause, stop and destroy are driven explicitly, and the count is compared only after
        // destroy.
        finished.pause().stop().destroy();
        assertEquals(before, listeners());
    }

    @Test
    public void accountStepRejectsEmptyFieldsAndATakenEmail() {
        signUp("Ada");
        FirebaseAuth.getInstance().signOut();
        EmailAndPassword account = Robolectric.buildActivity(EmailAndPassword.class).setup().get();
        account.findViewById(R.id.btnCreate).performClick();
        idle();
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());

        type(account, R.id.inputEmail, "ada@example.org");
        // A different password on a taken email must fail on the email, leave nobody signed in and
        // stay on the screen.
        type(account, R.id.inputPassword, "other12");
        account.findViewById(R.id.btnCreate).performClick();
        idle();
        assertEquals("An account with this email address exists already.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(account.isFinishing());
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    @Test
    public void setupStepsStayOnEmptyFields() {
        String uid = signUp("Ada");
        NamesActivity names = Robolectric.buildActivity(NamesActivity.class).setup().get();
        // A first name of only spaces counts as empty. The message is found in the view tree, not
        // in a toast.
        type(names, R.id.first_name, "  ");
        names.findViewById(R.id.btnReg).performClick();
        idle();
        assertTrue(shows(names.getWindow().getDecorView(), "Please add username"));

        CountryAndCityActivity place = Robolectric.buildActivity(CountryAndCityActivity.class).setup().get();
        // Country alone, with no city, is refused too.
        type(place, R.id.inputCountry, "Ghana");
        place.findViewById(R.id.btnNext).performClick();
        idle();
        assertTrue(shows(place.getWindow().getDecorView(), "Please add country and city"));

        ProfilePhotoActivity photo = Robolectric.buildActivity(ProfilePhotoActivity.class).setup().get();
        // Uploading with no photo chosen is refused by a toast.
        photo.findViewById(R.id.btnUpload).performClick();
        idle();
        assertEquals("Please choose a photo", ShadowToast.getTextOfLatestToast());

        for (Activity screen : new Activity[]{names, place, photo}) {
            assertFalse(screen.isFinishing());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        // The refused steps wrote nothing: name and country still hold the values signUp gave.
        DataSnapshot user = read("Users/" + uid);
        assertEquals("Ada", user.child("name").getValue());
        assertEquals("Kenya", user.child("country").getValue());
    }

    @Test
    public void signInOpensMainAndAWrongPasswordStays() {
        signUp("Ada");
        // Signing out makes the sign-in form show, so the logins below really authenticate.
        FirebaseAuth.getInstance().signOut();
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        type(login, R.id.inputEmail, "ada@example.org");
        // wrong12 instead of secret1 must be refused without signing in or leaving the screen.
        type(login, R.id.inputPassword, "wrong12");
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals("Wrong password for this account.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The email stays filled, so an empty password alone still gets the empty-fields message.
        type(login, R.id.inputPassword, "");
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());

        // secret1 is the password signUp gave, so this sign-in succeeds and leaves for
        // MainActivity.
        type(login, R.id.inputPassword, "secret1");
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(login.isFinishing());
        next(login, MainActivity.class);
    }

    @Test
    public void signOutStampsOnlineAndReturnsToSignIn() {
        String uid = signUp("Ada");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // While home is open, online holds the string true.
        assertEquals("true", read("Users/" + uid + "/online").getValue());
        // Taken before the click, so any timestamp that sign-out writes is at least this value,
        // whatever the clock reads then.
        long before = System.currentTimeMillis();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sign_out));
        idle();
        Object online = read("Users/" + uid + "/online").getValue();
        // Sign-out replaces the string with a Long time in milliseconds.
        assertTrue(online instanceof Long && (Long) online >= before);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
        MainLoginActivity login = (MainLoginActivity) next(main, MainLoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginForm).getVisibility());
    }

    /** Starts the activity the screen started last, checking its class, as the system would. */
    static Activity next(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity consumes the intent, so a second next() for the same launch finds
        // nothing and fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " not started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building with the same intent carries its extras to the started screen. idle then lets
        // the screen's startup reads finish before it is returned.
        Activity started = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return started;
    }

    /**
     * Sets the field directly rather than typing keys; an empty string clears it, as the sign-in
     * test does.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the shown text as a String so it compares with a literal in assertEquals.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
