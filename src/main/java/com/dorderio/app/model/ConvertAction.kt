package com.dorderio.app.model

/** An action on PDF files picked from the PDF list: an enum value with an ordinal */
interface ConvertAction {
    val ordinal: Int
    val name: String
}
