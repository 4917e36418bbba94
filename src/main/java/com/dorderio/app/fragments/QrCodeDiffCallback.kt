/*
 * Treats two QR view states as unchanged when they compare equal.
 */
package com.dorderio.app.fragments

import com.dorderio.app.viewmodel.qrcode.QrViewState

private val QrCode.diffCallback: (old: QrViewState, new: QrViewState) -> Boolean
    get() = { old, new -> old == new }
