/*
 * Persists a list of push channel names as a JSON array string in its own private preferences file
 * and subscribes to each of them through the shared connector. subscribeToPushNotificationChannel
 * only records the name locally; the connector subscription happens when toggleChannels later
 * walks the stored list.
 */
package com.valvirex.musicology.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrolin.bdarenaconnector.BDArenaConnector;

import java.util.ArrayList;

import org.json.JSONArray;

public class PushNotificationsManager {
	
	private static final String FILENAME = "musicology_push_notifications";

	public static void toggleChannels(Context _context) {
		ArrayList<String> channels = PushNotificationsManager.getPushNotificationsChannels(_context);
		for(String channel: channels) {
			BDArenaConnector.getInstance().getPushConnector().subscribeToChannel(channel);
		}
	}
	
	/**
	 * Returns an empty list when the key is missing, empty or not valid JSON, since parse errors
	 * are swallowed; empty names inside the array are skipped.
	 */
	private static ArrayList<String> getPushNotificationsChannels(Context _context) {
		
		SharedPreferences settings = _context.getSharedPreferences(PushNotificationsManager.FILENAME, Context.MODE_PRIVATE);
		ArrayList<String> channelsArray = new ArrayList<String>();
		String channelsString = settings.getString("channels", "");
		if(!channelsString.isEmpty()) {
			try {
				JSONArray jsonChannels= new JSONArray(channelsString);
				if(jsonChannels != null) {
					for(int i = 0; i < jsonChannels.length(); i++) {
						String channelNameString = jsonChannels.getString(i);
						if(!channelNameString.isEmpty()) {
							channelsArray.add(channelNameString);
						}
					}
				}
			}
			catch(Exception ex) {
				
			}
		}
		
		return channelsArray;
	}
	
	public static void subscribeToPushNotificationChannel(Context _context, String _channelName) {
		SharedPreferences settings = _context.getSharedPreferences(PushNotificationsManager.FILENAME, Context.MODE_PRIVATE);

		boolean found = false;

		ArrayList<String> channels = PushNotificationsManager.getPushNotificationsChannels(_context);
		JSONArray jsonChannels = new JSONArray();
		// Copies the stored names, in their stored order, into a fresh array and notes whether the
		// new name is already among them.
		for(String channel: channels) {
			if(channel.equals(_channelName)) {
				found = true;
			}
			jsonChannels.put(channel);
		}
		// Appends only when absent: stored ["a","b"] plus "b" stays unchanged, while plus "c"
		// gives ["a","b","c"].
		if(!found) {
			jsonChannels.put(_channelName);
		}
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("channels", jsonChannels.toString());
		editor.commit();
	}

}
