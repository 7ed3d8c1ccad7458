/*
 * Base activity that fixes the setup order for subclasses: onCreate calls six abstract hooks in
 * sequence, and onPause and onResume report to AnalyticsHelper. Four helpers replace, remove, show
 * or hide a fragment, each in its own transaction. Every helper commits with
 * commitAllowingStateLoss and turns an exception into a false return instead of propagating it.
 */
package com.yixia.xiaokaxiu.facedance.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.yixia.xiaokaxiu.facedance.stats.AnalyticsHelper;

/**
 * ClassName: BaseActivity.<br/>
 * Description: BaseActivity<br/>
 */

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The order is fixed as presenter, window, views, view controllers, data, then listeners, so
     * each hook can use what earlier hooks created. initWindow runs before initView, which matters
     * for window settings that Android only accepts before the content is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPresenter();
        initWindow();
        initView();
        initViewController();
        initData();
        initEvent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A subclass that overrides onPause or onResume must call super, or the AnalyticsHelper
        // pause and resume reports stop forming pairs.
        AnalyticsHelper.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 用于初始化Presenter，Presenter负责业务逻辑<br/>
     */
    protected abstract void initPresenter();

    /**
     * 用于初始化Window，对Window进行设定<br/>
     */
    protected abstract void initWindow();

    /**
     * 用于初始化View，负责创建关联view<br/>
     */
    protected abstract void initView();

    /**
     * 用于初始化ControllerView，负责关联view的逻辑代码，多用于控制比较复杂的部分
     */
    protected abstract void initViewController();

    /**
     * 初始化View以外的数据
     */
    protected abstract void initData();

    /**
     * View或unit的监听回调事件
     */
    protected abstract void initEvent();

    /**
     * 展示fragment，替换容器中的内容<br/>
     *
     * @param fragment
     * @param layoutContainerId
     * @return 是否成功
     */
    protected boolean replaceFragment(Fragment fragment, int layoutContainerId) {
        // The commit is asynchronous, so false covers only exceptions thrown while the transaction
        // is built or committed; failures when the manager later executes it are not caught here.
        // commitAllowingStateLoss lets the commit go through after state is saved, and the change
        // is lost if the activity is then recreated.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(layoutContainerId, fragment);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 移除fragment<br/>
     *
     * @param fragment
     * @return 是否成功
     */
    protected boolean removeFragment(Fragment fragment) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Removal destroys the fragment's view, whereas hideFragment only hides it and keeps
            // the fragment attached for a later showFragment.
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 显示fragment<br/>
     *
     * @param fragment
     * @return 是否成功
     */
    protected boolean showFragment(Fragment fragment) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 隐藏fragment<br/>
     *
     * @param fragment
     * @return 是否成功
     */
    protected boolean hideFragment(Fragment fragment) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(fragment);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
