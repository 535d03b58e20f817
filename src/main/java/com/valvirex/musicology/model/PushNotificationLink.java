package com.valvirex.musicology.model;

import com.valvirex.musicology.model.parent.PushNotification;

/**
 * A push notification that carries a URL to open; the url is null until set.
 */
public class PushNotificationLink extends PushNotification
{
	private String url;

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
}
