package app.tunnel2;

import com.briberio.client.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The body of verifyToken: GET baseUrl/verify with the token, giving the HTTP status or the failure. */
public final class TokenVerifier extends CoroutineTask implements Function2<Object, Object, Object> {
    public Object scope;
    public final MainActivity mainActivity;
    public final boolean insecure;
    public final String baseUrl;
    public final String token;

    public TokenVerifier(MainActivity mainActivity, boolean insecure, String baseUrl, String token, Continuation completion) {
        super(completion);
        this.mainActivity = mainActivity;
        this.insecure = insecure;
        this.baseUrl = baseUrl;
        this.token = token;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        return ((TokenVerifier) create(coroutineScope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        TokenVerifier tokenVerifier = new TokenVerifier(mainActivity, insecure, baseUrl, token, completion);
        tokenVerifier.scope = value;
        return tokenVerifier;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultKt.throwOnFailure($result);
        CoroutineScope scope = (CoroutineScope) this.scope;
        // Holds the HTTP status code on success, or the wrapped failure.
        Object code;
        try {
            // A separate client is built from these settings, so insecure shapes only the client
            // used for this request.
            OkHttpClient.Builder newBuilder = ((OkHttpClient) mainActivity.httpClient.getValue()).newBuilder();
            TlsConfig.configure(newBuilder, insecure);
            OkHttpClient client = newBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(baseUrl.concat("/verify"));
            // The token is sent as a Bearer credential in the Authorization header.
            requestBuilder.header("Authorization", "Bearer " + token);
            requestBuilder.get();
            Request request = requestBuilder.build();
            Response execute = client.newCall(request).execute();
            int statusCode;
            try {
                // Only the status code is kept. A 401 or 500 still returns normally as an Integer,
                // and only thrown errors become the failure result.
                statusCode = execute.code();
            } catch (Throwable th) {
                CloseableKt.closeFinally(execute, th);
                // Rethrowing sends the error to the outer catch, which turns it into the returned
                // failure.
                throw th;
            }
            CloseableKt.closeFinally(execute, null);
            code = Integer.valueOf(statusCode);
        } catch (Throwable th) {
            code = ResultKt.createFailure(th);
        }
        // The status code, or the failure: the value a kotlin.Result holds.
        return code;
    }

    /** verifyToken: runs the body and gives its status code, throwing the failure it caught. */
    public static int verifyToken(MainActivity mainActivity, boolean insecure, String baseUrl, String token) {
        Object code = new TokenVerifier(mainActivity, insecure, baseUrl, token, null).invokeSuspend(Unit.INSTANCE);
        throwOnFailure(code);
        return (Integer) code;
    }

    /** Throws the failure a coroutine body caught (a kotlin.Result's failure value); a value passes. */
    public static void throwOnFailure(Object outcome) {
        ResultKt.throwOnFailure(outcome);
    }
}
