/*
 * Coroutine body for the quick settings tile. It first syncs access through AccessGate and
 * swallows any failure, then returns the active profile from NetworkUtils using the application
 * context. invoke builds a fresh job and returns invokeSuspend's result directly, so the caller
 * gets the profile rather than Unit.
 */
package app.tunnel2;

import android.content.Context;
import app.net.NetworkUtils;
import com.briberio.client.BribeRioTileService;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Refreshes access and loads the active profile for the quick settings tile.
 */
public final class TileStartJob extends CoroutineTask implements Function2<Object, Object, Object> {
    public Object scope;
    public final BribeRioTileService service;

    public TileStartJob(BribeRioTileService service, Continuation completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope s = (CoroutineScope) scope;
        return ((TileStartJob) create(s, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        TileStartJob job = new TileStartJob(service, completion);
        // The scope is stored on the new job so invokeSuspend can read it.
        job.scope = value;
        return job;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        BribeRioTileService service = this.service;
        // A failed result passed in is rethrown before the access sync.
        ResultKt.throwOnFailure(result);
        CoroutineScope scope = (CoroutineScope) this.scope;
        try {
            AccessGate gate = AccessGate.INSTANCE;
            Context applicationContext = service.getApplicationContext();
            gate.syncAccess(applicationContext);
        } catch (Throwable throwable) {
            // A failed access sync does not stop the profile from loading below.
            ResultKt.createFailure(throwable);
        }
        Context applicationContext = service.getApplicationContext();
        return NetworkUtils.getActiveProfile(applicationContext);
    }
}
