package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import org.json.JSONObject

/** The company (workspace) the user works in, as the server reported it. */
class Company(val json: JSONObject) {
    val id: Long get() = json.optLong("id")
    val name: String get() = json.optString("name")
    val industry: String get() = json.optString("industry")

    /** The parent company of a sub-workspace. */
    val parent: Company? get() = json.optJSONObject("parent")?.let { Company(it) }

    /** The company still has to answer its setup questions. */
    fun needsSetup(): Boolean = json.optBoolean("needs_setup")

    /** Whether the server gave the user this role in the company. */
    fun hasRole(role: String): Boolean {
        val roles = json.optJSONArray("roles") ?: return false
        return (0 until roles.length()).any { roles.optString(it) == role }
    }
}

/** The user's current company (none when the server reported none). */
fun currentCompany(): Company? = Dorderio.company?.let { Company(it) }
