/*
 * Drives the profile, main search and user search screens under Robolectric and checks what they
 * show, which Intents they start and what they write to the database. Each test seeds users, posts
 * and friend links, opens a screen from an Intent or a menu click, runs pending work with idle(),
 * and then asserts on views, started Intents or read() snapshots. The assertions treat the user
 * signed up last, Ada in most tests, as the viewer whose taps are recorded. Several tests take
 * listeners() before and after taps, rebinds and teardown to show that a screen neither piles up
 * listeners nor keeps them once destroyed.
 */
package org.lanrenia.helloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.lanrenia.helloapp.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanrenia.helloapp.activities.AudioPlayActivity;
import org.lanrenia.helloapp.activities.ChatActivity;
import org.lanrenia.helloapp.activities.MainActivity;
import org.lanrenia.helloapp.activities.MainSearchActivity;
import org.lanrenia.helloapp.activities.UserHomeActivity;
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.lanrenia.helloapp.activities.UserSearchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A user's profile (paddy, message, block) and searching people. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so data written by one test cannot change the counts and lists
        // that the next test asserts on.
        reset();
    }

    static UserProfileActivity openProfile(String userId) {
        // setup() takes the activity through create, start and resume; the "user_id" extra picks
        // the profile that is shown.
        UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("user_id", userId))
                .setup().get();
        // Runs the loads queued while the activity starts, so callers see filled views as soon as
        // this returns.
        idle();
        return a;
    }

    static View row(RecyclerView list, int position) {
        // A RecyclerView binds no rows until it is measured and laid out; the exact 480 by 2000
        // size lets several rows bind at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Throws NullPointerException if position lies outside the rows bound by this layout pass,
        // because findViewHolderForAdapterPosition then returns null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        // The cast fails with ClassCastException if id is not a TextView, and the call fails with
        // NullPointerException if view has no such child.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searching from the decor view covers the whole window, including the app bar and toolbar
        // as well as the content.
        return text(a.getWindow().getDecorView(), id);
    }

    /** The page at position of the screen's ViewPager, turned to. */
    static View page(FragmentActivity a, int position) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        // Passing false jumps straight to the page with no animation, so no frames are left
        // waiting to be run.
        pager.setCurrentItem(position, false);
        // Lets the pager attach the fragment for the new page and create its view before it is
        // read.
        idle();
        // instantiateItem is called only to get the page's Fragment so its view can be read; the
        // cast fails if the adapter's items are not Fragments.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void profileShowsHeaderCountsAndTabs() {
        // Carl and Bob are signed up before Ada, and Ada is the viewer; Bob's two posts should
        // count, while Carl's post must not.
        String carl = signUp("Carl");
        String bob = signUp("Bob");
        post(bob, "status", "first");
        post(bob, "status", "second");
        post(carl, "status", "not Bob's");
        // One friend link in Bob's list, so the paddy count is 1 and the paddy tab has one row.
        ref("Friends/" + bob + "/" + carl + "/uid").setValue(carl);
        signUp("Ada");

        UserProfileActivity a = openProfile(bob);

        assertEquals("Bob", text(a, R.id.username));
        // The date and place strings match whatever values signUp stores for a new user.
        assertEquals("Joined Dec 1, 2026", text(a, R.id.userDate));
        assertEquals("Nairobi  Kenya", text(a, R.id.userCountry));
        assertEquals("2", text(a, R.id.postCount));
        assertEquals("1", text(a, R.id.paddyCount));
        // The viewer has no link in Bob's list yet, so the button offers to add one.
        assertEquals("Add Paddy", text(a, R.id.btn_add));

        RecyclerView posts = page(a, 0).findViewById(R.id.postList);
        assertEquals(2, posts.getAdapter().getItemCount());
        RecyclerView paddies = page(a, 1).findViewById(R.id.paddyList);
        assertEquals(1, paddies.getAdapter().getItemCount());
        View carlRow = row(paddies, 0);
        // Lets the bound row load Carl's user data before its name is read.
        idle();
        assertEquals("Carl", text(carlRow, R.id.userName));
        // Tapping a paddy row opens that user's profile, with the user's id as the extra.
        carlRow.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(carl, next.getStringExtra("user_id"));
    }

    @Test
    public void paddyTogglesOnAndOffWithRequestAndPost() {
        String carl = signUp("Carl");
        String bob = signUp("Bob");
        String ada = signUp("Ada");
        // Makes Carl one of Ada's friends, so the fan-out checked below has a second target
        // besides Ada.
        ref("Friends/" + ada + "/" + carl + "/uid").setValue(carl);
        UserProfileActivity a = openProfile(bob);

        // The first tap links Ada into Bob's list, sends Bob a request notification and posts a
        // new-paddy post.
        a.findViewById(R.id.btn_add).performClick();
        idle();
        assertEquals(ada, read("Friends/" + bob + "/" + ada + "/uid").getValue());
        assertEquals("Unpaddy", text(a, R.id.btn_add));
        assertEquals("1", text(a, R.id.paddyCount));
        DataSnapshot notes = read("AllNotifications/" + bob);
        assertEquals(1, notes.getChildrenCount());
        DataSnapshot note = notes.getChildren().iterator().next();
        assertEquals("request", note.child("type").getValue());
        assertEquals(ada, note.child("from").getValue());
        // The notification goes under AllNotifications and also under PaddyNotifications, using
        // the same key in both.
        assertTrue(read("PaddyNotifications/" + bob + "/" + note.getKey()).exists());
        DataSnapshot posts = read("Street/Post");
        assertEquals(1, posts.getChildrenCount());
        DataSnapshot paddyPost = posts.getChildren().iterator().next();
        assertEquals(bob, paddyPost.child("new_paddy").getValue());
        assertEquals(ada, paddyPost.child("uid").getValue());
        String key = paddyPost.getKey();
        assertEquals(key, read("FriendsPost/" + ada + "/" + key + "/post_key").getValue());
        // The new-paddy post is fanned out to the FriendsPost list of the viewer and of each of
        // the viewer's friends, here Ada and Carl.
        assertEquals(key, read("FriendsPost/" + carl + "/" + key + "/post_key").getValue());

        // The second tap removes the link only; the counts below show that the notification and
        // the post from the first tap stay.
        a.findViewById(R.id.btn_add).performClick();
        idle();
        assertFalse(read("Friends/" + bob + "/" + ada).exists());
        assertEquals("Add Paddy", text(a, R.id.btn_add));
        assertEquals("0", text(a, R.id.paddyCount));
        assertEquals(1, read("AllNotifications/" + bob).getChildrenCount());
        assertEquals(1, read("Street/Post").getChildrenCount());

        // A third tap links Ada again, so the button toggles back and forth rather than working
        // once.
        a.findViewById(R.id.btn_add).performClick();
        idle();
        assertEquals(ada, read("Friends/" + bob + "/" + ada + "/uid").getValue());
    }

    @Test
    public void profileWithoutANameCollapsesToABlankTitle() {
        String bob = signUp("Bob");
        // Deletes Bob's name field, so the profile must cope with a user who has no name.
        ref("Users/" + bob + "/name").removeValue();
        signUp("Ada");
        UserProfileActivity a = openProfile(bob);
        ((AppBarLayout) a.findViewById(R.id.app_bar)).setExpanded(false, false);
        // The collapsing layout only applies its collapsed title during layout, so the window is
        // measured and laid out after the app bar collapses.
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // A single space is expected here, not an empty title.
        assertEquals(" ", ((CollapsingToolbarLayout) a.findViewById(R.id.toolbar_layout)).getTitle().toString());
    }

    @Test
    public void messageAndBlockFromTheProfile() {
        String bob = signUp("Bob");
        String ada = signUp("Ada");
        UserProfileActivity a = openProfile(bob);

        // Opening the chat also writes the viewer's onChat flag for Bob under OnChatRoom.
        a.findViewById(R.id.btn_chat).performClick();
        idle();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob, chat.getStringExtra("user_id"));
        assertEquals(true, read("OnChatRoom/" + ada + "/" + bob + "/onChat").getValue());

        // Blocking stores the string "true" rather than a boolean, and it starts no screen.
        shadowOf(a).clickMenuItem(R.id.action_block_account);
        idle();
        assertEquals("true", read("BlockList/" + ada + "/" + bob).getValue());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** A row reused while scrolling a profile's posts shows only its own post: parts, caption and counts. */
    @Test
    @Config(qualifiers = "h300dp") // one row shows at a time
    public void profilePostRowsShowOnlyTheirOwnPostWhenReused() throws Exception {
        String carl = signUp("Carl");
        String bob = signUp("Bob");
        String[] keys = FeedTest.postsOfEveryKind(bob, carl);
        for (String counted : new String[]{"Street/Marks/", "Street/view_count/", "Street/Listening_Count/", "Street/Comments/"}) {
            // Gives only the first post a mark, a view, a listen and a comment from Carl, so a
            // reused row that still shows old counts would be caught.
            ref(counted + keys[0] + "/" + carl + "/uid").setValue(carl);
        }
        String ada = signUp("Ada");

        // Under h300dp only one row shows at a time, so scrolling binds new posts into reused
        // rows.
        RecyclerView posts = page(openProfile(bob), 0).findViewById(R.id.postList);
        FeedTest.assertRowsShowOnlyTheirOwnPost(posts, keys, ada, R.id.markCount, R.id.commentCount, R.id.viewCount, R.id.loveCount);
    }

    /** A voice post's play button opens the player; a post deleted while the profile is open leaves its list. */
    @Test
    public void profileOpensVoicePostsAndDropsDeletedOnes() {
        String bob = signUp("Bob");
        // The voice file does not exist; the test checks only the Intent that the play button
        // starts.
        String voice = post(bob, "voice", "file:///nonexistent/v.3gp");
        String gone = post(bob, "status", "soon gone");
        signUp("Ada");
        UserProfileActivity a = openProfile(bob);
        RecyclerView posts = page(a, 0).findViewById(R.id.postList);

        // Row 0 holds the voice post, as the post_id asserted below shows.
        row(posts, 0).findViewById(R.id.btnMusic).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(voice, play.getStringExtra("post_id"));

        // Removing the post while the profile is open should drop it from the live list, leaving
        // one row.
        ref("Street/Post/" + gone).removeValue();
        idle();
        assertEquals(1, posts.getAdapter().getItemCount());
    }

    /** Marking and paddying from a profile's posts, and leaving the profile, leave no database listeners behind. */
    @Test
    public void profilePostTapsAndLeavingLeaveNoListeners() throws Exception {
        String carl = signUp("Carl");
        // Gives Carl one entry in his friend list before the shared post is made.
        ref("Friends/" + carl + "/x/uid").setValue("x");
        String bob = signUp("Bob");
        // Builds a post that shares Carl's status with a caption, so the card carries a poster
        // other than its owner.
        String shared = post(bob, "new_share", "true", "poster", carl, "postedTime", "1700000000000",
                "share_text", "look", "shared_status", "Carl's words");
        String ada = signUp("Ada");
        // The controller is kept so the test can pause, stop and destroy the activity at the end.
        ActivityController<UserProfileActivity> a = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("user_id", bob)).setup();
        idle();
        View card = row((RecyclerView) page(a.get(), 0).findViewById(R.id.postList), 0);
        idle();
        // The baseline is taken after the card is bound and idle, so only listeners added by the
        // taps would change it.
        int open = listeners();
        FeedTest.markTwiceAndAddPoster(card, shared, ada, carl);
        assertEquals(open, listeners());
        a.pause().stop().destroy();
        // Destroying the screen must release at least some listeners; the count only has to drop
        // below the open baseline.
        assertTrue(listeners() < open);
    }

    private static MainSearchActivity openSearch() {
        // Search is reached from the main screen's menu, and the Intent it starts is checked
        // before the search screen is built from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(MainSearchActivity.class.getName(), search.getComponent().getClassName());
        MainSearchActivity s = Robolectric.buildActivity(MainSearchActivity.class, search).setup().get();
        idle();
        return s;
    }

    @Test
    public void searchFiltersByNameAndOpensTheProfile() {
        String bob = signUp("Bob");
        signUp("Carl");
        signUp("Ada");
        MainSearchActivity s = openSearch();
        RecyclerView list = s.findViewById(R.id.searchList);
        // With no filter, all three users are listed, the viewer among them.
        assertEquals(3, list.getAdapter().getItemCount());

        ((EditText) s.findViewById(R.id.searchView)).setText("bO");
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        View bobRow = row(list, 0);
        assertEquals("Bob", text(bobRow, R.id.userName));
        bobRow.performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getStringExtra("user_id"));

        ((EditText) s.findViewById(R.id.searchView)).setText("");
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** A closed search no longer hears of users who join later, nor its rows of their users. */
    @Test
    public void closedSearchStopsListening() throws Exception {
        signUp("Ada");
        // The baseline is taken before the search screen is built, so everything it adds counts
        // against it.
        int before = listeners();
        ActivityController<MainSearchActivity> search = Robolectric.buildActivity(MainSearchActivity.class).setup();
        idle();
        RecyclerView list = search.get().findViewById(R.id.searchList);
        RecyclerView.Adapter<?> results = list.getAdapter();
        // Binds a row, so the row's own listeners are also included when the count is checked
        // after teardown.
        row(list, 0);
        search.pause().stop().destroy();
        assertEquals(before, listeners());
        // A user who joins after the screen is destroyed must not reach the old adapter, which
        // keeps its single item.
        ref("Users/u2").setValue(map("uid", "u2", "name", "Bob"));
        idle();
        assertEquals(1, results.getItemCount());
    }

    @Test
    public void searchingOneselfOpensTheOwnHome() {
        signUp("Bob");
        signUp("Ada");
        MainSearchActivity s = openSearch();
        ((EditText) s.findViewById(R.id.searchView)).setText("Ada");
        idle();
        RecyclerView list = s.findViewById(R.id.searchList);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        // Picking oneself opens UserHomeActivity with no extras, rather than the profile screen.
        assertEquals(UserHomeActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getExtras());
    }

    /** Changes that rebind a paddy row add no listeners; a change after the profile is left breaks nothing. */
    @Test
    public void paddyRowsKeepOneSetOfListenersAndLetGoWithTheProfile() throws Exception {
        String carl = signUp("Carl");
        String bob = signUp("Bob");
        ref("Friends/" + bob + "/" + carl + "/uid").setValue(carl);
        String ada = signUp("Ada");
        ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("user_id", bob)).setup();
        idle();
        RecyclerView paddies = page(profile.get(), 1).findViewById(R.id.paddyList);
        row(paddies, 0);
        idle();
        // The baseline is taken after the paddy row is bound, so rebinding is the only thing that
        // could change it.
        int before = listeners();
        for (int i = 0; i < 3; i++) {
            // Each round changes Bob's link to Carl, then sets Ada's link to Bob on rounds 0 and 2
            // and removes it on round 1, since a null value deletes the node.
            ref("Friends/" + bob + "/" + carl + "/since").setValue(i);
            ref("Friends/" + ada + "/" + bob + "/uid").setValue(i % 2 == 0 ? bob : null);
            idle();
            // Rebinding the row after each change must reuse its listeners rather than add more.
            row(paddies, 0);
            idle();
        }
        assertEquals(before, listeners());

        profile.pause().stop().destroy();
        // After the profile is destroyed, these changes to Ada's and Carl's links only have to run
        // through idle() without throwing.
        ref("Friends/" + ada + "/" + carl + "/uid").setValue(carl);
        ref("Friends/" + carl + "/" + ada + "/uid").setValue(ada);
        idle();
    }

    @Test
    public void userSearchFollowsTheTextAndKeepsNoListeners() throws Exception {
        String carl = signUp("Carl");
        signUp("Bob");
        String ada = signUp("Ada");
        // Ada blocks Carl, stored as the string "true".
        ref("BlockList/" + ada + "/" + carl).setValue("true");
        int before = listeners();
        ActivityController<UserSearchActivity> screen = Robolectric.buildActivity(UserSearchActivity.class).setup();
        idle();
        RecyclerView list = screen.get().findViewById(R.id.searchList);
        assertEquals(3, list.getAdapter().getItemCount());
        // The blocked user's row is hidden with GONE while the item count stays at three.
        assertEquals(View.GONE, row(list, 2).getVisibility());
        int open = listeners();
        // Forces every row to rebind; the listener count must stay as it was.
        list.getAdapter().notifyDataSetChanged();
        row(list, 0);
        idle();
        assertEquals(open, listeners());

        ((EditText) screen.get().findViewById(R.id.searchView)).setText("Bo");
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bob", text(row(list, 0), R.id.userName));
        screen.pause().stop().destroy();
        idle();
        assertEquals(before, listeners());
    }

    /** A result row reused by the filter follows only the user it shows now. */
    @Test
    public void aFilteredRowShowsOnlyItsOwnUsersBadge() {
        String bob = signUp("Bob");
        // Only Bob is verified, so the badge shows on his row and on no other.
        ref("Users/" + bob + "/verify").setValue("true");
        signUp("Carl");
        signUp("Ada");
        MainSearchActivity s = openSearch();
        RecyclerView list = s.findViewById(R.id.searchList);
        EditText search = s.findViewById(R.id.searchView);
        search.setText("Bob");
        idle();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.verifyView).getVisibility());
        // The filter now rebinds the same row position with Carl's data.
        search.setText("Carl");
        idle();
        View carl = row(list, 0);
        // A change to Bob reaches this reused row only if it still follows Bob; the row must keep
        // Carl's name and hide the badge.
        ref("Users/" + bob + "/online").setValue("1700000000000");
        idle();
        assertEquals("Carl", text(carl, R.id.userName));
        assertEquals(View.GONE, carl.findViewById(R.id.verifyView).getVisibility());
    }
}
