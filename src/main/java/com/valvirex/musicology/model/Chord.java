/*
 * Builds a chord as an array of semitone numbers from a root, a type, a quality and an inversion,
 * all computed once in the constructor. It starts from a major triad and moves the third, fifth or
 * seventh by one semitone to get the quality. Then it moves the lowest note up an octave once per
 * inversion step. The setters only store new values and do not rebuild sequenceArray.
 */
package com.valvirex.musicology.model;

import com.valvirex.musicology.model.parent.MusicologyObject;

public class Chord extends MusicologyObject
{
	public final static int TYPE_TRIAD = 0;
	public final static int TYPE_SEVENTH = 1;
	
	public final static int QUALITY_MAJOR = 0;
	public final static int QUALITY_MINOR = 1;
	public final static int QUALITY_DIMINUISHED = 2;
	public final static int QUALITY_AUGMENTED = 3;
	public final static int QUALITY_BASE = 4;
	public final static int QUALITY_DEMIDIMINUISHED = 5;
	
	public final static int INVERSION_NONE = -1;
	public final static int INVERSION_FIRST = 0;
	public final static int INVERSION_SECOND = 1;
	public final static int INVERSION_THIRD = 2;
	
	private int type;
	private int quality;
	private int inversion;
	
	private int[] sequenceArray;

	public Chord(int rootSound, int type, int quality, int inversion)
	{
		this.type = type;
		this.quality = quality;
		this.inversion = inversion;
		
		// A triad gets three slots and a seventh chord four. For example, root 0 starts as the
		// major triad {0,4,7}, and minor lowers the third to give {0,3,7}.
		this.sequenceArray = type == TYPE_TRIAD ? new int[3] : new int[4];
		this.sequenceArray[0] = rootSound;
		this.sequenceArray[1] = rootSound + 4;
		this.sequenceArray[2] = rootSound + 7;
		
		if(type == TYPE_TRIAD)
		{
			// minor
			if(quality == QUALITY_MINOR)
			{
				this.sequenceArray[1]--;
			}
			
			// diminuished
			else if(quality == QUALITY_DIMINUISHED)
			{
				this.sequenceArray[1]--;
				this.sequenceArray[2]--;
			}
			
			// augmented
			else if(quality == QUALITY_AUGMENTED)
			{
				this.sequenceArray[2]++;
			}
		}
		else if(type == TYPE_SEVENTH)
		{
			// The seventh starts ten semitones above the root. Major raises it to eleven, giving
			// {0,4,7,11} for root 0, while QUALITY_BASE keeps it at ten, giving {0,4,7,10}.
			this.sequenceArray[3] = rootSound + 10;
			
			// major
			if(quality == QUALITY_MAJOR) this.sequenceArray[3]++;
			
			// minor
			else if(quality == QUALITY_MINOR) this.sequenceArray[1]--;
			
			// diminuished
			else if(quality == QUALITY_DIMINUISHED)
			{
				this.sequenceArray[1]--;
				this.sequenceArray[2]--;
				this.sequenceArray[3]--;
			}
			
			// demi-diminuished
			else if(quality == QUALITY_DEMIDIMINUISHED)
			{
				this.sequenceArray[1]--;
				this.sequenceArray[2]--;
			}
		}
		
		// fixing inversion
		if(inversion != INVERSION_NONE)
		{
			// The inversion constants start at 0 for the first inversion, so the loop rotates
			// inversion + 1 times. For example, C major {0,4,7} becomes {4,7,12} in first
			// inversion and {7,12,16} in second.
			for (int i = 0; i <= inversion; i++)
			{
				// The old bottom note is read before the shift, because the shift overwrites slot
				// 0.
				int oldRoot = this.sequenceArray[0] + Scale.SCALE_SIZE;
				for (int j = 0; j < this.sequenceArray.length - 1; j++)
				{
					this.sequenceArray[j] = this.sequenceArray[j + 1];
				}
				this.sequenceArray[this.sequenceArray.length - 1] = oldRoot;
			}
		}
	}

	public int[] getSequenceArray()
	{
		return sequenceArray;
	}

	public void setSequenceArray(int[] sequenceArray)
	{
		this.sequenceArray = sequenceArray;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getQuality()
	{
		return quality;
	}

	public void setQuality(int quality)
	{
		this.quality = quality;
	}

	public int getInversion()
	{
		return inversion;
	}

	public void setInversion(int inversion)
	{
		this.inversion = inversion;
	}
}
