/*
 * Exposes Android speech recognition to a WebView page: the page calls start, stop and cancel with
 * its own request id, and events come back through window.__androidSpeechEvent as JSON objects of
 * type ready, partial, final, error and end. Only one recognizer exists at a time, and the fields
 * requestId, recognizer, partialText and onDevice describe that single session; start, stop and
 * cancel move to the UI thread before touching them. Starting while another session is live aborts
 * the old one and delays the new start by 300 ms through a pending id. Results, errors, cancel and
 * releaseIfIdle close a session with an end event.
 */
package app.webbridge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SpeechBridge {
    private static final String TAG = "SpeechBridge";

    private final Activity activity;
    private final WebView webView;
    /**
     * Non-null only while a session is listening; listener callbacks compare against it to detect
     * that their recognizer has been replaced.
     */
    private SpeechRecognizer recognizer;
    /**
     * Id of the latest started session, with null stored as "" so that isCurrentRequest matches a
     * null id sent by the page.
     */
    private String requestId;
    /**
     * Latest non-empty partial transcript, used as the final text when the recognizer returns
     * none.
     */
    private String partialText = "";
    private String language;
    /**
     * Set only while a delayed start is waiting; ending it emits end for that id without a
     * recognizer ever having been created.
     */
    private String pendingRequestId;
    /**
     * Chosen on each start by needsOnDevice, and set back to false by the fallback in onError.
     */
    private boolean onDevice;
    /**
     * Static, so all bridge instances share the main-thread handler used for delayed starts.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SpeechBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Several platform codes collapse into one page code, e.g. ERROR_NETWORK_TIMEOUT and
     * ERROR_SERVER both give "network"; any code not listed, including ERROR_CLIENT, becomes
     * "unavailable".
     */
    private static String mapError(int code) {
        switch (code) {
            case SpeechRecognizer.ERROR_NO_MATCH: return "no-speech";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "no-speech";
            case SpeechRecognizer.ERROR_NETWORK: return "network";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "network";
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS: return "network";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED: return "network";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "not-allowed";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: return "language-not-supported";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "language-not-supported";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "busy";
            case SpeechRecognizer.ERROR_SERVER: return "network";
            default: return "unavailable";
        }
    }

    private static String extractBestResult(Bundle results) {
        if (results == null) return null;
        // Only the first hypothesis is used, which matches EXTRA_MAX_RESULTS of 1 in
        // startRecognition; a missing or empty list yields null.
        ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (data == null || data.isEmpty()) return null;
        return data.get(0);
    }

    private boolean isOnDeviceAvailable() {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * On-device recognition is only a fallback: when default recognition is available it wins, and
     * if that availability check throws, the on-device check decides.
     */
    private boolean needsOnDevice() {
        try {
            if (SpeechRecognizer.isRecognitionAvailable(activity)) return false;
        } catch (Exception e) {
            Log.w(TAG, "isRecognitionAvailable failed", e);
        }
        return isOnDeviceAvailable();
    }

    /**
     * Adds a region to a bare language code from the device locale list, e.g. "en" with en_GB in
     * the list gives "en-GB", while "pt_BR" simply becomes "pt-BR". If no locale matches, the bare
     * code comes back unchanged, and blank input gives an empty string.
     */
    private String resolveRegionalTag(String tag) {
        if (tag == null) return null;
        String normalized = tag.trim().replace('_', '-');
        if (normalized.isEmpty()) return normalized;
        if (normalized.contains("-")) return normalized;
        try {
            LocaleList localeList = this.activity.getResources().getConfiguration().getLocales();
            for (int i = 0; i < localeList.size(); i++) {
                Locale candidate = localeList.get(i);
                if (candidate.getLanguage().equalsIgnoreCase(normalized) && !candidate.getCountry().isEmpty()) {
                    return candidate.getLanguage() + "-" + candidate.getCountry();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "regionalTag failed", e);
        }
        return normalized;
    }

    private boolean isCurrentRequest(String requestId) {
        // A null argument is compared as "", the same mapping start applies when storing the id.
        return this.requestId != null && this.requestId.equals(requestId == null ? "" : requestId);
    }

    /**
     * The text and code keys are left out when null; the script is built on the calling thread and
     * only its evaluation is posted to the UI thread.
     */
    private void sendEvent(final String requestId, String type, String text, String code) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            if (text != null) event.put("text", text);
            if (code != null) event.put("code", code);
            final String js = "window.__androidSpeechEvent && window.__androidSpeechEvent(" +
                    JSONObject.quote(requestId == null ? "" : requestId) + "," + event.toString() + ")";
            runOnUi(new Runnable() { public void run() {
                try {
                    webView.evaluateJavascript(js, null);
                } catch (Exception e) {
                    Log.e(TAG, "evaluateJavascript failed", e);
                }
            }});
        } catch (Exception e) {
            Log.e(TAG, "emit failed", e);
        }
    }

    private void reportError(String id, String code) {
        sendEvent(id, "error", null, code);
        completeRequest(id);
    }

    private boolean endPending() {
        if (pendingRequestId == null) return false;
        String pending = pendingRequestId;
        pendingRequestId = null;
        sendEvent(pending, "end", null, null);
        return true;
    }

    /**
     * Always emits end, but releases the recognizer only when the id is still the current session,
     * so a late completion for an old id cannot tear down a newer session.
     */
    private void completeRequest(String requestId) {
        if (isCurrentRequest(requestId)) {
            releaseRecognizer();
        }
        sendEvent(requestId, "end", null, null);
    }

    private void startRecognition() {
        if (onDevice) {
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
        } else {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        }
        final String id = requestId;
        // Captured so the listener can tell when the recognizer field has since been replaced or
        // released, and then ignore callbacks from this older instance.
        final SpeechRecognizer current = recognizer;
        recognizer.setRecognitionListener(new RecognitionListener() {
            private boolean isStale() {
                return recognizer != current;
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
                if (isStale()) return;
                sendEvent(id, "ready", null, null);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                if (isStale()) return;
                String text = extractBestResult(partialResults);
                if (text != null && !text.isEmpty()) {
                    partialText = text;
                    sendEvent(id, "partial", text, null);
                }
            }

            @Override
            public void onResults(Bundle results) {
                if (isStale()) return;
                String text = extractBestResult(results);
                // When the final hypothesis is missing or empty, the last partial text is sent
                // instead, which may itself be empty.
                sendEvent(id, "final", text == null || text.isEmpty() ? partialText : text, null);
                completeRequest(id);
            }

            @Override
            public void onError(int error) {
                if (isStale()) return;
                // When the on-device recognizer rejects the language or fails with a client error,
                // the session is retried with the default recognizer. onDevice is cleared first,
                // so the retry cannot loop, and if the restart throws, control falls through to
                // normal error reporting.
                if (onDevice && (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE || error == SpeechRecognizer.ERROR_CLIENT) && isCurrentRequest(id)) {
                    onDevice = false;
                    releaseRecognizer();
                    try {
                        startRecognition();
                        return;
                    } catch (Exception e) {
                        Log.w(TAG, "fallback to default recognizer failed", e);
                    }
                }
                // A no-match after partial text was heard is reported as a final result with that
                // text instead of as an error.
                if (error == SpeechRecognizer.ERROR_NO_MATCH && !partialText.isEmpty()) {
                    sendEvent(id, "final", partialText, null);
                    completeRequest(id);
                    return;
                }
                reportError(id, mapError(error));
            }
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onEvent(int eventType, Bundle params) {}
        });

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        // A blank language leaves the EXTRA_LANGUAGE extra off the intent.
        if (language != null && !language.trim().isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.trim());
        }
        recognizer.startListening(intent);
    }

    private void runOnUi(Runnable r) {
        try {
            if (this.activity != null) this.activity.runOnUiThread(r);
        } catch (Exception e) {
            Log.e(TAG, "runOnUiThread failed", e);
        }
    }

    /**
     * Ends a waiting delayed start without creating a recognizer; otherwise it tears down the live
     * recognizer and emits end for its id. It does nothing when neither exists and, unlike start,
     * is not itself posted to the UI thread.
     */
    public void releaseIfIdle() {
        if (endPending()) return;
        if (recognizer == null) return;
        final String id = requestId;
        releaseRecognizer();
        sendEvent(id, "end", null, null);
    }

    /**
     * The field is nulled even when cancel or destroy throws, so a half-released instance is never
     * reused.
     */
    public void releaseRecognizer() {
        try {
            if (recognizer != null) {
                recognizer.cancel();
                recognizer.destroy();
            }
        } catch (Exception e) {
            Log.w(TAG, "release failed", e);
        }
        recognizer = null;
    }

    @JavascriptInterface
    public boolean available() {
        try {
            if (SpeechRecognizer.isRecognitionAvailable(activity)) return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return SpeechRecognizer.isOnDeviceRecognitionAvailable(activity);
            }
            return false;
        } catch (Exception e) {
            Log.w(TAG, "available() failed", e);
            return false;
        }
    }

    @JavascriptInterface
    public void start(final String requestId, final String language) {
        runOnUi(new Runnable() { public void run() {
        try {
            // Read before endPending clears pendingRequestId, so replacing either a live
            // recognizer or a waiting delayed start takes the delayed path.
            boolean wasActive = recognizer != null || pendingRequestId != null;
            endPending();
            if (recognizer != null) {
                final String prevId = SpeechBridge.this.requestId;
                releaseRecognizer();
                // The replaced session receives aborted and then end, under its own id.
                sendEvent(prevId, "error", null, "aborted");
                sendEvent(prevId, "end", null, null);
            }
            SpeechBridge.this.requestId = requestId == null ? "" : requestId;
            SpeechBridge.this.language = resolveRegionalTag(language);
            partialText = "";
            // Checked after the new id is stored, so not-allowed and its end event go to the new
            // request.
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                reportError(SpeechBridge.this.requestId, "not-allowed");
                return;
            }
            onDevice = needsOnDevice();
            if (!wasActive) {
                startRecognition();
                return;
            }
            // A previous session was active: start the new one after a short delay.
            final String expectedId = SpeechBridge.this.requestId;
            pendingRequestId = expectedId;
            // After 300 ms this runs only if this start is still the pending one and no recognizer
            // was created meanwhile; a later start, stop or cancel changes or clears
            // pendingRequestId and so cancels it.
            mainHandler.postDelayed(new Runnable() { public void run() {
                if (!expectedId.equals(pendingRequestId)) return;
                if (recognizer != null) return;
                pendingRequestId = null;
                try {
                    startRecognition();
                } catch (Exception e) {
                    Log.e(TAG, "delayed start failed", e);
                    reportError(expectedId, "unavailable");
                }
            }}, 300);
        } catch (Exception e) {
            Log.e(TAG, "start failed", e);
            // Uses the raw page id, which sendEvent turns into "" when null.
            reportError(requestId, "unavailable");
        }
    }}); }

    @JavascriptInterface
    public void stop(final String requestId) {
        runOnUi(new Runnable() { public void run() {
        try {
            // Calls for ids other than the current session are ignored.
            if (!isCurrentRequest(requestId)) return;
            // Stopping during a delayed start just ends it, since no recognizer exists yet.
            if (endPending()) return;
            if (recognizer != null) {
                // stopListening lets the recognizer deliver results through onResults or onError,
                // which then close the session.
                recognizer.stopListening();
            }
        } catch (Exception e) {
            Log.w(TAG, "stop failed", e);
        }
    }}); }

    @JavascriptInterface
    public void cancel(final String requestId) {
        runOnUi(new Runnable() { public void run() {
            if (!isCurrentRequest(requestId)) return;
            if (endPending()) return;
            // Unlike stop, this discards the recognizer without results and emits only end, with
            // no error event.
            if (recognizer != null) {
                final String id = SpeechBridge.this.requestId;
                releaseRecognizer();
                sendEvent(id, "end", null, null);
            }
    }}); }
}
