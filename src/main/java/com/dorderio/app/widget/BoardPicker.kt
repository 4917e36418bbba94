/*
 * Shows a bottom-sheet dialog listing the boards of a social target's account, fetched page by
 * page from the remote board endpoints and cached per user and search query in Cache.itemsByKey.
 * onCreate reads the target from the arguments, and dataKey is built from title, the target's
 * userId and searchQuery. fetchItems stores each page under the key that was current when the
 * request started, and touches the visible list only if that key is still current when the
 * response arrives. Typing in the search field sets searchQuery after a pause and refreshes, while
 * the name field and button create a board and insert it at the top of every cached list it
 * belongs to.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.dorderio.app.fragments.PaginatedRecyclerDialogFragment
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.paginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.Authenticator
import com.dorderio.app.utilities.mapTo
import com.dorderio.app.utilities.toastError
import com.dorderio.app.utilities.test.boardPicker
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.enterToSubmit
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.setupInput
import com.dorderio.core.util.showError
import com.dorderio.core.util.stringOrNull
import com.dorderio.core.util.textString
import com.dorderio.core.util.toObject
import com.dorderio.core.util.toast
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextInputEditText
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.dorderio.core.util.Logger
import model.ScheduledPost
import model.SocialTarget
import okhttp3.FormBody
import java.net.URLEncoder
import org.json.JSONObject
import com.dorderio.core.base.resString
import com.dorderio.core.util.SearchMatcher

/**
 * Rows come from the cached list for the current dataKey, so changing searchQuery switches the
 * list shown without refetching cached data.
 */
class BoardPicker : PaginatedRecyclerDialogFragment<ScheduledPost.Board>() {

    inner class BoardViewHolder(v: View) : ViewHolder(v) {

        val nameView: TextView = itemView.findViewById(R.id.tvName)

        override fun bind(position: Int, item: ScheduledPost.Board) {

            nameView.text = item.name
        }
    }

    lateinit var target: SocialTarget

    override val title = "Board Picker"

    override val screenType = DialogScreenFragment.Type.SHEET

    override fun getItems() = Cache.itemsByKey[dataKey] ?: listOf()

    override fun getLayoutId() = R.layout.dialog_board_picker

    override fun getItemLayoutId(viewType: Int) =
            when (viewType) {
                Recycler.FOOTER_VIEW -> R.layout.progress_pagination
                else -> R.layout.item_board
            }

    /**
     * Footer rows keep the parent's holder (the pagination spinner layout), and every other view
     * type gets a holder that shows only the board name.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<ScheduledPost.Board> {
        return if (viewType != Recycler.FOOTER_VIEW)
            BoardViewHolder(v)
        else
            super.createViewHolder(v, viewType)
    }

    override fun isCancelableOnTouchOutside() = true

    /**
     * The chosen board is posted as a cmdBoardSelected event before the dialog closes, so the
     * receiver gets it even though this fragment is gone.
     */
    override fun onItemClick(v: View, position: Int) {
        Event("cmdBoardSelected", items[position]).send(0)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an "item" argument a placeholder target with empty ids is used, so dataKey
        // becomes "Board Picker_" followed by whatever userId that placeholder carries.
        target = arguments?.toObject("item", object : TypeToken<SocialTarget>() {})
                ?: SocialTarget(App.THIS, "", "", null, "", null, null, 0, false)
    }

    val dataKeyPrefix: String
        get() = "${title}_${target.userId}"

    /**
     * With userId 42 and query "art" the key is "Board Picker_42_art", and with an empty query it
     * is "Board Picker_42".
     */
    override val dataKey: String
        get() = if (searchQuery.isNotEmpty()) "${dataKeyPrefix}_$searchQuery" else dataKeyPrefix

    val accessTokenQuery: String
        get() = "?access_token=${target.accessToken}"

