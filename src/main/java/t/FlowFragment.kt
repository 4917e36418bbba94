package t

import android.os.Bundle
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.ScreenFragment

/**
 * A screen inside a flow of set-up dialogs (base of PlaceholderDetailsSetup): it is told when the
 * flow moves on, and builds its view in [onViewCreated] once the view exists.
 */
abstract class FlowFragment : ScreenFragment() {
    /** The steps of the flow this screen is part of, as last reported. */
    var flow: List<DialogScreen> = emptyList()
        private set

    /** The flow moved [forward] steps (negative: back); [flow] is its list of steps. */
    open fun onFlowChange(forward: Int, flow: List<DialogScreen>) {
        this.flow = flow
    }

    open fun onViewCreated(savedInstanceState: Bundle?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(savedInstanceState)
    }
}
