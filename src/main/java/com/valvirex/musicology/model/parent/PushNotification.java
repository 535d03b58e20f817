package com.valvirex.musicology.model.parent;

/**
 * Base of the push notifications handed to MainActivity as an intent extra. type names the kind,
 * e.g. "link" or "update", and is null until set.
 */
public class PushNotification extends MusicologyObject
{
	private String type;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
