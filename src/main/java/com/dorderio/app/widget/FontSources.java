/*
 * Shows a dialog list with two ways to add a font: browse Google Fonts or upload a font file.
 * Picking Google opens a Google font picker and dismisses the list. The brand kit context goes
 * with it as an ordinal under "argBrandKitContext". A shared context opens the picker as a dialog
 * in the host toolbar activity, and any other context starts GoogleFontsActivity. Picking upload
 * must first pass a pro check for non-shared contexts, then a sign-in check, then the storage-read
 * permission (request 5002) before the file picker opens. The picker's result (request 9003) is
 * handed to an upload helper along with this fragment's arguments.
 */
package com.dorderio.app.widget;


import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dorderio.core.base.ResourcesKt;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.GoogleFontsActivity;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.fontPicker;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.fragment.ListDialogFragment;
import com.dorderio.core.fragment.PickerItem;
import com.dorderio.core.util.PermissionsKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.menus.R;

import com.dorderio.core.util.FragmentUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

import com.dorderio.core.util.FragmentArgsKt;

import kotlin.collections.ArraysKt;

import com.dorderio.core.util.ActivityLauncher;

import config.AppStrings;

public final class FontSources extends ListDialogFragment {
    /**
     * Map from view id to the view found under this fragment's root, created on first lookup and
     * emptied in onDestroyView.
     */
    public HashMap viewCache;
    public BrandKitContext brandKitContext;

    /**
     * Each constant takes its content description from its test key's getKey() string and carries
     * icon and title resource ids that the list reads through the PickerItem getters.
     */
    public enum FontSource implements PickerItem {
        GOOGLE(fontPicker.button.addGoogleFont.INSTANCE, "google", R.drawable.source_google, R.string.add_google_font),
        UPLOAD(fontPicker.button.uploadFont.INSTANCE, "cc", R.drawable.ic_file_upload_24dp, R.string.upload_true_font_file);

        private final String flow;

        private final int iconId;
        private final int titleId;
        private final String contentDescription;
        private Drawable icon;
        private String title;

        FontSource(TestKey testKey, String flow, int iconId, int titleId) {
            this.flow = flow;
            this.iconId = iconId;
            this.titleId = titleId;
            this.contentDescription = testKey.getKey();
        }

        @Override
        public Integer getIconResId()
        {
            return this.iconId;
        }

        @Override
        public Integer getTitleResId()
        {
            return this.titleId;
        }

        @Override
        public String getContentDescription()
        {
            return this.contentDescription;
        }

        @Override
        public Drawable getIcon()
        {
            return this.icon;
        }

        @Override
        public String getTitle()
        {
            return this.title;
        }
    }

    public final String screenTitle;

    @Override
    public List<FontSource> getFontSources()
    {
        // Builds a new list in declaration order on every call, so GOOGLE is at position 0 and
        // UPLOAD at position 1.
        return ArraysKt.toList(FontSource.values());
    }

    @Override
    public String getScreenTitle()
    {
        return this.screenTitle;
    }

