/*
 * Stand-in for the server's profile unlock endpoint:
 *   POST /api/profiles/unlock {profileId, password}: when the configuration file's "unlock" object
 *        holds that profile ({"unlock": {"<id>": {"password", "serverUrl", "token"}}}) and the
 *        password matches, answers {"ok":true,"profile":{"serverUrl","token"}}; a wrong password is
 *        401 and an unknown profile 404.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public final class ProfileUnlockHandler implements StandInServer.Handler {
    private final StandInServer server;

    public ProfileUnlockHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public MockResponse handle(RecordedRequest request) throws Exception {
        JSONObject in = new JSONObject(request.getBody().readUtf8());
        JSONObject config = server.configFile != null && server.configFile.isFile()
            ? new JSONObject(new String(Files.readAllBytes(server.configFile.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        JSONObject unlock = config.optJSONObject("unlock");
        JSONObject profile = unlock != null ? unlock.optJSONObject(in.optString("profileId")) : null;
        if (profile == null) return StandInServer.json(404, "{\"ok\":false,\"error\":\"Profil bulunamadı.\"}");
        if (!profile.optString("password").equals(in.optString("password"))) {
            return StandInServer.json(401, "{\"ok\":false,\"error\":\"Sunucu şifresi hatalı.\"}");
        }
        JSONObject out = new JSONObject().put("serverUrl", profile.optString("serverUrl")).put("token", profile.optString("token"));
        return StandInServer.json(200, new JSONObject().put("ok", true).put("profile", out).toString());
    }
}
