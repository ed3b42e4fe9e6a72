package app.tunnel2;

import android.webkit.WebView;

import com.briberio.client.MainActivity;

import databinding.MainBinding;

import org.json.JSONObject;

/**
 * Syncs access for the activity. Only when that yields a JSONObject does it refresh the UI and
 * post the access JSON to the web view.
 */
public final class ApplyConfigTask extends U0.g_2 implements a1.p_2 {
    public Object scope;
    public final MainActivity activity;

    public ApplyConfigTask(MainActivity activity, S0.d continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final S0.d j(S0.d continuation, Object value) {
        ApplyConfigTask task = new ApplyConfigTask(this.activity, continuation);
        task.scope = value;
        return task;
    }

    @Override
    public final Object e(Object object, Object object2) {
        i1.s_2 value = (i1.s_2) object;
        ApplyConfigTask task = (ApplyConfigTask) j((S0.d) object2, value);
        P0.i unit = P0.i.a;
        task.m(unit);
        return unit;
    }

    @Override
    public final Object m(Object obj) {
        MainActivity mainActivity = this.activity;
        y1.d.m0(obj);
        i1.s_2 scope = (i1.s_2) this.scope;
        Object synced;
        try {
            // Any exception from syncAccess is caught and treated like a null result. Nothing
            // after it runs and no event is posted.
            synced = AccessGate.INSTANCE.syncAccess(mainActivity);
        } catch (Throwable th) {
            synced = y1.d.o(th);
        }
        JSONObject access = (JSONObject) (synced instanceof P0.d ? null : synced);
        if (access != null) {
            MainActivity.onAccessSynced(mainActivity);
            // Renders the tunnel state as read from AppState at this moment, after onAccessSynced.
            MainActivity.renderTunnelState(mainActivity, (TunnelUiState) ((k1.d) (k1.b_2) AppState.INSTANCE.state).d());
            String json = access.toString();
            b1.h_2.d(json, "toString(...)");
            MainBinding binding = mainActivity.binding;
            if (binding == null) {
                b1.h_2.h("binding");
                throw null;
            }
            JsDispatchTask event = new JsDispatchTask(mainActivity, json, 8);
            ((WebView) binding.webView).post(event);
        }
        return P0.i.a;
    }
}