    /** Asks the hosting activity to authorize again and closes the picker. */
    fun reauthenticate() = (lifecycleActivity as? Authenticator)?.let {
        it.authorizePinterest(target.pageId, false)
        dismiss()
    }

    override fun fetchItems(refresh: Boolean) {

        // Captured once so the callback can compare it with the live dataKey; if the user typed a
        // new query meanwhile, the page is still cached under the old key but not shown.
        val dataKey = dataKey

        val paginationData = paginationData
        val cursor = paginationData.cursor
        // A refresh drops the cursor and starts from the first page, while a load-more appends
        // "&cursor=…" to continue after the last page received.
        val cursorQuery = if (!refresh && cursor != null) "&cursor=$cursor" else ""

        // The query is URL-encoded, so a query such as "art & craft" becomes "art+%26+craft" in
        // the request.
        val endpoint = if (searchQuery.isNotEmpty())
            "me/search/boards/$accessTokenQuery$cursorQuery&query=${URLEncoder.encode(searchQuery, "UTF-8")}"
        else
            "me/boards/$accessTokenQuery$cursorQuery"

        FirestarterK<JSONObject>(lifecycleActivity, endpoint, null, "https://api.pinterest.com/v1/", true)
        { result ->

            val boardsResponse = result.json as? JSONObject

            if (boardsResponse?.has("data") == true) {
                val data = boardsResponse.getJSONArray("data")
                val boards = data.mapTo(ArrayList<ScheduledPost.Board>()) { joBoard: JSONObject ->
                    ScheduledPost.Board(joBoard.getString("id"), joBoard.getString("name"), target.userId)
                }

                // More pages are expected only while the response carries page.cursor, so a
                // missing or null cursor stops pagination.
                paginationData.cursor = boardsResponse.optJSONObject("page")?.stringOrNull("cursor")
                paginationData.hasMore = paginationData.cursor != null

                // A refresh replaces the cached list and records the request time for that key,
                // and a load-more appends to the existing list.
                if (refresh) {
                    setRequestTime(dataKey)
                    Cache.itemsByKey[dataKey] = boards

                    if (dataKey == this@BoardPicker.dataKey)
                        updateSearchVisibility(boards)
                } else {
                    val list = Cache.itemsByKey[dataKey]

                    // A load-more with no cached list for its key has nothing to append to, so it
                    // is logged with both the request key and the current key.
                    if (list != null) {
                        list += boards
                    } else {
                        Logger.logException(Exception("Broken pagination for key $dataKey, now is ${this@BoardPicker.dataKey}"))
                    }

                    if (dataKey == this@BoardPicker.dataKey)
                        addItems(boards)
                }
            } else {
                // 401 asks for authorization again, 429 shows a try-again-soon message, and any
                // other failure a generic error, each only if the response still belongs to the
                // visible key.
                when (result.code) {
                    401 -> {
                        if (dataKey == this@BoardPicker.dataKey)
                            reauthenticate()
                    }
                    429 -> if (dataKey == this@BoardPicker.dataKey) toast("${resString(R.string.terrible_failure)}\n${resString(R.string.please_try_again_soon)}")
                    else -> {
                        if (dataKey == this@BoardPicker.dataKey)
                            toastError()
                    }
                }
            }

            // Runs for success and failure alike, so the progress indicator is never left showing
            // after a response.
            hideProgress()
        }
    }

    var searchQuery = ""

