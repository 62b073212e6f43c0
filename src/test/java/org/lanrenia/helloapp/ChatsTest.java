/*
 * Robolectric tests of one-to-one chat: sending from ChatActivity, plus the chat list on
 * MainActivity's chats page. They cover the list's order, read state, block hiding, preview type
 * and how the list keeps its database listeners. Data comes either through the real screens or
 * from chat(), which writes the same nodes directly. chatList() opens home, shows the chats page
 * and returns its bound list. Listener counts from listeners() are compared before and after
 * actions to prove rows and screens let go of what they register.
 */
package org.lanrenia.helloapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.lanrenia.helloapp.ProfileTest.openProfile;
import static org.lanrenia.helloapp.ProfileTest.page;
import static org.lanrenia.helloapp.ProfileTest.row;
import static org.lanrenia.helloapp.ProfileTest.text;
import static org.lanrenia.helloapp.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanrenia.helloapp.activities.ChatActivity;
import org.lanrenia.helloapp.activities.MainActivity;
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Chats, and blocked users hidden from the chat list in either direction. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    /**
     * The home screen from the latest chatList() call, kept so tests can read what it started or
     * switch its page.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private RecyclerView chatList() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The chat list lives on the page at index 3 of home.
        RecyclerView list = page(main, 3).findViewById(R.id.chatList);
        // Asking for row 0 lays the list out so its rows bind, and the idle after it lets the
        // reads that binding started complete.
        row(list, 0);
        idle();
        return list;
    }

    /** A conversation entry as ChatActivity writes it, last message from `from`. */
    private static void chat(String me, String other, String from, long timestamp) {
        // push() only generates a unique key; it writes nothing under messages by itself.
        String key = ref("messages").push().getKey();
        // One multi-path update writes me's copy of the message and me's Chat entry together, both
        // under the same key. The entry counts as seen only when me sent the last message:
        // chat(ada, dan, ada, 2000) is seen, chat(ada, bob, bob, 1000) is not.
        ref("").updateChildren(map(
                "messages/" + me + "/" + other + "/" + key, map("message", "hi " + timestamp, "type", "text", "from", from, "seen", false, "time", "9:00 AM"),
                "Chat/" + me + "/" + other, map("from", from, "type", "text", "seen", from.equals(me), "key", key,
                        "time", "9:00 AM", "date", "Dec 1, 26", "timestamp", timestamp)));
        idle();
    }

    @Test
    public void aSentMessageIsUnreadForTheOtherUntilOpened() throws Exception {
        String bob = signUp("Bob");
        String ada = signUp("Ada");
        // Sampled before the chat opens, to compare with the count once the chat is destroyed.
        int before = listeners();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("user_id", bob)).setup();
        ChatActivity a = chat.get();
        idle();
        ((EditText) a.findViewById(R.id.inputMessage)).setText("hello Bob");
        a.findViewById(R.id.btnSend).performClick();
        idle();

        // Sending writes a copy of the message for each side under one key and points Ada's Chat
        // entry at it. Bob's entry is left unseen.
        DataSnapshot mine = read("messages/" + ada + "/" + bob);
        assertEquals(1, mine.getChildrenCount());
        DataSnapshot message = mine.getChildren().iterator().next();
        String key = message.getKey();
        assertEquals("hello Bob", message.child("message").getValue());
        assertEquals(ada, message.child("from").getValue());
        assertEquals("hello Bob", read("messages/" + bob + "/" + ada + "/" + key + "/message").getValue());
        assertEquals(key, read("Chat/" + ada + "/" + bob + "/key").getValue());
        assertEquals(false, read("Chat/" + bob + "/" + ada + "/seen").getValue());
        RecyclerView messages = a.findViewById(R.id.messageList);
        assertEquals("hello Bob", text(row(messages, 0), R.id.messageText));
        chat.pause().stop().destroy();
        assertEquals(before, listeners());

        // Bob opens his chat list: Ada's row shows her message in black while it is unseen.
        signIn("Bob");
        RecyclerView list = chatList();
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        TextView preview = row.findViewById(R.id.chats_msg);
        assertEquals("Ada", text(row, R.id.chats_name));
        assertEquals("hello Bob", preview.getText().toString());
        assertEquals(Color.BLACK, preview.getCurrentTextColor());

        // Opening the row marks Bob's Chat entry and Ada's copy of the message as seen, greys the
        // preview and opens ChatActivity with Ada as user_id.
        row.performClick();
        idle();
        assertEquals(true, read("Chat/" + bob + "/" + ada + "/seen").getValue());
        assertEquals(true, read("messages/" + ada + "/" + bob + "/" + key + "/seen").getValue());
        assertEquals(Color.GRAY, preview.getCurrentTextColor());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ada, next.getStringExtra("user_id"));
    }

    @Test
    public void chatsAreListedByTimestampNewestOnTop() {
        String bob = signUp("Bob");
        String carl = signUp("Carl");
        String dan = signUp("Dan");
        String ada = signUp("Ada");
        // Timestamps 3000, 1000 and 2000 are written out of order, and the last sender varies, so
        // seen varies too.
        chat(ada, carl, carl, 3000);
        chat(ada, bob, bob, 1000);
        chat(ada, dan, ada, 2000);
        RecyclerView list = chatList();
        assertEquals(3, list.getAdapter().getItemCount());
        // Adapter order is oldest first (Bob 1000, Dan 2000, Carl 3000), yet Carl is drawn
        // highest, so the list stacks from the bottom.
        View oldest = row(list, 0), middle = row(list, 1), newest = row(list, 2);
        assertEquals("Bob", text(oldest, R.id.chats_name));
        assertEquals("Dan", text(middle, R.id.chats_name));
        assertEquals("Carl", text(newest, R.id.chats_name));
        assertTrue(newest.getTop() < middle.getTop() && middle.getTop() < oldest.getTop());
    }

    @Test
    public void aBlockHidesTheChatRowForBothUsers() {
        String bob = signUp("Bob");
        String carl = signUp("Carl");
        String ada = signUp("Ada");
        // Both sides have a Bob–Ada entry, so each side can check that the other's row is hidden.
        chat(ada, bob, bob, 1000);
        chat(bob, ada, bob, 1000);
        chat(ada, carl, carl, 2000);
        UserProfileActivity profile = openProfile(bob);
        // Ada blocks Bob from his profile menu.
        shadowOf(profile).clickMenuItem(R.id.action_block_account);
        idle();

        RecyclerView list = chatList();
        // The blocked row keeps its adapter place (Bob at 1000 comes before Carl at 2000) but is
        // GONE, while Carl's row stays visible.
        assertEquals("Bob", text(row(list, 0), R.id.chats_name));
        assertEquals(View.GONE, row(list, 0).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).getVisibility());

        // The block also hides Ada in Bob's own list.
        signIn("Bob");
        list = chatList();
        assertEquals("Ada", text(row(list, 0), R.id.chats_name));
        assertEquals(View.GONE, row(list, 0).getVisibility());
    }

    /** Rebinding and tapping a row add no listeners; a row reused for another chat shows only that chat. */
    @Test
    public void rowsKeepOneSetOfListenersAndLetGoWithThePage() throws Exception {
        String bob = signUp("Bob");
        String carl = signUp("Carl");
        String ada = signUp("Ada");
        chat(ada, bob, bob, 1000);
        RecyclerView list = chatList();
        // Sampled after the list has first bound.
        int before = listeners();
        for (int i = 0; i < 3; i++) {
            // Each pass edits the entry, then taps the row; pass i = 2 writes 9:02 AM, which the
            // row must show.
            ref("Chat/" + ada + "/" + bob + "/time").setValue("9:0" + i + " AM");
            idle();
            row(list, 0).performClick();
            idle();
        }
        assertEquals("9:02 AM", text(row(list, 0), R.id.timeView));
        assertEquals(before, listeners());

        // Bob's entry goes and Carl's comes, so row 0 is rebound for Carl. Renaming Bob afterwards
        // must not touch that row.
        ref("Chat/" + ada + "/" + bob).removeValue();
        idle();
        chat(ada, carl, carl, 2000);
        View row = row(list, 0);
        idle();
        ref("Users/" + bob + "/name").setValue("Bobby");
        idle();
        assertEquals("Carl", text(row, R.id.chats_name));

        RecyclerView.Adapter adapter = list.getAdapter();
        // Leaving the chats page empties the adapter and detaches its rows, so renaming Carl no
        // longer reaches the row.
        page(main, 0);
        ref("Users/" + carl + "/name").setValue("Carlo");
        idle();
        assertEquals("Carl", text(row, R.id.chats_name));
        assertEquals(0, adapter.getItemCount());
    }

    /** A chat whose last message was a voice note, then text, shows the text preview alone. */
    @Test
    public void aTextMessageAfterAVoiceNoteHidesTheAudioPreview() {
        String bob = signUp("Bob");
        String ada = signUp("Ada");
        chat(ada, bob, bob, 1000);
        // Set before the list opens, so the first bind shows the audio layout.
        ref("Chat/" + ada + "/" + bob + "/type").setValue("audio");
        RecyclerView list = chatList();
        View row = row(list, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.audioLayout).getVisibility());
        // Switching to text must hide the audio layout and show the text preview on the same row.
        ref("Chat/" + ada + "/" + bob + "/type").setValue("text");
        idle();
        assertEquals(View.GONE, row.findViewById(R.id.audioLayout).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.chats_msg).getVisibility());
    }
}
