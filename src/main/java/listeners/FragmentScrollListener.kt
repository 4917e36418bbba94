package listeners

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/** A list's scroll listener that acts on its [Fragment] while the fragment is attached. */
open class FragmentScrollListener<F : Fragment>(fragment: F) : RecyclerView.OnScrollListener() {
    private val ref = WeakReference(fragment)

    /** The fragment, or null once it is gone. */
    fun fragment(): F? = ref.get()?.takeIf { it.isAdded }
}
