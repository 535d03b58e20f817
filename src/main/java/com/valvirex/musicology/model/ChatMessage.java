package com.valvirex.musicology.model;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.valvirex.musicology.model.parent.MusicologyObject;

/**
 * One chat line: the Arena player who sent it and its text, both null until set.
 */
public class ChatMessage extends MusicologyObject
{
	private BDArenaPlayerData sender;
	private String text;

	public BDArenaPlayerData getSender()
	{
		return sender;
	}

	public void setSender(BDArenaPlayerData sender)
	{
		this.sender = sender;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
