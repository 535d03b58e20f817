/*
 * Exercises the Arena chat in MainActivity's chat drawer. The player is registered through
 * launchArenaConsole, and the drawer is opened by clicking the chat button and drawing the window,
 * since the slide advances on draw. Messages from the other player are pushed in through the
 * connector's deliverMessageInRoom. The list is checked row by row with assertRow, which needs
 * each row laid out. The second test joins and leaves a room after a recreate, to check that the
 * rebuilt chat still handles Arena's answers.
 */
package com.valvirex.musicology;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.valvirex.musicology.activities.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The Arena chat in the chat drawer: rooms, sending, receiving, leaving, the list's limit. */
public class ChatTest extends AppTest {

    /**
     * A second player, whose name Ada is what assertRow expects as the sender of delivered
     * messages.
     */
    private static final BDArenaPlayerData OTHER = new BDArenaPlayerData(2, "Ada", "", 30, "F");

    @Test
    public void chatJoinsSendsReceivesAndLeaves() {
        MainActivity main = startMain().get();
        View chat = main.findViewById(R.id.chat_frame);
        // Before launchArenaConsole runs, the drawer shows the not-authenticated hint.
        assertEquals(main.getString(R.string.chat_user_not_authenticated), text(chat, R.id.chat_hint_tv));
        ((MusicologyApp) main.getApplication()).launchArenaConsole(main); // registers the player
        main.findViewById(R.id.chat_btn).performClick();
        // One second of clock lets the open animation get under way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The slide runs as the drawer is drawn.
        main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        idle();
        // The flag is static and AppTest clears it before each test, so true here comes from this
        // opening.
        assertTrue(MainActivity.isChatFrameOpened);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_rooms_container).getVisibility());

        String general = main.getString(R.string.layout_room_general), help = main.getString(R.string.layout_room_help);
        chat.findViewById(R.id.chat_general_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_list_layout).getVisibility());
        // Only the local player is in the room, so the count is 1.
        assertEquals("1", text(chat, R.id.users_count_tv));
        assertEquals(main.getString(R.string.ab_chat) + " - " + general, main.getSupportActionBar().getTitle());

        RecyclerView list = chat.findViewById(R.id.recycler_view);
        EditText input = chat.findViewById(R.id.send_message_et);
        // A message of spaces only is refused, and the list stays empty.
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND); // blank: refused
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        input.setText("Hello");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        // A sent message clears the input, and the row shows the local sender name, Player.
        assertEquals("", input.getText().toString());
        assertRow(list, 0, "Player", "Hello");

        BDArenaConnector.ChatConnector connector = BDArenaConnector.getInstance().getChatConnector();
        // The help room's message is not shown in the general room: the count of 2 is the local
        // message plus Hi there.
        connector.deliverMessageInRoom(help, OTHER, "elsewhere");
        connector.deliverMessageInRoom(general, OTHER, "Hi there");
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertRow(list, 1, "Ada", "Hi there");

        // Leaving a room brings back the room picker and hides the list.
        chat.findViewById(R.id.chat_exit_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_rooms_container).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_list_layout).getVisibility());

        chat.findViewById(R.id.chat_help_btn).performClick(); // the other room, from a fresh list
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.ab_chat) + " - " + help, main.getSupportActionBar().getTitle());
        // 51 messages into a list capped at 50 drop m1, so the oldest row left is m2.
        for (int i = 1; i <= 51; i++) connector.deliverMessageInRoom(help, OTHER, "m" + i);
        idle();
        assertEquals(50, list.getAdapter().getItemCount()); // the oldest is dropped
        // Row 0 must be laid out before assertRow can find its holder.
        list.scrollToPosition(0);
        idle();
        assertRow(list, 0, "Ada", "m2");
    }

    /** After the screen is turned only the new chat answers Arena's events: the old ones are gone. */
    @Test
    public void chatJoinsAndLeavesAfterTheScreenIsTurned() {
        ActivityController<MainActivity> controller = startMain();
        ((MusicologyApp) controller.get().getApplication()).launchArenaConsole(controller.get());
        idle();
        // The chat view is taken from the recreated activity; idle() lets the rebuilt drawer
        // settle before the join.
        View chat = controller.recreate().get().findViewById(R.id.chat_frame);
        idle();
        chat.findViewById(R.id.chat_general_btn).performClick();
        idle();
        // A count of 1 shows that the join was answered on the new activity.
        assertEquals("1", text(chat, R.id.users_count_tv));
        chat.findViewById(R.id.chat_exit_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_rooms_container).getVisibility());
    }

    /**
     * Reads a TextView's text by id under any parent, such as the chat frame or a row.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The row at position must be laid out, or its holder is null and this throws.
     */
    private static void assertRow(RecyclerView list, int position, String sender, String message) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(sender, text(row, R.id.sender_name_tv));
        assertEquals(message, text(row, R.id.message_tv));
    }
}
