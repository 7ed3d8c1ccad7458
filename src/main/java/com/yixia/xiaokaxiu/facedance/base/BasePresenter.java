/*
 * Base presenter holding a Context, a weak reference to the bound view and a public viewController
 * field that ViewController.attachPresenter fills. attachView must run before getView, because
 * getView dereferences viewRef, which is null before attaching and again after detachView.
 * Attaching also initialises SoundPoolHelper with AppContextHolder's context, and detaching
 * releases SoundInkPlayer and SoundPoolHelper.
 */
package com.yixia.xiaokaxiu.facedance.base;

import android.content.Context;

import com.yixia.xiaokaxiu.facedance.soundplayer.SoundInkPlayer;
import com.yixia.xiaokaxiu.facedance.soundplayer.SoundPoolHelper;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * ClassName: BasePresenter.<br/>
 * Description: BasePresenter<br/>
 */

public abstract class BasePresenter<T,V> {

    protected Context context;

    public V viewController;

    /**
     * 对绑定View的弱引用
     */
    protected Reference<T> viewRef;

    public BasePresenter(Context context) {
        this.context = context;
    }

    /**
     * 绑定View<br/>
     * @param view
     */
    public void attachView(T view) {
        viewRef = new WeakReference<>(view);
        SoundPoolHelper.init(AppContextHolder.getContext());
    }

    /**
     * 解除View，并释放声音资源<br/>
     */
    public void detachView(){
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
        SoundInkPlayer.getInstance().release();
        SoundInkPlayer.getInstance().removeCompleteListener();
        SoundPoolHelper.release();
    }

    /**
     * 获得对绑定view的引用<br/>
     * @return 绑定的view
     */
    protected T getView(){
        return viewRef.get();
    }
}
