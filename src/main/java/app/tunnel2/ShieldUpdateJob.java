package app.tunnel2;

import com.briberio.client.MainActivity;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public final class ShieldUpdateJob extends U0.g_2 implements a1.p_2 {
    public final MainActivity activity;

    public ShieldUpdateJob(MainActivity activity, S0.d completion) {
        super(completion);
        this.activity = activity;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        i1.s_2 s = (i1.s_2) scope;
        ShieldUpdateJob job = (ShieldUpdateJob) j((S0.d) completion, s);
        P0.i unit = P0.i.a;
        job.m(unit);
        return unit;
    }

    @Override
    public final S0.d j(S0.d completion, Object value) {
        return new ShieldUpdateJob(activity, completion);
    }

    @Override
    public final Object m(Object result) {
        MainActivity activity = this.activity;
        y1.d.m0(result);
        List domainRules = AdBlockList.domainRules;
        AdBlockList.reloadFromFile(activity);
        int requestCode = MainActivity.requestCode;
        boolean tunnelRunning = activity.isTunnelRunning();
        TrustAllCertificates trustAll = TlsConfig.trustAllManager;
        q1.q_2 builder = new q1.q_2();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.a(6L, unit);
        builder.c(12L, unit);
        TlsConfig.configure(builder, tunnelRunning);
        q1.r_2 client = new q1.r_2(builder);
        app.tunnel2.Y0_2 pool = client.b;
        A.j_2 executorDispatcher = client.a;
        try
        {
            f0.b_2 builder3 = new f0.b_2();
            builder3.o("https://blocklist-host.example/shield-ads.txt");
            builder3.g();
            m.u_2 request = builder3.a();
            u1.j_2 call = new u1.j_2(client, request, false);
            q1.v_2 response = call.e();
            try {
                if (response.c()) {
                    q1.w_2 body = response.g;
                    String text = body != null ? body.h() : null;
                    if (text == null) {
                        text = "";
                    }
                    HashSet hosts = AdBlockList.parseHostList(text);
                    // lists with fewer than 100 hosts are ignored
                    if (hosts.size() >= 100) {
                        try {
                            File file = new File(activity.getFilesDir(), "shield-ads.txt");
                            y1.l_2.Z(file, text, h1.a_2.a);
                        } catch (Throwable throwable) {
                            y1.d.o(throwable);
                        }
                        AdBlockList.blockedHosts.set(hosts);
                    }
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } catch (Throwable throwable) {
                    y1.d.j(response, e);
                    throw throwable;
                }
            }
            y1.d.j(response, null);
        }
        catch (Exception e) {
            // a failed download keeps the current list
        }
        finally {
            ((ThreadPoolExecutor)executorDispatcher.c()).shutdown();
            pool.e();
        }
        activity.isTunnelRunning();
        AccessGate gate = AccessGate.INSTANCE;
        JSONObject object = gate.syncAccess(activity);
        if (object.optBoolean("ok", false) && b1.h_2.a(object.optString("status"), "approved") && object.optInt("profileCount", 0) > 0) {
            MainActivity.onAccessApproved(activity);
            Object value = ((k1.d) (k1.b_2) VpnStats.history.g).d();
            TunnelUiState state = (TunnelUiState) value;
            MainActivity.renderTunnelState(activity, state);
        }
        return P0.i.a;
    }
}
