/*
 * Binds each Lesson in the list to a row showing its name, description, a colored difficulty
 * label, a completed stamp and a play icon. The ViewHolder constructor reads four colors from the
 * resources into static fields. Every holder and bind call then shares those fields, so a holder
 * must exist before the colors are used. Row taps go to the OnRecyclerItemClickListener given to
 * setOnClickListener, with the row view and the position the row was bound at.
 */
package com.valvirex.musicology.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvirex.musicology.R;
import com.valvirex.musicology.model.Lesson;
import com.valvirex.recycler.OnRecyclerItemClickListener;

import java.util.ArrayList;

/**
 * RecyclerView listing available lessons.
 */
public class AcademyRecyclerAdapter extends RecyclerView.Adapter<AcademyRecyclerAdapter.ViewHolder> {
    /**
     * The list passed to the constructor is stored as is, not copied, so the caller's list and
     * this adapter see the same items.
     */
    private ArrayList<Lesson> itemsArrayList;
    /**
     * Read only when a row is tapped, so it must be set through setOnClickListener before the
     * first tap.
     */
    private OnRecyclerItemClickListener onClickListener;

    // holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public TextView nameTV;
        public TextView descriptionTV;
        public TextView difficultyTV;
        public TextView completedStamp;

        public ImageView playBTN;

        public ViewHolder(View v) {
            super(v);
            rootView = v;

            nameTV = (TextView) rootView.findViewById(R.id.name_tv);
            descriptionTV = (TextView) rootView.findViewById(R.id.description_tv);
            difficultyTV = (TextView) rootView.findViewById(R.id.difficulty_tv);
            completedStamp = (TextView) rootView.findViewById(R.id.completed_stamp);

            playBTN = (ImageView) rootView.findViewById(R.id.play_btn);

            // Each new holder rewrites the shared static colors, and onCreateViewHolder relies on
            // colorAccent being filled here before it tints the play button.
            Context context = v.getContext();
            colorDifficultyBase = context.getResources().getColor(android.R.color.holo_green_dark);
            colorDifficultyIntermediate = context.getResources().getColor(android.R.color.holo_orange_dark);
            colorDifficultyAdvanced = context.getResources().getColor(android.R.color.holo_red_light);
            colorAccent = context.getResources().getColor(R.color.accent);
        }
    }

    /**
     * Static, so they are shared by every instance of the adapter; they hold 0 until the first
     * ViewHolder is built.
     */
    private static int colorDifficultyBase;
    private static int colorDifficultyIntermediate;
    private static int colorDifficultyAdvanced;
    private static int colorAccent;

    public AcademyRecyclerAdapter(ArrayList<Lesson> itemsArrayList) {
        this.itemsArrayList = itemsArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View recyclerItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_recycler_item_lesson, parent, false);
        final ViewHolder holder = new ViewHolder(recyclerItem);

        // set play color filter
        holder.playBTN.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The position is captured by the click listener below, so a tap reports the position from
        // this bind.
        final Lesson lesson = itemsArrayList.get(position);
        Context context = holder.difficultyTV.getContext();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AcademyRecyclerAdapter.this.onClickListener.onItemClick(holder.rootView, position);
            }
        };
        // A new listener is made on every bind so that a recycled row does not report the position
        // it had before.
        holder.rootView.setOnClickListener(onClickListener);

        holder.nameTV.setText(lesson.getName());
        holder.descriptionTV.setText(lesson.getDescription());

        // Difficulty is expected to be 0, 1 or 2. A lesson with a nonzero leaderboard id gets a
        // filled label with white text, and any other lesson gets a transparent background with
        // colored text. Any other difficulty leaves the label as the recycled view last had it.
        switch (lesson.getDifficulty()) {
            case Lesson.DIFFICULTY_BASE:
                holder.difficultyTV.setText(context.getString(R.string.difficulty_base));
                holder.difficultyTV.setTextColor(context.getResources().getColor(android.R.color.white));
                if (lesson.getLeaderboardId() != 0) {
                    holder.difficultyTV.setBackgroundColor(colorDifficultyBase);
                } else {
                    holder.difficultyTV.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    holder.difficultyTV.setTextColor(colorDifficultyBase);
                }

                break;
            case Lesson.DIFFICULTY_INTERMEDIATE:
                holder.difficultyTV.setText(context.getString(R.string.difficulty_intermediate));
                holder.difficultyTV.setTextColor(context.getResources().getColor(android.R.color.white));
                if (lesson.getLeaderboardId() != 0) {
                    holder.difficultyTV.setBackgroundColor(colorDifficultyIntermediate);
                } else {
                    holder.difficultyTV.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    holder.difficultyTV.setTextColor(colorDifficultyIntermediate);
                }

                break;
            case Lesson.DIFFICULTY_ADVANCED:
                holder.difficultyTV.setText(context.getString(R.string.difficulty_advanced));
                holder.difficultyTV.setTextColor(context.getResources().getColor(android.R.color.white));
                if (lesson.getLeaderboardId() != 0) {
                    holder.difficultyTV.setBackgroundColor(colorDifficultyAdvanced);
                } else {
                    holder.difficultyTV.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    holder.difficultyTV.setTextColor(colorDifficultyAdvanced);
                }

                break;
        }
        //Remove padding
        holder.difficultyTV.setPadding(0, 0, 0, 0);
        // Padding, gravity and the click handler are reset on every bind, whatever the row layout
        // sets for the label.
        holder.difficultyTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // An empty listener makes the label clickable, so taps on it are consumed there and do not
        // reach the row's listener.
        holder.difficultyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // A completed challenge shows the stamp and the challenges icon whatever its leaderboard
        // id. Otherwise the stamp is hidden, and the icon is the arcade one for a nonzero
        // leaderboard id and the plain play one for 0.
        if (lesson.isChallengeCompleted()) {
            holder.completedStamp.setVisibility(View.VISIBLE);
            holder.playBTN.setImageResource(R.drawable.ic_challenges);
        } else {
            holder.completedStamp.setVisibility(View.GONE);
            if (lesson.getLeaderboardId() != 0) {
                holder.playBTN.setImageResource(R.drawable.ic_arcade);
            } else {
                holder.playBTN.setImageResource(R.drawable.ic_play);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemsArrayList.size();
    }

    // methods
    public void setOnClickListener(OnRecyclerItemClickListener onClickListener) {
        // Replaces any earlier listener. Rows that are already bound read this field at tap time,
        // so they use the new listener too.
        this.onClickListener = onClickListener;
    }
}
