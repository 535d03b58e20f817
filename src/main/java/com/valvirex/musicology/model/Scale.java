/*
 * Builds the ascending and descending semitone sequences of a major, minor or pentatonic scale
 * from a starting tone, in the constructor. The ascending array is made by adding whole steps (2)
 * and half steps (1). The descending array is its reverse, with the melodic minor's sixth and
 * seventh lowered on the way down. setMode can later rotate the ascending array to begin on
 * another degree and rebuild the descending array from it.
 */
package com.valvirex.musicology.model;

import com.valvirex.musicology.model.parent.MusicologyObject;

public class Scale extends MusicologyObject
{
	/**
	 * The number of semitones in an octave. It is added to notes that wrap past the top, here and
	 * in Chord's inversions.
	 */
	public final static int SCALE_SIZE = 12;
	public final static int TONE_VALUE = 2;
	public final static int DO_TONE_POS = 12;

	public final static int TYPE_MAJOR = 0;
	public final static int TYPE_MINOR = 1;
	public final static int TYPE_PENTATONIC = 2;
	
	public final static int SUBTYPE_NONE = -1;
	
	//minor
	public final static int SUBTYPE_MINOR_ARMONIC = 0;
	public final static int SUBTYPE_MINOR_MELODIC = 1;
	//pentatonic
	public final static int SUBTYPE_PENTATONIC_MAJOR = 2;
	public final static int SUBTYPE_PENTATONIC_MINOR = 3;

	public final static int MODE_IONIAN = 0;
	public final static int MODE_DORIAN = 1;
	public final static int MODE_PHRYGIAN = 2;
	public final static int MODE_LYDIAN = 3;
	public final static int MODE_MIXOLYDIAN = 4;
	public final static int MODE_AEOLIAN = 5;
	public final static int MODE_LOCRIAN = 6;

	private int type;
	private int subtype;
	private int mode;

	private int[] sequenceArrayAsc;
	private int[] sequenceArrayDesc;

