package com.valvirex.musicology.model;

import com.valvirex.musicology.model.parent.MusicologyObject;

import org.json.JSONObject;

/**
 * Totals of practice sessions for one stats type. A row of the stats service covers one day;
 * missing or unreadable numbers read 0, and a missing date reads null.
 */
public class Stats extends MusicologyObject
{
	private String date;
	private int sessions;
	private int skips;
	private int hits;
	private int errors;

	/**
	 * One row of the stats service's answer, e.g.
	 * {"date":"2026-12-17","sessions":1,"skips":0,"hits":10,"errors":2}.
	 */
	public Stats(JSONObject jsonObject)
	{
		this.date = jsonObject.isNull("date") ? null : jsonObject.optString("date", null);
		this.sessions = jsonObject.optInt("sessions");
		this.skips = jsonObject.optInt("skips");
		this.hits = jsonObject.optInt("hits");
		this.errors = jsonObject.optInt("errors");
	}

	/**
	 * The result of a single finished session, as it is uploaded; it counts as one session and
	 * carries no date (the service dates it).
	 */
	public Stats(int skips, int hits, int errors)
	{
		this.sessions = 1;
		this.skips = skips;
		this.hits = hits;
		this.errors = errors;
	}

	public String getDate()
	{
		return date;
	}

	public int getSessions()
	{
		return sessions;
	}

	public int getSkips()
	{
		return skips;
	}

	public int getHits()
	{
		return hits;
	}

	public int getErrors()
	{
		return errors;
	}
}
