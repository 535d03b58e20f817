/*
 * Runs a chat screen on the BDArenaConnector chat service: the user picks a room, the fragment
 * connects, joins that room, and exchanges messages in it. A room button stores its text as roomId
 * and calls connect; when the connection is established, ArenaHandler joins roomId, tracks the
 * user count, and appends incoming messages for that room. checkChatConnectionStatus chooses
 * between the room picker, the message list and a not-authenticated hint from the connector's
 * state, and it runs after each connection event. Messages exist only in the current adapter's
 * list, which is replaced whenever the view is created or the status check finds the chat
 * connected.
 */
package com.valvirex.musicology.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.adapters.ChatRecyclerAdapter;
import com.valvirex.musicology.model.ChatMessage;
import com.valvirex.recycler.OnRecyclerItemClickListener;
import com.valvirex.recycler.VerticalSpaceItemDecoration;
import com.valvirex.utils.ScreenManager;

import java.util.ArrayList;

public class ChatFragment extends Fragment implements View.OnClickListener, OnRecyclerItemClickListener {

    /**
     * Empty means no room chosen; otherwise it holds the clicked button's text and is both the
     * send target and the filter for incoming messages.
     */
    private String roomId = "";
    /**
     * Set from the join callback, then moved by one on each join or leave event.
     */
    private int usersInRoom = 0;

    private ArrayList<ChatMessage> messagesArrayList;

    private ArenaHandler arenaHandler;

    private RecyclerView recyclerView;
    private ChatRecyclerAdapter recyclerAdapter;
    private LinearLayoutManager layoutManager;

    private RelativeLayout chatListLayout;
    private TextView usersCountTV;

    private RelativeLayout chatEnterLayout;
    private TextView hintTV;
    private ViewGroup chatRoomsContainer;

    private Button chatGeneralBTN;
    private Button chatHelpBTN;
    private ImageView chatExitBTN;

    private ProgressBar chatLoader;

    private EditText sendMessageET;

    public ChatFragment(){}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        chatListLayout = (RelativeLayout) rootView.findViewById(R.id.chat_list_layout);
        usersCountTV = (TextView) rootView.findViewById(R.id.users_count_tv);

        chatEnterLayout = (RelativeLayout) rootView.findViewById(R.id.chat_enter_layout);
        hintTV = (TextView) rootView.findViewById(R.id.chat_hint_tv);
        chatRoomsContainer = (ViewGroup) rootView.findViewById(R.id.chat_rooms_container);

        chatGeneralBTN = (Button) rootView.findViewById(R.id.chat_general_btn);
        chatHelpBTN = (Button) rootView.findViewById(R.id.chat_help_btn);
        chatExitBTN = (ImageView) rootView.findViewById(R.id.chat_exit_btn);

        sendMessageET = (EditText) rootView.findViewById(R.id.send_message_et);

        chatLoader = (ProgressBar) rootView.findViewById(R.id.chat_loader);

        layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end makes a short conversation sit at the bottom, as chat lists
        // usually do.
        layoutManager.setStackFromEnd(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(ScreenManager.parseDP(10, getActivity())));

        chatGeneralBTN.setOnClickListener(this);
        chatHelpBTN.setOnClickListener(this);
        chatExitBTN.setOnClickListener(this);

        sendMessageET.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a send action with text is consumed; whitespace-only text returns false and
                // sends nothing, while the text itself is sent untrimmed.
                boolean handled = true;

                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String messageToSend = sendMessageET.getText().toString();

