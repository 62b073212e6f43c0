/*
 * Robolectric tests for the feed list on MainActivity's StreetFragment and the own-post lists on
 * UserFragment, checked against database paths written through TestSupport's helpers. Each test
 * seeds posts and FriendsPost/<uid>/<key>/post_key fan-out entries, builds an activity and finds
 * the fragment's RecyclerView with list(). It then scrolls to rows with row() and checks card
 * text, visible sections via shown(), counts and database writes. Several tests compare
 * listeners() before and after binding, tapping or destroying, so that no database listeners pile
 * up. The package-visible static helpers and EVERY_KIND_SHOWS can be reused by other tests in the
 * package.
 */
package org.lanrenia.helloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.lanrenia.helloapp.TestSupport.*;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanrenia.helloapp.activities.MainActivity;
import org.lanrenia.helloapp.activities.UserHomeActivity;
import org.lanrenia.helloapp.fragments.StreetFragment;
import org.lanrenia.helloapp.fragments.UserFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The feed, and own posts, own profile, deleting posts. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Uids returned by signUp in setUp; paths such as FriendsPost/<uid> and Friends/<uid> are
     * built from them.
     */
    private String ada, bob;

    @Before
    public void setUp() throws Exception {
        // Each test then starts from only the data it writes itself, which the exact item and
        // listener counts below rely on.
        reset();
        bob = signUp("Bob");
        // Ada is signed up last, and the own-profile tests expect her as the current user without
        // signing in again.
        ada = signUp("Ada");
    }

    /** The feed shows my and my friends' posts (FriendsPost/<me>) newest first, new ones on top. */
    @Test
    public void feedListsFriendsPostsNewestFirst() {
        post(ada, "status", "first");
        String bobs = post(bob, "status", "from Bob");
        // Bob's post reaches Ada's feed only through this fan-out entry; Ada's own posts need
        // none.
        ref("FriendsPost/" + ada + "/" + bobs + "/post_key").setValue(bobs);
        post(ada, "status", "second");
        // Nothing puts this post under FriendsPost/<ada>, so the expected count of 3 leaves it
        // out.
        post(bob, "status", "not fanned out to me");

        RecyclerView feed = list(home(), StreetFragment.class, R.id.streetList);
        assertEquals(3, feed.getAdapter().getItemCount());
        assertEquals("second", text(row(feed, 0), R.id.cardStatus));
        assertEquals("from Bob", text(row(feed, 1), R.id.cardStatus));
        assertEquals("Bob", text(row(feed, 1), R.id.userName));
        assertEquals("first", text(row(feed, 2), R.id.cardStatus));

        // The list is already shown, so this checks that a new post is inserted live at position
        // 0, raising the count from 3 to 4.
        post(ada, "status", "third");
        assertEquals(4, feed.getAdapter().getItemCount());
        assertEquals("third", text(row(feed, 0), R.id.cardStatus));
    }

    /** Ten posts come first; scrolling to the end pages the older ones in, once each. */
    @Test
    public void feedPagesOlderPostsInAtItsEnd() {
        // Thirteen posts, three more than the first page of ten.
        for (int i = 1; i <= 13; i++) {
            post(ada, "status", "post " + i);
        }
        RecyclerView feed = list(home(), StreetFragment.class, R.id.streetList);
        assertEquals(10, feed.getAdapter().getItemCount());
        // The first page holds posts 13 down to 4, and row 9 is its last. Scrolling there reaches
        // the end and asks for the next page.
        assertEquals("post 4", text(row(feed, 9), R.id.cardStatus));
        idle();
        // After the page arrives, row i shows post 13 - i, so row 12 shows post 1.
        assertEquals(13, feed.getAdapter().getItemCount());
        for (int i = 0; i < 13; i++) {
            assertEquals("post " + (13 - i), text(row(feed, i), R.id.cardStatus));
        }
        // Reaching the end a second time must not load the same older posts again, so the count
        // stays 13.
        row(feed, 12);
        idle();
        assertEquals(13, feed.getAdapter().getItemCount());
    }

    /** The feed opens with its newest post whole at the top, also when that post's photo shows after the rows are laid out. */
    @Test
    public void feedOpensAtItsNewestPost() {
        for (int i = 1; i <= 3; i++) {
            // Posts 1 and 2 are plain status posts, and post 3, the newest and top row, is an
            // image post. Each one is fanned out into Ada's feed.
            String p = i == 3 ? post(bob, "post_image", "file:///nonexistent/p.jpg") : post(bob, "status", "post " + i);
            ref("FriendsPost/" + ada + "/" + p + "/post_key").setValue(p);
        }
        RecyclerView feed = list(home(), StreetFragment.class, R.id.streetList);
        assertEquals(0, feed.getChildAdapterPosition(feed.getChildAt(0)));
        // A top of 0 or more means the first row is not scrolled partly above the list.
        assertTrue(feed.getChildAt(0).getTop() >= 0);
    }

    /** The card's look is picked from the post's fields. */
    @Test
    @Config(qualifiers = "h4000dp") // every card is laid out once, none is reused
    public void cardTypeFollowsThePostsFields() {
        ref("Users/" + bob + "/cover").setValue("file:///nonexistent/cover.jpg");
        // Keys are in posting order, oldest first. The feed lists newest first, so key i sits at
        // row keys.length - 1 - i.
        String[] keys = {
                post(ada, "status", "plain"),
                post(ada, "post_image", "file:///nonexistent/p.jpg", "image_status", "a photo"),
                post(ada, "post_video", "file:///nonexistent/v.mp4", "video_status", "a video"),
                post(ada, "audio", "file:///nonexistent/a.mp3", "audio_status", "a song"),
                post(ada, "new_share", "true", "poster", bob, "postedTime", "1700000000000",
                        "share_text", "look", "shared_status", "Bob's words"),
                post(ada, "new_paddy", bob)};
        RecyclerView feed = list(home(), StreetFragment.class, R.id.streetList);
        String[] expected = {"text", "text image", "text video", "text audio", "text share", "text paddy"};
        // Parallel to expected. The paddy status is built from both names, and the share card's
        // status shows share_text while shared_status goes to sharedStatus.
        String[] status = {"plain", "a photo", "a video", "a song", "look", "Ada paddy Bob"};
        for (int i = 0; i < keys.length; i++) {
            // For example, i = 0 (plain) is row 5 and i = 5 (paddy) is row 0.
            View card = row(feed, keys.length - 1 - i);
            assertEquals(keys[i], expected[i], shown(card));
            assertEquals(keys[i], status[i], text(card, R.id.cardStatus));
        }
        // The share post is key 4, so it sits at row 6 - 1 - 4 = 1.
        View share = row(feed, 1);
        assertEquals("Bob's words", text(share, R.id.sharedStatus));
        assertEquals("Bob", text(share, R.id.sharedUserName));
        // Row 0 is the paddy post about Bob.
        assertEquals("Kenya", text(row(feed, 0), R.id.countryView));
    }

    /** Page 2 and the own profile list only my posts; the row menu deletes mine everywhere. */
    @Test
    public void ownPostsAreListedAndDeletedEverywhere() {
        String cy = signUp("Cy");
        // Signing Cy up precedes this, so Ada is signed in again to be the user whose lists are
        // shown.
        signIn("Ada");
        // Bob and Cy are Ada's paddies; only Cy has paddies of his own.
        ref("Friends/" + ada + "/" + bob + "/uid").setValue(bob);
        ref("Friends/" + ada + "/" + cy + "/uid").setValue(cy);
        ref("Friends/" + cy + "/" + ada + "/uid").setValue(ada);
        String old = post(ada, "status", "old one");
        // The old post is fanned out into Bob's and Cy's feeds, so deleting it must reach those
        // copies too.
        ref("FriendsPost/" + bob + "/" + old + "/post_key").setValue(old);
        ref("FriendsPost/" + cy + "/" + old + "/post_key").setValue(old);
        // Bob's post must not show in Ada's own lists.
        post(bob, "status", "Bob's");
        String newer = post(ada, "status", "new one");

        RecyclerView page2 = list(home(), UserFragment.class, R.id.postList);
        // Page 2 holds Ada's two posts only, not Bob's.
        assertEquals(2, page2.getAdapter().getItemCount());

        UserHomeActivity own = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        // The idle lets the profile's reads arrive before the username is checked.
        idle();
        assertEquals("Ada", ((TextView) own.findViewById(R.id.username)).getText().toString());
        RecyclerView mine = list(own, UserFragment.class, R.id.postList);
        assertEquals(2, mine.getAdapter().getItemCount());
        // Unlike the feed, this list has the older post at row 0 and the newer one at row 1.
        assertEquals("new one", text(row(mine, 1), R.id.cardStatus));
        View oldRow = row(mine, 0);
        assertEquals("old one", text(oldRow, R.id.cardStatus));

        oldRow.findViewById(R.id.cardMenu).performClick();
        // The own-list row menu item is titled "Delete"; the feed card's is "Delete post".
        clickPopupItem("Delete");
        // The post must be gone from Street/Post and from every FriendsPost copy: Ada's, Bob's and
        // Cy's.
        assertFalse(read("Street/Post/" + old).exists());
        assertFalse(read("FriendsPost/" + ada + "/" + old).exists());
        assertFalse(read("FriendsPost/" + bob + "/" + old).exists());
        assertFalse(read("FriendsPost/" + cy + "/" + old).exists());
        // Only the chosen post is removed.
        assertTrue(read("Street/Post/" + newer).exists());
        // The list drops the row in place without being rebuilt.
        assertEquals(1, mine.getAdapter().getItemCount());
        assertEquals("new one", text(row(mine, 0), R.id.cardStatus));
    }

    /** A row reused while scrolling my posts shows only its own post: parts, caption and counts. */
    @Test
    public void ownPostRowsShowOnlyTheirOwnPostWhenReused() throws Exception {
        // Twelve posts of mixed kinds by Ada, with Bob as paddy and share poster.
        String[] keys = postsOfEveryKind(ada, bob);
        for (String counted : new String[]{"Street/Marks/", "Street/view_count/", "Street/Listening_Count/", "Post_Shared/"}) {
            // Bob is recorded under all four counted paths for the first post only. Its row then
            // shows nonzero counts that a reused row must not keep.
            ref(counted + keys[0] + "/" + bob + "/uid").setValue(bob);
        }
        ref("Street/Comments/" + keys[0] + "/c1/comment").setValue("one");
        ref("Street/Comments/" + keys[0] + "/c2/comment").setValue("two");

        RecyclerView mine = list(Robolectric.buildActivity(UserHomeActivity.class).setup().get(), UserFragment.class, R.id.postList);
        // The own list is oldest first, so row 0 is keys[0].
        View first = row(mine, 0);
        assertEquals("2", text(first, R.id.commentCount));
        assertEquals("1", text(first, R.id.shareCount));
        // These five count views must all read 0 once the first post's view is reused for the
        // fifth post.
        assertRowsShowOnlyTheirOwnPost(mine, keys, ada,
                R.id.markCount, R.id.commentCount, R.id.viewCount, R.id.loveCount, R.id.shareCount);
    }

    /** Marking and paddying from my posts, and leaving them, leave no database listeners behind. */
    @Test
    public void ownPostTapsAndLeavingLeaveNoListeners() throws Exception {
        // This gives Bob an existing Friends entry before Ada is added beside it.
        ref("Friends/" + bob + "/x/uid").setValue("x");
        String shared = post(ada, "new_share", "true", "poster", bob, "postedTime", "1700000000000",
                "share_text", "look", "shared_status", "Bob's words");
        // The baseline is taken before the profile activity exists.
        int before = listeners();
        ActivityController<UserHomeActivity> own = Robolectric.buildActivity(UserHomeActivity.class).setup();
        View card = row(list(own.get(), UserFragment.class, R.id.postList), 0);
        // The count while the profile is open and one card is bound; the taps must leave it
        // unchanged.
        int open = listeners();
        markTwiceAndAddPoster(card, shared, ada, bob);
        assertEquals(open, listeners());
        // Destroying the activity must release its listeners, bringing the count back to the
        // baseline.
        own.pause().stop().destroy();
        assertEquals(before, listeners());
    }

    /** The feed card's delete takes the post out of my feed only. */
    @Test
    public void feedCardDeleteRemovesThePostFromMyFeed() {
        String bobs = post(bob, "status", "from Bob");
        ref("FriendsPost/" + ada + "/" + bobs + "/post_key").setValue(bobs);
        post(ada, "status", "mine");

        RecyclerView feed = list(home(), StreetFragment.class, R.id.streetList);
        // Bob's older post is row 1, and Ada's newer "mine" is row 0.
        row(feed, 1).findViewById(R.id.cardMenu).performClick();
        clickPopupItem("Delete post");
        // Only Ada's fan-out entry is removed; the post itself and Bob's copy stay.
        assertFalse(read("FriendsPost/" + ada + "/" + bobs).exists());
        assertTrue(read("Street/Post/" + bobs).exists());
        assertTrue(read("FriendsPost/" + bob + "/" + bobs).exists());
        assertEquals(1, feed.getAdapter().getItemCount());
        assertEquals("mine", text(row(feed, 0), R.id.cardStatus));
    }

    /** What shown() gives for each of postsOfEveryKind's posts, in the same order. */
    static final String[] EVERY_KIND_SHOWS = {"text audio", "text image", "text audio", "text image", "image",
            "text paddy", "text paddy", "text share", "text", "video", "audio", "text"};

    /** Posts of uid of every kind, captioned or not, one after another so that reused rows change kind. */
    static String[] postsOfEveryKind(String uid, String other) {
        // Kinds alternate and repeat, so a recycled row moves between kinds and between captioned
        // and uncaptioned versions of the same kind.
        return new String[]{
                post(uid, "audio", "file:///nonexistent/a.mp3", "audio_status", "a song"),
                post(uid, "post_image", "file:///nonexistent/p.jpg", "image_status", "a photo"),
                post(uid, "audio", "file:///nonexistent/b.mp3", "audio_status", "another song"),
                post(uid, "post_image", "file:///nonexistent/q.jpg", "image_status", "a view"),
                post(uid, "post_image", "file:///nonexistent/r.jpg"),
                post(uid, "new_paddy", other),
                post(uid, "new_paddy", other),
                post(uid, "new_share", "true", "poster", other, "postedTime", "1700000000000",
                        "share_text", "look", "shared_status", "Shared words"),
                post(uid, "status", "plain"),
                post(uid, "post_video", "file:///nonexistent/v.mp4"),
                post(uid, "audio", "file:///nonexistent/c.mp3"),
                post(uid, "status", "plain too")};
    }

    /**
     * Scrolls list through postsOfEveryKind's keys, one row showing at a time: each row shows only its own post's
     * parts, the first post's row comes back for the fifth post and a new mark by marker on the first post leaves
     * its counts at 0, and scrolling through again adds no listeners.
     */
    static void assertRowsShowOnlyTheirOwnPost(RecyclerView list, String[] keys, String marker, int... counts) throws Exception {
        // Keeps row 0's view to check that it comes back at index 4.
        View first = row(list, 0);
        for (int i = 0; i < keys.length; i++) {
            View card = row(list, i);
            assertEquals(keys[i], EVERY_KIND_SHOWS[i], shown(card));
            // At the fifth post, the view first bound to keys[0] must have been reused, which
            // assertSame checks by identity.
            if (i == 4) {
                assertSame(first, card);
                // A mark on keys[0] written while its old view shows keys[4]: a subscription still
                // tied to keys[0] would update the counts, so each must stay "0".
                ref("Street/Marks/" + keys[0] + "/" + marker + "/uid").setValue(marker);
                idle();
                for (int count : counts) {
                    assertEquals("0", text(card, count));
                }
            }
        }
        // On the second pass every row is bound again, and the listener count must not grow.
        int bound = listeners();
        for (int i = 0; i < keys.length; i++) {
            row(list, i);
        }
        assertEquals(bound, listeners());
    }

    /** On a card of the shared post, ada marks and unmarks it, then adds its poster as a paddy. */
    static void markTwiceAndAddPoster(View card, String shared, String ada, String poster) {
        card.findViewById(R.id.mark).performClick();
        idle();
        // The first tap writes Street/Marks/<shared>/<ada>.
        assertTrue(read("Street/Marks/" + shared + "/" + ada).exists());
        card.findViewById(R.id.mark).performClick();
        idle();
        // The second tap removes the mark. Ada was the only marker, so the whole
        // Street/Marks/<shared> node is gone.
        assertFalse(read("Street/Marks/" + shared).exists());
        // The add icon shows because the shared post's poster is not ada.
        assertEquals(View.VISIBLE, card.findViewById(R.id.addUser).getVisibility());
        card.findViewById(R.id.addUser).performClick();
        idle();
        // Adding writes ada's uid under the poster's Friends.
        assertEquals(ada, read("Friends/" + poster + "/" + ada + "/uid").getValue());
    }

    private static MainActivity home() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The idle lets the fragments' first reads run before callers inspect lists.
        idle();
        return home;
    }

    private static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> page, int id) {
        // The first attached fragment of the requested class wins. Its view must already be
        // created, and an AssertionError is thrown if none is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return (RecyclerView) f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no " + page.getSimpleName());
    }

    /** Scrolls the list to position i (which fires its scroll listeners), lets the screen lay it out and the row's reads run. */
    private static View row(RecyclerView list, int i) {
        list.scrollToPosition(i);
        idle();
        // The holder's itemView is returned as is, so callers can check identity to detect reuse.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * SECTIONS and NAMES are parallel: NAMES[i] labels SECTIONS[i], and this order fixes the word
     * order in shown().
     */
    private static final int[] SECTIONS = {R.id.cardStatus, R.id.cardImage, R.id.videoLayout,
            R.id.audioLayout, R.id.sharedLayout, R.id.profileLayout};
    private static final String[] NAMES = {"text", "image", "video", "audio", "share", "paddy"};

    /** The parts of a card that are shown. */
    static String shown(View card) {
        // For example, a captioned image card gives "text image", and a card with no section
        // visible gives the empty string.
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < SECTIONS.length; i++) {
            if (card.findViewById(SECTIONS[i]).getVisibility() == View.VISIBLE) {
                parts.add(NAMES[i]);
            }
        }
        return String.join(" ", parts);
    }

    /** Clicks an item of the popup menu that is open (a support PopupMenu shows its items in a list window). */
    @SuppressWarnings("unchecked")
    private static void clickPopupItem(String title) {
        try {
            // Popup windows are not in the activity's view tree, so every window root is read from
            // WindowManagerGlobal's mViews by reflection.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // A copy is taken so that clicking an item, which can close the popup, does not change
            // the list being walked.
            List<View> roots = new ArrayList<>((List<View>) views.get(instance));
            // Roots are walked from the last-added one, so the open popup is searched before the
            // activity's window.
            for (int r = roots.size() - 1; r >= 0; r--) {
                ListView menu = findList(roots.get(r));
                if (menu != null) {
                    ListAdapter items = menu.getAdapter();
                    for (int i = 0; i < items.getCount(); i++) {
                        // The adapter's items are MenuItems, matched by exact title text.
                        if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                            // A null view is passed since only the position and id matter. The
                            // idle then lets the menu action's writes run before the caller
                            // asserts.
                            menu.performItemClick(null, i, items.getItemId(i));
                            idle();
                            return;
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure.
            throw new AssertionError(e);
        }
        // Reached when no window holds an item with that title.
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A card last used for a paddy post shows a video post whole, and no longer hears the paddy. */
    @Test
    public void aCardReusedFromAPaddyPostShowsTheVideoPost() {
        post(ada, "new_paddy", bob);
        RecyclerView feed = list(home(), StreetFragment.class, R.id.streetList);
        // The paddy card is bound first at row 0.
        assertEquals("Ada paddy Bob", text(row(feed, 0), R.id.cardStatus));

        // The video post takes row 0, so the card that showed the paddy is rebound to it. Bob's
        // user data is then changed, so an update still reaching the card from the paddy would
        // disturb it.
        post(ada, "post_video", "file:///nonexistent/v.mp4", "video_status", "a video");
        ref("Users/" + bob + "/online").setValue("1700000000000");
        idle();
        View card = row(feed, 0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.cardVideo).getVisibility());
        assertEquals("a video", text(card, R.id.cardStatus));
    }

    /** Scrolled down, up and down again, each reused card shows only its own post's parts. */
    @Test
    public void cardsReusedAcrossPostTypesShowOnlyTheirOwnParts() {
        // Six posts of different kinds. The last is an uncaptioned voice post, which shows as
        // "audio".
        post(ada, "audio", "file:///nonexistent/a.mp3", "audio_status", "a song");
        post(ada, "new_share", "true", "poster", bob, "postedTime", "1700000000000",
                "share_text", "look", "shared_status", "Bob's words");
        post(ada, "status", "plain");
        post(ada, "post_image", "file:///nonexistent/p.jpg", "image_status", "a photo");
        post(ada, "new_paddy", bob);
        post(ada, "voice", "file:///nonexistent/v.3gp");
        // In posting order, so position p shows expected[length - 1 - p]; position 0, for example,
        // is the voice post.
        String[] expected = {"text audio", "text share", "text", "text image", "text paddy", "audio"};
        RecyclerView feed = list(home(), StreetFragment.class, R.id.streetList);
        for (int pass = 0; pass < 3; pass++) {
            for (int j = 0; j < expected.length; j++) {
                // Pass 0 scrolls down, pass 1 scrolls up and pass 2 scrolls down again, so cards
                // are reused in both directions.
                int position = pass == 1 ? expected.length - 1 - j : j;
                View card = row(feed, position);
                String what = expected[expected.length - 1 - position];
                assertEquals(what, what, shown(card));
                // Wherever the share button shows, its label tvShare must show too.
                if (card.findViewById(R.id.share).getVisibility() == View.VISIBLE) {
                    assertEquals(what, View.VISIBLE, card.findViewById(R.id.tvShare).getVisibility());
                }
            }
        }
    }

    /** A feed card counts shares from Post_Shared, not comments, and its counts go back to 0. */
    @Test
    public void cardCountsSharesAndGoesBackToZero() {
        // The post gets two comments, one share and one mark, so each count has a distinct
        // expected value.
        String p = post(ada, "status", "counted");
        ref("Street/Comments/" + p + "/c1").setValue(map("uid", bob, "comment", "hi", "key", p));
        ref("Street/Comments/" + p + "/c2").setValue(map("uid", bob, "comment", "yo", "key", p));
        ref("Post_Shared/" + p + "/" + bob + "/uid").setValue(bob);
        ref("Street/Marks/" + p + "/" + bob + "/uid").setValue(bob);
        View card = row(list(home(), StreetFragment.class, R.id.streetList), 0);
        assertEquals("2", text(card, R.id.commentCount));
        // The share count is 1 from Post_Shared, not 2 from the comments.
        assertEquals("1", text(card, R.id.shareCount));
        assertEquals("1", text(card, R.id.markCount));

        // Removing the whole nodes must reset the counts to "0" rather than leave the last values.
        ref("Street/Comments/" + p).removeValue();
        ref("Street/Marks/" + p).removeValue();
        idle();
        assertEquals("0", text(card, R.id.commentCount));
        assertEquals("0", text(card, R.id.markCount));
    }

    /** Binding rows again and tapping the mark leave each card one set of listeners. */
    @Test
    public void cardsAndMarkTapsPileNoListeners() throws Exception {
        // Bob's posts are not yet in Ada's feed, so the baseline below is taken with an empty
        // feed.
        String first = post(bob, "status", "one");
        String second = post(bob, "status", "two");
        RecyclerView feed = list(home(), StreetFragment.class, R.id.streetList);
        int none = listeners();
        // Fanning out one post at a time lets each card's share of listeners be measured.
        ref("FriendsPost/" + ada + "/" + first + "/post_key").setValue(first);
        row(feed, 0);
        int oneCard = listeners();
        ref("FriendsPost/" + ada + "/" + second + "/post_key").setValue(second);
        row(feed, 0);
        int twoCards = listeners();
        // The second card must add as many listeners as the first did. If one card adds 5, the
        // total goes from none+5 to none+10.
        assertEquals(oneCard - none, twoCards - oneCard);

        View mark = row(feed, 0).findViewById(R.id.mark);
        mark.performClick();
        idle();
        // After the first tap, the mark shows as marked.
        assertEquals(View.VISIBLE, row(feed, 0).findViewById(R.id.markPhoto).getVisibility());
        int marked = listeners();
        // Unmarking and marking again must end with the mark stored and no extra listeners beyond
        // the once-marked count.
        mark.performClick();
        idle();
        mark.performClick();
        idle();
        assertTrue(read("Street/Marks/" + second + "/" + ada).exists());
        assertEquals(marked, listeners());
    }

    /** Paging in tells the list that the older posts were inserted at its end. */
    @Test
    public void pagedPostsAreAnnouncedAsInserted() {
        for (int i = 1; i <= 13; i++) {
            post(ada, "status", "post " + i);
        }
        RecyclerView feed = list(home(), StreetFragment.class, R.id.streetList);
        // Holds the start and count of the last insert. A start of -1 shows when no insert was
        // announced.
        final int[] inserted = {-1, 0};
        feed.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
                inserted[1] = itemCount;
            }
        });
        // Row 9 is the end of the first page, which triggers loading the older three.
        row(feed, 9);
        idle();
        assertEquals(13, feed.getAdapter().getItemCount());
        // The older posts go at positions 10 to 12, announced as one insert of 3.
        assertEquals(10, inserted[0]);
        assertEquals(3, inserted[1]);
    }

    /** The add icon on a shared card makes its poster my paddy and posts it; a second tap undoes it and leaves no listener. */
    @Test
    public void addOnASharedCardTogglesThePaddyOnce() throws Exception {
        // Ada shares Bob's post, so the card's add icon targets Bob.
        post(ada, "new_share", "true", "poster", bob, "postedTime", "1700000000000",
                "share_text", "look", "shared_status", "Bob's words");
        RecyclerView feed = list(home(), StreetFragment.class, R.id.streetList);
        // The first tap writes the paddy and publishes a paddy post, which becomes the new row 0.
        row(feed, 0).findViewById(R.id.addUser).performClick();
        idle();
        assertEquals(ada, read("Friends/" + bob + "/" + ada + "/uid").getValue());
        assertEquals(2, feed.getAdapter().getItemCount());
        assertEquals("Ada paddy Bob", text(row(feed, 0), R.id.cardStatus));
        // The share card has moved down to row 1.
        View add = row(feed, 1).findViewById(R.id.addUser);
        int added = listeners();

        // The second tap removes the paddy without adding a listener.
        add.performClick();
        idle();
        assertFalse(read("Friends/" + bob + "/" + ada).exists());
        assertEquals(added, listeners());
    }
}
