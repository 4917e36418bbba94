package com.dorderio.core.fragment;

import java.util.List;

/**
 * A screen that shows a list of rows. In Java so that its rows read as the property {@code items}
 * from Kotlin while a subclass may keep a private list of its own under that name.
 */
public abstract class ItemsScreenFragment<T> extends ScreenFragment {
    /** The rows the list shows. */
    public abstract List<T> getItems();
}
