/*
 * Turns a row of seventeen image buttons into piano keys: a touch-down on a key plays a sound from
 * the notes manager's pool, then locks that key for a short interval so repeated or bouncing
 * touches do not retrigger it. onCreateView looks up the buttons and registers the fragment as
 * their shared touch listener. onTouch finds the pressed button by reference and plays its sound,
 * and setNotesManager supplies the sound source. setNotesManager must be called before any key is
 * touched, because onTouch calls notesManager directly. Each key has its own boolean lock, reset
 * by a delayed Runnable on a Handler, so different keys can sound at the same time.
 */
package com.valvirex.musicology.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.valvirex.musicology.R;
import com.valvirex.musicology.audio.NotesManager;

import java.util.ArrayList;

public class PianoFragment extends Fragment implements View.OnTouchListener
{
    /**
     * One lock flag per key, matched by number to the noteNBTN fields, where true means the key
     * may sound. All start true so every key plays on its first touch; onTouch clears a flag and
     * sets it back PIANO_NOTE_INTERVAL ms later.
     */
    private boolean canTouchNote0 = true, canTouchNote1 = true, canTouchNote2 = true, canTouchNote3 = true,
            canTouchNote4 = true, canTouchNote5 = true, canTouchNote6 = true, canTouchNote7 = true,
            canTouchNote8 = true, canTouchNote9 = true, canTouchNote10 = true, canTouchNote11 = true,
            canTouchNote12 = true, canTouchNote13 = true, canTouchNote14 = true, canTouchNote15 = true, canTouchNote16 = true;

    /**
     * References to the key buttons, kept so onTouch can tell which key was pressed by comparing
     * the touched view with each field.
     */
    private ImageButton  note0BTN, note1BTN, note2BTN, note3BTN,
            note4BTN, note5BTN, note6BTN, note7BTN,
            note8BTN, note9BTN, note10BTN, note11BTN,
            note12BTN, note13BTN, note14BTN, note15BTN, note16BTN;

    /**
     * Lock time in milliseconds after a key sounds. With 200, a second touch-down on the same key
     * 150 ms after the first is ignored, while one at 250 ms plays again.
     */
    private static final int PIANO_NOTE_INTERVAL = 200;

