/*
 * Robolectric tests of the comments screen for a post. They cover text and photo comments, refusal
 * of empty ones, notifying the post's owner, marking comments, deleting from the row menu, hiding
 * comments of blocked users, and the database listeners the screen and its rows hold. Every test
 * starts with Ada owning one status post and Bob, signed up last, as the signed-in user. Tests
 * drive the screen with clicks and send(), seed data with write(), and read the list through
 * rows() or scrollThrough(). Both lay the RecyclerView out at fixed sizes so its rows bind.
 * FileImageDecoder lets photo previews decode from file Uris.
 */
package org.lanrenia.helloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanrenia.helloapp.activities.MainActivity;
import org.lanrenia.helloapp.dialogs.CommentMarkActivity;
import org.lanrenia.helloapp.dialogs.CommentsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Comments on a post (CommentsActivity, CommentMarkActivity). */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * Uids and the post key are set in setUp: Ada owns the post and Bob comments on it.
     */
    private String ada;
    private String bob;
    private String postKey;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Ada signs up first and posts, then Bob signs up. signUp leaves the newest user signed
        // in, so Bob acts unless a test calls signIn.
        ada = signUp("Ada");
        postKey = post(ada, "status", "Sunny day");
        bob = signUp("Bob");
    }

    /** Bob opens the comments from the card in his feed, comments, and the card counts it. */
    @Test
    public void commentFromTheFeedCardIsListedCountedAndNotifiesTheOwner() {
        // This entry puts Ada's post in Bob's feed.
        ref("FriendsPost/" + bob + "/" + postKey + "/post_key").setValue(postKey);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView feed = main.findViewById(R.id.streetList);
        // The card's comment button starts CommentsActivity, and building the screen from that
        // intent keeps the extras the card put in it.
        View card = rows(feed)[0];
        card.findViewById(R.id.comment).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), started.getComponent().getClassName());

        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, started).setup().get();
        // Surrounding spaces are trimmed before saving, so the comment is stored as Lovely.
        send(comments, R.id.inputComment, "  Lovely  ");

        DataSnapshot all = read("Street/Comments/" + postKey);
        assertEquals(1, all.getChildrenCount());
        DataSnapshot c = all.getChildren().iterator().next();
        assertEquals(bob, c.child("uid").getValue());
        assertEquals("Lovely", c.child("comment").getValue());
        assertEquals(postKey, c.child("key").getValue());
        // The comment keeps its post key and a numeric time, and the list shows it with Bob's
        // name.
        assertTrue(c.child("time").getValue() instanceof Long);
        assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
        View[] shown = rows(comments.findViewById(R.id.commentList));
        assertEquals(1, shown.length);
        assertEquals("Lovely", text(shown[0], R.id.userComment));
        assertEquals("Bob", text(shown[0], R.id.userName));

        // The feed card's count follows the new comment without the feed being reopened.
        assertEquals("1", text(rows(feed)[0], R.id.commentCount));

        // The owner's notification sits under her uid and the post key, and its com_key holds the
        // new comment's push key.
        DataSnapshot n = read("AllNotifications/" + ada + "/" + postKey);
        assertEquals(bob, n.child("from").getValue());
        assertEquals("comment", n.child("type").getValue());
        assertEquals(postKey, n.child("post").getValue());
        assertEquals(c.getKey(), n.child("com_key").getValue());
    }

    /** A photo is picked, cropped, uploaded, and its URL stored with the comment. */
    @Test
    @Config(shadows = FileImageDecoder.class)
    public void photoCommentIsCroppedUploadedAndStored() throws Exception {
        // Bob comments on Ada's post, with the owner passed as user_id.
        CommentsActivity comments = open(postKey, ada);
        pickPhoto(comments);

        send(comments, R.id.inputComment, "Look");

        DataSnapshot c = read("Street/Comments/" + postKey).getChildren().iterator().next();
        assertEquals("Look", c.child("comment").getValue());
        String url = (String) c.child("photo").getValue();
        // The stored photo is a URL to the uploaded file, and that file exists; if it does not,
        // the assertion message is the URL.
        assertTrue(url, new File(Uri.parse(url).getPath()).isFile());
        assertEquals("comment", read("AllNotifications/" + ada + "/" + postKey + "/type").getValue());
        View row = rows(comments.findViewById(R.id.commentList))[0];
        assertEquals(View.VISIBLE, row.findViewById(R.id.commentImage).getVisibility());
    }

    /** When the photo cannot be uploaded, nothing is posted and the failure is told. */
    @Test
    @Config(shadows = FileImageDecoder.class)
    public void failedPhotoUploadPostsNothingAndSaysSo() throws Exception {
        CommentsActivity comments = open(postKey, ada);
        // Deleting the cropped file before sending makes the upload fail.
        assertTrue(new File(pickPhoto(comments).getPath()).delete());

        send(comments, R.id.inputComment, "Look");

        // No comment is written, the failure toast shows and the progress dialog is closed.
        assertFalse(read("Street/Comments/" + postKey).exists());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** An empty comment is refused; a comment on one's own post notifies nobody. */
    @Test
    public void emptyCommentIsRefusedAndOwnPostIsNotNotified() {
        CommentsActivity comments = open(postKey, ada);
        // Only spaces is empty after trimming, so it is refused.
        send(comments, R.id.inputComment, "   ");
        assertEquals("Field is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(read("Street/Comments/" + postKey).exists());

        // Signed in as Ada, she comments on her own post: the comment saves but no notification
        // node is made for her.
        signIn("Ada");
        comments = open(postKey, ada);
        send(comments, R.id.inputComment, "My own");
        assertEquals(1, read("Street/Comments/" + postKey).getChildrenCount());
        assertFalse(read("AllNotifications/" + ada).exists());
        assertFalse(read("CommentNotification/" + ada).exists());
    }

    /** The heart marks and unmarks; the marks label lists who marked. */
    @Test
    public void markTogglesAndMarksLabelListsWhoMarked() {
        // write() stores Ada's comment directly and returns its push key, which is used below as
        // the ComMark key.
        String comm = write("Street/Comments/" + postKey, ada, "comment", "Hello");
        CommentsActivity comments = open(postKey, ada);
        View row = rows(comments.findViewById(R.id.commentList))[0];
        // Zero marks shows the label marks; one mark shows mark.
        assertEquals("marks", text(row, R.id.comMark));

        // The first tap stores Bob's uid under ComMark for this comment and switches to the marked
        // icon.
        row.findViewById(R.id.heart).performClick();
        idle();
        assertEquals(bob, read("Street/ComMark/" + comm + "/" + bob + "/uid").getValue());
        assertEquals("1", text(row, R.id.heartCount));
        assertEquals("mark", text(row, R.id.comMark));
        assertEquals(R.drawable.ic_marked, drawable(row, R.id.heart));

        // The second tap removes Bob's mark, and because it was the only one, the whole ComMark
        // node is gone.
        row.findViewById(R.id.heart).performClick();
        idle();
        assertFalse(read("Street/ComMark/" + comm).exists());
        assertEquals("0", text(row, R.id.heartCount));
        assertEquals(R.drawable.ic_mark, drawable(row, R.id.heart));

        row.findViewById(R.id.heart).performClick();
        idle();
        // A third tap marks again and Ada's mark is added straight to the database, so the count
        // reaches 2 through the listener alone.
        ref("Street/ComMark/" + comm + "/" + ada + "/uid").setValue(ada);
        idle();
        assertEquals("2", text(row, R.id.heartCount));
        // The label opens CommentMarkActivity with comm_id, which lists both markers by name. A
        // set is used because their order is not checked.
        row.findViewById(R.id.comMark).performClick();
        Intent started = shadowOf(comments).getNextStartedActivity();
        assertEquals(CommentMarkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(comm, started.getStringExtra("comm_id"));
        CommentMarkActivity marks = Robolectric.buildActivity(CommentMarkActivity.class, started).setup().get();
        idle();
        Set<String> names = new HashSet<>();
        for (View v : rows(marks.findViewById(R.id.replyMarkList))) {
            names.add(text(v, R.id.userName));
        }
        assertEquals(new HashSet<>(Arrays.asList("Ada", "Bob")), names);
    }

    /** The row menu deletes one's own comment and refuses someone else's. */
    @Test
    public void rowMenuDeletesOwnCommentOnly() {
        String adas = write("Street/Comments/" + postKey, ada, "comment", "By Ada");
        String bobs = write("Street/Comments/" + postKey, bob, "comment", "By Bob");
        CommentsActivity comments = open(postKey, ada);
        RecyclerView list = comments.findViewById(R.id.commentList);

        // Bob is signed in, so deleting Ada's comment is refused and the comment stays.
        delete(comments, rowWith(list, R.id.userComment, "By Ada"));
        assertEquals("Not your comment", ShadowToast.getTextOfLatestToast());
        assertTrue(read("Street/Comments/" + postKey + "/" + adas).exists());

        // His own comment is deleted, leaving Ada's alone in the list.
        delete(comments, rowWith(list, R.id.userComment, "By Bob"));
        assertFalse(read("Street/Comments/" + postKey + "/" + bobs).exists());
        View[] left = rows(list);
        assertEquals(1, left.length);
        assertEquals("By Ada", text(left[0], R.id.userComment));
    }

    /** A comment, photo or text, is hidden when Bob blocked its author or its author blocked Bob. */
    @Test
    public void commentsOfBlockedUsersAreHiddenInEitherDirection() {
        // Signing up Carol and Dan signs them in, so Bob signs in again.
        String carol = signUp("Carol");
        String dan = signUp("Dan");
        signIn("Bob");
        for (String uid : new String[]{carol, ada}) {
            // Ada's and Carol's comments carry a photo so the photo rows are checked; Dan's is
            // text only.
            write("Street/Comments/" + postKey, uid, "comment", "By " + uid, "photo", "file:///none.jpg");
        }
        write("Street/Comments/" + postKey, dan, "comment", "By " + dan);
        // Bob blocked Carol and Dan blocked Bob. Either direction hides the row (GONE), while
        // Ada's stays visible.
        ref("BlockList/" + bob + "/" + carol + "/uid").setValue(carol);
        ref("BlockList/" + dan + "/" + bob + "/uid").setValue(bob);
        idle();
        RecyclerView list = open(postKey, ada).findViewById(R.id.commentList);
        assertEquals(View.GONE, rowWith(list, R.id.userComment, "By " + carol).getVisibility());
        assertEquals(View.GONE, rowWith(list, R.id.userComment, "By " + dan).getVisibility());
        assertEquals(View.VISIBLE, rowWith(list, R.id.userComment, "By " + ada).getVisibility());
    }

    /**
     * Rows rebound by scrolling show only their own comment, hidden only for a blocked author,
     * and neither they nor taps on a heart add database listeners.
     */
    @Test
    public void scrollingAndMarkingAddNoListeners() throws Exception {
        String carol = signUp("Carol");
        signIn("Bob");
        // One blocked comment among twelve by Ada, so scrolling the 300 px list rebinds rows
        // between blocked and unblocked comments.
        write("Street/Comments/" + postKey, carol, "comment", "By Carol", "photo", "file:///none.jpg");
        ref("BlockList/" + bob + "/" + carol + "/uid").setValue(carol);
        for (int i = 0; i < 12; i++) {
            write("Street/Comments/" + postKey, ada, "comment", "Comment " + i);
        }
        RecyclerView list = open(postKey, ada).findViewById(R.id.commentList);
        // The first pass binds the rows once. The count is taken after it, so the second pass must
        // add nothing.
        Set<String> hidden = scrollThrough(list, R.id.userComment);
        int bound = listeners();
        hidden.addAll(scrollThrough(list, R.id.userComment));
        assertEquals(bound, listeners());
        // Only Carol's comment was ever seen hidden, so a row reused for one of Ada's comments
        // must show again.
        assertEquals(new HashSet<>(Arrays.asList("By Carol")), hidden);

        // Marking and then unmarking the first visible row must not add listeners either.
        View heart = list.getChildAt(0).findViewById(R.id.heart);
        heart.performClick();
        idle();
        heart.performClick();
        idle();
        assertEquals(bound, listeners());
    }

    /** A refresh or a friend typing adds no listeners; leaving the screen drops all it added. */
    @Test
    public void refreshTypingAndLeavingLeaveNoListenersBehind() throws Exception {
        // Ada is Bob's friend and is flagged as commenting on this post, so the screen's
        // typing-indicator path has data to read.
        ref("Friends/" + bob + "/" + ada + "/uid").setValue(ada);
        ref("CommentAlert/" + postKey + "/" + ada + "/commenting").setValue(true);
        idle();
        // before is the count without the screen, and open is the count once the screen has
        // loaded.
        int before = listeners();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("post_id", postKey).putExtra("user_id", ada);
        ActivityController<CommentsActivity> screen = Robolectric.buildActivity(CommentsActivity.class, intent).setup();
        idle();
        int open = listeners();

        ((EditText) screen.get().findViewById(R.id.inputComment)).setText("Typing");
        idle();
        SwipeRefreshLayout refresh = screen.get().findViewById(R.id.container);
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener. Calling it
        // directly runs a refresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Runs main-looper work scheduled up to two seconds after the refresh, so delayed steps
        // are counted too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(open, listeners());

        screen.pause().stop().destroy();
        // Destroying the screen must remove everything it registered, bringing the count back to
        // before.
        assertEquals(before, listeners());
    }

    // --- helpers ---

    /** Picks a photo in the gallery and crops it, as the photo button does; gives the cropped file. */
    private static Uri pickPhoto(CommentsActivity comments) {
        // The photo button starts the gallery pick for a result.
        comments.findViewById(R.id.comPhoto).performClick();
        ShadowActivity shadow = shadowOf(comments);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 40x30 PNG is registered at the picked content Uri so the screen can open it.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // Receiving the pick makes the screen start the cropper for a result.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // create() is enough here, because the cropper sets RESULT_OK while it is created, as
        // asserted below.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadow.receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // Feeding the crop result back shows the photo preview.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.photoHolder).getVisibility());
        // The cropped file's Uri, read from the same result intent.
        return CropImage.getActivityResult(shadowOf(cropper).getResultIntent()).getUri();
    }

    /**
     * Scrolls list, 300 px high, down past its last row and back, so its rows are rebound; gives
     * the text (view id) of each row seen hidden.
     */
    static Set<String> scrollThrough(RecyclerView list, int id) {
        // A fixed 480 by 300 size keeps only the rows that fit attached, so scrolling rebinds
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 300);
        idle();
        Set<String> hidden = new HashSet<>();
        // Thirty steps of 100 px down, then thirty of 100 px up: 3000 px each way.
        for (int dy : new int[]{100, -100}) {
            for (int i = 0; i < 30; i++) {
                list.scrollBy(0, dy);
                idle();
                for (int c = 0; c < list.getChildCount(); c++) {
                    // Any child that is not VISIBLE (GONE or INVISIBLE) is collected by its text.
                    if (list.getChildAt(c).getVisibility() != View.VISIBLE) {
                        hidden.add(text(list.getChildAt(c), id));
                    }
                }
            }
        }
        return hidden;
    }

    /**
     * Robolectric's default (legacy) ImageDecoder shadow cannot open a file descriptor on SDK 35,
     * so ImageView.setImageURI(file Uri) fails under it; this reads the file as a stream instead.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                              ImageDecoder.Source source) {
            // Wraps the descriptor in a stream and hands it to the stream-based creator, with a
            // 16384-byte buffer to read through.
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[16384], source);
        }
    }

    /**
     * Opens the comments for post with owner as user_id, as the feed card does, and idles so the
     * first load binds.
     */
    private CommentsActivity open(String post, String owner) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("post_id", post).putExtra("user_id", owner);
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void send(Activity activity, int input, String text) {
        ((EditText) activity.findViewById(input)).setText(text);
        activity.findViewById(R.id.btnSend).performClick();
        // Idled twice so that callbacks queued while the first idle ran, such as those after a
        // write completes, also run before the caller asserts.
        idle();
        idle();
    }

    /** Pushes a comment or reply node under path, written as the app writes them. */
    static String write(String path, String uid, Object... fields) {
        DatabaseReference node = ref(path).push();
        // uid and time are put after the caller's fields, so they replace any uid or time passed
        // in.
        Map<String, Object> values = map(fields);
        values.put("uid", uid);
        values.put("time", System.currentTimeMillis());
        node.setValue(values);
        idle();
        return node.getKey();
    }

    /** Opens the row's menu and picks Delete from the popup that shows. */
    private static void delete(Activity activity, View row) {
        // The menu button shows a popup, and its first item (position 0) is taken as Delete.
        row.findViewById(R.id.commentMenu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        items.performItemClick(null, 0, 0);
        idle();
    }

    /**
     * Depth-first search for the first ListView in the popup's view tree; returns null if there is
     * none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of list whose text view id shows text. */
    static View rowWith(RecyclerView list, int id, String text) {
        for (View row : rows(list)) {
            // The first matching row wins; if no row matches, the test fails.
            if (text.equals(text(row, id))) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Lays the list out, runs what its rows' binding posted, and gives its rows in adapter order. */
    static View[] rows(RecyclerView list) {
        // Allows up to 2000 px of height so every row of a short list is laid out. In a taller
        // list some positions stay unbound and have no holder, which is why long lists go through
        // scrollThrough.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
        idle();
        View[] rows = new View[list.getAdapter().getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.findViewHolderForAdapterPosition(i).itemView;
        }
        return rows;
    }

    static int drawable(View row, int id) {
        // The resource id the image's drawable was created from, for comparing with R.drawable
        // ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
