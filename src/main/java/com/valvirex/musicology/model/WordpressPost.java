package com.valvirex.musicology.model;

import com.valvirex.musicology.model.parent.MusicologyObject;
import com.valvirex.musicology.ws.WSConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A blog post as the WordPress REST posts list returns it. Title and excerpt keep their rendered
 * HTML. The thumbnail takes two steps: imgRequestUrl is the post's featured-media endpoint, and the
 * image URL read from that answer is stored later through setImgUrl. A post without featured media
 * has both null.
 */
public class WordpressPost extends MusicologyObject
{
	private int id;
	private String date;
	private String link;
	private String title;
	private String excerpt;
	private int featuredMedia;
	private String imgRequestUrl;
	private String imgUrl;

	public WordpressPost(JSONObject jsonObject)
	{
		this.id = jsonObject.optInt("id");
		this.date = jsonObject.optString("date", null);
		this.link = jsonObject.optString("link", null);
		this.title = readRendered(jsonObject, "title");
		this.excerpt = readRendered(jsonObject, "excerpt");
		this.featuredMedia = jsonObject.optInt("featured_media");

		// The media endpoint comes from _links["wp:featuredmedia"][0].href; when the links are
		// left out, it is built from the media id.
		JSONObject links = jsonObject.optJSONObject("_links");
		JSONArray mediaLinks = links != null ? links.optJSONArray("wp:featuredmedia") : null;
		JSONObject mediaLink = mediaLinks != null ? mediaLinks.optJSONObject(0) : null;
		if (mediaLink != null && !mediaLink.optString("href").isEmpty())
			this.imgRequestUrl = mediaLink.optString("href");
		else if (featuredMedia > 0)
			this.imgRequestUrl = WSConfig.WP_URL + "media/" + featuredMedia;
	}

	/**
	 * title and excerpt are objects holding the HTML under "rendered"; an absent one reads as
	 * empty text.
	 */
	private static String readRendered(JSONObject jsonObject, String name)
	{
		JSONObject field = jsonObject.optJSONObject(name);
		return field != null ? field.optString("rendered", "") : "";
	}

	public int getId()
	{
		return id;
	}

	public String getDate()
	{
		return date;
	}

	public String getLink()
	{
		return link;
	}

	public String getTitle()
	{
		return title;
	}

	public String getExcerpt()
	{
		return excerpt;
	}

	public int getFeaturedMedia()
	{
		return featuredMedia;
	}

	public String getImgRequestUrl()
	{
		return imgRequestUrl;
	}

	public String getImgUrl()
	{
		return imgUrl;
	}

	public void setImgUrl(String imgUrl)
	{
		this.imgUrl = imgUrl;
	}
}
