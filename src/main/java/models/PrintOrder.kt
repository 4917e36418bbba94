package models

import com.google.gson.annotations.SerializedName
import printing.Address

/**
 * An order to print a design: the product ([size], [paper], [coating]), the file to print
 * ([url]), its pages ([details]) and its [price]. [uid] is the printer's id for the order.
 */
class PrintOrder {
    /** A price in pennies of [currency] */
    class Price(@SerializedName("amount") val amount: Long? = null, @SerializedName("currency") val currency: String? = null)

    /** The pages (ids) of the design that are printed */
    class Details(@SerializedName("ids") val ids: List<Int>? = null) {
        fun ids(): List<Int>? = ids
    }

    @SerializedName("id")
    var id: Long = 0L

    @SerializedName("uid")
    var uid: String? = null

    @SerializedName("size")
    var size: String? = null

    @SerializedName("paper")
    var paper: String? = null

    @SerializedName("coating")
    var coating: String? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("price")
    var price: Price? = null

    @SerializedName("details")
    var details: Details? = null

    @SerializedName("billing_address")
    var billingAddress: Address? = null

    @SerializedName("phone_number")
    var phoneNumber: String? = null

    fun item(): Details? = details
}
