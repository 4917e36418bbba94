package n

import com.dorderio.core.base.resString

/** Appends the string [resId] to [prefix] (a message's opening) and gives the whole text. */
fun resolve(resId: Int, prefix: StringBuilder): String = prefix.append(resString(resId)).toString()
