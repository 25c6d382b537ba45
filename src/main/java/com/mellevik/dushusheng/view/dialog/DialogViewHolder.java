/*
 * Wraps an inflated dialog layout and caches its child views by id, so that repeated lookups skip
 * findViewById. The helper setters resolve views through that cache and change a view only where
 * their checks allow.
 */
package com.mellevik.dushusheng.view.dialog;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class DialogViewHolder {

    private SparseArray<View> views;
    private View convertView;

    private DialogViewHolder(View convertView) {
        this.convertView = convertView;
        views = new SparseArray<>();
    }

    public static DialogViewHolder create(View convertView) {
        return new DialogViewHolder(convertView);
    }

    /**
     * The cast is unchecked, so a mismatched expected type fails with a ClassCastException at the
     * caller.
     */
    public <T extends View> T getViewById(int id) {
        View view = views.get(id);
        if (view == null) {
            view = convertView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public void setText(int id, String text) {
        View view = getViewById(id);
        if (view instanceof TextView) {
            // Null or empty text leaves the current text unchanged.
            if (!TextUtils.isEmpty(text)) {
                ((TextView) view).setText(text);
            }
        }
    }

    public void setTextColor(int id, int color) {
        View view = getViewById(id);
        if (view instanceof TextView) {
            // A color of 0 is treated as unset and leaves the current color.
            if (color != 0) {
                ((TextView) view).setTextColor(color);
            }
        }
    }

    public void setBackgroundResource(int id, int res) {
        View view = getViewById(id);
        // There is no null check, so an id that is missing from the layout throws a
        // NullPointerException.
        view.setBackgroundResource(res);
    }

    public void setBackgroundColor(int id, int color) {
        View view = getViewById(id);
        view.setBackgroundColor(color);
    }

    public final void setOnClickListener(int id, View.OnClickListener listener) {
        View view = getViewById(id);
        view.setOnClickListener(listener);
    }
}
