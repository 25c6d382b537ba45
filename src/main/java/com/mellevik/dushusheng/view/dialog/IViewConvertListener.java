/*
 * Callback that binds the inflated dialog views before they become its content.
 */
package com.mellevik.dushusheng.view.dialog;

public interface IViewConvertListener {
    void convertView(DialogViewHolder holder, BaseDialog dialog);
}
