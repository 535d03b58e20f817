package com.valvirex.musicology;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.common.FragmentsManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import site.SiteServer;

/**
 * Base of the tests: one site replacement per test JVM, set as WSConfig's site before the app
 * reads it, and the app's process-wide state cleared as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final SiteServer SITE;

    static {
        try {
            SITE = SiteServer.start(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("musicology.site_url", SITE.getUrl());
    }

    @Before
    public void newProcess() throws Exception {
        Field instance = FragmentsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity.isChatFrameOpened = false;
        MainActivity.arenaAuthInProgress = true;
    }

    /** Starts the launcher as the system does and lets the main looper settle. */
    protected static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (web requests answer on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