    /**
     * Holds the same buttons as the fields, in key order, and is used only to attach the touch
     * listener in one loop.
     */
    private ArrayList<ImageButton> notesList;
    /**
     * Source of the key sounds, null until setNotesManager is called.
     */
    private NotesManager notesManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_piano, container, false);

        note0BTN = (ImageButton)rootView.findViewById(R.id.note_0);
        note1BTN = (ImageButton)rootView.findViewById(R.id.note_1);
        note2BTN = (ImageButton)rootView.findViewById(R.id.note_2);
        note3BTN = (ImageButton)rootView.findViewById(R.id.note_3);
        note4BTN = (ImageButton)rootView.findViewById(R.id.note_4);
        note5BTN = (ImageButton)rootView.findViewById(R.id.note_5);
        note6BTN = (ImageButton)rootView.findViewById(R.id.note_6);
        note7BTN = (ImageButton)rootView.findViewById(R.id.note_7);
        note8BTN = (ImageButton)rootView.findViewById(R.id.note_8);
        note9BTN = (ImageButton)rootView.findViewById(R.id.note_9);
        note10BTN = (ImageButton)rootView.findViewById(R.id.note_10);
        note11BTN = (ImageButton)rootView.findViewById(R.id.note_11);
        note12BTN = (ImageButton)rootView.findViewById(R.id.note_12);
        note13BTN = (ImageButton)rootView.findViewById(R.id.note_13);
        note14BTN = (ImageButton)rootView.findViewById(R.id.note_14);
        note15BTN = (ImageButton)rootView.findViewById(R.id.note_15);
        note16BTN = (ImageButton)rootView.findViewById(R.id.note_16);

        // A fresh list is built on each onCreateView, so a recreated view does not keep buttons
        // from the previous one.
        notesList = new ArrayList<ImageButton>();
        notesList.add(note0BTN);
        notesList.add(note1BTN);
        notesList.add(note2BTN);
        notesList.add(note3BTN);
        notesList.add(note4BTN);
        notesList.add(note5BTN);
        notesList.add(note6BTN);
        notesList.add(note7BTN);
        notesList.add(note8BTN);
        notesList.add(note9BTN);
        notesList.add(note10BTN);
        notesList.add(note11BTN);
        notesList.add(note12BTN);
        notesList.add(note13BTN);
        notesList.add(note14BTN);
        notesList.add(note15BTN);
        notesList.add(note16BTN);

        // The fragment is the single listener for all keys, and onTouch tells them apart by view
        // identity.
        for (ImageButton btn: notesList)
            btn.setOnTouchListener(this);

        return rootView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Only the finger-down that starts a gesture plays a note. Moves and releases fall through
        // to the false return, so holding a key does not repeat it.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            // A key plays only while its own flag is set. A touch on a locked key matches none of
            // the later branches, since each of them compares a different button, so it is
            // ignored.
            if (view == note0BTN && canTouchNote0)
            {
                // The pool index is the key number plus 12, so keys 0 through 16 play entries 12
                // through 28.
                notesManager.playSoundFromPool(12);
                // Locking before posting the reset means any touch-down that arrives before the
                // Runnable runs finds the flag false.
                canTouchNote0 = false;
                // A Handler built here attaches to the looper of the thread delivering the touch,
                // which is the UI thread. The reset therefore runs on the same thread that reads
                // the flag and needs no synchronization.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        // Unlocks the key once PIANO_NOTE_INTERVAL has passed.
                        canTouchNote0 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note1BTN && canTouchNote1)
            {
                // Keys 1 to 16 repeat the key 0 steps with their own flag and button; only the
                // pool index changes, here 13.
                notesManager.playSoundFromPool(13);
                canTouchNote1 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote1 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note2BTN && canTouchNote2)
            {
                notesManager.playSoundFromPool(14);
                canTouchNote2 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote2 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note3BTN && canTouchNote3)
            {
                notesManager.playSoundFromPool(15);
                canTouchNote3 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote3 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note4BTN && canTouchNote4)
            {
                notesManager.playSoundFromPool(16);
                canTouchNote4 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote4 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note5BTN && canTouchNote5)
            {
                notesManager.playSoundFromPool(17);
                canTouchNote5 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote5 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note6BTN && canTouchNote6)
            {
                notesManager.playSoundFromPool(18);
                canTouchNote6 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote6 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note7BTN && canTouchNote7)
            {
                notesManager.playSoundFromPool(19);
                canTouchNote7 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote7 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note8BTN && canTouchNote8)
            {
                notesManager.playSoundFromPool(20);
                canTouchNote8 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote8 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note9BTN && canTouchNote9)
            {
                notesManager.playSoundFromPool(21);
                canTouchNote9 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote9 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note10BTN && canTouchNote10)
            {
                notesManager.playSoundFromPool(22);
                canTouchNote10 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote10 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note11BTN && canTouchNote11)
            {
                notesManager.playSoundFromPool(23);
                canTouchNote11 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote11 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note12BTN && canTouchNote12)
            {
                notesManager.playSoundFromPool(24);
                canTouchNote12 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote12 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note13BTN && canTouchNote13)
            {
                notesManager.playSoundFromPool(25);
                canTouchNote13 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote13 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note14BTN && canTouchNote14)
            {
                notesManager.playSoundFromPool(26);
                canTouchNote14 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote14 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note15BTN && canTouchNote15)
            {
                notesManager.playSoundFromPool(27);
                canTouchNote15 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote15 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }

            else if (view == note16BTN && canTouchNote16)
            {
                // The last key plays the highest pool entry, 28.
                notesManager.playSoundFromPool(28);
                canTouchNote16 = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        canTouchNote16 = true;
                    }
                }, PIANO_NOTE_INTERVAL);
            }
        }
        // Returning false leaves the event unconsumed, so the ImageButton still handles it itself,
        // for example to show its pressed state.
        return false;
    }

    /**
     * Supplies the sound source used by onTouch; it must be called before the user can touch a
     * key.
     */
    public void setNotesManager(NotesManager notesManager)
    {
        this.notesManager = notesManager;
    }
}
