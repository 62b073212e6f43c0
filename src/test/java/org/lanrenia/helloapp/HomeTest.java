/*
 * Drives the home screen (MainActivity) and the post composer (MainPostActivity) under
 * Robolectric, against the data reached through TestSupport's ref and read helpers. setUp resets
 * that data, signs up Bob and Ada and writes Bob into Ada's Friends entry, and every test builds
 * on those two users. The composer helper opens home and clicks the pen to get a composer started
 * for a result. firstCard follows the intent the composer starts after sending back to home, then
 * reads the Street feed. Tests check views, database paths and listener counts after calling idle
 * so pending work has run.
 */
package org.lanrenia.helloapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.lanrenia.helloapp.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanrenia.helloapp.activities.FeedbackActivity;
import org.lanrenia.helloapp.activities.GalleryActivity;
import org.lanrenia.helloapp.activities.MainActivity;
import org.lanrenia.helloapp.activities.MainPostActivity;
import org.lanrenia.helloapp.activities.MainSearchActivity;
import org.lanrenia.helloapp.activities.SaveActivity;
import org.lanrenia.helloapp.activities.SettingsActivity;
import org.lanrenia.helloapp.activities.TermsAndConditionsActivity;
import org.lanrenia.helloapp.activities.UserHomeActivity;
import org.lanrenia.helloapp.fragments.ChatsFragment;
import org.lanrenia.helloapp.fragments.NotificationsFragment;
import org.lanrenia.helloapp.fragments.ShowFragment;
import org.lanrenia.helloapp.fragments.StreetFragment;
import org.lanrenia.helloapp.fragments.UserFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The home screen, and writing a post from it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * User ids returned by signUp; the assertions expect Ada, signed up second, to be the user
     * shown in the header and marked online.
     */
    private String ada, bob;

    @Before
    public void setUp() throws Exception {
        // Runs before any sign-up so each test builds its users on whatever state reset leaves.
        reset();
        bob = signUp("Bob");
        ada = signUp("Ada");
        // Only one direction is written, Friends/ada/bob, yet the text post test expects the post
        // key under FriendsPost of both Ada and Bob.
        ref("Friends/" + ada + "/" + bob + "/uid").setValue(bob);
        idle();
    }

    /** Toolbar, drawer header from Users/<me>, the five pages, presence while shown and after. */
    @Test
    public void homeShowsHeaderPagesAndPresence() {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // the test can pause and stop it at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity home = controller.get();
        assertNotNull(home.getSupportActionBar());
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ada", ((TextView) header.findViewById(R.id.username)).getText().toString());
        assertEquals("ada@example.org", ((TextView) header.findViewById(R.id.userEmail)).getText().toString());
        // Changing the stored name after the screen is up checks that the header keeps following
        // Users/<me>, not just reading it once.
        ref("Users/" + ada + "/name").setValue("Ada L");
        idle();
        assertEquals("Ada L", ((TextView) header.findViewById(R.id.username)).getText().toString());

        ViewPager pager = home.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        // The pager opens on index 1, the StreetFragment page, rather than on page 0.
        assertEquals(1, pager.getCurrentItem());
        View fab = home.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        Class<?>[] pages = {ShowFragment.class, StreetFragment.class, UserFragment.class, ChatsFragment.class,
                NotificationsFragment.class};
        // Walks every page in order; the fab is expected visible on pages 0 and 1 only, so i <= 1
        // picks VISIBLE, e.g. i = 2 (UserFragment) expects GONE.
        for (int i = 0; i < pages.length; i++) {
            // Passing false turns off the smooth scroll, so after idle the chosen page is already
            // the resumed one.
            pager.setCurrentItem(i, false);
            idle();
            assertTrue(pages[i].getSimpleName(), page(home, pages[i]).isResumed());
            assertEquals(i <= 1 ? View.VISIBLE : View.GONE, fab.getVisibility());
        }

        // While the screen is shown, presence is stored as the string "true" in both connected and
        // online.
        assertEquals("true", read("Users/" + ada + "/connected").getValue());
        assertEquals("true", read("Users/" + ada + "/online").getValue());
        // After pause and stop, online is expected to hold a Long instead of the string "true".
        controller.pause().stop();
        idle();
        assertTrue(read("Users/" + ada + "/online").getValue() instanceof Long);
    }

    /** Each options-menu and drawer item opens its screen. */
    @Test
    public void menuAndDrawerItemsOpenTheirScreens() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // menu and menuScreens are parallel arrays: the item at index i must open the screen at
        // the same index.
        int[] menu = {R.id.action_search, R.id.action_home, R.id.action_settings, R.id.action_feedback,
                R.id.action_terms};
        Class<?>[] menuScreens = {MainSearchActivity.class, UserHomeActivity.class, SettingsActivity.class,
                FeedbackActivity.class, TermsAndConditionsActivity.class};
        // getNextStartedActivity takes the started intent off the queue, so each check sees only
        // the screen its own click opened.
        for (int i = 0; i < menu.length; i++) {
            shadowOf(home).clickMenuItem(menu[i]);
            assertEquals(menuScreens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        NavigationView drawer = home.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_home, R.id.nav_gallery, R.id.nav_saved, R.id.nav_settings, R.id.nav_feedback,
                R.id.nav_terms};
        Class<?>[] drawerScreens = {UserHomeActivity.class, GalleryActivity.class, SaveActivity.class,
                SettingsActivity.class, FeedbackActivity.class, TermsAndConditionsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction returns true only when the item was handled, so an unhandled
            // id fails here before the screen check.
            assertTrue(drawer.getMenu().performIdentifierAction(items[i], 0));
            assertEquals(drawerScreens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The pen opens the composer; a text post is written, fanned out, and heads the feed. */
    @Test
    public void penWritesATextPostToStreetAndFeeds() {
        // The composer comes from a real pen click on home, so it carries whatever extras home
        // puts in its intent.
        MainPostActivity composer = composer();
        ((EditText) composer.findViewById(R.id.postStatus)).setText("  Hello street  ");
        // The typed status has spaces at both ends; the stored status is expected trimmed to
        // "Hello street".
        composer.findViewById(R.id.sendPost).performClick();
        idle();

        // onlyPost fails if Street/Post has no child or more than one, so exactly one post must be
        // written.
        DataSnapshot post = onlyPost();
        String key = post.getKey();
        assertEquals(ada, post.child("uid").getValue());
        assertEquals("Hello street", post.child("status").getValue());
        // date is only checked to be non-empty and time to be a Long, because both depend on the
        // clock.
        assertFalse(post.child("date").getValue().toString().isEmpty());
        assertTrue(post.child("time").getValue() instanceof Long);
        // The fan-out writes the same post key under FriendsPost of the author and of the friend,
        // each entry holding it as post_key.
        assertEquals(key, read("FriendsPost/" + ada + "/" + key + "/post_key").getValue());
        assertEquals(key, read("FriendsPost/" + bob + "/" + key + "/post_key").getValue());
        // Sending finishes the composer; the intent it starts next is the way back to home that
        // firstCard follows.
        assertTrue(composer.isFinishing());

        View card = firstCard(shadowOf(composer).getNextStartedActivity());
        assertEquals("Hello street", ((TextView) card.findViewById(R.id.cardStatus)).getText().toString());
    }

    /** A photo is picked, cropped, and the cropped picture is uploaded and shown on the card. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoPostUploadsTheCroppedPicture() throws Exception {
        // NATIVE graphics mode lets compress write real PNG bytes for this 40 by 30 red bitmap.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The supplier builds a new stream on every call, so the picked URI can be opened as many
        // times as the composer and cropper need.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));

        MainPostActivity composer = composer();
        composer.findViewById(R.id.addPhoto).performClick();
        // The first activity started for a result is the image picker, recognised by its
        // ACTION_PICK action.
        IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Handing the picked URI back makes the composer start the crop activity, which is taken
        // next.
        shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(composer).getNextStartedActivityForResult();
        // The real CropImageActivity runs on the composer's crop intent; it must finish with
        // RESULT_OK, and its result intent is passed back as the crop result.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent cropped = shadowOf(cropper).getResultIntent();
        shadowOf(composer).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        // With a photo attached, the preview is shown and the video button is turned off.
        assertEquals(View.VISIBLE, composer.findViewById(R.id.postImage).getVisibility());
        assertFalse(composer.findViewById(R.id.addVideo).isEnabled());

        composer.findViewById(R.id.sendPost).performClick();
        idle();
        DataSnapshot post = onlyPost();
        // No text was typed, so the post must have no status child at all rather than an empty
        // one.
        assertFalse(post.hasChild("status"));
        // post_image holds a URI whose path is read as a local file; its bytes must equal the
        // cropped file's, showing the cropped picture was uploaded, not the pick.
        File uploaded = new File(Uri.parse(post.child("post_image").getValue().toString()).getPath());
        File croppedFile = new File(CropImage.getActivityResult(cropped).getUri().getPath());
        assertArrayEquals(Files.readAllBytes(croppedFile.toPath()), Files.readAllBytes(uploaded.toPath()));
        // A photo post is fanned out to the friend's FriendsPost just like a text post.
        assertEquals(post.getKey(), read("FriendsPost/" + bob + "/" + post.getKey() + "/post_key").getValue());

        View card = firstCard(shadowOf(composer).getNextStartedActivity());
        assertEquals(View.VISIBLE, card.findViewById(R.id.cardImage).getVisibility());
    }

    /** A photo whose crop is cancelled is not attached: the text alone is posted. */
    @Test
    public void cancelledCropAttachesNoPhoto() {
        MainPostActivity composer = composer();
        composer.findViewById(R.id.addPhoto).performClick();
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The crop result comes back RESULT_CANCELED with no data, so the picked photo must be
        // dropped and only the typed text posted.
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        ((EditText) composer.findViewById(R.id.postStatus)).setText("Just words");
        composer.findViewById(R.id.sendPost).performClick();
        idle();
        DataSnapshot post = onlyPost();
        assertEquals("Just words", post.child("status").getValue());
        assertFalse(post.hasChild("post_image"));
    }

    /** A failed upload (an unreadable pick) closes the dialog and keeps the post, with or without text. */
    @Test
    public void failedUploadsCloseTheDialogAndStay() {
        // No stream is registered for these audio and video URIs, so reading them fails, which is
        // what makes the upload fail.
        MainPostActivity audio = composer();
        audio.findViewById(R.id.addMusic).performClick();
        shadowOf(audio).receiveResult(shadowOf(audio).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/audio/media/3")));
        // The same composer sends twice, once with text and once empty; each time the dialog must
        // close, an "Error:" toast must show and the screen must stay open.
        for (String text : new String[]{"My song", ""}) {
            ((EditText) audio.findViewById(R.id.postStatus)).setText(text);
            audio.findViewById(R.id.sendPost).performClick();
            idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error:"));
            assertFalse(audio.isFinishing());
        }
        MainPostActivity video = composer();
        video.findViewById(R.id.addVideo).performClick();
        shadowOf(video).receiveResult(shadowOf(video).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/5")));
        video.findViewById(R.id.sendPost).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed video upload must leave Street/Post with no post at all.
        assertFalse(read("Street/Post").exists());
    }

    /** The audio preview pauses and resumes, plays again once ended, and is released with the screen. */
    @Test
    public void audioPreviewPausesResumesReplaysAndIsReleased() {
        Uri song = Uri.parse("content://media/external/audio/media/4");
        // MediaInfo(1000, 0) gives the shadow player a 1000 ms clip for this URI with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), song),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener collects each new player's shadow; the composer's player must
        // already exist right after setup, as index 0.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        ActivityController<MainPostActivity> controller = Robolectric.buildActivity(MainPostActivity.class).setup();
        MainPostActivity composer = controller.get();
        ShadowMediaPlayer player = players.get(0);
        // EMULATE makes calls made in a wrong state behave as on a device instead of throwing.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        composer.findViewById(R.id.addMusic).performClick();
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(song));
        View play = composer.findViewById(R.id.btnPlay);
        View pause = composer.findViewById(R.id.btnPause);

        play.performClick();
        // Advancing the main looper 400 ms moves playback on, so the paused position is above
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        pause.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        // getCurrentPositionRaw reads the position without a state check; after resuming it must
        // not fall back below pausedAt.
        int pausedAt = player.getCurrentPositionRaw();
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(pausedAt > 0 && player.getCurrentPositionRaw() >= pausedAt);

        // One more second runs past the 1000 ms length, so the clip completes; play after that
        // must start it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Destroying the screen must release the player, leaving it in END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    /** Home reads the user once per start and lets go at destroy; so does the composer after posting. */
    @Test
    public void homeAndComposerLeaveNoListenersBehind() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Listener count after the first start; a stop and restart must end on the same number, so
        // each start may not add one.
        int shown = listeners();
        home.pause().stop().start().resume();
        idle();
        assertEquals(shown, listeners());

        // After destroy, a later name change must not reach the header, which keeps showing "Ada".
        home.pause().stop().destroy();
        TextView header = ((NavigationView) home.get().findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.username);
        ref("Users/" + ada + "/name").setValue("Ada L");
        idle();
        assertEquals("Ada", header.getText().toString());

        // The composer must leave the count where it found it, even after a successful send.
        int before = listeners();
        ActivityController<MainPostActivity> composer = Robolectric.buildActivity(MainPostActivity.class).setup();
        idle();
        ((EditText) composer.get().findViewById(R.id.postStatus)).setText("Hello");
        composer.get().findViewById(R.id.sendPost).performClick();
        idle();
        composer.pause().stop().destroy();
        assertEquals(before, listeners());
    }

    /** Offline: home marks me disconnected and says so; the composer refuses; empty text posts nothing. */
    @Test
    public void offlineAndEmptyPostsWriteNothing() {
        // The text field is left empty, so sending must write nothing and keep the composer open.
        MainPostActivity composer = composer();
        composer.findViewById(R.id.sendPost).performClick();
        idle();
        assertFalse(read("Street/Post").exists());
        assertFalse(composer.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next home screen stores connected as the string "false" and
        // shows the no-internet text.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("false", read("Users/" + ada + "/connected").getValue());
        assertTrue(shows(home.getWindow().getDecorView(), "No internet connection"));

        // A composer opened while offline answers send with a toast and writes nothing.
        MainPostActivity offline = Robolectric.buildActivity(MainPostActivity.class).setup().get();
        ((EditText) offline.findViewById(R.id.postStatus)).setText("Hello");
        offline.findViewById(R.id.sendPost).performClick();
        idle();
        assertEquals("No internet!", ShadowToast.getTextOfLatestToast());
        assertFalse(read("Street/Post").exists());
    }

    /** The composer's result shows on the home card: text alone, a video alone, or both. */
    @Test
    public void composerResultsShowTextOrVideoOnTheCard() {
        String[][] results = {{"Hello", null}, {null, "file:///clip.mp4"}, {"Hello", "file:///clip.mp4"}};
        for (String[] result : results) {
            // A fresh home screen per case keeps views set by one case from carrying into the
            // next.
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            home.findViewById(R.id.fab).performClick();
            shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("postStatus", result[0]).putExtra("postVideo", result[1]));
            idle();
            TextView status = home.findViewById(R.id.statusText);
            assertEquals(result[0] == null ? View.GONE : View.VISIBLE, status.getVisibility());
            assertEquals(result[0] == null ? "" : "Hello", status.getText().toString());
            // No image extra is ever sent, so the image view stays hidden in every case while the
            // post layout shows.
            assertEquals(View.GONE, home.findViewById(R.id.postImage).getVisibility());
            assertEquals(result[1] == null ? View.GONE : View.VISIBLE, home.findViewById(R.id.postVideo).getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.postLayout).getVisibility());
        }
    }

    /** Opens the home screen and clicks the pen on page 1; returns the composer it starts. */
    private static MainPostActivity composer() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        home.findViewById(R.id.fab).performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The pen must start the composer for a result under MainActivity.OPEN_NEW_ACTIVITY, the
        // request the home result handling is reached through.
        assertEquals(MainActivity.OPEN_NEW_ACTIVITY, started.requestCode);
        // Building the composer from the started intent gives it exactly the extras home passed.
        MainPostActivity composer = Robolectric.buildActivity(MainPostActivity.class, started.intent).setup().get();
        idle();
        return composer;
    }

    /**
     * Returns the single child of Street/Post; next() throws when there is none and assertFalse
     * fails when there are two or more.
     */
    private static DataSnapshot onlyPost() {
        Iterator<DataSnapshot> posts = read("Street/Post").getChildren().iterator();
        DataSnapshot post = posts.next();
        assertFalse(posts.hasNext());
        return post;
    }

    /** Starts the home screen the composer went back to and returns the feed's top card. */
    private static View firstCard(Intent back) {
        // The intent the composer started must target MainActivity; it is then used to build the
        // home screen whose feed is read.
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        idle();
        // The top card is row 0 of streetList inside StreetFragment;
        // findViewHolderForAdapterPosition returns null if that row is not laid out.
        RecyclerView feed = page(home, StreetFragment.class).getView().findViewById(R.id.streetList);
        return feed.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * Returns the first attached fragment that is an instance of type; if none is attached, the
     * AssertionError names the type.
     */
    private static Fragment page(MainActivity home, Class<?> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
