/*
 * Shows a brand kit's reusable text snippets in a grid, with an add cell and a text-specific empty
 * state that can itself add. New snippets come from a text dialog and start as Nunito Regular 22
 * in black. What a tap on a snippet does depends on the mode: editing opens the content dialog,
 * normal browsing defers to the base selection, and picking mode posts a cmdTextChanged event with
 * the snippet's content. Per-item options (edit content, rename, remove) come from an OptionsMenu.
 * Loaded lists are cached per folder in textCache.
 */
package com.dorderio.app.fragments.library

import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.dorderio.core.base.ScreenType
import brandkit.FontStyle
import brandkit.Text
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.TextSettings
import com.dorderio.app.model.textCache
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.toColor
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.editTextDialog
import com.dorderio.menus.R
import com.dorderio.menus.R.layout as LayoutIds
import kotlin.math.max
import org.json.JSONObject
import com.dorderio.core.view.OptionsMenu
import com.dorderio.core.util.toolbarActivity

class BrandKitTexts : BrandKitElementsWithPlaceholders<Text>() {
    override val screen: ScreenType = Screen.BRAND_KIT_TEXTS

    /**
     * Unlike logos, adding is allowed whenever the kit is not read-only, regardless of search or
     * editing.
     */
    override fun canPickPhotos() = !brandKitContext.isReadOnly

    override fun addItem(name: String) = Text(name)

    override fun itemParser(joItem: JSONObject) = Text(joItem)

    override fun cloneItem(item: Text) = item.clone()

    /**
     * Only the first slot gets the add type 25, and only while adding is allowed; the rest use -2.
     */
    override fun placeholderType(i: Int) = if (i == 0 && canPickPhotos())
        25
    else
        -2

    /**
     * Columns are display width over 240, at least one; e.g. 1080 gives 4, while 200 still gives
     * 1.
     */
    override fun spanCount() = max(1, displaySize().x / 240)

    /**
     * Only -5 and below land here; getAddViewType yields -5 exactly when the text-specific empty
     * layout is active, so -4 goes to the base class.
     */
    override fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<Text> =
        if (viewType < -4)
            AddViewHolder(view)
        else
            super.createViewHolder(view, viewType)

    override fun createElementViewHolder(view: View, viewType: Int): RecyclerViewHolder<Text> {
        return when (viewType) {
            0 -> TextViewHolder(view)
            else -> super.createElementViewHolder(view, viewType)
        }
    }

    override fun layoutIdFor(viewType: Int) = when (viewType) {
        0 -> if (canManage && brandKitContext.isEditing) R.layout.item_brand_kit_text_edit else R.layout.item_brand_kit_text
        1 -> R.layout.item_brand_kit_text_add
        else -> super.layoutIdFor(viewType)
    }

    /**
     * The text empty layout, which offers adding, is used only for managers with no active search.
     */
    override fun getEmptyLayoutId() =
        if (canManage && searchQuery.isEmpty())
            R.layout.item_brand_kit_text_empty
        else
            LayoutIds.item_empty

    /**
     * e.g. with item_brand_kit_text_empty this gives -4 - 1 = -5, otherwise -4.
     */
    override fun getAddViewType() =
        -4 - if (getEmptyLayoutId() == R.layout.item_brand_kit_text_empty) 1 else 0

    /**
     * One fixed extra item plus the add cell when adding is allowed.
     */
    override fun getExtraItemCount() = 1 + if (canPickPhotos()) 1 else 0

