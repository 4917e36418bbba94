package web

import android.webkit.WebView

/*
 * Calls from the native editor screen into the web editor page (its `AppBridge` object).
 * Each call is one script evaluated in the page.
 */

/** Quotes a parameter for a script unless it is already a quoted list (`'a','b'`) or JSON. */
private fun scriptParam(param: String): String =
    if (param.startsWith("'") || param.startsWith("{") || param.startsWith("[")) param
    else "'" + param.replace("\\", "\\\\").replace("'", "\\'") + "'"

/** Runs [js] in the page. */
fun WebView.evaluateScript(js: String) = evaluateJavascript(js, null)

/** `AppBridge.editor.call('action'[, param])`. */
fun WebView.callEditor(action: String, param: String? = null) =
    evaluateScript("AppBridge.editor.call('$action'" + (param?.let { ", " + scriptParam(it) } ?: "") + ")")

/** Like [callEditor] with a JSON object literal as parameter. */
fun WebView.callEditorWithJson(action: String, json: String) = evaluateScript("AppBridge.editor.call('$action', $json)")

/** Loads the editor page. */
fun WebView.loadWebUrl(url: String) = loadUrl(url)

/**
 * Asks the editor for its `history` value [key] and hands the answer (a number as text) to [callback];
 * [onFailure] runs when the page gives no answer.
 */
fun WebView.compareHistory(history: String, key: String, onFailure: () -> Unit, callback: (String) -> Unit) =
    evaluateJavascript("AppBridge.editor.get('$history', '$key')") { result ->
        if (result == null || result == "null") onFailure() else callback(result.trim('"'))
    }
