/*
 * Base for the app's fragments: each subclass binds its views in initView(View) and wires its
 * listeners in setListener.
 */
package com.mellevik.dushusheng.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * 子类在onCreateView中自己调用initView()和setListener()
 */
public abstract class BaseFragment extends Fragment {

    protected abstract void initView(View v);

    protected abstract void setListener();
}
