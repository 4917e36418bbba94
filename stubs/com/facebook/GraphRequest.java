// Stand-in for com.facebook.GraphRequest (Facebook SDK): a GET of a Graph API path with the token and
// parameters, sent over HTTP to graphUrl (settable, so tests and the start can point it at a local server);
// the callback runs on the main thread.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public class GraphRequest {
    /** Base URL of the Graph API. */
    public static volatile String graphUrl = "https://graph.facebook.com/";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        if (parameters != null) this.parameters = new Bundle(parameters);
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, callback);
    }

    public Bundle getParameters() { return parameters; }

    public void setParameters(Bundle parameters) { this.parameters = parameters; }

    public AccessToken getAccessToken() { return accessToken; }

    public String getGraphPath() { return graphPath; }

    public GraphResponse executeAndWait() {
        Uri.Builder uri = Uri.parse(graphUrl).buildUpon().appendEncodedPath(graphPath);
        for (String key : parameters.keySet()) uri.appendQueryParameter(key, String.valueOf(parameters.get(key)));
        if (accessToken != null) uri.appendQueryParameter("access_token", accessToken.getToken());
        uri.appendQueryParameter("format", "json");
        HttpURLConnection connection = null;
        try {
            // The app's host routing sends the graph host where it sends its other hosts.
            connection = (HttpURLConnection) new URL(com.dorderio.app.network.HostRouting.INSTANCE.route(uri.build().toString())).openConnection();
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                in.close();
            }
            String raw = body.toString(StandardCharsets.UTF_8.name());
            // A body that is not a JSON object, such as true, gives a null object here, while the
            // SDK wraps such a result in an object under FACEBOOK_NON_JSON_RESULT.
            JSONObject json = raw.trim().startsWith("{") ? new JSONObject(raw) : null;
            JSONObject err = json == null ? null : json.optJSONObject("error");
            FacebookRequestError error = err != null || status >= 400
                ? new FacebookRequestError(status, err == null ? -1 : err.optInt("code", -1), err == null ? raw : err.optString("message"))
                : null;
            return new GraphResponse(this, raw, error == null ? json : null, error);
        } catch (Exception e) {
            return new GraphResponse(this, null, null, new FacebookRequestError(-1, -1, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns nothing, unlike the SDK's executeAsync, which returns the GraphRequestAsyncTask that
     * runs the request; here each call starts a thread of its own.
     */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final GraphResponse response = executeAndWait();
            if (callback != null) main.post(() -> callback.onCompleted(response));
        }, "GraphRequest").start();
    }
}
