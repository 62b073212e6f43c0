/*
 * Plays video and audio posts from the Street feed and checks their comment lists, using feed
 * helpers from PostActionsTest and data helpers from TestSupport. setUp registers two 1000 ms
 * media sources with the shadow media player and records every player created, so tests reach
 * players by creation order. Video tests open VideoViewActivity and audio tests AudioPlayActivity,
 * through a feed card tap or directly with post_id and user_id extras. Comments are written
 * straight to Street/Comments by the comment helper. Several tests compare listener counts before
 * and after a screen runs to check that nothing stays registered.
 */
package org.lanrenia.helloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lanrenia.helloapp.PostActionsTest.click;
import static org.lanrenia.helloapp.PostActionsTest.feedCard;
import static org.lanrenia.helloapp.PostActionsTest.icon;
import static org.lanrenia.helloapp.PostActionsTest.layout;
import static org.lanrenia.helloapp.PostActionsTest.pickMenuItem;
import static org.lanrenia.helloapp.PostActionsTest.postInFeed;
import static org.lanrenia.helloapp.PostActionsTest.row;
import static org.lanrenia.helloapp.PostActionsTest.startFeed;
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
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanrenia.helloapp.activities.AudioPlayActivity;
import org.lanrenia.helloapp.activities.VideoViewActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A video post and an audio post play from the feed card, each with its comments. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Remote URLs the shadow player can open only because setUp registers media info for them.
     */
    private static final String VIDEO = "https://media.example.org/clip.mp4";
    private static final String AUDIO = "https://media.example.org/song.mp3";

    private String ada, bob;
    /**
     * Shadows of every player created in a test, in creation order; JUnit makes a new instance per
     * test, so the list starts empty each time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // MediaInfo(1000, 0) is a 1000 ms clip that prepares with no delay, so its length is what
        // the seek bar max is compared with.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Players keep to the states a device enforces.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        // Bob is signed up first and Ada last; the tests act as Ada, e.g. Ada's id is what gets
        // recorded under view_count when play is tapped.
        bob = signUp("Bob");
        ada = signUp("Ada");
    }

    @Test
    public void videoPostPlaysWithItsCommentsAndOnlyOwnCommentsDelete() {
        // Bob's video post is put in Ada's feed, then one comment by Ada and one by Bob are
        // written.
        String p = postInFeed(ada, bob, "post_video", VIDEO);
        String mine = comment(p, ada, "comment", "nice");
        String his = comment(p, bob, "comment", "thanks");
        Activity main = startFeed();
        // Tapping play must start VideoViewActivity with the post id and Bob, the author, as
        // user_id, and record Ada under view_count.
        click(feedCard(main, 0).findViewById(R.id.btn_play));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(map("post_id", p, "user_id", bob),
                map("post_id", intent.getStringExtra("post_id"), "user_id", intent.getStringExtra("user_id")));
        assertEquals(ada, read("Street/view_count/" + p + "/" + ada + "/uid").getValue());

        Activity video = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        idle();
        ShadowVideoView player = Shadow.extract((VideoView) video.findViewById(R.id.video_view));
        assertEquals(VIDEO, player.getVideoPath());
        // The video is expected to be started as soon as the screen is set up.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        RecyclerView list = video.findViewById(R.id.videoCommentList);
        layout(list);
        // Comments are listed in write order: Ada's at row 0, Bob's at row 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("nice", commentText(list, 0));
        assertEquals("thanks", commentText(list, 1));

        // Deleting Bob's comment as Ada is refused with a toast and the entry stays; deleting her
        // own removes it and the list drops to one.
        click(row(list, 1).findViewById(R.id.commentMenu));
        pickMenuItem(R.id.action_delete_post);
        assertEquals("Not your comment", ShadowToast.getTextOfLatestToast());
        assertTrue(read("Street/Comments/" + p + "/" + his).exists());

        click(row(list, 0).findViewById(R.id.commentMenu));
        pickMenuItem(R.id.action_delete_post);
        assertEquals(false, read("Street/Comments/" + p + "/" + mine).exists());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void videoHidesPhotoCommentsOfBlockedUsersEitherWay() {
        // Carol blocked Ada and Ada blocked Dave; both directions must hide that author's photo
        // comments while Bob's stays visible.
        String carol = signUp("Carol");
        String dave = signUp("Dave");
        signIn("Ada");
        ref("BlockList/" + carol + "/" + ada).setValue("true");
        ref("BlockList/" + ada + "/" + dave).setValue("true");
        String p = post(bob, "post_video", VIDEO);
        comment(p, carol, "photo", "file:///nonexistent/c.jpg");
        comment(p, dave, "photo", "file:///nonexistent/d.jpg");
        comment(p, bob, "photo", "file:///nonexistent/b.jpg");

        // The screen is built directly with the extras a feed tap would pass, skipping the feed.
        Activity video = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent().putExtra("post_id", p).putExtra("user_id", bob)).setup().get();
        RecyclerView list = video.findViewById(R.id.videoCommentList);
        layout(list);
        assertEquals(View.GONE, row(list, 0).getVisibility());
        assertEquals(View.GONE, row(list, 1).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).getVisibility());
    }

    @Test
    public void videoHidesTextCommentsOfBlockedUsers() {
        String carol = signUp("Carol");
        signIn("Ada");
        // Only Carol's block on Ada is needed to hide Carol's text comment.
        ref("BlockList/" + carol + "/" + ada).setValue("true");
        String p = post(bob, "post_video", VIDEO);
        comment(p, carol, "comment", "hidden");
        comment(p, bob, "comment", "shown");

        Activity video = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent().putExtra("post_id", p).putExtra("user_id", bob)).setup().get();
        RecyclerView list = video.findViewById(R.id.videoCommentList);
        layout(list);
        assertEquals(View.GONE, row(list, 0).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).getVisibility());
    }

    @Test
    public void videoKeepsNoListenersAfterRebindsMarksDeletesOrClosing() throws Exception {
        String p = post(bob, "post_video", VIDEO);
        String mine = comment(p, ada, "comment", "nice");
        String his = comment(p, bob, "photo", "file:///nonexistent/b.jpg");
        // Listener count before the screen opens; after destroy it must return to this value.
        int before = TestSupport.listeners();
        ActivityController<VideoViewActivity> screen = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent().putExtra("post_id", p).putExtra("user_id", bob)).setup();
        RecyclerView list = screen.get().findViewById(R.id.videoCommentList);
        layout(list);
        // Count with the screen open; a full rebind and two heart taps must leave it unchanged.
        int open = TestSupport.listeners();
        list.getAdapter().notifyDataSetChanged();
        layout(list);
        // Two heart taps on Bob's photo comment first set Ada's ComMark entry, then clear the
        // whole ComMark node for that comment.
        click(row(list, 1).findViewById(R.id.heart));
        assertEquals(ada, read("Street/ComMark/" + his + "/" + ada + "/uid").getValue());
        click(row(list, 1).findViewById(R.id.heart));
        assertFalse(read("Street/ComMark/" + his).exists());
        assertEquals(open, TestSupport.listeners());

        click(row(list, 0).findViewById(R.id.commentMenu));
        pickMenuItem(R.id.action_delete_post);
        assertFalse(read("Street/Comments/" + p + "/" + mine).exists());
        // The TelephonyManager is fetched before destroy so its listen flags can be read
        // afterwards; LISTEN_NONE means no call-state listener is left.
        TelephonyManager phone = (TelephonyManager) screen.get().getSystemService(Context.TELEPHONY_SERVICE);
        screen.pause().stop().destroy();
        idle();
        assertEquals(before, TestSupport.listeners());
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    @Test
    public void audioPostPlaysAndStopsWithItsComments() {
        // The audio post is Bob's and sits in Ada's feed; Bob's one comment should be all the list
        // shows.
        String p = postInFeed(ada, bob, "audio", AUDIO);
        comment(p, bob, "comment", "my song");
        Activity main = startFeed();
        click(feedCard(main, 0).findViewById(R.id.btnMusic));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(map("post_id", p, "user_id", bob),
                map("post_id", intent.getStringExtra("post_id"), "user_id", intent.getStringExtra("user_id")));
        // Tapping the music button records Ada under Listening_Count for the post.
        assertEquals(ada, read("Street/Listening_Count/" + p + "/" + ada + "/uid").getValue());

        Activity audio = Robolectric.buildActivity(AudioPlayActivity.class, intent).setup().get();
        RecyclerView list = audio.findViewById(R.id.audioCommentList);
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("my song", commentText(list, 0));

        ImageView play = audio.findViewById(R.id.btn_play);
        // First tap plays and swaps to the stop icon, and the seek bar max equals the 1000 ms
        // length; the second tap brings the play icon back.
        click(play);
        assertEquals(R.drawable.ic_music_stop, icon(play));
        assertEquals(1000, ((SeekBar) audio.findViewById(R.id.seekAudio)).getMax());
        click(play);
        assertEquals(R.drawable.ic_music_play, icon(play));
    }

    /** A slow source buffers after the tap returns, then plays; one that cannot be opened does not crash. */
    @Test
    public void audioBuffersAfterTheTapAndABrokenSourceDoesNotCrash() {
        // A 3000 ms preparation delay makes this source slow; the tap must return before that much
        // main-looper time passes, and playback starts only after the looper is advanced 3000 ms.
        ShadowMediaPlayer.MediaInfo slow = new ShadowMediaPlayer.MediaInfo(1000, 0);
        slow.setPreparationDelay(3000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example.org/long.mp3"), slow);
        Activity audio = openAudio(post(bob, "audio", "https://media.example.org/long.mp3")).get();
        long before = SystemClock.uptimeMillis();
        click(audio.findViewById(R.id.btn_play));
        assertTrue(SystemClock.uptimeMillis() - before < 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(1000, ((SeekBar) audio.findViewById(R.id.seekAudio)).getMax());

        // addException makes opening this source throw IOException; the second player created must
        // stay IDLE and the button keep its play icon.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.example.org/gone.mp3"), new IOException("gone"));
        Activity broken = openAudio(post(bob, "audio", "https://media.example.org/gone.mp3")).get();
        click(broken.findViewById(R.id.btn_play));
        assertEquals(ShadowMediaPlayer.State.IDLE, players.get(1).getState());
        assertEquals(R.drawable.ic_music_play, icon((ImageView) broken.findViewById(R.id.btn_play)));
    }

    /** Scrolling, heart taps and leaving pile up no listeners; leaving stops the player and call watch. */
    @Test
    public void audioScreenLetsGoOfListenersPlayerAndCallWatch() throws Exception {
        String p = post(bob, "audio", AUDIO);
        String first = comment(p, bob, "comment", "c0");
        // Twelve comments in all, so scrolling from row 0 to row 11 and back rebinds rows in the
        // short window scroll lays out.
        for (int i = 1; i < 12; i++) {
            comment(p, bob, "comment", "c" + i);
        }
        int before = listeners();
        ActivityController<AudioPlayActivity> controller = openAudio(p);
        RecyclerView list = controller.get().findViewById(R.id.audioCommentList);
        scroll(list, 0);
        int shown = listeners();
        // After three taps on the same heart, Ada's mark is expected to exist.
        for (int i = 0; i < 3; i++) {
            click(row(list, 0).findViewById(R.id.heart));
        }
        assertTrue(read("Street/ComMark/" + first + "/" + ada).exists());
        scroll(list, 11);
        scroll(list, 0);
        assertEquals(shown, listeners());

        // Playing before leaving means destroy has a running player to stop, which must end in
        // END.
        click(controller.get().findViewById(R.id.btn_play));
        TelephonyManager phone = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        controller.pause().stop().destroy();
        assertEquals(before, listeners());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    /** Sending with an empty field shows no posting dialog that stays up. */
    @Test
    public void emptyAudioCommentLeavesNoPostingDialog() {
        Activity audio = openAudio(post(bob, "audio", AUDIO)).get();
        click(audio.findViewById(R.id.btnSend));
        assertEquals("Field is empty", ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    /**
     * Opens the audio screen for a post with user_id "nobody" and runs idle; returns the
     * controller so callers can drive its lifecycle.
     */
    private static ActivityController<AudioPlayActivity> openAudio(String post) {
        ActivityController<AudioPlayActivity> controller = Robolectric.buildActivity(AudioPlayActivity.class,
                new Intent().putExtra("post_id", post).putExtra("user_id", "nobody")).setup();
        idle();
        return controller;
    }

    /** Lays the list out in a short window scrolled to row i, as a user scrolling it does. */
    static void scroll(RecyclerView list, int i) {
        list.scrollToPosition(i);
        // Measures exactly 480 by 600 and lays out, twice, running idle after each pass.
        for (int pass = 0; pass < 2; pass++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 600);
            idle();
        }
    }

    /** A comment written as the comment screens write it. */
    private static String comment(String post, String uid, String field, String value) {
        // push makes the key first so it can be returned; the stored key field holds the post id,
        // not this comment key.
        String key = ref("Street/Comments/" + post).push().getKey();
        ref("Street/Comments/" + post + "/" + key).setValue(map("uid", uid, field, value,
                "time", System.currentTimeMillis(), "key", post));
        idle();
        return key;
    }

    /**
     * Reads the text of row i's userComment view; row fails if that row is not laid out.
     */
    private static String commentText(RecyclerView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.userComment)).getText().toString();
    }
}
