/*
 * Fetches access data for the activity and, when it arrives, refreshes the web page with settings,
 * tunnel state and that data. create makes a fresh task bound to a scope, and invoke builds one
 * that way and runs its body at once. The body calls AccessGate.syncAccess and turns any thrown
 * error into a Result failure. If the result is a non-null JSONObject, it pushes settings, pushes
 * the current VpnStats state, and posts the access JSON to the WebView.
 */
package app.tunnel2;

import com.briberio.client.MainActivity;

import app.ui.MainBinding;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

import org.json.JSONObject;

public final class ApplyConfigTask extends CoroutineTask implements Function2<Object, Object, Object> {
    public Object scope;
    public final MainActivity activity;

    public ApplyConfigTask(MainActivity activity, Continuation continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        ApplyConfigTask task = new ApplyConfigTask(this.activity, continuation);
        task.scope = value;
        return task;
    }

    @Override
    public final Object invoke(Object object, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) object;
        ApplyConfigTask task = (ApplyConfigTask) create(coroutineScope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        MainActivity mainActivity = this.activity;
        ResultKt.throwOnFailure(obj);
        CoroutineScope scope = (CoroutineScope) this.scope;
        Object synced;
        try {
            // Any throwable from the sync becomes a Result failure, so an error here never escapes
            // the task.
            synced = AccessGate.INSTANCE.syncAccess(mainActivity);
        } catch (Throwable th) {
            synced = ResultKt.createFailure(th);
        }
        // A failure and a null result both leave access null, and in that case nothing is sent to
        // the page.
        JSONObject access = (JSONObject) (synced instanceof Result.Failure ? null : synced);
        if (access != null) {
            MainActivity.postSettingsToWeb(mainActivity);
            // Renders the tunnel state as read from VpnStats at this moment, after postSettingsToWeb.
            MainActivity.pushState(mainActivity, (TunnelUiState) VpnStats.state.getValue());
            String json = access.toString();
            Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
            MainBinding binding = mainActivity.binding;
            // Without an initialized binding the task throws at this point, after settings and
            // state were already pushed.
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // The access JSON reaches the page on the WebView's thread through a dispatch task
            // tagged 8.
            JsDispatchTask event = new JsDispatchTask(mainActivity, json, 8);
            binding.webView.post(event);
        }
        return Unit.INSTANCE;
    }
}
