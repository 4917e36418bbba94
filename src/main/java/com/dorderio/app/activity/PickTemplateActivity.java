/*
 * Opens the template chooser. onCreate builds the title from an optional LayoutFormat in
 * argLayoutFormat. On a fresh start it then picks the grid, create or templates screen and hands
 * the intent's extras to that screen as its arguments. Depending on the case, a format or a format
 * id taken from the format, a restricted template or a project is added to those arguments. The
 * activity finishes on an OK result for request 9200 or on a cmdEditorCloseAndGo event.
 */
package com.dorderio.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dorderio.core.base.ResourcesKt;

import com.dorderio.app.Screen;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.reflect.TypeToken;

import com.dorderio.core.util.FragmentUtils;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import entity.BaseTemplate;
import com.dorderio.app.model.LayoutFormat;
import com.dorderio.app.model.Template;

public final class PickTemplateActivity extends ContainerActivity {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; any other result for 9200 leaves the chooser open.
        if (requestCode == 9200 && resultCode == -1) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        Bundle extras = intent.getExtras();
        // When the intent has no extras, the format stays null.
        LayoutFormat layoutFormat = (LayoutFormat) (extras != null ? HelpersKt.getObject(extras, "argLayoutFormat", new TypeToken<LayoutFormat>() {}) : null);
        // Without a format the default title is used. A logo format shows its title, or its name
        // when the title is empty.
        if (layoutFormat == null) {
            setTitle(com.dorderio.menus.R.string.select_a_template);
        } else if (Intrinsics.areEqual(layoutFormat.getType(), "logo")) {
            setTitle((layoutFormat.getTitle().length() > 0 ? 1 : 0) != 0 ? layoutFormat.getTitle() : layoutFormat.getName());
        } else {
            String language = UsageKt.getAppLocale().getLanguage();
            Locale ENGLISH = Locale.ENGLISH;
            Intrinsics.checkNotNullExpressionValue(ENGLISH, "Locale.ENGLISH");
            // In English the templates string is appended after a space. Example: an empty title
            // with the name Poster gives "Poster" plus a space and that string. Other languages
            // show the bare title or name.
            if (Intrinsics.areEqual(language, ENGLISH.getLanguage())) {
                setTitle(new StringBuilder().append((layoutFormat.getTitle().length() > 0 ? 1 : 0) != 0 ? layoutFormat.getTitle() : layoutFormat.getName()).append(' ').append(ResourcesKt.getString(com.dorderio.menus.R.string.templates)).toString());
            } else {
                setTitle((layoutFormat.getTitle().length() > 0 ? 1 : 0) != 0 ? layoutFormat.getTitle() : layoutFormat.getName());
            }
        }
        AppBarLayout appBarLayout = this.appBarLayout;
        // The app bar's elevation is adjusted only when the layout has an app bar.
        if (appBarLayout != null) {
            ResourcesKt.adjustElevation(appBarLayout, false, 1);
        }
        // The fragment is created only on a fresh start, not when the activity is recreated from
        // saved state.
        if (bundle == null) {
            boolean showSet = getIntent().getBooleanExtra("argShowSet", false);
            // The grid check wins: a format with id 0 and no workspace opens the grid even when
            // argShowSet is true. Without a format, argShowSet chooses templates over create.
            ScreenFragment screenFragmentCreate = (layoutFormat != null && !UsageKt.hasWorkspace() && (layoutFormat.getId() == 0L || layoutFormat.getCategory() == null) ? Screen.GRID_TEMPLATES : !showSet && layoutFormat == null ? Screen.CREATE : Screen.TEMPLATES).create();
            Intent argsIntent = getIntent();
            Intrinsics.checkNotNullExpressionValue(argsIntent, "intent");
            screenFragmentCreate.setArguments(argsIntent.getExtras());
            if (layoutFormat != null) {
                // A given format is written back under the same key in the fragment's arguments.
                HelpersKt.putObject(FragmentUtils.getArgs(screenFragmentCreate), "argLayoutFormat", layoutFormat);
            } else if (showSet) {
                // Take the format of the restricted template, else the one of the project
                Intent templateIntent = getIntent();
                Intrinsics.checkNotNullExpressionValue(templateIntent, "intent");
                Bundle templateExtras = templateIntent.getExtras();
                BaseTemplate template = (Template) (templateExtras != null ? HelpersKt.getObject(templateExtras, "argRestrictedTemplate", new TypeToken<Template>() {}) : null);
                // Typed as Object because it may hold either source's format; when both sources
                // are missing, nothing is added.
                Object format = null;
                LayoutFormat templateFormat;
                if (template != null && (templateFormat = template.getFormat()) != null) {
                    format = templateFormat;
                } else {
                    Intent projectIntent = getIntent();
                    Intrinsics.checkNotNullExpressionValue(projectIntent, "intent");
                    Bundle projectExtras = projectIntent.getExtras();
                    Project project = (Project) (projectExtras != null ? HelpersKt.getObject(projectExtras, "argProject", new TypeToken<Project>() {}) : null);
                    if (project != null) {
                        format = project.findProjectFormat();
                    }
                }
                if (format != null) {
                    HelpersKt.putObject(FragmentUtils.getArgs(screenFragmentCreate), "argLayoutFormat", format);
                }
            } else {
                // With neither a format nor argShowSet, a format id to open is passed instead,
                // taken from the restricted template or else from the project.
                Intent templateIntent = getIntent();
                Intrinsics.checkNotNullExpressionValue(templateIntent, "intent");
                Bundle templateExtras = templateIntent.getExtras();
                BaseTemplate template = (Template) (templateExtras != null ? HelpersKt.getObject(templateExtras, "argRestrictedTemplate", new TypeToken<Template>() {}) : null);
                String formatToOpen = null;
                String templateFormatId;
                // String.valueOf never returns null, so the project is consulted only when there
                // is no restricted template.
                if (template != null && (templateFormatId = String.valueOf(template.getFormatId())) != null) {
                    formatToOpen = templateFormatId;
                } else {
                    Intent projectIntent = getIntent();
                    Intrinsics.checkNotNullExpressionValue(projectIntent, "intent");
                    Bundle projectExtras = projectIntent.getExtras();
                    Project project = (Project) (projectExtras != null ? HelpersKt.getObject(projectExtras, "argProject", new TypeToken<Project>() {}) : null);
                    if (project != null) {
                        formatToOpen = project.resolveFormat();
                    }
                }
                if (formatToOpen != null) {
                    FragmentUtils.getArgs(screenFragmentCreate).putString("argFormatToOpen", formatToOpen);
                }
            }
            ContainerActivity.showFragment(this, screenFragmentCreate, null, false, 6, null);
        }
    }

    @Override
    public boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Closes the chooser when the editor signals close-and-go; other event types are ignored.
     */
    public final void onEventMainThread(Event event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (Intrinsics.areEqual(event.getType(), "cmdEditorCloseAndGo")) {
            finish();
        }
    }
}
