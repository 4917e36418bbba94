/*
 * Image picker built on the media picker base. addPages chooses its tabs from the picking flow,
 * the brand kit context, stock availability, workspace membership and the hidden-uploads setting.
 * onCreate reads the brand kit context from an ordinal extra before the base onCreate runs.
 * prepareFragment forwards the GIF option and a brand kit context to each page. getColumnCount
 * gives a tab count, which serves as the page limit in ADD_EXTRA mode and as the fixed tab count
 * for the logo and icon flows.
 */
package com.dorderio.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorderio.core.base.ResourcesKt;
import com.dorderio.core.base.ScreenType;

import com.dorderio.app.Screen;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.imagePicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;

import kotlin.text.StringsKt;

import com.dorderio.core.util.FragmentUtils;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class PhotoPickerActivity extends MediaPickerActivity {

    /**
     * Stays null unless argBrandKitContext held a non-negative ordinal; when null, the user and
     * workspace asset pages are offered separately.
     */
    public BrandKitContext brandKitContext;
    /**
     * Id-to-view cache for findViewCached, created on first use.
     */
    public HashMap hm;

    /**
     * Default flow, replaced in the base onCreate when the intent carries argMediaPickingFlow.
     */
    public MediaPickingFlow mediaPickingFlow = MediaPickingFlow.LIBRARY_IMAGE;

    @Override
    public void addPages() {
        // A stock tab comes first, and only when stock is available. Photo stock goes to flows
        // whose name contains IMAGE or BACKGROUND (case-sensitive), element stock goes to logo and
        // icon, and other flows get no stock tab.
        if (UsageKt.getConfig().isStockAvailable()) {
            if (StringsKt.contains(this.mediaPickingFlow.name(), "IMAGE", false) || StringsKt.contains(this.mediaPickingFlow.name(), "BACKGROUND", false)) {
                Pager.DefaultImpls.addPage(this, Screen.ONLINE_PHOTO_PICKER, com.dorderio.menus.R.string.stock, 0, 0, imagePicker.button.stock.INSTANCE.getKey(), 0, 44, null);
            } else {
                MediaPickingFlow flow = this.mediaPickingFlow;
                if (flow == MediaPickingFlow.LIBRARY_LOGO || flow == MediaPickingFlow.LIBRARY_ICON) {
                    Pager.DefaultImpls.addPage(this, Screen.ONLINE_ELEMENT_PICKER, com.dorderio.menus.R.string.stock, 0, 0, imagePicker.button.stock.INSTANCE.getKey(), 0, 44, null);
                }
            }
        }
        // The gallery tab is always added.
        Pager.DefaultImpls.addPage(this, Screen.DEVICE_PHOTO_PICKER, com.dorderio.menus.R.string.gallery, 0, 0, imagePicker.button.gallery.INSTANCE.getKey(), 0, 44, null);
        BrandKitContext assetsContext = this.brandKitContext;
        // The asset title reads "workspace assets" for a company context; otherwise, including
        // when there is no context, it reads "my assets".
        String assetsTitle = ResourcesKt.getString((assetsContext != null && assetsContext.isCompany()) ? com.dorderio.menus.R.string.workspace_assets : com.dorderio.menus.R.string.my_assets);
        // Flows whose name does not start with LIBRARY get asset pages for the user and the
        // workspace. LIBRARY flows get a single asset page, and only for a brand kit library
        // context.
        if (!StringsKt.startsWith(this.mediaPickingFlow.name(), "LIBRARY", false)) {
            BrandKitContext imagesContext = this.brandKitContext;
            if (imagesContext != null) {
                // A single titled asset page; its test key is companyAssets for a company context,
                // otherwise brandKit.
                Pager.DefaultImpls.addPageTitled(this, Screen.BRAND_KIT_IMAGES, assetsTitle, 0, 0, (imagesContext == null || !imagesContext.isCompany() ? imagePicker.button.brandKit.INSTANCE : imagePicker.button.companyAssets.INSTANCE).getKey(), 0, 44, null);
            } else {
                // Without a given context both the user's and the workspace's assets get a page
                Screen screen = Screen.BRAND_KIT_IMAGES;
                Pager.DefaultImpls.addPage(this, screen, com.dorderio.menus.R.string.my_assets, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), 0, 44, null);
                // The workspace page reuses BRAND_KIT_IMAGES, and prepareFragment tells the two
                // apart by position.
                if (UsageKt.hasWorkspace()) {
                    Pager.DefaultImpls.addPage(this, screen, com.dorderio.menus.R.string.workspace_assets, 0, 0, imagePicker.button.companyAssets.INSTANCE.getKey(), 0, 44, null);
                }
            }
        } else {
            BrandKitContext libraryContext = this.brandKitContext;
            if (libraryContext != null && libraryContext.isBrandKitLibrary()) {
                MediaPickingFlow flow = this.mediaPickingFlow;
                // Any flow not listed below adds no asset page.
                switch (flow) {
                    case LIBRARY_IMAGE:
                        Pager.DefaultImpls.addPageTitled(this, Screen.BRAND_KIT_IMAGES, assetsTitle, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), 0, 44, null);
                        break;
                    case LIBRARY_BACKGROUND:
                        Pager.DefaultImpls.addPageTitled(this, Screen.BRAND_KIT_IMAGES, assetsTitle, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), 0, 44, null);
                        break;
                    case LIBRARY_LOGO:
                        BrandKitContext logoContext = this.brandKitContext;
                        // The context is already known to be non-null from the check before the
                        // switch.
                        Intrinsics.checkNotNull(logoContext);
                        // A logo asset page needs a context that supports logos; otherwise the
                        // logo flow gets no asset page.
                        if (logoContext.supportsLogos()) {
                            Pager.DefaultImpls.addPageTitled(this, Screen.BRAND_KIT_LOGOS, assetsTitle, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), 0, 44, null);
                        }
                        break;
                    case LIBRARY_ICON:
                        Pager.DefaultImpls.addPageTitled(this, Screen.BRAND_KIT_ICONS, assetsTitle, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), 0, 44, null);
                        break;
                }
            }
        }
        // Facebook and More are always added, and "previously uploaded" only when uploads are not
        // hidden.
        Pager.DefaultImpls.addPage(this, Screen.FACEBOOK_PHOTO_PICKER, com.dorderio.menus.R.string.facebook, 0, 0, imagePicker.button.facebook.INSTANCE.getKey(), 0, 44, null);
        if (!UsageKt.hidesPreviousUploads()) {
            Pager.DefaultImpls.addPage(this, Screen.PLATFORM_PHOTO_PICKER, com.dorderio.menus.R.string.previously_uploaded, 0, 0, imagePicker.button.previouslyUploaded.INSTANCE.getKey(), 0, 44, null);
        }
        Pager.DefaultImpls.addPage(this, Screen.MEDIA_SOURCE_PICKER, com.dorderio.menus.R.string.more, 0, 0, imagePicker.button.more.INSTANCE.getKey(), 0, 44, null);
    }

    @Override
    public int getPageLimit() {
        // In ADD_EXTRA mode the page limit equals getColumnCount; otherwise the base limit
        // applies.
        return Intrinsics.areEqual(this.mode, "ADD_EXTRA") ? getColumnCount() : super.getPageLimit();
    }

    @Override
    public void setTargetPage(int targetPage) {
        // Only stores the index; no page change happens here.
        this.targetPage = targetPage;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result, whatever its request code, is rebroadcast as a cmdPickerOnActivityResult
        // event carrying the request code, the result code and the intent.
        new Event("cmdPickerOnActivityResult", null, requestCode, null, Integer.valueOf(resultCode), intent, null, null, null, null, null, 1994).send(0L);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Read before super.onCreate so the base setup already has the context. Any negative
        // value, including the default -1, leaves it null, and an ordinal past the end of the enum
        // throws ArrayIndexOutOfBoundsException.
        int intExtra = getIntent().getIntExtra("argBrandKitContext", -1);
        if (intExtra > -1) {
            this.brandKitContext = BrandKitContext.values()[intExtra];
        }
        super.onCreate(bundle);
        BrandKitContext brandKitContext = this.brandKitContext;
        // After the base title is set, a brand kit library replaces it for the logo and icon
        // flows; other flows keep the base title.
        if (brandKitContext != null && brandKitContext.isBrandKitLibrary()) {
            MediaPickingFlow mediaPickingFlow = this.mediaPickingFlow;
            if (mediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO) {
                setTitle(com.dorderio.menus.R.string.logotype);
            } else if (mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON) {
                setTitle(com.dorderio.menus.R.string.logomark);
            }
        }
    }

    @Override
    public int getFixedTabCount() {
        MediaPickingFlow mediaPickingFlow = this.mediaPickingFlow;
        // Logo and icon flows fix the tab count to getColumnCount, and other flows return 0.
        return mediaPickingFlow != MediaPickingFlow.LIBRARY_LOGO && mediaPickingFlow != MediaPickingFlow.LIBRARY_ICON ? 0 : getColumnCount();
    }

    @Override
    public void prepareFragment(int position, ScreenType page, ScreenFragment pageFragment) {
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(pageFragment, "pageFragment");
        // Base arguments go first; the GIF option is then copied from the intent and defaults to
        // false.
        super.prepareFragment(position, page, pageFragment);
        FragmentUtils.getArgs(pageFragment).putBoolean("argOfferSeparateGifOption", getIntent().getBooleanExtra("argOfferSeparateGifOption", false));
        // A known context reaches every page as its ordinal, and nothing else is decided here.
        if (this.brandKitContext != null) {
            Bundle args = FragmentUtils.getArgs(pageFragment);
            BrandKitContext brandKitContext = this.brandKitContext;
            Intrinsics.checkNotNull(brandKitContext);
            args.putInt("argBrandKitContext", brandKitContext.ordinal());
            return;
        }
        // A LIBRARY flow without a context passes no context to its pages.
        if (StringsKt.startsWith(this.mediaPickingFlow.name(), "LIBRARY", false)) {
            return;
        }
        // A later page of the same screen shows the workspace assets
        FragmentUtils.getArgs(pageFragment).putInt("argBrandKitContext", (position > getFirstIndexOf(page) ? BrandKitContext.COMPANY_ASSETS : BrandKitContext.USER_ASSETS).ordinal());
    }

    @Override
    public MediaPickingFlow getMediaPickingFlow() {
        return this.mediaPickingFlow;
    }

    @Override
    public void setMediaPickingFlow(MediaPickingFlow MediaPickingFlow) {
        Intrinsics.checkNotNullParameter(MediaPickingFlow, "<set-?>");
        this.mediaPickingFlow = MediaPickingFlow;
    }

    /**
     * Starts from 6, or from 5 for a LIBRARY flow without a brand kit library context or for an
     * icon flow without a workspace, then subtracts one when previous uploads are hidden. Example:
     * LIBRARY_ICON with a brand kit library, no workspace and hidden uploads gives 5 - 1 = 4.
     */
    public final int getColumnCount() {
        int i8;
        if (StringsKt.startsWith(this.mediaPickingFlow.name(), "LIBRARY", false)) {
            BrandKitContext brandKitContext = this.brandKitContext;
            if (brandKitContext == null || !brandKitContext.isBrandKitLibrary() || this.mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON && !UsageKt.hasWorkspace()) {
                i8 = 5;
            } else {
                i8 = 6;
            }
        } else {
            i8 = 6;
        }
        return i8 - (UsageKt.hidesPreviousUploads() ? 1 : 0);
    }

    @Override
    public View findViewCached(int id) {
        // Same lookup as the base class but with its own map; a stored null reads back as a miss
        // and is looked up again.
        if (this.hm == null) {
            this.hm = new HashMap();
        }
        View view = (View) this.hm.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.hm.put(Integer.valueOf(id), view);
        }
        return view;
    }
}
