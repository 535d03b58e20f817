// Stand-in for the Arena SDK core: keeps the app key, the local player (a guest at start, a
// registered local profile once the console is opened) and the events observers, on this device
// alone, and delivers every callback on the main thread.
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BDArenaConnectorCore {

    /**
     * One callback, delivered to each observer.
     */
    public interface Event {
        void deliverTo(BDArenaConnectorAdapter observer);
    }

    /**
     * The local player keeps this id from guest to registered.
     */
    private static final int LOCAL_PLAYER_AUID = 1;

    private static BDArenaConnectorCore instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDArenaConnectorAdapter> observers = new CopyOnWriteArrayList<>();

    private Context context;
    private String appKey;
    private String accessToken;
    private BDArenaPlayerData localPlayerData;
    private boolean localPlayerRegistered;
    private BDArenaError authenticationError;

    public static synchronized BDArenaConnectorCore getInstance() {
        if (instance == null) {
            instance = new BDArenaConnectorCore();
        }
        return instance;
    }

    /**
     * Starts afresh with the app key; the guest sign-in completes on the main thread. Without a
     * key the sign-in fails.
     */
    public static synchronized void initialize(Context context, String appKey) {
        instance = new BDArenaConnectorCore();
        instance.context = context.getApplicationContext();
        instance.appKey = appKey;
        instance.mainHandler.post(instance::authenticateGuest);
    }

    /**
     * An error of this stand-in, with its description.
     */
    public static BDArenaError error(int code, String description) {
        BDArenaError error = new BDArenaError("ArenaErrorDomain", code);
        error.addParam("description", description);
        return error;
    }

    private void authenticateGuest() {
        if (localPlayerData != null) {
            // The console signed the player in first.
            return;
        }
        if (appKey == null || appKey.isEmpty()) {
            authenticationError = error(400, "No app key");
            notifyObservers(observer -> observer.onLocalPlayerAuthenticationFailed(authenticationError));
            return;
        }
        accessToken = UUID.randomUUID().toString();
        localPlayerData = new BDArenaPlayerData(LOCAL_PLAYER_AUID, "Guest", "", 0, "");
        notifyObservers(observer -> observer.onLocalPlayerAuthenticated(localPlayerData));
    }

    /**
     * Signs the local player in with a registered local profile (no avatar) and reports it as an
     * authentication; a player already registered stays as it is.
     */
    public void registerLocalPlayer(String nickname, int age, String gender) {
        if (localPlayerRegistered) {
            return;
        }
        if (accessToken == null) {
            accessToken = UUID.randomUUID().toString();
        }
        localPlayerData = new BDArenaPlayerData(LOCAL_PLAYER_AUID, nickname, "", age, gender);
        localPlayerRegistered = true;
        authenticationError = null;
        notifyObservers(observer -> observer.onLocalPlayerAuthenticated(localPlayerData));
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public BDArenaPlayerData getLocalPlayerData() {
        return localPlayerData;
    }

    public boolean isLocalPlayerAuthenticated() {
        return localPlayerData != null;
    }

    public boolean isLocalPlayerRegistered() {
        return localPlayerRegistered;
    }

    /**
     * An observer that comes after the sign-in ended hears its result too, on the main thread.
     */
    public void registerEventsObserver(BDArenaConnectorAdapter observer) {
        if (observer == null || observers.contains(observer)) {
            return;
        }
        observers.add(observer);
        if (localPlayerData != null || authenticationError != null) {
            BDArenaPlayerData player = localPlayerData;
            BDArenaError error = authenticationError;
            runOnMainThread(() -> {
                if (observers.contains(observer)) {
                    if (player != null) {
                        observer.onLocalPlayerAuthenticated(player);
                    } else {
                        observer.onLocalPlayerAuthenticationFailed(error);
                    }
                }
            });
        }
    }

    public void unregisterEventsObserver(BDArenaConnectorAdapter observer) {
        observers.remove(observer);
    }

    /**
     * Delivers the event on the main thread to the observers registered at that moment.
     */
    public void notifyObservers(Event event) {
        runOnMainThread(() -> {
            for (BDArenaConnectorAdapter observer : observers) {
                event.deliverTo(observer);
            }
        });
    }

    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Opens an ad's landing page in the browser.
     */
    public void showAdvAcitivty(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
