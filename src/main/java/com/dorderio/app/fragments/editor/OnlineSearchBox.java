package com.dorderio.app.fragments.editor;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dorderio.app.Screen;
import com.dorderio.app.model.Event;
import com.dorderio.core.base.ScreenType;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.menus.R;

/**
 * A picker screen with a search box above its pages: the box shows on pages that search online
 * (stock images, elements) and sends what is typed to them as "cmdNewSearchString" (text and data: the query).
 * Java callers use the shared behaviour through {@link DefaultImpls}, as with a Kotlin interface.
 */
public interface OnlineSearchBox {
    EditText getSearchField();

    View getClearSearchButton();

    View getSearchSettingsButton();

    View getSearchContainer();

    /** The page type shown now, or null. */
    ScreenType getCurrentPageType();

    String getPickerName();

    Activity getActivity();

    final class DefaultImpls {
        private DefaultImpls() {
        }

        static boolean searchesOnline(ScreenType page) {
            return page == Screen.ONLINE_PHOTO_PICKER || page == Screen.ONLINE_ELEMENT_PICKER;
        }

        /** Wires the box: typing shows the clear button, the keyboard's search action sends the query. */
        public static void setUpSearch(final OnlineSearchBox box) {
            final EditText field = box.getSearchField();
            final View clear = box.getClearSearchButton();
            if (field == null) return;
            field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            field.setSingleLine(true);
            field.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) {
                    if (clear != null) clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                }
            });
            field.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                search(box, field.getText().toString());
                return true;
            });
            if (clear != null) {
                clear.setVisibility(View.GONE);
                clear.setOnClickListener(v -> {
                    field.setText("");
                    search(box, "");
                });
            }
            updateVisibility(box, box.getCurrentPageType());
        }

        /** Sends [query] to the page shown. */
        public static void search(OnlineSearchBox box, String query) {
            new Event("cmdNewSearchString", query.trim(), -1, null, query.trim()).send();
        }

        /** A page asks for the box's query ("cmdRequestOnlineSearch"): it gets the text typed so far. */
        public static void onEventMainThread(OnlineSearchBox box, Event event) {
            if ("cmdRequestOnlineSearch".equals(event.getName()) && box.getSearchField() != null)
                search(box, box.getSearchField().getText().toString());
        }

        public static void onPageSelected(OnlineSearchBox box, int position, ScreenType page, ScreenFragment pageFragment) {
            updateVisibility(box, page);
        }

        static void updateVisibility(OnlineSearchBox box, ScreenType page) {
            View container = box.getSearchContainer();
            if (container != null) container.setVisibility(searchesOnline(page) ? View.VISIBLE : View.GONE);
        }

        /** The tab title of a page type. */
        public static int getPageTitleRes(ScreenType page) {
            if (page == Screen.ONLINE_PHOTO_PICKER || page == Screen.ONLINE_ELEMENT_PICKER) return R.string.stock;
            if (page == Screen.FACEBOOK_PHOTO_PICKER) return R.string.facebook;
            if (page == Screen.PLATFORM_PHOTO_PICKER) return R.string.previously_uploaded;
            if (page == Screen.MEDIA_SOURCE_PICKER) return R.string.more;
            return R.string.gallery;
        }
    }
}
