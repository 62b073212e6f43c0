/*
 * Exercises the reply screen, the reply-marks list and the two notification screens under
 * Robolectric, checking the database writes, the rows shown and the listener counts. setUp leaves
 * a status post by Ada with one comment by her, then signs up Bob, who is the viewer unless a test
 * calls signIn to switch. Row lookups, sending and scrolling come from helpers in CommentsTest and
 * MediaTest, and data setup from TestSupport. The listener tests take listeners() before opening,
 * after the first binding and after teardown, and require each later count to come back to its
 * baseline.
 */
package org.lanrenia.helloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lanrenia.helloapp.CommentsTest.drawable;
import static org.lanrenia.helloapp.CommentsTest.rowWith;
import static org.lanrenia.helloapp.CommentsTest.rows;
import static org.lanrenia.helloapp.CommentsTest.scrollThrough;
import static org.lanrenia.helloapp.CommentsTest.send;
import static org.lanrenia.helloapp.CommentsTest.write;
import static org.lanrenia.helloapp.CommentsTest.text;
import static org.lanrenia.helloapp.MediaTest.scroll;
import static org.lanrenia.helloapp.TestSupport.idle;
import static org.lanrenia.helloapp.TestSupport.listeners;
import static org.lanrenia.helloapp.TestSupport.map;
import static org.lanrenia.helloapp.TestSupport.post;
import static org.lanrenia.helloapp.TestSupport.read;
import static org.lanrenia.helloapp.TestSupport.ref;
import static org.lanrenia.helloapp.TestSupport.signIn;
import static org.lanrenia.helloapp.TestSupport.signUp;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanrenia.helloapp.activities.NotificationCommentActivity;
import org.lanrenia.helloapp.activities.NotificationReplyActivity;
import org.lanrenia.helloapp.dialogs.CommentsActivity;
import org.lanrenia.helloapp.dialogs.ReplyActivity;
import org.lanrenia.helloapp.dialogs.ReplyMarkActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Replies to a comment (ReplyActivity, ReplyMarkActivity) and the notification threads. */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {

    /**
     * User, post and comment ids are rebuilt by setUp for every test.
     */
    private String ada;
    private String bob;
    /**
     * Key of Ada's status post, created fresh in setUp.
     */
    private String postKey;
    /**
     * Key of Ada's comment on that post; replies are stored under Street/Reply/ followed by this
     * key.
     */
    private String comm;

    @Before
    public void setUp() throws Exception {
        // Starts each test from the state that TestSupport.reset sets up.
        TestSupport.reset();
        ada = signUp("Ada");
        postKey = post(ada, "status", "Sunny day");
        // Ada writes the comment herself, so she is the author that reply notifications go to.
        comm = write("Street/Comments/" + postKey, ada, "comment", "Nice post");
        // Bob is signed up last and acts as the viewer in the tests that do not call signIn.
        bob = signUp("Bob");
    }

    /** Bob replies from the comment's reply link; Ada, its author, is notified. */
    @Test
    public void replyFromTheCommentIsListedCountedAndNotifiesItsAuthor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("post_id", postKey).putExtra("user_id", ada);
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        idle();
        RecyclerView commentList = comments.findViewById(R.id.commentList);
        // The reply link on the first comment row starts ReplyActivity; the Intent is then used to
        // build it, so its extras carry over.
        rows(commentList)[0].findViewById(R.id.textReply).performClick();
        Intent started = shadowOf(comments).getNextStartedActivity();
        assertEquals(ReplyActivity.class.getName(), started.getComponent().getClassName());

        ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class, started).setup().get();
        send(reply, R.id.inputReply, "Agreed");

        // The reply is stored under the comment's key with the author's uid, the text, a key
        // pointing back to the comment and a Long time.
        DataSnapshot all = read("Street/Reply/" + comm);
        assertEquals(1, all.getChildrenCount());
        DataSnapshot r = all.getChildren().iterator().next();
        assertEquals(bob, r.child("uid").getValue());
        assertEquals("Agreed", r.child("reply").getValue());
        assertEquals(comm, r.child("key").getValue());
        assertTrue(r.child("time").getValue() instanceof Long);
        assertEquals("Reply posted", ShadowToast.getTextOfLatestToast());
        View[] shown = rows(reply.findViewById(R.id.replyRecycler));
        assertEquals(1, shown.length);
        assertEquals("Agreed", text(shown[0], R.id.userReply));
        assertEquals("Bob", text(shown[0], R.id.userName));
        // The comment row in the still-open comments screen updates its reply count live.
        assertEquals("1", text(rows(commentList)[0], R.id.replyCount));

        // The notification is keyed by the comment key rather than by a new push key, and it names
        // the reply, the comment and the post.
        DataSnapshot n = read("AllNotifications/" + ada + "/" + comm);
        assertEquals(bob, n.child("from").getValue());
        assertEquals("reply", n.child("type").getValue());
        assertEquals(r.getKey(), n.child("reply_key").getValue());
        assertEquals(comm, n.child("com_key").getValue());
        assertEquals(postKey, n.child("post_key").getValue());
    }

    /** A blank reply posts nothing; a reply to one's own comment notifies nobody. */
    @Test
    public void blankReplyIsIgnoredAndOwnCommentIsNotNotified() {
        // The viewer is now Ada, the comment's author.
        signIn("Ada");
        ReplyActivity reply = openReplies();
        // A reply made only of spaces is dropped and nothing is written.
        send(reply, R.id.inputReply, "   ");
        assertFalse(read("Street/Reply/" + comm).exists());

        send(reply, R.id.inputReply, "Thanks");
        assertEquals(1, read("Street/Reply/" + comm).getChildrenCount());
        assertFalse(read("AllNotifications/" + ada).exists());
        // Replying to one's own comment writes to neither notification list.
        assertFalse(read("ReplyNotification/" + ada).exists());
    }

    /** The heart marks and unmarks a reply; its marks label lists who marked it. */
    @Test
    public void markTogglesAndMarksLabelListsWhoMarked() {
        // A reply by Ada, which Bob marks below.
        String r = write("Street/Reply/" + comm, ada, "reply", "First");
        ReplyActivity reply = openReplies();
        View row = rows(reply.findViewById(R.id.replyRecycler))[0];

        // The first tap writes Bob's mark, turns the count to 1, changes the label to the singular
        // "Mark" and sets the filled heart.
        row.findViewById(R.id.heart).performClick();
        idle();
        assertEquals(bob, read("Street/ReplyMarks/" + r + "/" + bob + "/uid").getValue());
        assertEquals("1", text(row, R.id.heartCount));
        assertEquals("Mark", text(row, R.id.replyMark));
        assertEquals(R.drawable.ic_marked, drawable(row, R.id.heart));

        // The second tap removes the only mark, so the whole ReplyMarks node for this reply
        // disappears.
        row.findViewById(R.id.heart).performClick();
        idle();
        assertFalse(read("Street/ReplyMarks/" + r).exists());
        assertEquals("0", text(row, R.id.heartCount));
        assertEquals("Marks", text(row, R.id.replyMark));
        assertEquals(R.drawable.ic_mark, drawable(row, R.id.heart));

        // Marking again leaves Bob as the one marker for the marks list opened next.
        row.findViewById(R.id.heart).performClick();
        idle();
        // Tapping the label opens ReplyMarkActivity with the reply's key.
        row.findViewById(R.id.replyMark).performClick();
        Intent started = shadowOf(reply).getNextStartedActivity();
        assertEquals(ReplyMarkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(r, started.getStringExtra("reply_id"));
        ReplyMarkActivity marks = Robolectric.buildActivity(ReplyMarkActivity.class, started).setup().get();
        idle();
        View[] markers = rows(marks.findViewById(R.id.replyMarkList));
        assertEquals(1, markers.length);
        assertEquals("Bob", text(markers[0], R.id.userName));
    }

    /** Rows rebound by scrolling, and taps on a heart, add no database listeners. */
    @Test
    public void scrollingAndMarkingRepliesAddNoListeners() throws Exception {
        // Twelve replies are more than the screen shows, so scrolling rebinds reused rows.
        for (int i = 0; i < 12; i++) {
            write("Street/Reply/" + comm, ada, "reply", "Reply " + i);
        }
        RecyclerView list = openReplies().findViewById(R.id.replyRecycler);
        assertTrue(scrollThrough(list, R.id.userReply).isEmpty());
        // The baseline comes after one full pass, so the second pass can only rebind rows that
        // were already bound.
        int bound = listeners();
        assertTrue(scrollThrough(list, R.id.userReply).isEmpty());
        assertEquals(bound, listeners());

        // Two taps mark and then unmark, so the reply ends as it began and the count must match
        // the baseline.
        View heart = list.getChildAt(0).findViewById(R.id.heart);
        heart.performClick();
        idle();
        heart.performClick();
        idle();
        assertEquals(bound, listeners());
    }

    /** A friend's typing alert adds no listeners; leaving the screen drops all it added. */
    @Test
    public void typingAndLeavingLeaveNoListenersBehind() throws Exception {
        // Bob lists Ada as a friend, and Ada's replying flag is set before the screen opens, so
        // the screen has a friend's typing state to show.
        ref("Friends/" + bob + "/" + ada + "/uid").setValue(ada);
        ref("ReplyAlert/" + comm + "/" + ada + "/replying").setValue(true);
        idle();
        // The baseline is taken before the screen is built, so teardown must release everything
        // the screen added.
        int before = listeners();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyActivity.class)
                .putExtra("comm_id", comm).putExtra("user_id", ada).putExtra("post_id", postKey);
        ActivityController<ReplyActivity> screen = Robolectric.buildActivity(ReplyActivity.class, intent).setup();
        idle();
        int open = listeners();

        ((EditText) screen.get().findViewById(R.id.inputReply)).setText("Typing");
        // Typing must not add a listener, even on each change of the text.
        idle();
        assertEquals(open, listeners());

        screen.pause().stop().destroy();
        assertEquals(before, listeners());
    }

    /** Mark rows rebound by scrolling add no listeners; leaving the list stops following it and its rows. */
    @Test
    public void scrollingMarksAddsNoListenersAndLeavingStopsTheList() throws Exception {
        // Twelve users, each with a name and thumbnail, mark the reply, so the marks list is
        // longer than the screen.
        String r = write("Street/Reply/" + comm, ada, "reply", "First");
        for (int i = 0; i < 12; i++) {
            ref("Users/u" + i).setValue(map("uid", "u" + i, "name", "User " + i, "thumbnail", "file:///none.jpg"));
            ref("Street/ReplyMarks/" + r + "/u" + i + "/uid").setValue("u" + i);
        }
        idle();
        int before = listeners();
        // The Intent needs no component because buildActivity supplies the activity class.
        ActivityController<ReplyMarkActivity> screen = Robolectric.buildActivity(ReplyMarkActivity.class,
                new Intent().putExtra("reply_id", r)).setup();
        idle();
        RecyclerView list = screen.get().findViewById(R.id.replyMarkList);
        assertTrue(scrollThrough(list, R.id.userName).isEmpty());
        // Taken after one full pass; the second pass must leave the count unchanged.
        int bound = listeners();
        assertTrue(scrollThrough(list, R.id.userName).isEmpty());
        assertEquals(bound, listeners());

        screen.pause().stop().destroy();
        assertEquals(before, listeners());
    }

    /** Replies are hidden when Bob blocked their author or their author blocked Bob. */
    @Test
    public void blockedUsersRepliesAreHiddenInEitherDirection() {
        // Carol and Dan sign up after Bob, so signIn restores Bob as the viewer.
        String carol = signUp("Carol");
        String dan = signUp("Dan");
        signIn("Bob");
        write("Street/Reply/" + comm, carol, "reply", "From Carol");
        write("Street/Reply/" + comm, dan, "reply", "From Dan");
        write("Street/Reply/" + comm, ada, "reply", "From Ada");
        // Bob blocks Carol, stored under Bob's own list.
        ref("BlockList/" + bob + "/" + carol + "/uid").setValue(carol);
        // Dan blocks Bob, stored under Dan's list, so both directions of blocking are covered.
        ref("BlockList/" + dan + "/" + bob + "/uid").setValue(bob);
        idle();

        RecyclerView list = openReplies().findViewById(R.id.replyRecycler);
        assertEquals(View.GONE, rowWith(list, R.id.userReply, "From Carol").getVisibility());
        assertEquals(View.GONE, rowWith(list, R.id.userReply, "From Dan").getVisibility());
        // Ada's reply stays visible because neither she nor Bob has blocked the other.
        assertEquals(View.VISIBLE, rowWith(list, R.id.userReply, "From Ada").getVisibility());

        // Unblocking while the screen is open shows Carol's reply again without reopening it.
        ref("BlockList/" + bob + "/" + carol).removeValue();
        idle();
        assertEquals(View.VISIBLE, rowWith(list, R.id.userReply, "From Carol").getVisibility());
    }

    /** The reply notification's screen shows the comment and its replies, also after a refresh. */
    @Test
    public void notificationReplyScreenKeepsRepliesAfterRefresh() throws Exception {
        // Bob replies to Ada's comment, and Ada then opens the notification as the recipient.
        String r = write("Street/Reply/" + comm, bob, "reply", "Agreed");
        signIn("Ada");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationReplyActivity.class)
                .putExtra("reply_key", r).putExtra("com_key", comm)
                .putExtra("user_id", bob).putExtra("post_id", postKey);
        NotificationReplyActivity screen = Robolectric.buildActivity(NotificationReplyActivity.class, intent).setup().get();
        idle();
        View all = screen.findViewById(android.R.id.content);
        assertEquals("Nice post", text(all, R.id.userComment));
        assertEquals("Ada", text(all, R.id.user_Name));
        // The header shows Ada's comment, its author and its reply count.
        assertEquals("1", text(all, R.id.replyCount));
        RecyclerView list = screen.findViewById(R.id.replyList);
        assertEquals("Agreed", text(rows(list)[0], R.id.userReply));

        SwipeRefreshLayout refresh = screen.findViewById(R.id.container);
        // Reads SwipeRefreshLayout's private mListener field by reflection and runs its onRefresh
        // directly, which triggers the screen's refresh with no swipe gesture; this depends on
        // that support library field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle();
        View[] shown = rows(list);
        // After the refresh exactly one row remains, so reloading does not add the reply a second
        // time.
        assertEquals(1, shown.length);
        assertEquals("Agreed", text(shown[0], R.id.userReply));
        assertEquals("Bob", text(shown[0], R.id.userName));
    }

    /** The comment notification's screen shows the post, the comment and its replies. */
    @Test
    public void notificationCommentScreenShowsPostCommentAndReplies() {
        String carol = signUp("Carol");
        // Carol comments on Ada's post, so the post now has two comments counting setUp's.
        String c = write("Street/Comments/" + postKey, carol, "comment", "Great");
        write("Street/Reply/" + c, bob, "reply", "Indeed");
        // Ada, the post's author, opens the comment notification.
        signIn("Ada");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationCommentActivity.class)
                .putExtra("post_key", postKey).putExtra("com_key", c).putExtra("user_id", carol);
        Activity screen = Robolectric.buildActivity(NotificationCommentActivity.class, intent).setup().get();
        idle();
        View all = screen.findViewById(android.R.id.content);
        assertEquals("Sunny day", text(all, R.id.cardStatus));
        assertEquals("Ada", text(all, R.id.userName));
        // Counts setUp's comment plus Carol's.
        assertEquals("2", text(all, R.id.commentCount));
        assertEquals("Great", text(all, R.id.userComment));
        assertEquals("Carol", text(all, R.id.user_Name));
        assertEquals("1", text(all, R.id.replyCount));
        View[] replies = rows(screen.findViewById(R.id.replyList));
        assertEquals(1, replies.length);
        assertEquals("Indeed", text(replies[0], R.id.userReply));
    }

    /** The reply notification's screen piles up no listeners on taps, refreshes or scrolling, and drops them on leaving. */
    @Test
    public void notificationReplyScreenLetsGoOfItsListeners() throws Exception {
        // The first reply's key is kept so its heart marks can be checked below.
        String first = write("Street/Reply/" + comm, bob, "reply", "r0");
        for (int i = 1; i < 12; i++) {
            write("Street/Reply/" + comm, bob, "reply", "r" + i);
        }
        signIn("Ada");
        int before = listeners();
        ActivityController<NotificationReplyActivity> controller = Robolectric.buildActivity(NotificationReplyActivity.class,
                new Intent().putExtra("reply_key", first).putExtra("com_key", comm)
                        .putExtra("user_id", bob).putExtra("post_id", postKey)).setup();
        idle();
        RecyclerView list = controller.get().findViewById(R.id.replyList);
        // Binds the rows at the top before the baseline is taken.
        scroll(list, 0);
        int shown = listeners();
        // Three taps on each heart leave both the comment and the first reply marked, as checked
        // below.
        for (int i = 0; i < 3; i++) {
            controller.get().findViewById(R.id.heart).performClick();
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.heart).performClick();
            idle();
        }
        assertTrue(read("Street/ComMark/" + comm + "/" + ada).exists());
        assertTrue(read("Street/ReplyMarks/" + first + "/" + ada).exists());
        // Two refreshes must reload the data without adding listeners.
        for (int i = 0; i < 2; i++) {
            SwipeRefreshLayout refresh = controller.get().findViewById(R.id.container);
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            idle();
        }
        // Scrolling to the last reply and back rebinds rows that were reused.
        scroll(list, 11);
        scroll(list, 0);
        assertEquals(shown, listeners());
        controller.pause().stop().destroy();
        // Destroying the screen must bring the count back to its value from before the screen
        // opened.
        assertEquals(before, listeners());
    }

    /** The comment notification's screen buffers audio after the tap; leaving drops its listeners, player and call watch. */
    @Test
    public void notificationCommentScreenPlaysAfterTheTapAndLetsGoOnLeaving() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every player created, so the screen's player can be inspected
        // after teardown.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A media item 1000 ms long whose preparation takes 3000 ms of simulated time.
        ShadowMediaPlayer.MediaInfo slow = new ShadowMediaPlayer.MediaInfo(1000, 0);
        slow.setPreparationDelay(3000);
        // Registers the slow item for the URL that the audio post uses.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example.org/song.mp3"), slow);
        String song = post(ada, "audio", "https://media.example.org/song.mp3");
        String c = write("Street/Comments/" + song, bob, "comment", "Great");
        String first = write("Street/Reply/" + c, bob, "reply", "r0");
        for (int i = 1; i < 12; i++) {
            write("Street/Reply/" + c, bob, "reply", "r" + i);
        }
        signIn("Ada");
        int before = listeners();
        ActivityController<NotificationCommentActivity> controller = Robolectric.buildActivity(NotificationCommentActivity.class,
                new Intent().putExtra("post_key", song).putExtra("com_key", c).putExtra("user_id", bob)).setup();
        idle();
        RecyclerView list = controller.get().findViewById(R.id.replyList);
        scroll(list, 0);
        int shown = listeners();
        // An odd number of taps leaves both the comment and the first reply marked.
        for (int i = 0; i < 3; i++) {
            controller.get().findViewById(R.id.heart).performClick();
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.heart).performClick();
            idle();
        }
        assertTrue(read("Street/ComMark/" + c + "/" + ada).exists());
        assertTrue(read("Street/ReplyMarks/" + first + "/" + ada).exists());
        scroll(list, 11);
        scroll(list, 0);
        assertEquals(shown, listeners());

        // Uptime is read before the tap to show that the click returns before the 3000 ms
        // preparation ends.
        long tap = SystemClock.uptimeMillis();
        controller.get().findViewById(R.id.btnPlay).performClick();
        assertTrue(SystemClock.uptimeMillis() - tap < 3000);
        // Advances the main looper by the preparation delay, so preparation finishes and playback
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The phone service is taken before teardown so its listened events can still be checked
        // afterwards.
        TelephonyManager phone = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        controller.pause().stop().destroy();
        assertEquals(before, listeners());
        // END means the screen released its player when it was destroyed.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // LISTEN_NONE shows that the screen no longer watches call state.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    // --- helpers ---

    private ReplyActivity openReplies() {
        // Opens replies to setUp's comment with Ada, its author, as user_id, the same extras the
        // typing test uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyActivity.class)
                .putExtra("comm_id", comm).putExtra("user_id", ada).putExtra("post_id", postKey);
        ReplyActivity activity = Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
        // Lets the replies load before the screen is returned.
        idle();
        return activity;
    }
}
