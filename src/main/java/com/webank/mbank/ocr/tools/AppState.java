/*
 * Keeps four process-wide boolean flags in one lazily created singleton; all start false and
 * change only through their setters.
 */
package com.webank.mbank.ocr.tools;

public class AppState {

    private boolean ready;

    private boolean paused;

    private boolean debug;

    private boolean enabled;

    private AppState() {
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates exactly one instance without explicit locking.
     */
    private static class InstanceHolder {
        private final static AppState instance = new AppState();
    }

    public static AppState getInstance() {
        return InstanceHolder.instance;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isReady() {
        return ready;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
