// Stand-in for the Arena SDK settings: the sandbox flag given at initialization and the ad log
// switch.
package com.calrolin.bdarenaconnector.core;

public class BDArenaSettings {

    private static boolean runInSandbox;

    public static boolean isRunInSandbox() {
        return runInSandbox;
    }

    public static void setRunInSandbox(boolean sandbox) {
        runInSandbox = sandbox;
    }

    /**
     * The ad connector's messages always go to the log here.
     */
    public static boolean isEnabledArenaAdvConsoleLog() {
        return true;
    }
}
