package printing

import com.google.gson.annotations.SerializedName

/** A postal address a print order is shipped or billed to */
class Address(
    @SerializedName("id") var addressId: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("street") var street: String? = null,
    @SerializedName("city") var city: String? = null,
    @SerializedName("postcode") var postcode: String? = null,
    @SerializedName("state") var state: String? = null,
    @SerializedName("country_code") var countryCode: String? = null,
    @SerializedName("phone_number") var phoneNumber: String? = null
) {
    /** The server's id; null for an address not saved yet */
    fun id(): String? = addressId

    /** One line for logs: "street, postcode city, country" */
    fun describe(): String = listOfNotNull(street, listOfNotNull(postcode, city).joinToString(" ").ifEmpty { null }, countryCode).joinToString(", ")
}
