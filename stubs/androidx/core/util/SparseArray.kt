// Stand-in for androidx.core (core-ktx util.valueIterator): iterates a SparseArray's values in key order.
package androidx.core.util

import android.util.SparseArray

fun <T> SparseArray<T>.valueIterator(): Iterator<T> = object : Iterator<T> {
    private var index = 0
    override fun hasNext() = index < size()
    override fun next(): T = valueAt(index++)
}
