/*
 * Subclasses BookListAdapter and fills itself from the given list at construction; upDateData
 * simply forwards to the inherited updateData.
 */
package com.mellevik.dushusheng.adapter;

import android.content.Context;

import com.mellevik.dushusheng.model.BookListItemModel;

import java.util.List;

/**
 * 扫码查询到的图书列表，行与图书列表相同
 */
public class ScanResultAdapter extends BookListAdapter {

    public ScanResultAdapter(List<BookListItemModel.DataBean.ResultListBean> list, Context context) {
        super(context);
        updateData(list);
    }

    public void upDateData(List<BookListItemModel.DataBean.ResultListBean> list) {
        updateData(list);
    }
}
