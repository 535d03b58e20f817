/*
 * Shows one note of a score as an ImageView paired with a second NoteView, its projection, which
 * carries the visible glyph while the main view is drawn transparent. A view built without the
 * projection flag creates its projection in initViews and passes its note on. setNote picks the
 * drawable from the note's value, dot and rest flags, and setState redraws it and tints the
 * projection red or green. The group setters swap the projection's glyph, and the remove methods
 * detach cuts, the link line and the projection from their parent layouts.
 */
package com.valvirex.musicology.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvirex.musicology.R;
import com.valvirex.musicology.model.Note;

import java.util.ArrayList;

public class NoteView extends ImageView {
    /**
     * setState treats any value other than 0 or 1 like idle and only redraws imgRes.
     */
    public static final int STATE_IDLE   = -1,
						                STATE_GUESS_KO  = 0,
						                STATE_GUESS_OK  = 1;
    
    private Note note;
    public  boolean isProjection = false;
    private NoteView projection;
    /**
     * setNote chooses imgRes and every setState call reapplies it, so changing imgRes alone shows
     * nothing until the next redraw.
     */
    private int imgRes, state = STATE_IDLE;
    private boolean targettable = false, inQuaverGroup = false, inSemiquaverGroup = false;
    /**
     * Extra views tied to this note; initViews replaces this list with an empty one.
     */
    private ArrayList<View> cutsArray; 
    private View linkLine;

