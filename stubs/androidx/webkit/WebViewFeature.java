// Stand-in for androidx.webkit (WebViewFeature): says which WebViewCompat features this stand-in provides.
package androidx.webkit;

public class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String GET_WEB_VIEW_CLIENT = "GET_WEB_VIEW_CLIENT";

    public static boolean isFeatureSupported(String feature) {
        return DOCUMENT_START_SCRIPT.equals(feature) || GET_WEB_VIEW_CLIENT.equals(feature);
    }
}
