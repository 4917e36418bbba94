package com.dorderio.core.util

import android.os.Bundle
import com.google.gson.reflect.TypeToken

/** Reads a [T] stored as JSON under [key] (see putObject). */
inline fun <reified T> Bundle.getObject(key: String): T? = getObject(key, object : TypeToken<T>() {})
