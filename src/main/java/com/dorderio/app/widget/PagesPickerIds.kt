package com.dorderio.app.widget

/** A project id of 0 names no design on the server. */
internal fun Long.isEmpty() = this == 0L
