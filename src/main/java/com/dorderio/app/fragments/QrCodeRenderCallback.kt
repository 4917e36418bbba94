/*
 * Wraps renderState in a suspend lambda that renders one QrViewState.
 */
package com.dorderio.app.fragments

import com.dorderio.app.viewmodel.qrcode.QrViewState

private val QrCode.renderCallback: suspend (s: QrViewState) -> Unit
    get() = { s -> renderState(s) }
