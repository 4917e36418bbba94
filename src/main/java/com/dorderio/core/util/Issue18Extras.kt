package com.dorderio.core.util

import java.util.Locale

// Members the payment screens (issue 18) call that core does not have yet.

/** A code-style name as words: "image_vector" -> "image vector". */
fun String.humanize(): String = lowercase(Locale.ROOT).replace('_', ' ').replace('-', ' ')
