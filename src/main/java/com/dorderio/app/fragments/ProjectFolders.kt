/*
 * Folders are read from Cache.folders under dataKey; when that entry is missing, load fetches
 * them, stores them with saveFolders and calls reload again, so the list fills on a second pass.
 * Renames and removals change the in-memory folders list first, send a PATCH or DELETE for the
 * folder's id, then write the list back to the cache and notify only the changed row. Entries can
 * be JSONObject or Map, and nameOf and idOf read either form. Row handlers use the holder's
 * adapter position at the moment they fire, and a long-press keeps it in optionsPosition for
 * removeCallback.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.saveFolders
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.companyId
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.toJsonBody
import org.json.JSONArray
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.menus.R
import keys.ScreenKeys
import model.Folder
import org.json.JSONObject
import pages.Page

/**
 * The project folders of the current user (Screen.PROJECT_FOLDERS), cached in Cache.folders. A tap
 * opens a folder (cmdOpenFolder), the options menu renames (inline) or removes one; a design dragged
 * onto one moves there (UserProjects.moveToFolder).
 */
open class ProjectFolders : ScreenFragment(), Folder {

    override val screen: Screen? get() = Screen.PROJECT_FOLDERS

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever there is no view;
     * the other methods reach it with safe calls.
     */
    private var recyclerView: RecyclerView? = null

    /** The folders shown. */
    val folders = mutableListOf<Any>()

    /** The row whose options menu is open. */
    var optionsPosition = -1

    /**
     * One cache entry per screen and user, so another user's folders are kept under a separate
     * key.
     */
    fun dataKey() = "${ScreenKeys.forScreen(Screen.PROJECT_FOLDERS)}_${userId()}"

    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws.
     */
    fun getRecyclerView(): RecyclerView = recyclerView!!