    @Override
    public void onItemClick(View v, int position)
    {
        // Any item other than GOOGLE falls through to the upload chain below.
        if (getItems().get(position) == FontSource.GOOGLE)
        {
            // In a shared context the picker is shown as a dialog screen in the host; if the host
            // is not a toolbar activity nothing is shown, but the list is still dismissed below.
            if (this.brandKitContext.isShared()) {
                ToolbarActivity activity = FragmentUtils.getToolbarActivity(this);
                if (activity != null) {
                    DialogScreenFragment fragment = (DialogScreenFragment) DialogScreen.GOOGLE_FONT_PICKER.create();
                    Pair[] pairs = new Pair[]{new Pair<>("argBrandKitContext", Integer.valueOf(this.brandKitContext.ordinal()))};
                    FragmentArgsKt.withArgs(fragment, pairs);
                    ToolbarActivity.showDialog$default(activity, fragment, false, 2, null);
                }
            } else {
                // The non-shared branch passes the same brand kit ordinal as an intent extra to
                // GoogleFontsActivity.
                Pair[] pairs = new Pair[]{new Pair<>("argBrandKitContext", Integer.valueOf(this.brandKitContext.ordinal()))};
                Pair[] pairsCopy = Arrays.copyOf(pairs, pairs.length);
                FragmentActivity lifecycleActivity = getLifecycleActivity();
                startActivity(lifecycleActivity != null
                        ? ActivityLauncher.createIntent(lifecycleActivity, GoogleFontsActivity.class, Arrays.copyOf(pairsCopy, pairsCopy.length))
                        : null);
            }

            // Runs after either Google branch, so the list closes even when no picker could be
            // shown.
            this.dismiss();
        } else if (!this.brandKitContext.isShared() && !UsageKt.isPro()) {
            UtilsKt.openUpgrade(getLifecycleActivity(), "Upload font file", false, false, 6);
            this.dismiss();
        } else if (!UsageKt.isSignedIn()) {
            UtilsKt.promptSignIn(this, (FragmentActivity) null, (String) null, 3);
        } else if (PermissionsKt.checkOrRequest(this, 5002, new String[]{"android.permission.READ_EXTERNAL_STORAGE"})) {
            UtilsKt.pickFontFile(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 9003: the font file picker
        if (requestCode == 9003) {
            // Runs for every result code of request 9003, including a cancelled pick.
            FragmentUtils.clearPendingRequest(this);
            // Only a successful pick uploads and dismisses; on cancel the list stays open for
            // another choice.
            if (resultCode == Activity.RESULT_OK) {
                ToolbarActivity activity = FragmentUtils.getToolbarActivity(this);
                if (activity != null) {
                    UtilsKt.uploadPickedFont(activity, data, this.getArguments());
                }

                this.dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        // Replaces the constructor's default only when the key is present. The stored int is an
        // index into BrandKitContext.values(), matching the ordinal() written by the click
        // handler, so an out-of-range value throws.
        if (arguments != null && arguments.containsKey("argBrandKitContext")) {
            this.brandKitContext = BrandKitContext.values()[FragmentUtils.requireArgs(this).getInt("argBrandKitContext")];
        }

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 5002: storage access for picking a font file
        if (requestCode == 5002) {
            // A denial shows a toast naming the app. The picker restarts only when the result
            // array is non-empty and nothing was denied; an empty array means the request was
            // interrupted.
            if (PermissionsKt.anyDenied(grantResults)) {
                ToasterKt.toast(this, ResourcesKt.formatString(R.string.s_needs_access_to_your_external_storage_for_you_to_upload_a_font, AppStrings.current.getAppName()));
            } else if (!(grantResults.length == 0)) {
                UtilsKt.pickFontFile(this);
            }
        }

    }

    @Override
    public int getItemIconId(int index, PickerItem item)
    {
        // Returns 0 for GOOGLE and the iconActive attribute for any other item. The cast means an
        // item that is not a FontSource throws ClassCastException.
        return ((FontSource)item == FontSources.FontSource.GOOGLE) ? 0 : R.attr.iconActive;
    }

    @Override
    public View findCachedViewById(int id) {
        // Lookups before any view exists return null without caching. An id that resolves to null
        // is stored as null and therefore searched again on the next call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void clearCachedViews() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public int getTitleResId() {
        return R.string.font;
    }

    @Override
    public int getIconColorId() {
        return R.color.iconActive;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptied after the view is destroyed so a recreated view hierarchy is searched afresh
        // instead of returning views from the old one.
        this.clearCachedViews();
    }

    public FontSources() {
        this.screenTitle = "Font Sources";
        // Used whenever the arguments carry no "argBrandKitContext"; onCreate overwrites it
        // otherwise.
        this.brandKitContext = BrandKitContext.Companion.getDefault();
    }

}
