/*
 * Robolectric tests of the notifications list on page 4 of MainActivity. Each test writes users
 * and notification records through TestSupport, signs in as the recipient, then reads the rows
 * back and taps them. rows() builds the activity and indexes the bound rows by their type label.
 * open() clicks a row and checks which screen it started, so rows() must run first because it sets
 * the shared main field. Two tests compare listeners() before and after, to check that a closed
 * screen and a rebound row leave no extra listeners.
 */
package org.lanrenia.helloapp;

import static org.junit.Assert.assertEquals;
import static org.lanrenia.helloapp.ProfileTest.openProfile;
import static org.lanrenia.helloapp.ProfileTest.page;
import static org.lanrenia.helloapp.ProfileTest.row;
import static org.lanrenia.helloapp.ProfileTest.text;
import static org.lanrenia.helloapp.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanrenia.helloapp.activities.MainActivity;
import org.lanrenia.helloapp.activities.NotificationCommentActivity;
import org.lanrenia.helloapp.activities.NotificationReplyActivity;
import org.lanrenia.helloapp.activities.PostDetailActivity;
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/** The notifications page (page 4) and where each row leads. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Set by rows() and read by open(), so each test has to call rows() or assign it before it
     * opens a row.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** The rows of the signed-in user's notifications page, by their label. */
    private Map<String, View> rows() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = page(main, 4).findViewById(R.id.notificationList);
        // Row 0 is fetched once and the looper idled before the item count is read, so the count
        // and the rows below come after that first fetch and the work it queued.
        row(list, 0);
        idle();
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Rows are keyed by their label, so two notifications of one type would leave only the
            // later row in the map; each test here gives every type at most once.
            rows.put(text(row, R.id.reqType), row);
        }
        return rows;
    }

    private Intent open(View row, Class<?> screen) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each open() sees only
        // the screen its own click started; if the click started nothing, next is null and the
        // assertion line throws.
        row.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void aPaddyRequestShowsAndOpensTheSendersProfile() {
        String ada = signUp("Ada");
        String bob = signUp("Bob");
        // Bob, signed up last, adds Ada from her profile; the assertions below expect exactly one
        // notification for Ada, from Bob.
        openProfile(ada).findViewById(R.id.btn_add).performClick();
        idle();

        signIn("Ada");
        Map<String, View> rows = rows();
        assertEquals(1, rows.size());
        View row = rows.get("Added you as Paddy");
        assertEquals("Bob", text(row, R.id.userName));
        assertEquals(bob, open(row, UserProfileActivity.class).getStringExtra("user_id"));
    }

    @Test
    public void rowsAreRoutedByType() throws Exception {
        String ada = signUp("Ada");
        String commented = post(ada, "status", "commented on");
        String shared = post(ada, "status", "worth sharing");
        String bob = signUp("Bob");
        String date = "Dec 1, 26,   9:00 AM";
        // The comment and share records are keyed by their post ids and the reply by its comment
        // key, each carrying the fields its intent extras are checked against below.
        ref("AllNotifications/" + ada).updateChildren(map(
                commented, map("from", bob, "type", "comment", "post", commented, "com_key", "c1", "date", date),
                shared, map("from", bob, "type", "share", "post", shared, "date", date),
                "c1", map("from", bob, "type", "reply", "post_key", commented, "com_key", "c1", "reply_key", "r1", "date", date)));
        idle();

        signIn("Ada");
        Map<String, View> rows = rows();

        Intent comment = open(rows.get("comment on your post"), NotificationCommentActivity.class);
        assertEquals(commented, comment.getStringExtra("post_key"));
        assertEquals("c1", comment.getStringExtra("com_key"));
        assertEquals(bob, comment.getStringExtra("user_id"));

        Intent reply = open(rows.get("replied your comment"), NotificationReplyActivity.class);
        assertEquals("r1", reply.getStringExtra("reply_key"));
        assertEquals("c1", reply.getStringExtra("com_key"));
        assertEquals(commented, reply.getStringExtra("post_id"));
        assertEquals(bob, reply.getStringExtra("user_id"));

        Intent share = open(rows.get("shared your post"), PostDetailActivity.class);
        assertEquals(shared, share.getStringExtra("post_key"));
        assertEquals(bob, share.getStringExtra("user_id"));
        // Taken before the detail screen exists, so the equality after destroy shows it removed
        // everything it registered, including the listener that received the status change.
        int before = listeners();
        ActivityController<PostDetailActivity> screen = Robolectric.buildActivity(PostDetailActivity.class, share).setup();
        PostDetailActivity detail = screen.get();
        idle();
        assertEquals("worth sharing", text(detail, R.id.cardStatus));
        assertEquals("Ada", text(detail, R.id.userName));
        ref("Street/Post/" + shared + "/status").setValue("still worth it");
        idle();
        screen.pause().stop().destroy();
        assertEquals(before, listeners());
    }

    /** A row reused for a newer notification follows only its new sender. */
    @Test
    public void aReusedRowShowsItsOwnSender() throws Exception {
        String bob = signUp("Bob");
        String cy = signUp("Cy");
        String ada = signUp("Ada");
        ref("AllNotifications/" + ada).push().setValue(map("from", bob, "type", "request", "date", "Dec 1, 26"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = page(main, 4).findViewById(R.id.notificationList);
        row(list, 0);
        idle();
        assertEquals("Bob", text(row(list, 0), R.id.userName));
        // With one row bound; after the second notification the count must rise by exactly one, so
        // a rebound row that kept Bob's listener as well would show two more.
        int oneRow = listeners();

        ref("AllNotifications/" + ada).push().setValue(map("from", cy, "type", "request", "date", "Dec 2, 26"));
        idle();
        row(list, 0);
        idle();
        // If row 0 still followed Bob after being rebound, this change would write his name back
        // into it; Cy at row 0 and Bob at row 1 show that the newer notification comes first and
        // each row follows its own sender.
        ref("Users/" + bob + "/online").setValue("1700000000000");
        idle();
        assertEquals("Cy", text(row(list, 0), R.id.userName));
        assertEquals("Bob", text(row(list, 1), R.id.userName));
        assertEquals(oneRow + 1, listeners());
    }

    /** A sender who stopped sign-up after the account step (no name, no photo) is listed with an empty name. */
    @Test
    public void aSenderWithoutNameOrPhotoIsListed() {
        String ada = signUp("Ada");
        ref("Users/newbie").setValue(map("uid", "newbie", "email", "newbie@example.org", "time", "Dec 1, 2026"));
        ref("AllNotifications/" + ada).push().setValue(map("from", "newbie", "type", "request", "date", "Dec 1, 26"));
        idle();
        // No signIn here: the rows read are Ada's, the last account signed up.
        Map<String, View> rows = rows();
        assertEquals("", text(rows.get("Added you as Paddy"), R.id.userName));
    }
}
