package app.tunnel2;

import com.briberio.client.MainActivity;

public final class TokenVerifier extends U0.g_2 implements a1.p_2 {
    public Object scope;
    public final MainActivity this$0;
    public final boolean $insecure;
    public final String $baseUrl;
    public final String $token;

    public TokenVerifier(MainActivity mainActivity, boolean insecure, String baseUrl, String token, S0.d completion) {
        super(completion);
        this.this$0 = mainActivity;
        this.$insecure = insecure;
        this.$baseUrl = baseUrl;
        this.$token = token;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        i1.s_2 coroutineScope = (i1.s_2) scope;
        return ((TokenVerifier) j((S0.d) completion, coroutineScope)).m(P0.i.a);
    }

    @Override
    public final S0.d j(S0.d completion, Object value) {
        TokenVerifier tokenVerifier = new TokenVerifier(this$0, $insecure, $baseUrl, $token, completion);
        tokenVerifier.scope = value;
        return tokenVerifier;
    }

    @Override
    public final Object m(Object $result) {
        y1.d.m0($result);
        i1.s_2 scope = (i1.s_2) this.scope;
        MainActivity mainActivity = this$0;
        String baseUrl = $baseUrl;
        String token = $token;
        // Holds the HTTP status code on success, or the wrapped failure.
        Object code;
        try {
            AppCompanion companion = App.Companion;
            // A separate client is built from these settings, so $insecure shapes only the client
            // used for this request.
            q1.q_2 newBuilder = ((q1.r_2) mainActivity.httpClient.a()).a();
            App.configureClient(newBuilder, $insecure);
            q1.r_2 client = new q1.r_2(newBuilder);
            f0.b_2 requestBuilder = new f0.b_2();
            requestBuilder.o(baseUrl.concat("/verify"));
            // The token is sent as a Bearer credential in the Authorization header.
            requestBuilder.i("Authorization", "Bearer " + token);
            requestBuilder.g();
            m.u_2 request = requestBuilder.a();
            q1.v_2 execute = new u1.j_2(client, request, false).e();
            int statusCode;
            try {
                // Only the status code is kept. A 401 or 500 still returns normally as an Integer,
                // and only thrown errors become the failure result.
                statusCode = execute.d;
            } catch (Throwable th) {
                y1.d.j(execute, th);
                // Rethrowing sends the error to the outer catch, which turns it into the returned
                // failure.
                throw th;
            }
            y1.d.j(execute, null);
            code = Integer.valueOf(statusCode);
        } catch (Throwable th) {
            code = y1.d.o(th);
        }
        return new P0.e_2(code);
    }
}
