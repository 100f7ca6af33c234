/*
 * Ties a fragment into the app's own navigation. A LocalFragmentManager taken from the host
 * BaseActivity tracks the current fragment and carries results between fragments. A caller puts a
 * request code and a back-stack flag into the arguments, and onCreate reads them. The fragment
 * being left stores its outcome with setResult, and the next fragment to resume pulls it in
 * onResume before it becomes current. Optional interfaces add behaviour: IMaskFragment a delayed
 * mask layer, IRequestFragment a loading executor created in onInitView and started in
 * onActivityCreated, and INavFragment control of the activity's navigation UI.
 */
package com.solrinia.core.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.LocalFragmentManager;
import com.solrinia.core.activity.BaseActivity;
import com.solrinia.core.helper.IMaskActivity;
import com.solrinia.core.helper.IMaskExcutor;
import com.solrinia.core.helper.IMaskFragment;
import com.solrinia.core.helper.INavActivity;
import com.solrinia.core.helper.INavFragment;
import com.solrinia.core.helper.IRequestFragment;
import com.solrinia.core.helper.MaskExcutor;
import com.solrinia.core.helper.RequestFragmentExecutor;
import com.solrinia.core.helper.SuperNotCalledException;
import com.solrinia.core.helper.UnsupportMethodException;
import com.solrinia.core.utils.ViewUtils;

import java.util.Map;

public abstract class BaseFragment extends Fragment {

    private static final String EXTREA_REQUEST_CODE = "request_code";
    private static final String EXTRA_IS_ADD_TO_BACKSTACK = "is_add_to_backstack";

    public static final int RESULT_OK = -1;
    public static final int RESULT_CANCELED = 0;

    private LocalFragmentManager mLocalFragmentManager;
    private int mRequestCode;
    private int mResultCode;
    private Map<String, Object> mResultData;
    /**
     * True only when a request code was given; cleared once the result has been handed to the next
     * fragment.
     */
    private boolean mNeedDeliverResult;
    private boolean mIsAddToBackStack;

    private View mRootView;

    /**
     * Layout params the root view got from its first container, restored whenever the cached view
     * is reused.
     */
    private ViewGroup.LayoutParams mLayoutParams;

    private IMaskExcutor mMaskExcutor;

    private RequestFragmentExecutor mRequestFragmentExecutor;

