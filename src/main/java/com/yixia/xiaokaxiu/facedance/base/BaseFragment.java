package com.yixia.xiaokaxiu.facedance.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * ClassName: BaseFragment.<br/>
 * Description: BaseFragment<br/>
 */

public abstract class BaseFragment extends Fragment {

    /**
     * 当前Fragment要完成展示的视图
     */
    protected View rootView;

    /**
     * 上下文
     */
    protected Activity mContext;

    /**
     * 获得创建的视图rootView
     *
     * @param inflater           LayoutInflater 实例
     * @param container          ViewGroup 实例,
     * @param savedInstanceState Bundle 实例
     * @return the root view for the fragment's UI, or {@code null}.
     */
    protected abstract View onCreateRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Fragment状态
     * 视图完成创建后初始化View、Listener和Data
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The init hooks run here, after onCreateView, so rootView is already set. Order is views,
        // then listeners, then data.
        super.onActivityCreated(savedInstanceState);
        initApplicationView();
        initApplicationListener();
        initApplicationData();
    }

    /**
     * Fragment状态
     * 创建Fragment，保存所属Activity
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cached once; the activity is normally attached by this point.
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    /**
     * 初始化View
     */
    protected abstract void initApplicationView();

    /**
     * 初始化Listener
     */
    protected abstract void initApplicationListener();

    /**
     * 初始化Data
     */
    protected abstract void initApplicationData();

    /**
     * Fragment状态
     * 创建view
     *
     * @param inflater           LayoutInflater 实例
     * @param container          ViewGroup 实例,
     * @param savedInstanceState Bundle 实例
     * @return rootView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView so the init hooks in onActivityCreated can find their views.
        rootView = onCreateRootView(inflater, container, savedInstanceState);
        return rootView;
    }

    /**
     * Check this before touching the UI from late callbacks. It is false once the activity is gone
     * or finishing, or the fragment is no longer added.
     */
    public boolean isFragmentAdded() {
        return getActivity() != null && !getActivity().isFinishing() && isAdded();
    }
}
