package common

import com.google.gson.annotations.SerializedName

/**
 * A format offered on the format setup page: the format's [key] (or any of [dependentKeys]) and
 * how large its tile is ([weight]).
 */
class FormatConfig(
    @SerializedName("key") val key: String = "",
    @SerializedName("dependent_keys") val dependentKeys: List<String>? = null,
    @SerializedName("weight") val weight: Int = 1,
    @SerializedName("enabled") val enabled: Boolean = true
)
