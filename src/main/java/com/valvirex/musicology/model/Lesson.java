/*
 * A mutable data holder for one lesson. It holds the lesson's texts, ordering, tempo, clef, time
 * signature and notes, plus a difficulty level, challenge and leaderboard identifiers, and flags
 * for completion and arcade play. It has no logic of its own: each field is read and written
 * through a plain getter and setter pair, and nothing checks that values are consistent with each
 * other.
 */
package com.valvirex.musicology.model;

import com.valvirex.musicology.model.parent.MusicologyObject;

import java.util.ArrayList;

public class Lesson extends MusicologyObject
{
	/**
	 * These are the values meant for the difficulty field. The setter accepts any int and does not
	 * check it against them.
	 */
	public static final int DIFFICULTY_BASE = 0;
	public static final int DIFFICULTY_INTERMEDIATE = 1;
	public static final int DIFFICULTY_ADVANCED = 2;
    
    private String name;
    private String description;
    private String tutorial;
    /**
     * Holds the lesson's position in a sequence. Nothing here sorts by it or keeps it unique.
     */
    private int order;
    private int bpm;
    private int type;
    private int clef;
    /**
     * The time signature is split into two ints, so 3/4 is stored as numerator 3 and denominator
     * 4. Neither value is checked for zero.
     */
    private int timeNumerator;
    private int timeDenominator;
    /**
     * Stored as a float, unlike bpm, and left at 0 until it is set.
     */
    private float bpmReferenceNote;

    /**
     * The getter returns the stored list itself, not a copy, so changes a caller makes to it also
     * change this lesson. It stays null until setNotesArrayList is called.
     */
    private ArrayList<Note> notesArrayList;
    private int difficulty;
    
    /**
     * Both identifiers default to 0 until they are set.
     */
    private int challengeId;
    private int leaderboardId;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean challengeCompleted = false;
    private boolean arcade = false;
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getTutorial()
    {
        return tutorial;
    }

    public void setTutorial(String tutorial)
    {
        this.tutorial = tutorial;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public int getBpm()
    {
        return bpm;
    }

    public void setBpm(int bpm)
    {
        this.bpm = bpm;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }
    
    public int getClef()
	{
		return clef;
	}

	public void setClef(int clef)
	{
		this.clef = clef;
	}

	public int getTimeNumerator()
	{
		return timeNumerator;
	}

	public void setTimeNumerator(int timeNumerator)
	{
		this.timeNumerator = timeNumerator;
	}

	public int getTimeDenominator()
	{
		return timeDenominator;
	}

	public void setTimeDenominator(int timeDenominator)
	{
		this.timeDenominator = timeDenominator;
	}

	public float getBpmReferenceNote()
	{
		return bpmReferenceNote;
	}

	public void setBpmReferenceNote(float bpmReferenceNote)
	{
		this.bpmReferenceNote = bpmReferenceNote;
	}

	public ArrayList<Note> getNotesArrayList()
    {
        return notesArrayList;
    }

    public void setNotesArrayList(ArrayList<Note> notesArrayList)
    {
        this.notesArrayList = notesArrayList;
    }

    public int getDifficulty()
    {
        return difficulty;
    }
    
    public void setDifficulty(int difficulty)
	{
		this.difficulty = difficulty;
	}

	public int getChallengeId()
    {
        return challengeId;
    }

    public void setChallengeId(int challengeId)
    {
        this.challengeId = challengeId;
    }

    public int getLeaderboardId()
    {
        return leaderboardId;
    }

    public void setLeaderboardId(int leaderboardId)
    {
        this.leaderboardId = leaderboardId;
    }

    public boolean isChallengeCompleted()
    {
        return challengeCompleted;
    }

    public void setChallengeCompleted(boolean challengeCompleted)
    {
        this.challengeCompleted = challengeCompleted;
    }

    public boolean isArcade()
    {
        return arcade;
    }

    public void setArcade(boolean arcade)
    {
        this.arcade = arcade;
    }
}
