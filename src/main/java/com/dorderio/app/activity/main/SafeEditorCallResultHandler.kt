/*
 * A true result reruns the wrapped call, and false shows a failure toast lazily; a null result
 * makes the cast throw.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.toastLazy

class SafeEditorCallResultHandler(val outer: SafeEditorCallHandler) : (Any?) -> Unit {
    override fun invoke(it: Any?) {
        if (it as Boolean) {
            outer.call.performCall()
        } else {
            toastLazy(outer.activity, SafeEditorCallToastAction(this))
        }
    }
}
