/*
 * Shows a header view as the first row of a GridView, spanning the grid's full width. setAdapter
 * wraps the given adapter in HeaderAdapter, which adds one row of getColumns() positions in front
 * of it. Position 0 returns the FullWidthLayout holding the header, and the rest of that row
 * returns invisible Placeholders. Every later position is shifted down by the column count before
 * it is passed to the wrapped adapter. FullWidthLayout widens itself to the grid's inner width so
 * the header covers the empty cells, and Placeholder copies the header's measured height so the
 * whole row is as tall as the header.
 */
package com.mellevik.dushusheng.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * 可添加头部的 GridView。头部占一整行(numColumns 个位置)，
 * 所以适配器的第 i 项对应 position = i + numColumns。addHeaderView 须在 setAdapter 之前调用。
 */
public class HeaderGridView extends GridView {
    private int numColumns; // 不在声明处赋初值：父类构造函数会调用 setNumColumns
    /**
     * Stays null until addHeaderView runs, and setAdapter wraps only while it is set. Each
     * addHeaderView call replaces it with a new container holding just the newest view.
     */
    private FrameLayout headerContainer;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addHeaderView(View v) {
        headerContainer = new FullWidthLayout(getContext());
        headerContainer.addView(v);
    }

    @Override
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter, or a grid with no header yet, goes to GridView unwrapped.
        if (headerContainer != null && adapter != null) {
            adapter = new HeaderAdapter(adapter);
        }
        super.setAdapter(adapter);
    }

    /**
     * Non-positive counts, such as GridView.AUTO_FIT (-1) or an unset 0, give a header row of one
     * position.
     */
    private int getColumns() {
        return numColumns > 0 ? numColumns : 1;
    }

    /** 头部容器：宽度撑满整个 GridView，而不是一列 */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is the grid's measured width minus its horizontal padding, e.g. 1080 - 16
            // - 16 = 1048. It is forced EXACTLY so the header spans all columns instead of the
            // single column GridView offers. Until the grid has a positive width, the column spec
            // is kept.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** 头部这一行其余位置的占位 View，不可见，高度与头部相同 */
    private class Placeholder extends View {
        Placeholder(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width follows the column spec. The height copies the header's last measured
            // height, so the header row is as tall as the header even in the columns the header
            // does not occupy.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), headerContainer.getMeasuredHeight());
        }
    }

    /** 在原适配器前加上头部一行的 numColumns 个位置 */
    private class HeaderAdapter implements ListAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            // With 3 columns and 10 items this returns 13, and position 5 maps to item 2 of the
            // wrapped adapter.
            return getColumns() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < getColumns() ? null : adapter.getItem(position - getColumns());
        }

        @Override
        public long getItemId(int position) {
            return position < getColumns() ? -1 : adapter.getItemId(position - getColumns());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Position 0 returns the same container instance every time and ignores convertView.
            if (position == 0) {
                return headerContainer;
            }
            if (position < getColumns()) {
                // A new Placeholder is built on each call for positions 1 to getColumns() - 1.
                return new Placeholder(getContext());
            }
            return adapter.getView(position - getColumns(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            // 头部一行不参与复用
            return position < getColumns() ? AdapterView.ITEM_VIEW_TYPE_IGNORE
                    : adapter.getItemViewType(position - getColumns());
        }

        @Override
        public int getViewTypeCount() {
            // Header positions report ITEM_VIEW_TYPE_IGNORE, so they need no type of their own and
            // the wrapped count passes through unchanged.
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            // Always false, because the header row remains even when the wrapped adapter has no
            // items. This keeps the grid from switching to its empty view.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because header positions are disabled, which makes the grid ask isEnabled for
            // each position.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // 头部一行不响应 item 点击
            return position >= getColumns() && adapter.isEnabled(position - getColumns());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are attached to the wrapped adapter, so its change notifications refresh
            // the grid. The grid then re-reads getCount, which includes the header row.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
