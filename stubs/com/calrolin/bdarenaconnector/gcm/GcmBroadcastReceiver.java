// Stand-in for the Arena SDK: the base class of the app's push receiver. No push server exists
// on this device, so pushes come only as broadcasts sent to the app's receiver.
package com.calrolin.bdarenaconnector.gcm;

import android.content.BroadcastReceiver;

public abstract class GcmBroadcastReceiver extends BroadcastReceiver {
}
