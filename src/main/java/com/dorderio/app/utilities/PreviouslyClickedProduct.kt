/*
 * Captures a product string and returns it unchanged on every invocation.
 */
package com.dorderio.app.utilities

internal class PreviouslyClickedProduct(private val previouslyClickedProduct: String) : () -> String {
    override fun invoke() = previouslyClickedProduct
}
