package com.valvirex.musicology.activities.parent;

import android.support.v7.app.AppCompatActivity;

/**
 * Generic parent class of all activities.
 */
public class MusicologyActivity extends AppCompatActivity {
}
