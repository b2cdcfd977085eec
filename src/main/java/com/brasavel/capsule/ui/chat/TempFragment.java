/*
 * Shows a tab pager inside a lazily loaded fragment. The first tab is a ChatFragment and every
 * later tab a GroupChatFragment, and each is built from an argument bundle holding the current
 * holder and user. The view is inflated once and reused, so addFragment runs only on the first
 * onCreateView. Lazy loading, holder updates from the host activity (onUpdate) and page selection
 * are passed on to the two child fields. Before each of these, usePagerPages points the fields at
 * the adapter's own pages whenever those exist.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.viewpager.Demo;
import com.brasavel.viewpager.FragmentPagerItem;
import com.brasavel.viewpager.FragmentPagerItemAdapter;
import com.brasavel.viewpager.FragmentPagerItems;
import com.brasavel.viewpager.SmartTabLayout;

public class TempFragment extends LazyFragment implements MainTabActivity.UpdateAble, ViewPager.OnPageChangeListener {

    private View mRootView;
    private ViewPager mViewPager;
    private SmartTabLayout mViewPagerTab;
    /**
     * Set true only after the first inflate has injected views and built the pager.
     */
    public boolean isPrepared;
    private Context mContext;
    private View mMark;
    private FragmentManager mChildFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private User currentUser;

    private HolderBean currentHolder;
    private Bundle mChatFragmentArgs;
    private Bundle mGroupChatFragmentArgs;
    String TAG = "TempFragment";

    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Use this factory, because onCreate reads both values back under these keys. putSerializable
     * requires HolderBean and User to be Serializable.
     */
    public static TempFragment newInstance(HolderBean currentHolder, User currentUser) {
        LogUtils.e("newInstance  ---- >");
        TempFragment tempFragment = new TempFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_holder", currentHolder);
        bundle.putSerializable("current_user", currentUser);
        tempFragment.setArguments(bundle);
        return tempFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle, as newInstance sets. Without one the next line
        // dereferences null.
        Bundle bundle = getArguments();
        currentHolder = (HolderBean) bundle.getSerializable("current_holder");
        currentUser = (User) bundle.getSerializable("current_user");

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.e("onCreateView  ---- >");
        // Reuse the existing view hierarchy, detaching it from its old parent
        if (mRootView != null) {
            // A view that still has a parent cannot be attached again: Android throws
            // IllegalStateException. So the cached root is detached before it is returned.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        } else {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            mRootView = inflater.inflate(R.layout.main_tempfragment, container, false);
            ViewUtils.inject(this, mRootView);
            isPrepared = true;
            // mContext must be set before addFragment, which passes it to FragmentPagerItems.
            mContext = getActivity();
            mChildFragmentManager = getChildFragmentManager();
            addFragment();
        }
        return mRootView;
    }

    @Override
    public void onStart() {
        LogUtils.e("onStart  ---- >");
        super.onStart();
    }

    public void addFragment() {
        // These instances stand in for lazyLoad, onUpdate and onPageSelected until the pager has
        // made its own pages from the classes and argument bundles below; usePagerPages then
        // points the fields at those.
        ChatFragment chatFragment = ChatFragment.newInstance(currentHolder, currentUser);
        GroupChatFragment groupChatFragment = GroupChatFragment.newInstance(currentHolder, currentUser);
        mK10chatFragment = chatFragment;
        mGroupChatFragment = groupChatFragment;

        // These lookups need mRootView, so addFragment only works after inflation.
        mViewPager = mRootView.findViewById(R.id.viewpager);
        mViewPagerTab = mRootView.findViewById(R.id.viewpagertab);

        // The tab titles come from demo.tabs(), and the loop below makes one page per title.
        Demo demo = Demo.DISTRIBUTE_EVENLY;

        FrameLayout layout = mRootView.findViewById(R.id.single_and_group_fragment);

        // The bundle built here is the same object set on the placeholder and passed to the first
        // pager item. If the placeholder reports prepared, mChatFragmentArgs stays null and the
        // first item gets null arguments.
        if (!chatFragment.isPrepared()) {
            LogUtils.e("onCreateView  ---- >  !chatFragment.isPrepared()");
            mChatFragmentArgs = new Bundle();
            mChatFragmentArgs.putSerializable("current_holder", currentHolder);
            mChatFragmentArgs.putSerializable("current_user", currentUser);
            mK10chatFragment.setArguments(mChatFragmentArgs);

        }

        // All group pages share this one bundle, as the loop passes mGroupChatFragmentArgs to each
        // of them.
        if (!groupChatFragment.isPrepared()) {
            LogUtils.e("onCreateView  ---- >  !mGroupChatFragment.isPrepared()");
            mGroupChatFragmentArgs = new Bundle();
            mGroupChatFragmentArgs.putSerializable("current_holder", currentHolder);
            mGroupChatFragmentArgs.putSerializable("current_user", currentUser);

            mGroupChatFragment.setArguments(mGroupChatFragmentArgs);

        }

        FragmentPagerItems pages = new FragmentPagerItems(mContext);

        // First tab is the single chat, every other tab the group chat
        for (int i = 0; i < demo.tabs().length; i++) {
            if (i == 0) {
                pages.add(FragmentPagerItem.of(getString(demo.tabs()[i]), ChatFragment.class, mChatFragmentArgs));
            } else {
                pages.add(FragmentPagerItem.of(getString(demo.tabs()[i]), GroupChatFragment.class, mGroupChatFragmentArgs));

            }


        }
        // The child fragment manager makes the pages children of this fragment.
        FragmentPagerItemAdapter pagerAdapter = new FragmentPagerItemAdapter(getChildFragmentManager(), pages);
        mPagerAdapter = pagerAdapter;

        mViewPager.setAdapter(pagerAdapter);
        // The tab strip is bound only after the pager has its adapter.
        mViewPagerTab.setViewPager(mViewPager);
        mViewPager.setCurrentItem(0);

        // The listener goes on the tab strip, not the pager, so page callbacks reach this class
        // through it.
        mViewPagerTab.setOnPageChangeListener(this);
    }

    /**
     * These fields first hold the placeholders from addFragment, and later the pages the adapter
     * made, once usePagerPages finds them.
     */
    private ChatFragment mK10chatFragment;
    private GroupChatFragment mGroupChatFragment;
    /**
     * Stays null until addFragment runs, and usePagerPages checks for that.
     */
    private FragmentPagerItemAdapter mPagerAdapter;

    /** Once the pager has made its pages, those are the ones shown, so they get the calls. */
    private void usePagerPages() {
        // instanceof is false for null, so a page the adapter has not yet made leaves the
        // placeholder in place. Only index 1 is taken as the group page, even when more tabs
        // exist.
        if (mPagerAdapter != null && mPagerAdapter.getPage(0) instanceof ChatFragment) {
            mK10chatFragment = (ChatFragment) mPagerAdapter.getPage(0);
        }
        if (mPagerAdapter != null && mPagerAdapter.getPage(1) instanceof GroupChatFragment) {
            mGroupChatFragment = (GroupChatFragment) mPagerAdapter.getPage(1);
        }
    }

    @Override
    protected void lazyLoad() {
        // Both children are loaded, whichever tab is showing.
        usePagerPages();
        if (mK10chatFragment != null) {
            mK10chatFragment.lazyLoad();
        }
        if (mGroupChatFragment != null) {
            mGroupChatFragment.lazyLoad();
        }

        LogUtils.e("lazyLoad  ---- >");
    }

    @Override
    public void onUpdate(HolderBean holder) {
        currentHolder = holder;
        usePagerPages();
        // Writes into the same Bundle objects given to the pager items and the placeholders.
        if (mChatFragmentArgs != null) {
            mChatFragmentArgs.putSerializable("current_holder", currentHolder);
        }
        if (mGroupChatFragmentArgs != null) {
            mGroupChatFragmentArgs.putSerializable("current_holder", currentHolder);
        }

        LogUtils.e("" + holder);

        // A child that is not yet prepared gets a new bundle with holder and user. Prepared
        // children only get the onUpdate call below.
        if (mK10chatFragment != null &&  !mK10chatFragment.isPrepared()) {
            LogUtils.e("!mK10chatFragment.isPrepared()");
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("current_holder", currentHolder);
            mBundle.putSerializable("current_user", currentUser);

            mK10chatFragment.setArguments(mBundle);
        }

        if (mGroupChatFragment != null &&  !mGroupChatFragment.isPrepared()) {
            LogUtils.e("!mGroupChatFragment.isPrepared()");
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("current_holder", currentHolder);
            mBundle.putSerializable("current_user", currentUser);
            mGroupChatFragment.setArguments(mBundle);

        }

        // Both children are updated, not only the visible one.
        if (mK10chatFragment != null) {
            LogUtils.e("K10onUpdate  chat ");
            mK10chatFragment.onUpdate(currentHolder);
        }
        if (mGroupChatFragment != null) {
            LogUtils.e("K10onUpdate Group");
            mGroupChatFragment.onUpdate(currentHolder);

        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        LogUtils.e("onPageScrolled  position ---- > " + position);
        LogUtils.e("onPageScrolled  positionOffset ---- > " + positionOffset);
        LogUtils.e("onPageScrolled  positionOffsetPixels ---- > " + positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        LogUtils.e("onPageSelected  position ---- >" + position);

        // Position 0 updates the chat field, and any other position the group field, which tracks
        // page 1. For example, position 2 still updates page 1.
        usePagerPages();
        if (position == 0) {
            mK10chatFragment.onUpdate(currentHolder);
        } else {
            mGroupChatFragment.onUpdate(currentHolder);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        LogUtils.e("onPageScrollStateChanged  ---- >");
    }

    /**
     * Passes false to setViewVisibleHint on both children.
     */
    public void setIsShowFragment() {
        usePagerPages();
        if (mK10chatFragment!=null){
            mK10chatFragment.setViewVisibleHint(false);
        }
        if (mGroupChatFragment!=null){
            mGroupChatFragment.setViewVisibleHint(false);
        }
    }

    @Override
    public void onDestroyView() {
        LogUtils.e("onDestroyView  Temp------------------- >");
        super.onDestroyView();
    }

    @Override
    public int getTitleRes() {
        return 0;
    }
}
