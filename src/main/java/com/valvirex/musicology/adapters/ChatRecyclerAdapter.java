/*
 * Shows chat messages as rows of sender avatar, nickname and text, colored by who sent them.
 * onBindViewHolder compares each sender with the local player from BDArenaConnector. newMessage
 * appends incoming messages, trims the list to a fixed size and redraws. Row taps go to the
 * listener set through setOnClickListener, with the bound position.
 */
package com.valvirex.musicology.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.valvirex.musicology.R;
import com.valvirex.musicology.model.ChatMessage;
import com.valvirex.recycler.OnRecyclerItemClickListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * RecyclerView listing chat messages.
 */
public class ChatRecyclerAdapter extends RecyclerView.Adapter<ChatRecyclerAdapter.ViewHolder> {
    /**
     * The largest number of messages kept. newMessage drops the oldest message once the list grows
     * past this.
     */
    private static final int MESSAGES_LIMIT = 50;
    private ArrayList<ChatMessage> itemsArrayList;
    private OnRecyclerItemClickListener onClickListener;

    // holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public CircleImageView senderAvatar;
        public TextView senderNameTV;
        public TextView messageTV;

        public ViewHolder(View v) {
            super(v);
            rootView = v;

            senderAvatar = (CircleImageView) rootView.findViewById(R.id.sender_avatar);
            senderNameTV = (TextView) rootView.findViewById(R.id.sender_name_tv);
            messageTV = (TextView) rootView.findViewById(R.id.message_tv);
        }
    }

    public ChatRecyclerAdapter(ArrayList<ChatMessage> itemsArrayList) {
        this.itemsArrayList = itemsArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View recyclerItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_recycler_item_chat, parent, false);
        final ViewHolder holder = new ViewHolder(recyclerItem);

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ChatMessage message = itemsArrayList.get(position);
        // Fetched on every bind to tell the local player's messages apart from everyone else's.
        BDArenaPlayerData me = BDArenaConnector.getInstance().getLocalPlayerData();
        BDArenaPlayerData senderData = message.getSender();

        Context context = holder.rootView.getContext();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatRecyclerAdapter.this.onClickListener.onItemClick(holder.rootView, position);
            }
        };
        holder.rootView.setOnClickListener(onClickListener);

        String avatarURL = senderData.getAvatarImageThumb();
        // A null or empty thumbnail URL uses the bundled default image instead of a network load
        // through Picasso.
        if (avatarURL != null && !avatarURL.isEmpty()) {
            Picasso.with(context).load(avatarURL).into(holder.senderAvatar);
        } else {
            holder.senderAvatar.setImageResource(R.drawable.bdarenaconnector_profile_image_default);
        }
        holder.senderNameTV.setText(senderData.getNickname());
        holder.messageTV.setText(message.getText());

        // A sender with the same id as the local player gets the border and name in the accent
        // color; anyone else gets dark blue.
        if (senderData.getAuid() == me.getAuid()) {
            holder.senderAvatar.setBorderColor(context.getResources().getColor(R.color.accent));
            holder.senderNameTV.setTextColor(context.getResources().getColor(R.color.accent));
        } else {
            holder.senderAvatar.setBorderColor(context.getResources().getColor(android.R.color.holo_blue_dark));
            holder.senderNameTV.setTextColor(context.getResources().getColor(android.R.color.holo_blue_dark));
        }

        // highlight chat administrators
        int chatAdminRole = senderData.getChatAdministrationRoleStatus();
        // Role 1 overrides the color set above, so an administrator shows in red even on the local
        // player's own messages.
        if(chatAdminRole == 1) {
            holder.senderAvatar.setBorderColor(context.getResources().getColor(android.R.color.holo_red_light));
            holder.senderNameTV.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
        }
    }

    @Override
    public int getItemCount() {
        return itemsArrayList.size();
    }

    // methods
    public void setOnClickListener(OnRecyclerItemClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Synchronized on the adapter so that the add and the trim from two callers do not interleave.
     * Example: with 50 messages held, adding one makes 51, so index 0, the oldest, is removed and
     * 50 remain.
     */
    public synchronized void newMessage(ChatMessage message) {
        itemsArrayList.add(message);
        if(itemsArrayList.size() > MESSAGES_LIMIT) {
            itemsArrayList.remove(0);
        }
        // A full refresh is used because one call may both append at the end and remove from the
        // front.
        notifyDataSetChanged();
    }
}