                    if(messageToSend.trim().isEmpty()) {
                        handled = false;
                    } else {
                        ChatMessage message = new ChatMessage();
                        message.setSender(BDArenaConnector.getInstance().getLocalPlayerData());
                        message.setText(messageToSend);
                        // The message is shown locally before it goes to the server, so it appears
                        // even before any reply from the service.
                        recyclerAdapter.newMessage(message);
                        sendMessageET.setText("");
                        BDArenaConnector.getInstance().getChatConnector()
                                .sendMessageInRoom(message.getText(), roomId);
                        scrollChatToBottom(true);
                    }
                }
                return handled;
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyRecycler();
        arenaHandler = new ArenaHandler();
        // Registered after the recycler is ready, because the callbacks add messages and update
        // views; removed with those views in onDestroyView.
        BDArenaConnector.getInstance().registerEventsObserver(arenaHandler);
        // Sets the starting layout from the current state, so a view created while already
        // connected opens on the message list.
        checkChatConnectionStatus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BDArenaConnector.getInstance().unregisterEventsObserver(arenaHandler);
    }

    @Override
    public void onClick(View v) {
        if(v == chatGeneralBTN || v == chatHelpBTN){
            // The button's displayed text is used directly as the room name to join.
            roomId = ((Button) v).getText().toString();
            connect();
        } else if(v == chatExitBTN) {
            // The layout is not changed here; arenaChatConnectionDidClose triggers the status
            // check that switches it back.
            BDArenaConnector.getInstance().getChatConnector().disconnect();
        }
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    public void checkChatConnectionStatus(){
        if(BDArenaConnector.getInstance().isLocalPlayerAuthenticated()
                && BDArenaConnector.getInstance().isLocalPlayerRegistered()){
            if(!BDArenaConnector.getInstance().getChatConnector().isConnected()){
                // Clearing roomId when disconnected makes the title fall back to the enter label
                // and stops incoming messages from matching an old room.
                roomId = "";
                hintTV.setText(getString(R.string.chat_enter_hint));
                usersCountTV.setVisibility(View.GONE);
                chatExitBTN.setVisibility(View.GONE);
                chatListLayout.setVisibility(View.GONE);
                chatEnterLayout.setVisibility(View.VISIBLE);
                chatRoomsContainer.setVisibility(View.VISIBLE);
                chatLoader.setVisibility(View.GONE);
            } else {
                // Any status check while connected empties the list, for example after a failed
                // request or on joining a room.
                emptyRecycler();
                chatEnterLayout.setVisibility(View.GONE);
                usersCountTV.setVisibility(View.VISIBLE);
                chatExitBTN.setVisibility(View.VISIBLE);
                chatListLayout.setVisibility(View.VISIBLE);
                chatLoader.setVisibility(View.GONE);
            }
        } else {
            roomId = "";
            hintTV.setText(getString(R.string.chat_user_not_authenticated));
            chatListLayout.setVisibility(View.GONE);
            usersCountTV.setVisibility(View.GONE);
            chatExitBTN.setVisibility(View.GONE);
            chatEnterLayout.setVisibility(View.VISIBLE);
            // INVISIBLE instead of GONE keeps the room buttons' space in the layout while hiding
            // them.
            chatRoomsContainer.setVisibility(View.INVISIBLE);
            chatLoader.setVisibility(View.GONE);
        }

        // The title becomes "<chat label> - <room>", or "<chat label> - <enter label>" when roomId
        // is empty, and it changes only while MainActivity reports the chat frame as open.
        if(MainActivity.isChatFrameOpened){
            String roomIdLabel = roomId;
            if(roomIdLabel.isEmpty()){
                roomIdLabel = getString(R.string.chat_enter);
            }
            ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.ab_chat) + " - " + roomIdLabel);
        }
    }

    private void connect(){
        if(BDArenaConnector.getInstance().isLocalPlayerAuthenticated()
                && BDArenaConnector.getInstance().isLocalPlayerRegistered()){
            hintTV.setText(getString(R.string.chat_connecting));
            chatRoomsContainer.setVisibility(View.INVISIBLE);
            // The loader stays visible until a connection callback runs checkChatConnectionStatus,
            // which hides it in every branch.
            chatLoader.setVisibility(View.VISIBLE);
            BDArenaConnector.getInstance().getChatConnector().connect();
        } else {
            Toast.makeText(getActivity(), R.string.chat_user_not_authenticated, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A fresh list and adapter discard every previous message; scrollChatToBottom reads this same
     * list for its positions.
     */
    private void emptyRecycler(){
        messagesArrayList = new ArrayList<>();
        recyclerAdapter = new ChatRecyclerAdapter(messagesArrayList);
        recyclerAdapter.setOnClickListener(this);
        recyclerView.setAdapter(recyclerAdapter);
    }

    private void scrollChatToBottom(boolean fromMe){
        // Incoming messages scroll only if the user was at the old last item: with 10 messages
        // after the new one is added, a last visible position of 8 scrolls to 9, while a user
        // scrolled further up stays put.
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        if(fromMe || lastVisibleItemPosition == messagesArrayList.size() - 2){
            recyclerView.scrollToPosition(messagesArrayList.size() - 1);
        }
    }

    public String getRoomId() {
        return roomId;
    }

    private class ArenaHandler extends BDArenaConnectorAdapter {
        @Override
        public void arenaChatConnectionEstabilished() {
            // The join uses the roomId stored by the button click that started this connection.
            BDArenaConnector.getInstance().getChatConnector().joinRoom(roomId, true);
        }

        @Override
        public void arenaChatConnectionFailedWithError(BDArenaError error) {
            // The status check restores the picker before the error toast appears.
            checkChatConnectionStatus();
            Toast.makeText(getActivity(), R.string.chat_connection_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void arenaChatConnectionDidClose() {
            checkChatConnectionStatus();
        }

        @Override
        public void arenaChatRequestDidFail(BDArenaError error) {
            checkChatConnectionStatus();
        }

        @Override
        public void arenaChatJoinRoomDidFailWithError(String roomName, BDArenaError error) {
            checkChatConnectionStatus();
        }

        @Override
        public void arenaChatRoomJoined(String roomName, int numberOfPlayers, ArrayList<BDArenaPlayerData> players, int localPlayerAdministrationRole, int localPlayerRestrictionMask) {
            checkChatConnectionStatus();
            // The count is set after the status check, which has already shown the list and the
            // count view.
            usersInRoom = numberOfPlayers;
            usersCountTV.setText(usersInRoom + "");
        }

        @Override
        public void arenaChatPlayerJoinedRoom(BDArenaPlayerData playerData, String roomName) {
            usersInRoom ++;
            usersCountTV.setText(usersInRoom + "");
        }

        @Override
        public void arenaChatPlayerLeftRoom(BDArenaPlayerData playerData, String roomName) {
            usersInRoom --;
            usersCountTV.setText(usersInRoom + "");
        }

        @Override
        public void arenaChatNewMessageReceivedInRoomFromPlayer(String msg, String roomName, BDArenaPlayerData playerData) {
            // Room names are compared ignoring case; messages for any other room are dropped.
            if(roomName.equalsIgnoreCase(roomId)){
                ChatMessage message = new ChatMessage();
                message.setSender(playerData);
                message.setText(msg);
                recyclerAdapter.newMessage(message);
                scrollChatToBottom(false);
            }
        }
    }
}