	public Scale(int startingTone, int type, int subtype)
	{
		this.type = type;
		this.subtype = subtype;
		this.mode = MODE_IONIAN;
		
		// Seven-note scales store eight entries because the octave is included. Pentatonic scales
		// store six.
		int sequenceLength = type == TYPE_PENTATONIC ? 6 : 8;
		
		this.sequenceArrayAsc = new int[sequenceLength];
		this.sequenceArrayDesc = new int[sequenceLength];
		
		// major scale
		if (type == Scale.TYPE_MAJOR)
		{
			// Starting at 0, this gives {0,2,4,5,7,9,11,12}.
			sequenceArrayAsc[0] = startingTone;
			sequenceArrayAsc[1] = sequenceArrayAsc[0] + Scale.TONE_VALUE;
			sequenceArrayAsc[2] = sequenceArrayAsc[1] + Scale.TONE_VALUE;
			sequenceArrayAsc[3] = sequenceArrayAsc[2] + 1;
			sequenceArrayAsc[4] = sequenceArrayAsc[3] + Scale.TONE_VALUE;
			sequenceArrayAsc[5] = sequenceArrayAsc[4] + Scale.TONE_VALUE;
			sequenceArrayAsc[6] = sequenceArrayAsc[5] + Scale.TONE_VALUE;
			sequenceArrayAsc[7] = sequenceArrayAsc[6] + 1;
		}

		// minor scale
		else if (type == Scale.TYPE_MINOR)
		{
			sequenceArrayAsc[0] = startingTone;
			sequenceArrayAsc[1] = sequenceArrayAsc[0] + Scale.TONE_VALUE;
			sequenceArrayAsc[2] = sequenceArrayAsc[1] + 1;
			sequenceArrayAsc[3] = sequenceArrayAsc[2] + Scale.TONE_VALUE;
			sequenceArrayAsc[4] = sequenceArrayAsc[3] + Scale.TONE_VALUE;
			
			// Only the ARMONIC subtype takes these changes; any other subtype gets the melodic
			// form. From 0, harmonic gives {0,2,3,5,7,8,11,12} and melodic gives
			// {0,2,3,5,7,9,11,12}.
			sequenceArrayAsc[5] = subtype == Scale.SUBTYPE_MINOR_ARMONIC
				? sequenceArrayAsc[4] + Scale.TONE_VALUE - 1 : sequenceArrayAsc[4] + Scale.TONE_VALUE;
			
			sequenceArrayAsc[6] = subtype == Scale.SUBTYPE_MINOR_ARMONIC
				? sequenceArrayAsc[5] + Scale.TONE_VALUE + 1 : sequenceArrayAsc[5] + Scale.TONE_VALUE;
			
			sequenceArrayAsc[7] = sequenceArrayAsc[6] + 1;
		}
		
		// pentatonic scale
		else if (type == Scale.TYPE_PENTATONIC)
		{
			sequenceArrayAsc[0] = startingTone;
			
			// From 0, major gives {0,2,4,7,9,12} and minor gives {0,3,5,7,10,12}. Any other
			// subtype leaves entries 1 to 5 at 0.
			if(subtype == Scale.SUBTYPE_PENTATONIC_MAJOR)
			{
				sequenceArrayAsc[1] = sequenceArrayAsc[0] + Scale.TONE_VALUE;
				sequenceArrayAsc[2] = sequenceArrayAsc[1] + Scale.TONE_VALUE;
				sequenceArrayAsc[3] = sequenceArrayAsc[2] + Scale.TONE_VALUE + 1;
				sequenceArrayAsc[4] = sequenceArrayAsc[3] + Scale.TONE_VALUE;
				sequenceArrayAsc[5] = sequenceArrayAsc[4] + Scale.TONE_VALUE + 1;
			}
			
			else if(subtype == Scale.SUBTYPE_PENTATONIC_MINOR)
			{
				sequenceArrayAsc[1] = sequenceArrayAsc[0] + Scale.TONE_VALUE + 1;
				sequenceArrayAsc[2] = sequenceArrayAsc[1] + Scale.TONE_VALUE;
				sequenceArrayAsc[3] = sequenceArrayAsc[2] + Scale.TONE_VALUE;
				sequenceArrayAsc[4] = sequenceArrayAsc[3] + Scale.TONE_VALUE + 1;
				sequenceArrayAsc[5] = sequenceArrayAsc[4] + Scale.TONE_VALUE;
			}
		}

		// Reverses the ascending array. For melodic minor, ascending indices 5 and 6 each drop a
		// semitone, so from 0 the descending array is {12,10,8,7,5,3,2,0}.
		for(int i = 0; i < sequenceArrayDesc.length; i++)
		{
			sequenceArrayDesc[sequenceArrayDesc.length - i - 1] = sequenceArrayAsc[i];
			if(subtype == Scale.SUBTYPE_MINOR_MELODIC && (i == 5 || i == 6))
			{
				sequenceArrayDesc[sequenceArrayDesc.length - i - 1]--;
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSubtype()
	{
		return subtype;
	}

	public void setSubtype(int subtype)
	{
		this.subtype = subtype;
	}
	
	public int getMode()
	{
		return mode;
	}

	/**
	 * Rotates the current ascending array, so each call builds on the result of the one before,
	 * and passing MODE_IONIAN later does not undo an earlier rotation.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
		if(mode != MODE_IONIAN)
		{
			int[] sequenceArrayAscModuled = new int[this.sequenceArrayAsc.length];

			for (int i = 0; i < this.sequenceArrayAsc.length; i++)
			{
				// Starts the sequence at degree mode. For Dorian (1) on a major scale from 0, this
				// first gives {2,4,5,7,9,11,12,0}.
				sequenceArrayAscModuled[i] = this.sequenceArrayAsc[(i + mode) % this.sequenceArrayAsc.length];
			}
			// The entries that wrapped around are rewritten as the next entry plus an octave,
			// working upward. That Dorian example ends as {2,4,5,7,9,11,12,14}, and Phrygian (2)
			// gives {4,5,7,9,11,12,14,16}.
			for(int i = this.sequenceArrayAsc.length - mode; i < this.sequenceArrayAsc.length; i++)
			{
				sequenceArrayAscModuled[i] = sequenceArrayAscModuled[(i + 1) % sequenceArrayAscModuled.length] + SCALE_SIZE;
			}

			this.setSequenceArrayAsc(sequenceArrayAscModuled);
			
			// Rebuilds the descending array in place as a plain reverse of the new ascending
			// array, without the melodic-minor lowering done in the constructor.
			for(int i = 0; i < this.sequenceArrayDesc.length; i++)
			{
				this.sequenceArrayDesc[this.sequenceArrayDesc.length - i - 1] = this.sequenceArrayAsc[i];
			}
		}
	}

	public int[] getSequenceArrayAsc()
	{
		return sequenceArrayAsc;
	}

	public void setSequenceArrayAsc(int[] sequenceArrayAsc)
	{
		this.sequenceArrayAsc = sequenceArrayAsc;
	}

	public int[] getSequenceArrayDesc()
	{
		return sequenceArrayDesc;
	}

	public void setSequenceArrayDesc(int[] sequenceArrayDesc)
	{
		this.sequenceArrayDesc = sequenceArrayDesc;
	}
}
