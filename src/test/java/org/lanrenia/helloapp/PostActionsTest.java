/*
 * Robolectric tests of the actions on a post card: marking, sharing, saving and reporting, plus
 * the mark list and the report-profile menu. Each test seeds the database through TestSupport,
 * builds the screen, drives it with click() and pickMenuItem(), then reads the database and the
 * views back. setUp signs up Bob and then Ada, so Ada is the acting user in tests that never call
 * signIn, and Bob usually owns the post. The static helpers below lay lists out and find rows and
 * menu items. row() only works on rows that layout() has already bound.
 */
package org.lanrenia.helloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lanrenia.helloapp.TestSupport.idle;
import static org.lanrenia.helloapp.TestSupport.map;
import static org.lanrenia.helloapp.TestSupport.post;
import static org.lanrenia.helloapp.TestSupport.read;
import static org.lanrenia.helloapp.TestSupport.ref;
import static org.lanrenia.helloapp.TestSupport.signIn;
import static org.lanrenia.helloapp.TestSupport.signUp;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanrenia.helloapp.activities.MainActivity;
import org.lanrenia.helloapp.activities.PostReportActivity;
import org.lanrenia.helloapp.activities.ProfileReportActivity;
import org.lanrenia.helloapp.activities.SaveActivity;
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.lanrenia.helloapp.dialogs.MarkActivity;
import org.lanrenia.helloapp.dialogs.ShareActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Mark, share, save and report a post from its feed card. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {

    /**
     * Uids returned by signUp in setUp, used by every test as database keys.
     */
    private String ada, bob;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        bob = signUp("Bob");
        ada = signUp("Ada");
    }

    @Test
    public void markOnFeedCardTogglesAndCounts() {
        String carol = signUp("Carol");
        signIn("Ada");
        String p = postInFeed(ada, bob, "status", "hello");
        // Carol's mark is written straight to the database, so the count starts at 1 before Ada
        // touches the card.
        ref("Street/Marks/" + p + "/" + carol + "/uid").setValue(carol);
        Activity main = startFeed();
        View card = feedCard(main, 0);
        ImageView mark = card.findViewById(R.id.mark);
        // One mark by someone else gives a count of 1, the singular label and the unmarked icon.
        assertCounts(card, "1", "Mark", R.drawable.ic_mark);

        click(mark);
        assertEquals(ada, read("Street/Marks/" + p + "/" + ada + "/uid").getValue());
        // Ada's own mark makes 2, turns the label plural, and switches to the filled icon because
        // the current user has now marked.
        assertCounts(card, "2", "Marks", R.drawable.ic_marked);

        click(mark);
        // The second tap removes only Ada's node, leaving Carol's, so the card goes back to 1,
        // Mark and the outline icon.
        assertFalse(read("Street/Marks/" + p + "/" + ada).exists());
        assertEquals(carol, read("Street/Marks/" + p + "/" + carol + "/uid").getValue());
        assertCounts(card, "1", "Mark", R.drawable.ic_mark);

        // Tapping the label rather than the icon opens the list of markers for this post.
        click(card.findViewById(R.id.tvMark));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MarkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(p, next.getStringExtra("post_id"));
    }

    @Test
    public void markListHidesBlockedUsersEitherWayAndOpensProfiles() {
        String carol = signUp("Carol");
        String dave = signUp("Dave");
        signIn("Ada");
        String p = post(bob, "status", "hello");
        for (String uid : new String[]{bob, carol, dave, ada}) {
            ref("Street/Marks/" + p + "/" + uid + "/uid").setValue(uid);
        }
        // Carol has blocked Ada and Ada has blocked Dave, one block in each direction, and both
        // must be hidden.
        ref("BlockList/" + carol + "/" + ada).setValue("true");
        ref("BlockList/" + ada + "/" + dave).setValue("true");
        idle();

        Activity marks = Robolectric.buildActivity(MarkActivity.class,
                new Intent().putExtra("post_id", p)).setup().get();
        RecyclerView list = marks.findViewById(R.id.replyMarkList);
        layout(list);
        // Blocked users still count as adapter items and are hidden by setting their rows to GONE,
        // so all four rows are checked by name.
        assertEquals(4, list.getAdapter().getItemCount());
        View bobRow = null, adaRow = null;
        for (int i = 0; i < 4; i++) {
            View row = row(list, i);
            String name = ((TextView) row.findViewById(R.id.userName)).getText().toString();
            boolean blocked = name.equals("Carol") || name.equals("Dave");
            assertEquals(name, blocked ? View.GONE : View.VISIBLE, row.getVisibility());
            if (name.equals("Bob")) bobRow = row;
            if (name.equals("Ada")) adaRow = row;
        }

        // Tapping Ada's own row starts nothing, while another user's row opens that user's profile
        // with their uid.
        click(adaRow);
        assertNull(shadowOf(marks).getNextStartedActivity());
        click(bobRow);
        Intent profile = shadowOf(marks).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob, profile.getStringExtra("user_id"));
    }

    @Test
    public void shareRepostsFansOutAndNotifiesTheOwner() {
        String carol = signUp("Carol");
        signIn("Ada");
        // Carol as Ada's friend gives the share a second feed to fan out to.
        ref("Friends/" + ada + "/" + carol + "/uid").setValue(carol);
        ref("Users/" + bob + "/watcher").setValue(false); // as registration writes it
        String p = postInFeed(ada, bob, "status", "hello");
        Activity main = startFeed();
        click(feedCard(main, 0).findViewById(R.id.share));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(bob, intent.getStringExtra("user_id"));

        Activity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        idle();
        assertEquals("Share Bob's Post", text(share, R.id.titleView));
        assertEquals("hello", text(share, R.id.text));
        ((EditText) share.findViewById(R.id.sharedText)).setText("  look  ");
        click(share.findViewById(R.id.sendPost));

        String shared = null;
        // The repost's key is generated by the app, so it is found as the post that has a
        // new_share child.
        for (DataSnapshot s : read("Street/Post").getChildren()) {
            if (s.hasChild("new_share")) shared = s.getKey();
        }
        assertNotNull(shared);
        DataSnapshot s = read("Street/Post/" + shared);
        assertEquals(map("uid", ada, "new_share", ada, "poster", bob, "share_text", "look", "shared_status", "hello"),
                map("uid", s.child("uid").getValue(), "new_share", s.child("new_share").getValue(),
                        "poster", s.child("poster").getValue(), "share_text", s.child("share_text").getValue(),
                        "shared_status", s.child("shared_status").getValue()));
        // The repost reaches Ada's own feed and the feed of her friend Carol.
        assertEquals(shared, read("FriendsPost/" + ada + "/" + shared + "/post_key").getValue());
        assertEquals(shared, read("FriendsPost/" + carol + "/" + shared + "/post_key").getValue());
        // The owner's notification is keyed by the original post id, not by the repost's key.
        DataSnapshot note = read("AllNotifications/" + bob + "/" + p);
        assertEquals(ada, note.child("from").getValue());
        assertEquals("share", note.child("type").getValue());
        assertEquals(p, note.child("post").getValue());
        assertTrue(note.hasChild("date"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        assertTrue(share.isFinishing());
    }

    /** The friends a share reaches are those of the moment it is made, not friends added later. */
    @Test
    public void friendAddedAfterAShareDoesNotGetIt() throws Exception {
        String carol = signUp("Carol");
        signIn("Ada");
        ref("Users/" + bob + "/watcher").setValue(false);
        String p = post(bob, "status", "hello");
        // Read before the share screen is built, so the equality after destroy shows that it
        // removed everything it registered.
        int before = TestSupport.listeners();
        ActivityController<ShareActivity> screen = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("post_id", p).putExtra("user_id", bob)).setup();
        Activity share = screen.get();
        idle();
        click(share.findViewById(R.id.sendPost));
        String shared = null;
        for (DataSnapshot s : read("Street/Post").getChildren()) {
            if (s.hasChild("new_share")) shared = s.getKey();
        }
        assertNotNull(shared);

        // Carol becomes a friend only after the repost exists; the check below shows that no later
        // fan-out reaches her.
        ref("Friends/" + ada + "/" + carol + "/uid").setValue(carol);
        idle();
        assertFalse(read("FriendsPost/" + carol + "/" + shared).exists());
        screen.pause().stop().destroy();
        assertEquals(before, TestSupport.listeners());
    }

    @Test
    public void sharePreviewShowsTheImageWithAndWithoutCaption() throws Exception {
        ref("Users/" + bob + "/watcher").setValue(false);
        // A real 3-by-2 PNG on disk gives Picasso a file URI to load, and its width of 3 tells a
        // decoded bitmap apart from any other drawable, for which width() gives 0.
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = png.toURI().toString();
        String plain = post(bob, "post_image", url);
        String captioned = post(bob, "post_image", url, "image_status", "sunset");
        // The same checks run for a post with only an image and for one with an image and a
        // caption; p is passed as the assertion message so a failure names the post.
        for (String p : new String[]{plain, captioned}) {
            Activity share = Robolectric.buildActivity(ShareActivity.class,
                    new Intent().putExtra("post_id", p).putExtra("user_id", bob)).setup().get();
            ImageView image = share.findViewById(R.id.image);
            // Picasso decodes on its own threads and hands the bitmap to the main looper.
            for (long end = System.currentTimeMillis() + 5000; width(image) != 3 && System.currentTimeMillis() < end; ) {
                SystemClock.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
            assertEquals(p, View.VISIBLE, image.getVisibility());
            assertEquals(p, 3, width(image));
        }
    }

    @Test
    public void saveFromFeedMenuListsAndRemovesTheSavedCard() {
        String p = postInFeed(ada, bob, "status", "keep me");
        Activity main = startFeed();
        click(feedCard(main, 0).findViewById(R.id.cardMenu));
        pickMenuItem(R.id.action_save_post);
        assertEquals("Saving Post...", ShadowToast.getTextOfLatestToast());
        // The save item writes a link for Ada under SavePosts, keyed by the post id.
        assertEquals(p, read("SavePosts/" + ada + "/" + p + "/post_key").getValue());

        Activity saved = Robolectric.buildActivity(SaveActivity.class).setup().get();
        RecyclerView list = saved.findViewById(R.id.saveList);
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        View card = row(list, 0);
        assertEquals("keep me", ((TextView) card.findViewById(R.id.cardStatus)).getText().toString());

        click(card.findViewById(R.id.cardMenu));
        pickMenuItem(R.id.action_delete_post);
        // Deleting from the saved list removes only the saved link; the post itself stays, and the
        // list drops to no items.
        assertFalse(read("SavePosts/" + ada + "/" + p).exists());
        assertTrue(read("Street/Post/" + p).exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void savedCardCountsSharesAndMarksDownToZero() {
        String carol = signUp("Carol");
        signIn("Ada");
        String p = postInFeed(ada, bob, "status", "keep me");
        // The saved link is written directly; the comments, share and mark below should give
        // counts of 2, 1 and 1 on the card.
        ref("SavePosts/" + ada + "/" + p + "/post_key").setValue(p);
        ref("Street/Comments/" + p + "/c1").setValue(map("uid", carol, "comment", "hi", "key", p));
        ref("Street/Comments/" + p + "/c2").setValue(map("uid", bob, "comment", "yo", "key", p));
        ref("Post_Shared/" + p + "/" + carol + "/uid").setValue(carol);
        ref("Street/Marks/" + p + "/" + carol + "/uid").setValue(carol);
        Activity saved = Robolectric.buildActivity(SaveActivity.class).setup().get();
        RecyclerView list = saved.findViewById(R.id.saveList);
        layout(list);
        View card = row(list, 0);
        assertEquals("2", ((TextView) card.findViewById(R.id.commentCount)).getText().toString());
        assertEquals("1", ((TextView) card.findViewById(R.id.shareCount)).getText().toString());
        assertCounts(card, "1", "Mark", R.drawable.ic_mark);

        ref("Street/Marks/" + p + "/" + carol).removeValue();
        idle();
        // With the last mark gone the count is 0 and the label reads Marks, as it does at 2; only
        // a count of 1 gives Mark in these tests.
        assertCounts(card, "0", "Marks", R.drawable.ic_mark);
    }

    @Test
    public void savedListKeepsNoListenersAfterRebindsTapsOrClosing() throws Exception {
        String p = postInFeed(ada, bob, "status", "keep me");
        ref("SavePosts/" + ada + "/" + p + "/post_key").setValue(p);
        idle();
        int before = TestSupport.listeners();
        ActivityController<SaveActivity> screen = Robolectric.buildActivity(SaveActivity.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.saveList);
        layout(list);
        // Count once the list is bound; the rebind and the two taps below must leave it unchanged,
        // so a rebound card does not add a second listener.
        int open = TestSupport.listeners();
        list.getAdapter().notifyDataSetChanged();
        layout(list);
        click(row(list, 0).findViewById(R.id.mark));
        click(row(list, 0).findViewById(R.id.mark));
        // A mark followed by an unmark leaves no node for the post at all.
        assertFalse(read("Street/Marks/" + p).exists());
        assertEquals(open, TestSupport.listeners());

        screen.pause().stop().destroy();
        idle();
        // Closing the screen must bring the count back to the value from before it opened.
        assertEquals(before, TestSupport.listeners());
    }

    @Test
    public void reportPostNeedsAReasonThenPushesIt() {
        String p = postInFeed(ada, bob, "status", "bad");
        Activity main = startFeed();
        click(feedCard(main, 0).findViewById(R.id.cardMenu));
        pickMenuItem(R.id.action_report_post);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PostReportActivity.class.getName(), intent.getComponent().getClassName());

        Activity report = Robolectric.buildActivity(PostReportActivity.class, intent).setup().get();
        ((EditText) report.findViewById(R.id.inputReason)).setText("   ");
        click(report.findViewById(R.id.btnReport));
        assertEquals("Please give a reason", ShadowToast.getTextOfLatestToast());
        // A reason of only spaces counts as none: a toast, no PostReports node, and the screen
        // stays open.
        assertFalse(read("PostReports").exists());
        assertFalse(report.isFinishing());

        ((EditText) report.findViewById(R.id.inputReason)).setText("spam");
        click(report.findViewById(R.id.btnReport));
        // The report is pushed under the post id with a generated key, so the first child is read.
        DataSnapshot sent = read("PostReports/" + p).getChildren().iterator().next();
        assertEquals(ada, sent.child("from").getValue());
        assertEquals("spam", sent.child("reason").getValue());
        assertEquals("Report sent", ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());
    }

    @Test
    public void reportProfileFromTheProfileMenu() {
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("user_id", bob)).setup().get();
        idle();
        // Ada opens Bob's profile and picks the report item from its options menu, which must
        // start ProfileReportActivity.
        assertTrue(shadowOf(profile).clickMenuItem(R.id.action_report_account));
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(ProfileReportActivity.class.getName(), intent.getComponent().getClassName());

        Activity report = Robolectric.buildActivity(ProfileReportActivity.class, intent).setup().get();
        ((EditText) report.findViewById(R.id.inputReason)).setText("fake account");
        click(report.findViewById(R.id.btnReport));
        // As with post reports, the entry is pushed under a generated key, here beneath the
        // reported uid.
        DataSnapshot sent = read("ProfileReports/" + bob).getChildren().iterator().next();
        assertEquals(ada, sent.child("from").getValue());
        assertEquals("fake account", sent.child("reason").getValue());
        assertTrue(report.isFinishing());
    }

    // Helpers shared with MediaTest.

    /** A post by owner in the feed of me, as if me were the owner's friend. */
    static String postInFeed(String me, String owner, Object... fields) {
        String p = post(owner, fields);
        // The FriendsPost link puts the post in me's feed without any friendship record, and
        // idle() lets the write settle before a feed is built.
        ref("FriendsPost/" + me + "/" + p + "/post_key").setValue(p);
        idle();
        return p;
    }

    /** MainActivity, which opens on page 1, the feed. */
    static Activity startFeed() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static View feedCard(Activity main, int i) {
        RecyclerView list = main.findViewById(R.id.streetList);
        // layout() must run before row(), or no view holder exists for position i.
        layout(list);
        return row(list, i);
    }

    static View row(RecyclerView list, int i) {
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out,
        // so this throws NullPointerException when called before layout() or for a row below the
        // laid-out height.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Lays the list out tall enough for every row, binds them, lets their listeners run, then lays it out again. */
    static void layout(RecyclerView list) {
        // The first pass binds the rows and the idle before the second lets their listeners
        // deliver, so the second measure and layout show the loaded data; rows past the exact
        // 4000-pixel height get no holder.
        for (int pass = 0; pass < 2; pass++) {
            idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
        }
    }

    static void click(View view) {
        // performClick returns false when the view has no click listener, so a missing handler
        // fails here; idle() then runs the work the click queued.
        assertTrue(view.performClick());
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int icon(ImageView view) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which
        // assertCounts compares with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Picks an item of the support PopupMenu shown last, as a tap on its row does. */
    static void pickMenuItem(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's items sit in a ListView somewhere inside its content view.
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                // Position and id are both i, as a tap on that row passes them, which fires the
                // menu's item listener.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null when there is none, in
        // which case pickMenuItem fails on the null.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    private static int width(ImageView image) {
        // Gives 0 until a BitmapDrawable is set, so an empty or placeholder image never matches
        // the expected width.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static void assertCounts(View card, String count, String label, int icon) {
        // The number, the singular or plural label and the icon resource are checked together as
        // one state of the mark control.
        assertEquals(count, ((TextView) card.findViewById(R.id.markCount)).getText().toString());
        assertEquals(label, ((TextView) card.findViewById(R.id.tvMark)).getText().toString());
        assertEquals(icon, icon((ImageView) card.findViewById(R.id.mark)));
    }
}
