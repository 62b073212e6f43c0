/*
 * Checks stories through MainActivity's page 0 and StoriesActivity: the own story count and age,
 * the friends' story list, opening one's own stories, the love toggle, and how many database
 * listeners each view keeps. Each test signs users up with TestSupport, the last one staying
 * signed in, writes stories with story and links friends' stories under
 * FriendsSlideShow/<viewer>/<friend>. Screens are then built with Robolectric, posted events are
 * run with idle, and results are read back from views, the database and the listener count.
 */
package org.lanrenia.helloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lanrenia.helloapp.ProfileTest.page;
import static org.lanrenia.helloapp.ProfileTest.row;
import static org.lanrenia.helloapp.ProfileTest.text;
import static org.lanrenia.helloapp.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanrenia.helloapp.activities.MainActivity;
import org.lanrenia.helloapp.dialogs.StoriesActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Stories on page 0 (own and friends'), the stories dialog and its love toggle. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {

    @Before
    public void setUp() throws Exception {
        // A fresh database and auth for each test, so child and listener counts start from this
        // test's writes only.
        reset();
    }

    /** A story of uid, five minutes old, listed under UserSlideShow/uid; returns its key. */
    private static String story(String uid, String caption) {
        // push gives a new key, under which the story goes to SlideShow and is then indexed in the
        // user's UserSlideShow list.
        String key = ref("SlideShow").push().getKey();
        // time is now minus 5 minutes (300000 ms) as a string of milliseconds, which page 0 shows
        // as "5 minutes ago".
        ref("SlideShow/" + key).setValue(map("image", "file:///nonexistent/story.jpg",
                "time", String.valueOf(System.currentTimeMillis() - 5 * 60 * 1000), "date", "Dec 1, 26",
                "uid", uid, "caption", caption));
        // The index entry carries the key both as its own name and as slide_key.
        ref("UserSlideShow/" + uid + "/" + key + "/slide_key").setValue(key);
        // Runs the writes' events before the caller uses the key.
        idle();
        return key;
    }

    @Test
    public void page0ShowsOwnAndFriendsStoriesAndOpensOwn() {
        // Ada signs up last, so she is the signed-in viewer; Bob only owns a story.
        String bob = signUp("Bob");
        String bobStory = story(bob, "Bob's day");
        String ada = signUp("Ada");
        story(ada, "Ada's day");
        // Links Bob's story into Ada's friends' list; the idle after building MainActivity runs
        // this write's events too.
        ref("FriendsSlideShow/" + ada + "/" + bob + "/slide_key").setValue(bobStory);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View page = page(main, 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.countView).getVisibility());
        // Ada has one story of her own, so the count is 1 and its age the five minutes story gave
        // it.
        assertEquals("1", text(page, R.id.slideCount));
        assertEquals("5 minutes ago", text(page, R.id.timeView));
        RecyclerView friends = page.findViewById(R.id.slideList);
        // Only Bob's linked story is listed; Ada's own story is counted above, not listed among
        // friends.
        assertEquals(1, friends.getAdapter().getItemCount());
        View friendRow = row(friends, 0);
        // The row's text is checked only after idle has run what binding it posted.
        idle();
        assertEquals("Bob", text(friendRow, R.id.username));

        View fab = main.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        idle();
        assertTrue(shows(main.getWindow().getDecorView(), "Not available in your country yet"));
        // The fab shows a notice and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Tapping her own story block opens StoriesActivity for her own uid, passed as user_id.
        page.findViewById(R.id.slideShowView).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(StoriesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ada, open.getStringExtra("user_id"));
        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class, open).setup().get();
        idle();
        // Her own stories take the title "Your Stories"; another user's get "Stories", as
        // loveTogglesOnAndOff checks.
        assertEquals("Your Stories", stories.getSupportActionBar().getTitle().toString());
        RecyclerView list = stories.findViewById(R.id.storyList);
        assertEquals(1, list.getAdapter().getItemCount());
        View storyRow = row(list, 0);
        idle();
        assertEquals("Ada", text(storyRow, R.id.userName));
        assertEquals("Ada's day", text(storyRow, R.id.captionView));
    }

    /** Closing the stories screen stops it following the user's stories. */
    @Test
    public void closingStopsListeningForStories() throws Exception {
        String ada = signUp("Ada");
        // Counted after sign-up but before the screen exists, so the closed screen must remove
        // every listener it added.
        int before = listeners();
        ActivityController<StoriesActivity> screen = Robolectric.buildActivity(StoriesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoriesActivity.class).putExtra("user_id", ada)).setup();
        idle();
        // Runs the lifecycle down to destroy, by which point the screen must have stopped its
        // listeners.
        screen.pause().stop().destroy();
        assertEquals(before, listeners());
    }

    @Test
    public void loveTogglesOnAndOff() {
        String bob = signUp("Bob");
        String slide = story(bob, "Bob's day");
        String ada = signUp("Ada");
        // Ada, signed in, views Bob's stories, so the love is recorded under Ada's uid.
        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoriesActivity.class).putExtra("user_id", bob)).setup().get();
        idle();
        assertEquals("Stories", stories.getSupportActionBar().getTitle().toString());
        ImageView love = row((RecyclerView) stories.findViewById(R.id.storyList), 0).findViewById(R.id.love);
        idle();
        // The icon is told apart by the drawable resource it was made from; the empty one means
        // Ada has not loved the story.
        assertEquals(R.drawable.ic_love_empty, shadowOf(love.getDrawable()).getCreatedFromResId());

        love.performClick();
        idle();
        // A love is stored as StoryLove/<story>/<viewer>/uid holding the viewer's uid.
        assertEquals(ada, read("StoryLove/" + slide + "/" + ada + "/uid").getValue());
        assertEquals(R.drawable.ic_love, shadowOf(love.getDrawable()).getCreatedFromResId());

        love.performClick();
        idle();
        // The second tap deletes Ada's whole node under the story rather than leaving any value
        // there.
        assertFalse(read("StoryLove/" + slide + "/" + ada).exists());
        assertEquals(R.drawable.ic_love_empty, shadowOf(love.getDrawable()).getCreatedFromResId());
    }

    /** A new story of mine adds one listener; page 0 shown again lists each friend's story once. */
    @Test
    public void page0KeepsOneListenerPerStoryAndListsEachFriendStoryOnce() throws Exception {
        String bob = signUp("Bob");
        String bobStory = story(bob, "Bob's day");
        String carl = signUp("Carl");
        String carlStory = story(carl, "Carl's day");
        String ada = signUp("Ada");
        story(ada, "Ada's day");
        // Only Bob is linked; Carl's story exists but stays out of Ada's friends' list until
        // later.
        ref("FriendsSlideShow/" + ada + "/" + bob + "/slide_key").setValue(bobStory);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Shows page 0 first, so its listeners are in place before they are counted.
        page(main, 0);
        int before = listeners();
        story(ada, "Ada's night");
        // Ada's second story adds exactly one listener, and the count text goes from 1 to 2.
        assertEquals(before + 1, listeners());
        assertEquals("2", text(page(main, 0), R.id.slideCount));

        // Moving to page 3 and back to page 0 must not list Bob's story a second time.
        page(main, 3);
        RecyclerView friends = page(main, 0).findViewById(R.id.slideList);
        assertEquals(1, friends.getAdapter().getItemCount());
        // Linking Carl afterwards adds his row while the list is shown, giving 2.
        ref("FriendsSlideShow/" + ada + "/" + carl + "/slide_key").setValue(carlStory);
        idle();
        assertEquals(2, friends.getAdapter().getItemCount());
    }

    /** Each friend's row on page 0 names that friend; a friend's new story adds only its own row's listeners. */
    @Test
    public void friendsRowsNameTheirOwnFriendAndKeepTheirListeners() throws Exception {
        String bob = signUp("Bob");
        String bobStory = story(bob, "Bob's day");
        String cy = signUp("Cy");
        String cyStory = story(cy, "Cy's day");
        String dee = signUp("Dee");
        String deeStory = story(dee, "Dee's day");
        String ada = signUp("Ada");
        ref("FriendsSlideShow/" + ada + "/" + bob + "/slide_key").setValue(bobStory);
        ref("FriendsSlideShow/" + ada + "/" + cy + "/slide_key").setValue(cyStory);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView friends = page(main, 0).findViewById(R.id.slideList);
        // Taking a row, then idling, lets each row's friend name arrive before the names are read.
        row(friends, 0);
        idle();
        // Row order is not fixed, so the names are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("Bob", "Cy")), new HashSet<>(Arrays.asList(
                text(row(friends, 0), R.id.username), text(row(friends, 1), R.id.username))));

        int before = listeners();
        // before already holds the listeners of Bob's and Cy's rows; linking Dee must add only the
        // 2 of Dee's new row.
        ref("FriendsSlideShow/" + ada + "/" + dee + "/slide_key").setValue(deeStory);
        idle();
        row(friends, 0);
        idle();
        assertEquals(3, friends.getAdapter().getItemCount());
        assertEquals(before + 2, listeners());
    }

    /** A story row keeps one set of listeners through a new story, an edited caption and love taps. */
    @Test
    public void storyRowsKeepOneSetOfListeners() throws Exception {
        String bob = signUp("Bob");
        String slide = story(bob, "Bob's day");
        signUp("Ada");
        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoriesActivity.class).putExtra("user_id", bob)).setup().get();
        idle();
        RecyclerView list = stories.findViewById(R.id.storyList);
        View first = row(list, 0);
        idle();
        // The count with one bound story row.
        int oneRow = listeners();

        story(bob, "Bob's night");
        row(list, 0);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        int twoRows = listeners();
        // Bob's second story adds a second row, and the count grows by 3, the listeners one story
        // row keeps.
        assertEquals(3, twoRows - oneRow);

        // Editing the first story's caption, then loving and unloving it from that row, must
        // update its shown caption but register no new listener.
        ref("SlideShow/" + slide + "/caption").setValue("Bob's morning");
        idle();
        first.findViewById(R.id.love).performClick();
        idle();
        first.findViewById(R.id.love).performClick();
        idle();
        assertEquals("Bob's morning", text(first, R.id.captionView));
        assertEquals(twoRows, listeners());
    }
}
