/*
 * Base for a controller that inflates its own layout into a parent view and works with a
 * presenter. The expected order is: construct with a Context, call attachPresenter, then call
 * attachRoot once, which inflates resLayoutId, adds the view and runs initView, initData and
 * initEvent. After that, fillData binds data, showView and hideView toggle visibility and fire
 * callbacks, and detachedRoot hands the root to onDestroyView.
 */
package com.yixia.xiaokaxiu.facedance.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * ClassName: ViewController.<br/>
 * Description: ViewController<br/>
 */

public abstract class ViewController<T, V extends BasePresenter> {

    private Context mContext;
    /**
     * mView 视图
     */
    private View mView;

    /**
     * mPresenter
     */
    protected V mPresenter;

    /**
     * mData
     */
    protected T mData;

    /**
     * 创建ViewController，要设置view必需要Context<br/>
     * @param context
     */
    public ViewController(Context context) {
        mContext = context;
    }

    /**
     * 引入Presenter，初始化业务逻辑部分<br/>
     * @param presenter
     */
    public void attachPresenter(V presenter) {
        mPresenter = presenter;
        // Links back so the presenter can reach this controller; the field is raw-typed because V
        // bounds BasePresenter without type arguments.
        mPresenter.viewController =this;
    }

    /**
     * 初始化viewgroup
     * @param parent 父类
     */
    private void initContainerView(ViewGroup parent) {
        int layoutId = resLayoutId();
        // A zero or negative id throws, and so does a second attach. mView is private, set only
        // here and never cleared, so each controller attaches at most once.
        if (layoutId <= 0){
            throw new IllegalStateException("please check your resLayout() method,layoutId is illegal");
        } else if (mView != null){
            throw new IllegalStateException("a root view cant attack twice");
        }
        // Inflating against parent with attachToRoot false gives the view the parent's layout
        // params without adding it. Passing true would make the following addView fail, because
        // the view would already have a parent.
        mView = LayoutInflater.from(mContext).inflate(layoutId,parent,false);
    }

    /**
     * 将view添加到容器中
     * @param parent
     */
    public void attachRoot(ViewGroup parent){
        initContainerView(parent);
        parent.addView(mView);
        // The view joins the parent before onCreateView, so initView works on a view already in
        // the hierarchy.
        onCreateView(mView);
    }

    /**
     * 将view添加到容器中
     * @param parent
     * @param index
     */
    public void attachRoot(ViewGroup parent,int index){
        initContainerView(parent);
        parent.addView(mView,index);
        onCreateView(mView);
    }

    /**
     * 将view添加到容器中
     * @param parent
     * @param width
     * @param height
     */
    public void attachRoot(ViewGroup parent,int width ,int height){
        initContainerView(parent);
        parent.addView(mView,width,height);
        onCreateView(mView);
    }

    /**
     * 将view添加到容器中
     * @param parent
     * @param params
     */
    public void attachRoot(ViewGroup parent ,ViewGroup.LayoutParams params){
        initContainerView(parent);
        parent.addView(mView,params);
        onCreateView(mView);
    }


    /**
     * 申请资源释放，释放资源<br/>
     * @param rootView
     */
    protected abstract void onDestroyView(View rootView);

    /**
     * 释放所有资源<br/>
     */
    public void detachedRoot(){
        // Only onDestroyView is called; the view stays in its parent and mView stays set.
        onDestroyView(mView);
    }

    /**
     * 设置绑定数据，数据不为空时绑定到View<br/>
     * @param data T
     */
    public void fillData(T data){
        this.mData = data;
        // Null data is stored but not bound, so the view keeps showing what it showed before.
        if (mData != null){
            onBindView(mData);
        }
    }

    public boolean viewIsVisible(){
        // INVISIBLE still counts as visible here; only a missing view or GONE gives false.
        return mView != null && mView.getVisibility() != View.GONE;
    }

    public  void showView(){
        if (mView != null && mView.getVisibility() != View.VISIBLE){
            mView.setVisibility(View.VISIBLE);
        }
        // The callback fires even when the view was already visible or was never attached;
        // hideView does the same.
        onViewVisible();
    }

    public void hideView(){
        if (mView != null && mView.getVisibility() != View.GONE){
            mView.setVisibility(View.GONE);
        }
        onViewInvisible();
    }

    /**
     * 获得layout资源id<br/>
     * @return layout资源id
     */
    protected abstract int resLayoutId();

    /**
     * view显示回调<br/>
     */
    protected abstract void onViewVisible();

    /**
     * view不可见回调<br/>
     */
    protected abstract void onViewInvisible();

    /**
     * 所有View设置完成回调，大多是初始化数据<br/>
     * @param rootView
     */
    protected void onCreateView(View rootView) {
        initView(rootView);
        initData();
        initEvent();
    }

    /**
     * 初始化View<br/>
     * @param rootView
     */
    protected abstract void initView(View rootView);

    /**
     * 初始化initData<br/>
     */
    protected abstract void initData();

    /**
     * 事件绑定<br/>
     */
    protected abstract void initEvent();

    /**
     * 绑定View数据，调用fillData后最终实现数据View绑定<br/>
     * @param data
     */
    protected abstract void onBindView(T data);

    /**
     * Activity回调事件，一般用于更新View状态<br/>
     */
    public abstract void onResume();

    /**
     * 实现getter方法<br/>
     * @return mContext
     */
    public Context getContext() {
        return mContext;
    }

    public View getView() {
        return mView;
    }

    public V getPresenter() {
        return mPresenter;
    }

    public T getData() {
        return mData;
    }
}
