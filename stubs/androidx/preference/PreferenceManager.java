// Stand-in for androidx.preference (PreferenceManager): the default SharedPreferences, and the inflater that
// builds a PreferenceScreen from preference XML (tags are androidx.preference class names or full class names).
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;

public class PreferenceManager {
    private final Context context;
    private PreferenceScreen preferenceScreen;
    Runnable onChanged;

    PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return getDefaultSharedPreferences(context);
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    void setPreferenceScreen(PreferenceScreen screen) {
        preferenceScreen = screen;
        if (screen != null) attach(screen);
        notifyChanged();
    }

    void attach(Preference p) {
        p.preferenceManager = this;
        p.onAttached();
        if (p instanceof PreferenceGroup) {
            PreferenceGroup g = (PreferenceGroup) p;
            for (int i = 0; i < g.getPreferenceCount(); i++) attach(g.getPreference(i));
        }
    }

    void notifyChanged() {
        if (onChanged != null) onChanged.run();
    }

    /** Builds the hierarchy of an XML resource; the root must be a PreferenceScreen. */
    PreferenceScreen inflate(int xmlResId) {
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            ArrayDeque<Preference> stack = new ArrayDeque<>();
            PreferenceScreen root = null;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // An intent or extra child tag is taken as a class name here and inflation
                    // fails; androidx's inflater reads those tags into the parent's Intent.
                    Class<?> cls = Class.forName(name.contains(".") ? name : "androidx.preference." + name);
                    Preference p = (Preference) cls.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
                    if (stack.isEmpty()) root = (PreferenceScreen) p;
                    else ((PreferenceGroup) stack.peek()).addPreference(p);
                    stack.push(p);
                } else if (type == XmlPullParser.END_TAG) {
                    stack.pop();
                }
            }
            return root;
        } catch (Exception e) {
            // Every failure surfaces as IllegalStateException here, where androidx's inflater
            // throws InflateException.
            throw new IllegalStateException("Cannot inflate preferences from resource 0x" + Integer.toHexString(xmlResId), e);
        }
    }

    // ---- attribute values, whatever their namespace ----
    static CharSequence text(Context c, AttributeSet attrs, int i) {
        int res = attrs.getAttributeResourceValue(i, 0);
        return res != 0 ? c.getText(res) : attrs.getAttributeValue(i);
    }

    static String string(Context c, AttributeSet attrs, int i) {
        CharSequence t = text(c, attrs, i);
        return t == null ? null : t.toString();
    }

    static boolean bool(Context c, AttributeSet attrs, int i, boolean fallback) {
        int res = attrs.getAttributeResourceValue(i, 0);
        if (res != 0) return c.getResources().getBoolean(res);
        return attrs.getAttributeBooleanValue(i, fallback);
    }

    static CharSequence[] textArray(Context c, AttributeSet attrs, int i) {
        int res = attrs.getAttributeResourceValue(i, 0);
        return res != 0 ? c.getResources().getTextArray(res) : null;
    }
}
