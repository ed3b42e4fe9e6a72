package app.tunnel2;

import android.content.Context;
import app.net.NetworkUtils;
import com.briberio.client.BribeRioTileService;

/**
 * Refreshes access and loads the active profile for the quick settings tile.
 */
public final class TileStartJob extends U0.g_2 implements a1.p_2 {
    public Object scope;
    public final BribeRioTileService service;

    public TileStartJob(BribeRioTileService service, S0.d completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        i1.s_2 s = (i1.s_2) scope;
        return ((TileStartJob) j((S0.d) completion, s)).m(P0.i.a);
    }

    @Override
    public final S0.d j(S0.d completion, Object value) {
        TileStartJob job = new TileStartJob(service, completion);
        job.scope = value;
        return job;
    }

    @Override
    public final Object m(Object result) {
        BribeRioTileService service = this.service;
        y1.d.m0(result);
        i1.s_2 scope = (i1.s_2) this.scope;
        try {
            AccessGate gate = AccessGate.INSTANCE;
            Context applicationContext = service.getApplicationContext();
            gate.syncAccess(applicationContext);
        } catch (Throwable throwable) {
            y1.d.o(throwable);
        }
        Context applicationContext = service.getApplicationContext();
        return NetworkUtils.getActiveProfile(applicationContext);
    }
}
