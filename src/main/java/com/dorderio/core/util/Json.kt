/*
 * Converts objects to and from JSON text with the shared lazily built Gson, and keeps them as JSON
 * strings in Bundles, Intent extras and SharedPreferences. Reads from these three all end in
 * String?.fromJson, so an absent key, blank text or malformed JSON comes back as null (or an empty
 * list), and a parse failure goes to Logger instead of being thrown. Readers must pass a TypeToken
 * that matches what was written, since generic types such as lists need it to parse back.
 */
package com.dorderio.core.util

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/** The app's Gson (nulls kept out, special floating point values allowed). */
val gson: Gson by lazy { GsonBuilder().serializeSpecialFloatingPointValues().create() }

/** Gson with no settings. */
val gsonPlain: Gson by lazy { Gson() }

/**
 * Gson picks the adapter from this value's runtime class; the overload below uses the token's
 * declared type instead.
 */
fun Any.toJson(): String = gson.toJson(this)
fun <T> T.toJson(type: TypeToken<T>): String = gson.toJson(this, type.type)
/**
 * A null receiver gives the text "null", not an exception.
 */
fun Any?.toJsonString(): String = gson.toJson(this)
@JvmName("toJsonStringOf") fun toJsonString(value: Any?): String = gson.toJson(value)
fun jsonString(value: Any?): String = gson.toJson(value)

/** Parses this JSON as [type]; null for null, blank or malformed JSON. */
fun <T> String?.fromJson(type: TypeToken<T>): T? =
    if (isNullOrBlank()) null else try { gson.fromJson<T>(this, type.type) } catch (e: RuntimeException) { Logger.report(Exception("$type cannot be deserialized from $this", e)); null }

/**
 * The anonymous TypeToken subclass captures the reified type with its arguments, so
 * "[1,2]".toObject<List<Int>>() keeps Int.
 */
inline fun <reified T> String?.toObject(): T? = fromJson(object : TypeToken<T>() {})
fun <T> String?.toObject(type: TypeToken<T>): T? = fromJson(type)

// Bundles (arguments and intent extras) hold objects as JSON strings.
fun <T> Bundle.getObject(key: String, type: TypeToken<T>): T? = getString(key).fromJson(type)
/**
 * These read the string under the key, so a key holding a non-string value reads as null.
 */
fun <T> Bundle.getFromJson(key: String, type: TypeToken<T>): T? = getObject(key, type)
@JvmName("getJsonFrom") fun <T> Bundle.getJson(key: String, type: TypeToken<T>): T? = getObject(key, type)
fun <T> Bundle.getJsonObject(key: String, type: TypeToken<T>): T? = getObject(key, type)
fun <T> Bundle.getTypedObject(key: String, type: TypeToken<T>): T? = getObject(key, type)
fun <T> Bundle.deserialize(key: String, type: TypeToken<T>): T? = getObject(key, type)
fun <T> Bundle.optJson(key: String, type: TypeToken<T>): T? = getObject(key, type)
fun <T> Bundle.readObject(key: String, type: TypeToken<T>): T? = getObject(key, type)
fun <T> Bundle.toObject(key: String, type: TypeToken<T>): T? = getObject(key, type)
fun <T> Bundle.getParcelableArg(key: String, type: TypeToken<T>): T? = getObject(key, type)
/**
 * A null value stores a null string, which reads back as null.
 */
@JvmName("putObjectIn") fun Bundle.putObject(key: String, value: Any?) = putString(key, value?.let { gson.toJson(it) })
fun <T> Bundle.putAsJson(key: String, value: T, type: TypeToken<T>) = putString(key, gson.toJson(value, type.type))
fun Bundle.putParcelableArg(key: String, value: Any?) = putObject(key, value)
/**
 * A null bundle gives null.
 */
fun <T> getJson(args: Bundle?, key: String, type: TypeToken<T>): T? = args?.getObject(key, type)
fun putObject(args: Bundle, key: String, value: Any?) = args.putString(key, value?.let { gson.toJson(it) })

/**
 * A missing extra gives a null string, hence null.
 */
fun <T> Intent.getTypedExtra(key: String, type: TypeToken<T>): T? = getStringExtra(key).fromJson(type)
fun <T> Intent.deserializeExtra(key: String, type: TypeToken<T>): T? = getTypedExtra(key, type)
fun <T> Intent.optJsonExtra(key: String, type: TypeToken<T>): T? = getTypedExtra(key, type)

// Preferences hold objects as JSON strings too.
fun <T> SharedPreferences.readObject(key: String, type: TypeToken<T>): T? = getString(key, null).fromJson(type)
/**
 * An absent or unparseable list gives an empty list, never null.
 */
fun <T> SharedPreferences.getList(key: String, type: TypeToken<List<T>>): List<T> = getString(key, null).fromJson(type) ?: emptyList()
/**
 * apply() updates the in-memory preferences at once, so a read right after sees the value; the
 * disk write happens in the background.
 */
fun SharedPreferences.putObject(key: String, value: Any?) = edit().putString(key, value?.let { gson.toJson(it) }).apply()
@JvmName("readObjectFrom") fun <T> readObject(prefs: SharedPreferences, key: String, type: TypeToken<T>): T? = prefs.readObject(key, type)

/** The string at [key], or null when it is absent, JSON null or empty. */
fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
fun JSONObject.stringOrNull(key: String): String? = optStringOrNull(key)
