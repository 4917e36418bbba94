// Stand-in for org.jetbrains.anko.internals.AnkoInternals (Anko): builds intents and bundles from key/value pairs.
package org.jetbrains.anko.internals

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {
    @JvmStatic
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        if (params.isNotEmpty()) fillIntentArguments(intent, params)
        return intent
    }

    @JvmStatic
    fun fillIntentArguments(intent: Intent, params: Array<out Pair<String, Any?>>) {
        intent.putExtras(bundleOf(params))
    }

    /** Puts each value under its key with the Bundle method for its type; other types are rejected. */
    @JvmStatic
    fun bundleOf(params: Array<out Pair<String, Any?>>): Bundle {
        val b = Bundle()
        for ((k, v) in params) {
            // A value of any type not listed below throws IllegalArgumentException here, where
            // Anko raises its own AnkoException.
            when (v) {
                null -> b.putSerializable(k, null)
                is Int -> b.putInt(k, v)
                is Long -> b.putLong(k, v)
                is CharSequence -> b.putCharSequence(k, v)
                is String -> b.putString(k, v)
                is Float -> b.putFloat(k, v)
                is Double -> b.putDouble(k, v)
                is Char -> b.putChar(k, v)
                is Short -> b.putShort(k, v)
                is Boolean -> b.putBoolean(k, v)
                is Byte -> b.putByte(k, v)
                is Bundle -> b.putBundle(k, v)
                is Parcelable -> b.putParcelable(k, v)
                is IntArray -> b.putIntArray(k, v)
                is LongArray -> b.putLongArray(k, v)
                is FloatArray -> b.putFloatArray(k, v)
                is DoubleArray -> b.putDoubleArray(k, v)
                is CharArray -> b.putCharArray(k, v)
                is ShortArray -> b.putShortArray(k, v)
                is BooleanArray -> b.putBooleanArray(k, v)
                is ByteArray -> b.putByteArray(k, v)
                is Array<*> -> when {
                    v.isArrayOf<String>() -> @Suppress("UNCHECKED_CAST") b.putStringArray(k, v as Array<String>)
                    v.isArrayOf<CharSequence>() -> @Suppress("UNCHECKED_CAST") b.putCharSequenceArray(k, v as Array<CharSequence>)
                    v.isArrayOf<Parcelable>() -> @Suppress("UNCHECKED_CAST") b.putParcelableArray(k, v as Array<Parcelable>)
                    else -> b.putSerializable(k, v)
                }
                is Serializable -> b.putSerializable(k, v)
                else -> throw IllegalArgumentException("Extra \"$k\" has wrong type ${v.javaClass.name}")
            }
        }
        return b
    }
}
