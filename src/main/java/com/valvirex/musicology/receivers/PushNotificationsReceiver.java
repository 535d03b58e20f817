package com.valvirex.musicology.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.gcm.GcmBroadcastReceiver;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.model.PushNotificationLink;
import com.valvirex.musicology.model.parent.PushNotification;

/**
 * Intercepts the sent intent to have access to the push notification identifier. See:
 * <p>
 * {@link com.calrolin.bdarenaconnector.gcm.GcmBroadcastReceiver}
 */
public class PushNotificationsReceiver extends GcmBroadcastReceiver {

    /**
     * Catches the broadcast intent containing the push notification. It triggers the main
     * activity with an extra with the received push notification data that could change the
     * data loading flow for the activity.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // retrieve identifier and call feedback service (reports push opening)
        String identifier = intent.getStringExtra("arena_push_identifier");
        BDArenaPush.feedbackServicePushOpened(context, identifier);

        // getExtras can return null; type then stays empty and no notification extra is attached.
        Bundle extras = intent.getExtras();
        String type = "";
        if(extras != null){
            type = extras.getString("type", "");
        }
        Intent i = new Intent(context, MainActivity.class);

        // type is only "link" when extras was non-null, so reading extras again here cannot hit a
        // null bundle.
        if(type.equals("link")){
            String url = extras.getString("url", "");
            // An empty url attaches nothing, so MainActivity starts as if no push had arrived.
            if(!url.isEmpty()){
                PushNotificationLink pushNotification = new PushNotificationLink();
                pushNotification.setType(type);
                pushNotification.setUrl(url);
                i.putExtra("push_notification",pushNotification);
            }
        }else if(type.equals("update")){
            // An "update" push also uses PushNotificationLink, but carries only the type and no
            // url.
            PushNotification pushNotification = new PushNotificationLink();
            pushNotification.setType(type);
            i.putExtra("push_notification",pushNotification);
        }
        // NEW_TASK is needed because a receiver's context has no activity task; CLEAR_TOP closes
        // activities above an existing MainActivity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

}
