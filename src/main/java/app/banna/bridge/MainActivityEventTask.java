/*
 * Runnable with two uses chosen by kind. Kind 0 casts target to the activity and payload to a
 * JSONObject, then sends the JSON text as "notificationReceived" on the event channel. Any other
 * kind treats target as a MethodResult wrapper and passes payload to its delegate's success.
 */
package app.banna.bridge;

import app.banna.mobile.MainActivity;
import channel.EventChannel;
import reply.MethodResult;

import org.json.JSONObject;

public final class MainActivityEventTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public MainActivityEventTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                JSONObject jSONObject = (JSONObject) this.payload;
                EventChannel eventChannel = mainActivity.eventChannel;
                if (eventChannel != null) {
                    eventChannel.invokeMethod("notificationReceived", jSONObject.toString(), null);
                }
                return;
            }
            default:
                ((MethodResult) ((MethodResult) this.target).delegate).success(this.payload);
                return;
        }
    }
}
