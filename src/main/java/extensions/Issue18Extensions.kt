package extensions

import androidx.fragment.app.Fragment

/** The product a payment screen was opened for (argument "argProduct", or "product"). */
val Fragment.productArg: String? get() = arguments?.let { it.getString("argProduct") ?: it.getString("product") }
