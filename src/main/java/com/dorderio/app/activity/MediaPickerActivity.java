/*
 * Abstract pager screen for picking video, audio or images; a subclass holds the MediaPickingFlow,
 * and that flow drives the title, the picker name, the test keys and the arguments given to each
 * page. onCreate applies the argMediaPickingFlow extra before the base setup, and onSetupView
 * flattens the header, then wires the search box and registers its views under the current flow's
 * test keys. Each page fragment receives the flow name and the current mode in prepareFragment.
 * Views are fetched through a lazily built id-to-view map.
 */
package com.dorderio.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dorderio.core.base.ScreenType;

import com.dorderio.app.fragments.editor.OnlineSearchBox;
import com.dorderio.app.fragments.editor.PersistentPagerActivity;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.audioPicker;
import com.dorderio.app.utilities.test.imagePicker;
import com.dorderio.app.utilities.test.videoPicker;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.view.ImageView;
import com.dorderio.core.view.TextInputEditText;
import com.google.android.material.tabs.TabLayout;

import com.dorderio.core.util.FragmentUtils;

import java.util.HashMap;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.menus.R;

import kotlin.collections.CollectionsKt;

public abstract class MediaPickerActivity extends PersistentPagerActivity implements OnlineSearchBox {
    /**
     * Map from view id to the view found for it, created on the first findViewCached call.
     */
    public HashMap viewCache;

    @Override
    public EditText getSearchField() {
        return (TextInputEditText) findViewCached(R.id.etOnlineSearch);
    }

    @Override
    public View getClearSearchButton() {
        return (ImageView) findViewCached(R.id.bClear);
    }

    @Override
    public void onSetupView(Bundle bundle) {
        TestKey searchSettingsKey;
        TabLayout tabLayout = getTabLayout();
        // The tab bar and the search row both get zero elevation before the base view setup;
        // either may be absent from the layout, so each is null-checked.
        if (tabLayout != null) {
            tabLayout.setElevation(0.0f);
        }
        RelativeLayout relativeLayout = (RelativeLayout) findViewCached(R.id.rlSearch);
        if (relativeLayout != null) {
            relativeLayout.setElevation(0.0f);
        }
        super.onSetupView(bundle);
        // Search setup runs after the base setup. The search field and clear button are then
        // registered under the current flow's test key, chosen in this order: video, then audio,
        // then image for any other flow.
        OnlineSearchBox.DefaultImpls.setUpSearch(this);
        ((getMediaPickingFlow().isVideo() ? videoPicker.textField.search.INSTANCE : getMediaPickingFlow().isAudio() ? audioPicker.textField.search.INSTANCE : imagePicker.textField.search.INSTANCE)).set(getSearchField());
        (getMediaPickingFlow().isVideo() ? videoPicker.button.clearSearch.INSTANCE : getMediaPickingFlow().isAudio() ? audioPicker.button.clearSearch.INSTANCE : imagePicker.button.clearSearch.INSTANCE).set(getClearSearchButton());
        // Only the image picker has a search settings button
        if (!getMediaPickingFlow().isVideo() && !getMediaPickingFlow().isAudio()) {
            searchSettingsKey = imagePicker.button.searchSettings.INSTANCE;
        } else {
            searchSettingsKey = null;
        }
        if (searchSettingsKey != null) {
            searchSettingsKey.set(getSearchSettingsButton());
        }
    }

    @Override
    public ScreenType getCurrentPageType() {
        // getOrNull returns null instead of throwing when currentPage is outside the pages list,
        // for example before any page exists.
        return CollectionsKt.getOrNull(this.pages, this.currentPage);
    }

    @Override
    public View getSearchSettingsButton() {
        return (ImageView) findViewCached(R.id.bSearchSettings);
    }

    @Override
    public View getSearchContainer() {
        return (RelativeLayout) findViewCached(R.id.rlSearch);
    }

    @Override
    public String getPickerName() {
        // Video and audio are checked first, then the three library flows by exact value; any
        // other flow falls through. Example: LIBRARY_ICON gives "Photo Picker for Icon".
        return getMediaPickingFlow().isVideo() ? "Video Picker" : getMediaPickingFlow().isAudio() ? "Audio Picker" : getMediaPickingFlow() == MediaPickingFlow.LIBRARY_LOGO ? "Photo Picker for Logo" : getMediaPickingFlow() == MediaPickingFlow.LIBRARY_ICON ? "Photo Picker for Icon" : getMediaPickingFlow() == MediaPickingFlow.LIBRARY_BACKGROUND ? "Photo Picker for Background" : "Photo Picker";
    }

    @Override
    public void onEventMainThread(Event event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // The search box handles the event first, then the shared handler.
        OnlineSearchBox.DefaultImpls.onEventMainThread(this, event);
        UtilsKt.handleEvent(this, event);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Looks up the page type and fragment at the same index, so pages and pageFragments must
        // stay aligned.
        OnlineSearchBox.DefaultImpls.onPageSelected(this, position, this.pages.get(position), this.pageFragments.get(position));
    }

    @Override
    public void prepareFragment(int position, ScreenType page, ScreenFragment pageFragment) {
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(pageFragment, "pageFragment");
        // Builds a single pair of the flow's enum name under argMediaPickingFlow, the same key
        // onCreate reads from the intent.
        Pair[] pairArr = new Pair[1];
        String strName = getMediaPickingFlow().name();
        pairArr[0] = new Pair("argMediaPickingFlow", strName);
        l3.a_2.q0(pageFragment, pairArr);
        FragmentUtils.setMode(pageFragment, this.mode);
    }

    @Override
    public int getPageTitleRes(int position, ScreenType page) {
        return OnlineSearchBox.DefaultImpls.getPageTitleRes(page);
    }

    @Override
    public int getLayoutResId() {
        return com.dorderio.menus.R.layout.activity_media_picker;
    }

    /**
     * Must return a non-null flow by the time onCreate builds the title; subclasses may set a
     * default.
     */
    public abstract MediaPickingFlow getMediaPickingFlow();

    public abstract void setMediaPickingFlow(MediaPickingFlow MediaPickingFlow);

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The extra replaces the subclass default before super.onCreate, so everything the base
        // onCreate does already sees the chosen flow.
        if (getIntent().hasExtra("argMediaPickingFlow")) {
            String stringExtra = getIntent().getStringExtra("argMediaPickingFlow");
            // The check fails if the extra is present but holds null, and valueOf throws
            // IllegalArgumentException for a name the enum lacks.
            Intrinsics.checkNotNull(stringExtra);
            setMediaPickingFlow(MediaPickingFlow.valueOf(stringExtra));
        }
        super.onCreate(bundle);
        // Title follows the same order as getPickerName: video, audio, logo, icon, background,
        // otherwise images.
        setTitle(getMediaPickingFlow().isVideo() ? com.dorderio.menus.R.string.videos : getMediaPickingFlow().isAudio() ? com.dorderio.menus.R.string.audio : getMediaPickingFlow() == MediaPickingFlow.LIBRARY_LOGO ? com.dorderio.menus.R.string.logos : getMediaPickingFlow() == MediaPickingFlow.LIBRARY_ICON ? com.dorderio.menus.R.string.elements : getMediaPickingFlow() == MediaPickingFlow.LIBRARY_BACKGROUND ? com.dorderio.menus.R.string.backgrounds : com.dorderio.menus.R.string.images);
    }

    @Override
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        // A null result is stored too, but a stored null reads back as a miss, so an id absent
        // from the layout is searched again on each call.
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }
}
