/*
 * Represents one note or rest on a staff. Its position indexes POSITIONS to get the note name, and
 * its duration, as a fraction of a semibreve, is looked up in values. The constructors differ only
 * in which of the rest, dotted, bar-start and bar-end flags they set. setDotted and the two group
 * setters rewrite the duration as a side effect, so the order of these calls changes the result.
 */
package com.valvirex.musicology.model;

import com.valvirex.musicology.model.parent.MusicologyObject;

import java.util.HashMap;

public class Note extends MusicologyObject
{
	public final static float INTEGER_VALUE = 1;
	public final static int VIOLIN_CLEF_SOL_POS = 11;
	
	public final static String TYPELESS = "typeless";
	public final static String SEMIBREVE = "semibreve";
	public final static String MINIM = "minim";
	public final static String CROTCHET = "crotchet";
	public final static String QUAVER = "quaver";
	public final static String SEMIQUAVER = "semiquaver";
	
	/**
	 * Names descend in pitch as the index grows, and the pattern repeats every seven entries. With
	 * 21 entries, positions 0 to 20 are valid; any other position makes the constructors throw
	 * ArrayIndexOutOfBoundsException. For example, position 2 gives "DO".
	 */
	public static String POSITIONS[] = new String[] { "MI", "RE", "DO", "SI", "LA", "SOL", "FA", "MI",
			"RE", "DO", "SI", "LA", "SOL", "FA", "MI", "RE", "DO", "SI", "LA", "SOL", "FA" };
    /**
     * Durations are relative to a semibreve of 1: minim 0.5, crotchet 0.25, quaver 0.125,
     * semiquaver 0.0625, and typeless 0.
     */
    public static final HashMap<String, Float> values = new HashMap<String, Float>();
    static
    {
    	values.put(TYPELESS, (float) 0);
    	values.put(SEMIBREVE, INTEGER_VALUE);
        values.put(MINIM, INTEGER_VALUE / 2);
        values.put(CROTCHET, INTEGER_VALUE / 4);
        values.put(QUAVER, INTEGER_VALUE / 8);
        values.put(SEMIQUAVER, INTEGER_VALUE / 16);
    }
    private boolean rest;
    private boolean dotted;
    private boolean inChromeTripletGroup;
    private boolean inChromeTupletGroup;
    private int position;
    private float value;
    private String name;
    private boolean barStart;
    private boolean barEnd;

	/**
	 * Leaves position and value at 0 and name null.
	 */
	public Note()
	{
	}

	public Note(int position, String valueName)
	{
		this.position = position;
        this.name = POSITIONS[position];
        // If a value name is not a key in values, get returns null, and unboxing that null into
        // the float field throws NullPointerException.
        this.value = values.get(valueName);
	}

    public Note(int position, String valueName, boolean barStart, boolean barEnd)
    {
        this.position = position;
        this.name = POSITIONS[position];
        this.value = values.get(valueName);
        setBarStart(barStart);
        setBarEnd(barEnd);
    }
	
	public Note(int position, String valueName, boolean rest, boolean barStart, boolean barEnd)
	{
		this.position = position;
		this.rest = rest;
		this.name = POSITIONS[position];
        this.value = values.get(valueName);
		setBarStart(barStart);
		setBarEnd(barEnd);
	}
	
	public Note(boolean dotted, int position, String valueName, boolean barStart, boolean barEnd)
	{
		this.position = position;
        this.name = POSITIONS[position];
        this.value = values.get(valueName);
        // The value must already be assigned here, because dotting scales the current duration;
        // called earlier, it would act on 0.
        setDotted(dotted);
        setBarStart(barStart);
        setBarEnd(barEnd);
	}

    public Note(int position, String valueName, boolean rest)
    {
        this.position = position;
        this.rest = rest;
        this.name = POSITIONS[position];
        this.value = values.get(valueName);
    }
	
	public Note(boolean dotted, int position, String valueName)
	{
		this.position = position;
        this.name = POSITIONS[position];
        this.value = values.get(valueName);
        setDotted(dotted);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public float getValue()
	{
		return value;
	}

	public void setValue(float value)
	{
		this.value = value;
	}

	public boolean isRest()
	{
		return rest;
	}

	public void setRest(boolean rest)
	{
		this.rest = rest;
	}

	public boolean isDotted()
	{
		return dotted;
	}

	public void setDotted(boolean dotted)
	{
		this.dotted = dotted;
		// Dotting adds half of the current value, so a crotchet goes from 0.25 to 0.375. Calling
		// it with true again adds half once more, giving 0.5625, and calling it with false does
		// not restore the value.
		if(dotted) this.setValue(this.getValue() + (this.getValue() / 2));
	}
	
	public boolean isInChromeTripletGroup()
	{
		return inChromeTripletGroup;
	}
	
	public void setInChromeTripletGroup(boolean inChromeTripletGroup, boolean startOfSequence)
	{
		// Overwrites the duration whatever the note's type or the flag passed. One 0.084 opener
		// plus two 0.083 notes sums to exactly 0.25.
		this.value = (float) 0.083;
		if(startOfSequence) this.value = (float) 0.084;
		this.inChromeTripletGroup = inChromeTripletGroup;
	}

    public boolean isInChromeTupletGroup() { return inChromeTupletGroup; }

    public void setInChromeTupletGroup(boolean inChromeTupletGroup)
    {
        // Sets a fixed duration of 0.1875, which is 3/16 of a semibreve, whether the flag is true
        // or false.
        this.value = (float) 0.1875;
        this.inChromeTupletGroup = inChromeTupletGroup;
    }

    public boolean isBarStart()
    {
        return barStart;
    }

    public void setBarStart(boolean barStart)
    {
        this.barStart = barStart;
    }

    public boolean isBarEnd()
    {
        return barEnd;
    }

    public void setBarEnd(boolean barEnd)
    {
        this.barEnd = barEnd;
    }
}