    override fun updateSearchVisibility(newItems: Collection<ScheduledPost.Board>) {
        super.updateSearchVisibility(newItems)
        updateFooter()

        // Visibility depends on the user's unfiltered list, not the current query's, so a search
        // that returns nothing keeps the search box visible, and it hides only when the user has
        // no cached boards at all.
        view?.findViewById<FrameLayout>(R.id.flSearch)?.visibility =
                if (Cache.itemsByKey[dataKeyPrefix].isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Hands the list, both text fields and the create button to the boardPicker holders.
        boardPicker.boardList.set(rvItems)
        boardPicker.textField.search.set(view?.findViewById<TextInputEditText>(R.id.etSearch))
        boardPicker.textField.createNewBoard.set(view?.findViewById<TextInputEditText>(R.id.etName))
        boardPicker.button.confirm.set(view?.findViewById<ImageView>(R.id.bCreateBoard))

        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        view?.findViewById<TextInputEditText>(R.id.etSearch)?.onTextChanged { s, _, _, _ ->
            val query = s.toString()

            // Only search once the text has stayed the same for a moment
            runDelayed(500) {
                // Each keystroke schedules its own check, and only the one whose text still
                // matches after 500 ms triggers a search, so typing "art" quickly issues one
                // request instead of three.
                if (view?.findViewById<TextInputEditText>(R.id.etSearch)?.textString == query) {
                    searchQuery = query
                    refresh()
                }
            }
        }

        view?.findViewById<TextInputEditText>(R.id.etSearch)?.setupInput()

        // Pressing enter in the name field reuses the create button's click handler.
        view?.findViewById<TextInputEditText>(R.id.etName)?.enterToSubmit {
            view?.findViewById<ImageView>(R.id.bCreateBoard)?.callOnClick()
        }

        view?.findViewById<ImageView>(R.id.bCreateBoard)?.setOnClickListener {
            val newName = view?.findViewById<TextInputEditText>(R.id.etName)?.textString

            // An empty name shows a must-not-be-empty error, while a null name (the view is gone)
            // does nothing; a request is sent only when isReady() also holds.
            if (!newName.isNullOrEmpty()) {
                if (isReady()) {

                    showProgress()

                    FirestarterK<JSONObject>(
                            lifecycleActivity,
                            "boards/${accessTokenQuery}",
                            FormBody.Builder().add("name", newName).build(),
                            "https://api.pinterest.com/v1/",
                            true
                    ) { result ->

                        val data = result.json as? JSONObject

                        if (data?.has("data") == true) {
                            val b = data.getJSONObject("data")
                            // The name field is cleared only after the board was created, so a
                            // failed request keeps the typed name for another try.
                            view?.findViewById<TextInputEditText>(R.id.etName)?.setText(null as String?)
                            val newBoard = ScheduledPost.Board(b.getString("id"), b.getString("name"), target.userId)

                            // Cache keys are "<title>_<userId>" or "<title>_<userId>_<query>", only add the new board to lists whose query matches it
                            Cache.itemsByKey.forEach {
                                // The rest of the key after the prefix is the query, e.g. "Board Picker_42_art"
                                // gives "art". This user's unfiltered key always receives the new
                                // board, and keys of other users or screens are skipped.
                                val keyNewName = if (it.key.startsWith("${dataKeyPrefix}_")) it.key.removePrefix("${dataKeyPrefix}_") else null

                                // A query key receives the board only if SearchMatcher accepts the
                                // new name for that query, so a board "Art Ideas" is added under
                                // "…_art" but not under "…_food".
                                if (it.key == dataKeyPrefix || (keyNewName != null && SearchMatcher.matches(newBoard.name, keyNewName, false))) {
                                    it.value.add(0, newBoard)

                                    // Only the list currently on screen is animated in, and every
                                    // other matching list is just updated in the cache.
                                    if (it.key == dataKey)
                                        addItem(0, newBoard)
                                }
                            }
                        } else {
                            when (result.code) {
                                // Unlike the fetch callback, this branch doesn't check whether the
                                // key changed, because the create request doesn't depend on the
                                // search query.
                                401 -> reauthenticate()
                                429 -> toast("${resString(R.string.terrible_failure)}\n${resString(R.string.please_try_again_soon)}")
                                else -> toastError()
                            }
                        }

                        hideProgress()
                    }
                }
            } else if (newName != null)
                view?.findViewById<TextInputEditText>(R.id.etName)?.showError(R.string.must_not_be_empty)
        }
    }
}
