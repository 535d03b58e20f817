package com.valvirex.musicology.model;

import com.valvirex.musicology.model.parent.MusicologyObject;

/**
 * An ear-training exercise family. type selects the exercise (0 intervals, 1 scales, 2 triads,
 * 3 sevenths) and difficulty the level shown in the list; both are stored unchecked.
 */
public class EarTrainingDiscipline extends MusicologyObject
{
	private String name;
	private String description;
	private String helpUrl;
	private int type;
	private int difficulty;

	public EarTrainingDiscipline(String name, String description, String helpUrl, int type, int difficulty)
	{
		this.name = name;
		this.description = description;
		this.helpUrl = helpUrl;
		this.type = type;
		this.difficulty = difficulty;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getHelpUrl()
	{
		return helpUrl;
	}

	public int getType()
	{
		return type;
	}

	public int getDifficulty()
	{
		return difficulty;
	}
}
