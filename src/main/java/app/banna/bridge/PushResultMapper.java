/*
 * Callback that turns a push result into a task posted on the activity's handler, then returns
 * Unit. Kind 0 expects a JSONObject and posts a notificationReceived event; kind 1 expects a
 * string posted as stateChanged; any other kind expects a string posted as signal. The event
 * channel itself is used only later, when the posted task runs.
 */
package app.banna.bridge;

import app.banna.mobile.MainActivity;

import kotlin.Unit;

import org.json.JSONObject;

import java.util.function.Function;

public final class PushResultMapper implements Function<Object, Object> {
    public final int kind;
    public final MainActivity activity;

    public PushResultMapper(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object apply(Object object) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                JSONObject jSONObject = (JSONObject) object;
                mainActivity.handler.post(new MainActivityEventTask(0, mainActivity, jSONObject));
                return Unit.INSTANCE;
            }
            case 1: {
                String string = (String) object;
                mainActivity.handler.post(new ActivitySignalTask(mainActivity, string, 0));
                return Unit.INSTANCE;
            }
            default: {
                String string = (String) object;
                mainActivity.handler.post(new ActivitySignalTask(mainActivity, string, 1));
                return Unit.INSTANCE;
            }
        }
    }
}
