/*
 * Holds two tone numbers and their signed distance, computed as end minus start.
 */
package com.valvirex.musicology.model;

import com.valvirex.musicology.model.parent.MusicologyObject;

public class Interval extends MusicologyObject
{
	int startingTone;
	int endingTone;
	/**
	 * Fixed at construction: 3 to 7 gives 4 and 7 to 3 gives -4. The setters for the start and end
	 * tones leave it unchanged.
	 */
	int toneDifference;

	public Interval(int startTone, int endTone)
	{
		this.startingTone = startTone;
		this.endingTone = endTone;
		this.toneDifference = endTone - startTone;
	}

	public int getStartingTone()
	{
		return startingTone;
	}

	public void setStartingTone(int startingTone)
	{
		this.startingTone = startingTone;
	}

	public int getEndingTone()
	{
		return endingTone;
	}

	public void setEndingTone(int endingTone)
	{
		this.endingTone = endingTone;
	}

	public int getToneDifference()
	{
		return toneDifference;
	}
}