    public NoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
				initViews(context);
    }
    
    public NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
				initViews(context);
    }
    
    public NoteView(Context context) {
        super(context);
        
				initViews(context);
    }
    
    /**
     * Here setNote runs before initViews, so this view first gets the transparent image; initViews
     * then creates the projection and hands it the same note.
     */
    public NoteView(Context context, Note note) {
        super(context);
        
        setNote(note);
        initViews(context);
    }
    
    public NoteView(Context context, boolean isProjection) {
    	super(context);

    	// This is set before initViews so the projection skips creating a projection of its own,
    	// which would otherwise recurse without end.
    	this.isProjection = isProjection;
    	initViews(context);
    }
    
    public void initViews(Context context) {
    	cutsArray = new ArrayList<View>();
    	
    	if (!isProjection) {
    		setProjection(new NoteView(context, true));
    		// A view made without a note leaves its projection without one too.
    		if (note != null) getProjection().setNote(note);
    	}
    }
    
    public NoteView getProjection() {
    	return projection;
    }
    
    private void setProjection(NoteView projection) {
    	this.projection = projection;
    }
    
    public void setNote(Note note) {
        this.note = note;
        
        if (isProjection) {
        	// Only the projection gets a glyph, and value 0 means typeless. An undotted value
        	// outside the listed ones and outside triplet or tuplet groups keeps the previous
        	// imgRes, as does a dotted value other than 0.75 or 0.375.
        	if (note.getValue() == 0)
        		imgRes = R.drawable.typeless;
        	else if (!note.isDotted()) { 
		        // These values are exact in binary, so the exact float comparison matches them;
		        // for example, 0.125 selects quaver or quaver_rest.
		        if (note.getValue() == 1)
		        	imgRes = note.isRest() ? R.drawable.semibreve_rest : R.drawable.semibreve;
		        else if (note.getValue() == 0.5f)
		        	imgRes = note.isRest() ? R.drawable.minim_rest : R.drawable.minim;
		        else if (note.getValue() == 0.25f)
		        	imgRes = note.isRest() ? R.drawable.crotchet_rest : R.drawable.crotchet;
		        else if (note.getValue() == 0.125f)
		        	imgRes = note.isRest() ? R.drawable.quaver_rest : R.drawable.quaver;
		        else if (note.getValue() == 0.0625f)
		        	imgRes = note.isRest() ? R.drawable.semiquaver_rest : R.drawable.semiquaver;
		        else if (note.isInChromeTripletGroup() || note.isInChromeTupletGroup())
		        	imgRes = R.drawable.crotchet;
		      }
					else {
		        // 0.75 is a minim plus half and 0.375 a crotchet plus half; isRest is not checked
		        // for dotted values.
		        if (note.getValue() == 0.75f)
		        	imgRes = R.drawable.minim_dotted;
		        else if (note.getValue() == 0.375f)
		        	imgRes = R.drawable.crotchet_dotted;
		      }
        }
        else imgRes = android.R.color.transparent;
        
        // Resetting to idle applies the new imgRes to the image at once.
        setState(STATE_IDLE);
    }
    
    /**
     * With clef 1 and a positions table of length L, position 0 gives (0-2)%L = -2, which wraps to
     * L-2, while position 4 gives 2. Any other clef returns the note's own name.
     */
    public String getNoteName(int clef) {
    	String noteName = note.getName();
    	
    	// bass clef: shift the position by two and wrap it around the positions table
    	if (clef == 1)
    		noteName = Note.POSITIONS[(note.getPosition() - 2) % Note.POSITIONS.length  < 0 
    		                          ? ((note.getPosition() - 2) % Note.POSITIONS.length + Note.POSITIONS.length) 
    		                          : ((note.getPosition() - 2) % Note.POSITIONS.length)];
    	
    	return noteName;
    }
    
    public int getNotePosition() {
        return note.getPosition();
    }
    
    public float getNoteValue() {
    	return note.getValue();
    }
    
    public boolean isNoteRest() {
    	return note.isRest();
    }
    
    public int getState() {
        return state;
    }
    
    /**
     * The tint always lands on the projection, whichever view is called, since only the projection
     * shows a glyph; the idle case sets no color filter.
     */
    public void setState(int state) {
        this.state = state;
        
        switch (this.state) {
            default:
                setImageResource(imgRes);
                break;
                
            case STATE_GUESS_KO:
                setImageResource(imgRes);
                
                if (isProjection)
                	setColorFilter(getResources().getColor(android.R.color.holo_red_light), android.graphics.PorterDuff.Mode.SRC_ATOP);
                else
                	getProjection().setColorFilter(getResources().getColor(android.R.color.holo_red_light), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
                
            case STATE_GUESS_OK:
                setImageResource(imgRes);
                
                if (isProjection)
                	setColorFilter(getResources().getColor(android.R.color.holo_green_dark), android.graphics.PorterDuff.Mode.SRC_ATOP);
                else
                	getProjection().setColorFilter(getResources().getColor(android.R.color.holo_green_dark), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }
    
    public boolean isTargettable() {
    	return targettable;
    }
    
    public void setTargettable(boolean targettable) {
    	this.targettable = targettable;
    }
    
    public boolean isNoteBarStart() {
    	return note.isBarStart();
    }
    
    public void setNoteBarStart(boolean isBarStart) {
    	note.setBarStart(isBarStart);
    }
    
    public boolean isNoteBarEnd() {
    	return note.isBarEnd();
    }
    
    public void setNoteBarEnd(boolean isBarEnd) {
    	note.setBarEnd(isBarEnd);
    }
    
    public boolean isNoteInChromeTripletGroup() {
    	return note.isInChromeTripletGroup();
    }
    
    public boolean isNoteInChromeTupletGroup() {
    	return note.isInChromeTupletGroup();
    }
    
    public boolean isInQuaverGroup() {
    	return inQuaverGroup;
    }
    
    /**
     * imgRes is set as well as the image, so a later setState on the projection keeps the crotchet
     * instead of restoring the quaver.
     */
    public void setInQuaverGroup() {
    	inQuaverGroup = true;
    	
    	if (getProjection() !=  null) {
    		getProjection().imgRes = R.drawable.crotchet;
		    getProjection().setImageResource(R.drawable.crotchet);
		  }
    }
    
    /**
     * Restores the quaver whatever glyph the projection had before it joined the group.
     */
    public void removeFromQuaverGroup() {
    	inQuaverGroup = false;
    	
    	if (getProjection() !=  null) {
    		getProjection().imgRes = R.drawable.quaver;
    	  getProjection().setImageResource(R.drawable.quaver);
    	}
    }
    
    public boolean isInSemiquaverGroup() {
    	return inSemiquaverGroup;
    }
    
    public void setInSemiquaverGroup() {
    	inSemiquaverGroup = true;
    	
    	if (getProjection() !=  null) {
    		getProjection().imgRes = R.drawable.crotchet;
    	  getProjection().setImageResource(R.drawable.crotchet);
    	}
    }
    
    /**
     * Same pattern as removeFromQuaverGroup, but restores the semiquaver glyph.
     */
    public void removeFromSemiquaverGroup() {
    	inSemiquaverGroup = false;
    	
    	if (getProjection() !=  null) {
    		getProjection().imgRes = R.drawable.semiquaver;
    	  getProjection().setImageResource(R.drawable.semiquaver);
    	}
    }
    
    public ArrayList<View> getCutsArray() {
    	return cutsArray;
    }

    public void setCutsArray(ArrayList<View> cutsArray) {
    	this.cutsArray = cutsArray;
    }
    
    public void setLinkLine(View linkLine) {
    	this.linkLine = linkLine;
    }
    
    public View getLinkLine() {
    	return linkLine;
    }
   

    /**
     * Each cut must still be attached to a ViewGroup; the list itself is left unchanged.
     */
    public void removeCuts() {
			for (View cut : cutsArray)
				((ViewGroup) cut.getParent()).removeView(cut);
    }
    
    /**
     * Clearing the reference makes a second call do nothing.
     */
    public void removeLinkLine() {
    	if (linkLine != null) {
    		((ViewGroup) linkLine.getParent()).removeView(linkLine);
    		linkLine= null;
    	}
    }
    
    /**
     * Afterwards getProjection returns null, which the group setters check before touching it.
     */
    public void removeProjection() {
    	if (projection != null) {
    		((ViewGroup) projection.getParent()).removeView(projection);
    		projection = null;
    	}
    }
}