    /**
     * Set by BaseFragment.onInitView, so onCreateView can tell whether an override called super.
     */
    private boolean mIsCalled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing flag means the fragment is added to the back stack.
            mIsAddToBackStack = bundle.getBoolean(EXTRA_IS_ADD_TO_BACKSTACK, true);
            if (bundle.containsKey(EXTREA_REQUEST_CODE)) {
                mNeedDeliverResult = true;
                mRequestCode = bundle.getInt(EXTREA_REQUEST_CODE);
            }
        } else {
            mIsAddToBackStack = true;
            mNeedDeliverResult = false;
        }


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host is a BaseActivity whenever isManagedByLocal returns true,
        // which is the default.
        if (isManagedByLocal()) {
            mLocalFragmentManager = ((BaseActivity)getActivity()).getLocalFragmentManager();
        }
        
        // The null check keeps one mask executor for this fragment even when onActivityCreated
        // runs again.
        if (mMaskExcutor == null && this instanceof IMaskFragment) {
            IMaskFragment maskFragment = (IMaskFragment)this;
            if (maskFragment.showMaskLayer() && getActivity() instanceof IMaskActivity) {
                IMaskActivity maskActivity = (IMaskActivity)getActivity();
                mMaskExcutor = new MaskExcutor(maskActivity.getContainer(), maskFragment);
                mMaskExcutor.initMaskView();
            }
        }
        
        // onCreateView has already run, so the executor from onInitView exists; false asks for a
        // non-forced load, while loadData() forces one.
        if (this instanceof IRequestFragment) {
            loadData(false);
        }
    }

    public LocalFragmentManager getLocalFragmentManager() {
        return mLocalFragmentManager;
    }


    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isManagedByLocal()) {
            // Order matters: handleResult reads the manager's current fragment, which is still the
            // one being left, so it must run before setCurrentFragment makes this fragment
            // current.
            if (mLocalFragmentManager.needDeliverResult()) {
                handleResult();
                mLocalFragmentManager.resetNeedDeliverResult();
            }
            mLocalFragmentManager.setCurrentFragment(this);
        }
        updateNavUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

 
    protected View getRootView() {
        return mRootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated only once; later calls, after the view was destroyed and is wanted
        // again, return the same view with its state.
        if (mRootView == null) {
            mRootView = inflater.inflate(getLayoutResId(), container, false);
            mIsCalled = false;
            onInitView(mRootView);
            // An override that skips super leaves an IRequestFragment without its executor, so
            // this fails early.
            if (!mIsCalled) {
                throw new SuperNotCalledException("Fragment " + this
                        + " did not call through to super.onInitView(View)");
            }

            mLayoutParams = mRootView.getLayoutParams();
        } else {
            // A view can have only one parent, so the cached one goes through
            // ViewUtils.removeFromParent before being returned to the new container.
            ViewUtils.removeFromParent(mRootView);
            if (mLayoutParams != null) {
                mRootView.setLayoutParams(mLayoutParams);
            }
        }
        return mRootView;
    }

    protected void onInitView(View rootView) {
        if (this instanceof IRequestFragment) {
            mRequestFragmentExecutor = new RequestFragmentExecutor(rootView,
                    (IRequestFragment) this);
        }
        mIsCalled = true;
    }

    protected abstract int getLayoutResId();

    protected void loadData() {
        loadData(true);
    }

    public boolean isAddToBackStack() {
        // Read from the arguments until onCreate has run, so a push can honour it beforehand.
        Bundle bundle = getArguments();
        // False only when the field is false and the arguments hold false: before onCreate the
        // field is still false, so after setAddToBackStack(false) this returns false.
        return mIsAddToBackStack || bundle == null || bundle.getBoolean(EXTRA_IS_ADD_TO_BACKSTACK, true);
    }

    public void setAddToBackStack(boolean isAddToBackStack) {
        getOrCreateArguments().putBoolean(EXTRA_IS_ADD_TO_BACKSTACK, isAddToBackStack);
    }

    public void setRequestCode(int requestCode) {
        // The key's presence alone makes onCreate expect this fragment to deliver a result.
        getOrCreateArguments().putInt(EXTREA_REQUEST_CODE, requestCode);
    }

    private Bundle getOrCreateArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        return bundle;
    }

    protected boolean isManagedByLocal() {
        return true;
    }

    protected void onFragmentResult(int requestCode, int resultCode, Map<String, Object> resultData) {

    }

    protected void updateNavUI() {
        Activity activity = getActivity();
        // Only a top-level fragment drives the navigation UI; a fragment without INavFragment
        // hides it.
        if (activity instanceof INavActivity && getParentFragment() == null) {
            INavActivity navActivity = (INavActivity) activity;
            if (this instanceof INavFragment) {
                navActivity.onShowNav(((INavFragment) this).isShowNav());
            } else {
                navActivity.onShowNav(false);
            }
        }
    }

    /**
     * Kept on this fragment; the fragment resumed next reads them, along with this fragment's own
     * request code, through handleResult.
     */
    protected void setResult(int resultCode, Map<String, Object> resultData) {
        mResultCode = resultCode;
        mResultData = resultData;
    }

    private void loadData(boolean isForce) {
        // Thrown for fragments that are not IRequestFragment, since onInitView creates the
        // executor only for them.
        if (mRequestFragmentExecutor == null) {
            throw new UnsupportMethodException(this + " hasn't implements IRequestFragment");
        }
        mRequestFragmentExecutor.loadData(isForce);
    }

    public RequestFragmentExecutor getRequestExecutor() {
        return mRequestFragmentExecutor;
    }

    private void handleResult() {
        // The manager's current fragment here is the one just left; after its values reach
        // onFragmentResult, its data and delivery flag are cleared so the same result is not
        // handed over twice.
        BaseFragment lastFragment = mLocalFragmentManager.getCurrentFragment();
        if (lastFragment != null) {
            onFragmentResult(lastFragment.mRequestCode, lastFragment.mResultCode,
                    lastFragment.mResultData);
            lastFragment.clearResult();
        }
    }

    public boolean needDeliverResult() {
        return mNeedDeliverResult;
    }

    private void clearResult() {
        mResultData = null;
        mNeedDeliverResult = false;
    }

    protected void showMask() {
        // Delayed 500 ms, and shown only if this fragment is still current (resumed, when it is not
        // managed locally) then, so a screen that has been left does not show the mask.
        BaseInfoManager.getInstance().getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mMaskExcutor != null && (mLocalFragmentManager == null ? isResumed()
                        : mLocalFragmentManager.getCurrentFragment() == BaseFragment.this)) {
                    mMaskExcutor.showMaskLayer(0);
                }
            }
        }, 500);
    }
    
    protected void dismissMask() {
        if (mMaskExcutor != null) {
            mMaskExcutor.dismissMaskLayer();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Going through the activity delivers the result to the activity's onActivityResult with
        // the request code unchanged, not to this fragment; without an activity the fragment's own
        // method is used.
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    public void gotoBack() {
        Activity activity = getActivity();
        // Going back is the same as pressing back in the host activity; when detached nothing
        // happens.
        if (activity != null) {
            activity.onBackPressed();
        }
    }
}
