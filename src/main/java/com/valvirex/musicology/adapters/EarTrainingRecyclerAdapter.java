/*
 * Binds each EarTrainingDiscipline to a row with its name, description, a difficulty label, an
 * info button and a play button. The ViewHolder constructor fills static color fields, and
 * onCreateViewHolder then uses them to tint both buttons. A tap on the row goes to the listener
 * from setOnClickListener with the bound position. The info button opens ArticleActivity on the
 * discipline's help URL.
 */
package com.valvirex.musicology.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.ArticleActivity;
import com.valvirex.musicology.model.EarTrainingDiscipline;
import com.valvirex.recycler.OnRecyclerItemClickListener;

import java.util.ArrayList;

/**
 * RecyclerView listing available ear training disciplines.
 */
public class EarTrainingRecyclerAdapter extends RecyclerView.Adapter<EarTrainingRecyclerAdapter.ViewHolder> {
    /**
     * Stored by reference, so any change the caller makes to this list is what the next bind and
     * getItemCount see.
     */
    private ArrayList<EarTrainingDiscipline> itemsArrayList;
    private OnRecyclerItemClickListener onClickListener;

    // holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public TextView nameTV;
        public TextView descriptionTV;
        public TextView difficultyTV;

        public ImageView infoBTN;
        public ImageView playBTN;

        public ViewHolder(View v) {
            super(v);
            rootView = v;

            nameTV = (TextView) rootView.findViewById(R.id.name_tv);
            descriptionTV = (TextView) rootView.findViewById(R.id.description_tv);
            difficultyTV = (TextView) rootView.findViewById(R.id.difficulty_tv);

            infoBTN = (ImageView) rootView.findViewById(R.id.info_btn);
            playBTN = (ImageView) rootView.findViewById(R.id.play_btn);

            // Each new holder rewrites the shared static colors, which must be filled before
            // onCreateViewHolder tints the buttons with colorAccent.
            Context context = v.getContext();
            colorDifficultyBase = context.getResources().getColor(android.R.color.holo_green_dark);
            colorDifficultyIntermediate = context.getResources().getColor(android.R.color.holo_orange_dark);
            colorDifficultyAdvanced = context.getResources().getColor(android.R.color.holo_red_light);
            colorAccent = context.getResources().getColor(R.color.accent);
        }
    }

    /**
     * Static, so they are shared by every adapter instance; they are 0 until a ViewHolder has been
     * built.
     */
    private static int colorDifficultyBase;
    private static int colorDifficultyIntermediate;
    private static int colorDifficultyAdvanced;
    private static int colorAccent;

    public EarTrainingRecyclerAdapter(ArrayList<EarTrainingDiscipline> itemsArrayList) {
        this.itemsArrayList = itemsArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View recyclerItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_recycler_item_ear_training, parent, false);
        ViewHolder holder = new ViewHolder(recyclerItem);

        // set play and info color filter
        holder.playBTN.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
        holder.infoBTN.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final EarTrainingDiscipline discipline = itemsArrayList.get(position);

        // Rebuilt on every bind so it carries this bind's position; it reads the adapter's
        // listener field only when the row is tapped.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EarTrainingRecyclerAdapter.this.onClickListener.onItemClick(holder.rootView, position);
            }
        };
        holder.rootView.setOnClickListener(onClickListener);

        // The row's context is cast to Activity, so the list must be shown inside an Activity. The
        // button has its own listener, so its taps open the article and do not count as a row tap.
        View.OnClickListener infoBTNonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.rootView.getContext().startActivity(ArticleActivity.newInstance((Activity) holder.rootView.getContext(), discipline.getHelpUrl()));
            }
        };
        holder.infoBTN.setOnClickListener(infoBTNonClickListener);

        holder.nameTV.setText(discipline.getName());
        holder.descriptionTV.setText(discipline.getDescription());

        Context context = holder.difficultyTV.getContext();

        // Only 0, 1 and 2 set the label, and only the text color changes, with no background. Any
        // other value leaves the text and color the recycled row last had.
        switch (discipline.getDifficulty()) {
            case 0:
                holder.difficultyTV.setText(context.getString(R.string.difficulty_base));
                holder.difficultyTV.setTextColor(colorDifficultyBase);
                break;
            case 1:
                holder.difficultyTV.setText(context.getString(R.string.difficulty_intermediate));
                holder.difficultyTV.setTextColor(colorDifficultyIntermediate);
                break;
            case 2:
                holder.difficultyTV.setText(context.getString(R.string.difficulty_advanced));
                holder.difficultyTV.setTextColor(colorDifficultyAdvanced);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return itemsArrayList.size();
    }

    // methods
    public void setOnClickListener(OnRecyclerItemClickListener onClickListener) {
        // Replaces any earlier listener; rows that are already bound pick it up at their next tap.
        this.onClickListener = onClickListener;
    }
}
