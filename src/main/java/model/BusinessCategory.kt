package model

import com.google.gson.annotations.SerializedName

/** An industry the user's business can be in: its [name] (sent as "company_industry") and label */
class BusinessCategory(
    @SerializedName("name") val name: String,
    @SerializedName("title") val title: String? = name
)
