// Stand-in for androidx.core (core-ktx view: ViewGroup[index]).
package androidx.core.view

import android.view.View
import android.view.ViewGroup

operator fun ViewGroup.get(index: Int): View =
    getChildAt(index) ?: throw IndexOutOfBoundsException("Index: $index, Size: $childCount")
