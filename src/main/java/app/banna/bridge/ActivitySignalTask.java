/*
 * Sends a string to the activity's event channel as a "stateChanged" call for kind 0, or as a
 * "signal" call for any other kind; PushResultMapper creates these tasks and posts them.
 */
package app.banna.bridge;

import app.banna.mobile.MainActivity;
import channel.EventChannel;

public final class ActivitySignalTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public ActivitySignalTask(MainActivity mainActivity, String text, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The channel is read when the task runs, so if it is null at that moment the
                // message is dropped silently.
                EventChannel eventChannel = this.activity.eventChannel;
                if (eventChannel != null) {
                    eventChannel.invokeMethod("stateChanged", this.text, null);
                }
                return;
            }
            default: {
                EventChannel eventChannel = this.activity.eventChannel;
                if (eventChannel != null) {
                    eventChannel.invokeMethod("signal", this.text, null);
                }
                return;
            }
        }
    }
}
