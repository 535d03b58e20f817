package com.valvirex.musicology.model;

import com.valvirex.musicology.model.parent.MusicologyObject;

/**
 * A quotation with its author and a link about it; all three are null until set.
 */
public class Aphorism extends MusicologyObject
{
	private String author;
	private String text;
	private String link;

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}
}