    fun getAdapterPosition(position: Int) = position

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).also { rv ->
            rv.id = View.generateViewId()
            rv.layoutManager = LinearLayoutManager(inflater.context)
            rv.adapter = Adapter()
            recyclerView = rv
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reload()
    }

    override fun onDestroyView() {
        recyclerView = null
        super.onDestroyView()
    }

    fun reload() {
        folders.clear()
        // addAll returns a non-null Boolean, so load runs only when the cache has no entry for the
        // key, and the list stays empty until load's callback calls reload again.
        Cache.folders[dataKey()]?.let { folders.addAll(it) } ?: load()
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    /** Loads the workspace's top folders (GET brand/companies/{c}/folders, those without a parent) into the cache. */
    private fun load() {
        FirestarterK<Any>(context, "brand/companies/${companyId()}/folders") { response ->
            val array = response.result as? JSONArray ?: return@FirestarterK
            // optLong yields 0 for a missing parent_id as well, so folders without the field count
            // as top-level.
            saveFolders(dataKey(), (0 until array.length()).map { array.getJSONObject(it) }.filter { it.optLong("parent_id") == 0L })
            // isAdded keeps the callback from reloading a fragment that was detached while the
            // request ran.
            if (isAdded) reload()
        }
    }

    fun onEventMainThread(event: Event) {
        if (event.name == "cmdUpdateProjectFolders") reload()
    }

    fun nameOf(folder: Any?): String = when (folder) {
        is Map<*, *> -> folder["name"]?.toString() ?: ""
        is JSONObject -> folder.optString("name")
        else -> folder?.toString() ?: ""
    }

    private fun idOf(folder: Any?): Long = when (folder) {
        is Map<*, *> -> (folder["id"] as? Number)?.toLong() ?: 0L
        is JSONObject -> folder.optLong("id")
        is Page -> folder.id
        else -> 0L
    }

    /** Sends a change of [folder] to the server: PATCH [body], or DELETE without one. */
    private fun update(folder: Any?, body: JSONObject?) =
        FirestarterK<Any>(context, "brand/companies/${companyId()}/folders/${idOf(folder)}", body?.toJsonBody(),
            method = if (body == null) MethodType.DELETE else MethodType.PATCH) {}

    /** Renames the folder at [position] (on the server and in the cache). */
    fun rename(position: Int, name: String) {
        // A JSONObject is renamed in place, while a Map is replaced by a copy with the new name;
        // any other entry, or a position out of range, returns before any request is sent.
        when (val folder = folders.getOrNull(position)) {
            is JSONObject -> folder.put("name", name)
            is Map<*, *> -> folders[position] = folder + ("name" to name)
            else -> return
        }
        update(folders[position], JSONObject().put("name", name))
        saveFolders(dataKey(), folders)
        recyclerView?.adapter?.notifyItemChanged(position)
    }

    /** Removes the folder at [position] (on the server, from the cache and the list). */
    fun removeAt(position: Int) {
        if (position !in folders.indices) return
        // removeAt hands back the removed folder, whose id goes into the DELETE path.
        update(folders.removeAt(position), null)
        // The cached list is cleared and refilled in place, so the list object under the key
        // matches folders before saveFolders runs.
        Cache.folders[dataKey()]?.let { cached -> cached.clear(); cached.addAll(folders) }
        saveFolders(dataKey(), folders)
        recyclerView?.adapter?.notifyItemRemoved(position)
    }

    /** A folder row: its name, which becomes an editable field while renaming; a design dropped on it moves into the folder (its id). */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v), FolderDragListener.DropTarget {
        private val name: TextView = v.findViewById(R.id.tvName)
        private val edit: EditText = v.findViewById(R.id.etName)

        /**
         * The folder id a dropped design moves into; a stale or -1 adapter position gives 0.
         */
        override val parent: Any? get() = idOf(folders.getOrNull(adapterPosition))
        override fun isFolder() = true
        override fun hoverScale() = 1.1f
        override fun highlightView(): View? = null

        fun bind(position: Int) {
            name.text = nameOf(folders[position])
            setEditing(false)
            itemView.setOnClickListener {
                // Read when the click happens, since a removal above this row shifts its position
                // after bind.
                val current = adapterPosition
                if (current in folders.indices) Event("cmdOpenFolder", longValue = idOf(folders[current])).send()
            }
            itemView.setOnDragListener(FolderDragListener(this))
            itemView.setOnLongClickListener {
                val current = adapterPosition
                if (current !in folders.indices) return@setOnLongClickListener false
                // Kept for removeCallback, which removes this row once the removal is confirmed.
                optionsPosition = current
                PopupMenu(it.context, it).apply {
                    menu.add(0, R.id.edit_name, 0, R.string.edit_name)
                    menu.add(0, R.id.delete, 1, R.string.remove)
                    setOnMenuItemClickListener(ShowOptionsMenuListener(this@ProjectFolders, current, this@ProjectFolders))
                }.show()
                true
            }
            edit.setOnEditorActionListener { _, _, _ ->
                rename(adapterPosition, edit.text.toString())
                setEditing(false)
                true
            }
        }

        fun setEditing(editing: Boolean) {
            // The field starts from the shown name each time, so text left unsubmitted is dropped
            // when editing ends.
            edit.setText(name.text)
            edit.visibility = if (editing) View.VISIBLE else View.GONE
            name.visibility = if (editing) View.GONE else View.VISIBLE
            if (editing) edit.requestFocus()
        }
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount() = folders.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
            android.widget.LinearLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(TextView(context).apply { id = R.id.tvName })
                addView(EditText(context).apply { id = R.id.etName; isSingleLine = true })
            })
        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(position)
    }
}

/** The confirm handler of a folder's removal (ShowOptionsMenuListener). */
fun removeCallback(folders: ProjectFolders): (DialogInterface) -> Unit = {
    folders.removeAt(folders.optionsPosition)
}

/** A change of the folder [folderId] of the list [dataKey] that [userProjects] shows (FolderUpdateHandler). */
class ProjectFolderUpdate(val userProjects: UserProjects, val folderId: Long, val dataKey: String)