    inner class AddViewHolder(view: View) : ViewHolder(view) {
        init {
            // Tapping anywhere on the cell opens the add dialog directly.
            view.setOnClickListener { onAddClick() }

            view.findViewById<View>(R.id.bMore).setOnClickListener { v ->
                activity?.let { OptionsMenu(it, v, Gravity.BOTTOM or Gravity.END) }?.run {
                    setItems(
                        R.id.edit to R.string.edit
                    )
                    // The shared text menu is inflated and its rename and remove entries dropped,
                    // since there is no element yet to act on.
                    inflate(R.menu.brand_kit_text)
                    menu.removeItem(R.id.edit_name)
                    menu.removeItem(R.id.delete)

                    setOnMenuItemClickListener { menuItem ->
                        when (menuItem.itemId) {
                            R.id.edit -> onAddClick()
                        }
                        // Returning true marks every click as handled.
                        true
                    }

                    show()
                }
            }
        }
    }

    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        // The dialog opens only after the upgrade check passes.
        if (checkOrPromptUpgrade()) {
            editTextDialog(
                titleId = R.string.add_new,
                hintId = R.string.enter_your_text_here,
                inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                onDone = {
                    if (it.isNotBlank()) {
                        // The element's name is the TEXT asset type's string; the result of
                        // addElement is discarded by mapping it to null.
                        addElement(Text(BrandKitAssetType.TEXT.toString())) {
                            content = it
                            settings = TextSettings(
                                FontStyle(FontFamily("Nunito"), "Regular"),
                                22f
                            )

                            color = Color.BLACK.toColor()
                        }.let { null }
                    } else
                        R.string.must_not_be_empty
                }
            )
        }
    }

    override fun showsEmptyInfo() = true

    override fun selectElement(element: Text) {
        // Managers in edit mode edit the content; outside picking mode the base selection runs
        // with no flow.
        if (canManage && brandKitContext.isEditing) {
            editContent(element)
        } else if (!pickingMode) {
            selectElement(element, null)
        } else {
            // While picking, the panel is dismissed first when editing in the editor, and then the
            // snippet's content is posted.
            if (checkOrPromptUpgrade(true)) {
                if (brandKitContext.isEditor)
                    toolbarActivity?.dismissPanel(true)

                Event("cmdTextChanged", text = element.content, boolean = true).post()
            }
        }
    }

    override fun showOptions(v: View, position: Int) {
        // The item is taken by position when the menu opens, so each action acts on that snapshot.
        val text = items[position]
        activity?.let { OptionsMenu(it, v, Gravity.BOTTOM or Gravity.END) }?.let { menu ->
            menu.setItems(
                R.id.edit to R.string.edit,
                R.id.edit_name to if (text.name.isNullOrEmpty()) R.string.add_name else R.string.edit_name,
                R.id.delete to R.string.remove
            )
            menu.inflate(R.menu.brand_kit_text)
            // The three menu items are handed to the brandKit.button hooks after inflation, so
            // they exist when set.
            brandKit.button.edit.set(menu.menu.findItem(R.id.edit))
            brandKit.button.editName.set(menu.menu.findItem(R.id.edit_name))
            brandKit.button.remove.set(menu.menu.findItem(R.id.delete))
            menu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.edit -> editContent(text)
                    R.id.edit_name -> editElementName(text, position)
                    R.id.delete -> removeElement(text)
                }

                true
            }

            menu.show()
        }
    }

    /**
     * Unchanged input, or empty input for an already empty snippet, returns null without updating.
     * A whitespace-only change, e.g. "Hi" to "  ", returns must_not_be_empty. Any other change
     * updates the content.
     */
    fun editContent(element: Text) =
        editTextDialog(
            titleId = R.string.default_content,
            hintId = R.string.enter_your_text_here,
            text = element.content,
            inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            onDone = {
                if (it != element.content) {
                    if (!(it.isEmpty() && element.content.isNullOrEmpty())) {
                        if (it.isNotBlank())
                            updateElement(element) { content = it }.let { null }
                        else
                            R.string.must_not_be_empty
                    } else
                        null
                } else
                    null
            }
        )

    override val cachedItems: List<Text>?
        get() = brandKitContext.textCache[folderId]

    override fun cacheItems(items: List<Text>) {
        brandKitContext.textCache[folderId] = items
    }

    override val assetType = BrandKitAssetType.TEXT

    inner class TextViewHolder(view: View) : NamedElementViewHolder(view, true) {
        val contentView = view.findViewById<TextView>(R.id.tvContent)

        init {
            // Viewers in edit mode get no hint, so empty snippets show blank rather than
            // placeholder text.
            if (!canManage && brandKitContext.isEditing)
                contentView.hint = null
        }

        override fun bind(position: Int, item: Text) {
            super.bind(position, item)
            // The snippet body is shown as is, after the base class binds the name.
            contentView.text = item.content
        }
    }
}
