/*
 * Builds and runs a side panel: onFinishInflate looks up the child views and starts an ad load,
 * then init reads the values from the callbacks to choose the side, show or hide each button and
 * the feed, set the background and fill the pager with ribbon pages. animateIn and animateOut each
 * start a fade on the blur layer, and that fade's start listener slides every other child in or
 * out. The end of the out fade hides the panel. A time broadcast receiver, registered in init,
 * refreshes the clock and feed until destroy unregisters it. init must run before any click,
 * animation or broadcast, because those paths use mCallbacks.
 */
package com.syvonor.ivy.quickpanel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.syvonor.fab.FloatingActionButton;
import com.syvonor.ivy.IvyActivity;
import com.syvonor.ivy.R;
import com.syvonor.ivy.apps.AppsRibbon;
import com.syvonor.ivy.clock.ClockView;
import com.syvonor.ivy.contacts.PeopleRibbon;
import com.syvonor.ivy.rss.RssCrawl;
import com.syvonor.ivy.utils.AnimationUtils;
import com.syvonor.ivy.utils.LogUtils;
import com.syvonor.ivy.utils.StartActivityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class QuickPanelView extends ConstraintLayout {
    private static final String TAG = "QuickPanelView";

    private ViewPager mViewPager;
    private View mBlur;
    private ClockView mClock;
    private FloatingActionButton mWidgets;
    private FloatingActionButton mSettings;
    private FloatingActionButton mAppDrawer;
    private CircleIndicator mIndicator;
    private AdView mAdView;
    private RssCrawl mRss;

    /**
     * Pages for the pager, in display order. The adapter reads this list directly, so after
     * changing it once the adapter is set, call notifyDataSetChanged.
     */
    private List<Ribbon> mRibbons = new ArrayList<Ribbon>();

    private TimeReceiver mTimeReceiver;

    private QuickPanelCallbacks mCallbacks;
    /**
     * Set true only when the out fade starts, and cleared when it ends or by remove. The in path
     * never sets it.
     */
    private boolean animating;
    /**
     * Set to true at the start of init unless the stored gravity says otherwise. It picks the page
     * transformer, the ribbon layouts, the slide directions and the page order.
     */
    protected boolean isOnRight;

    public QuickPanelView(Context context) {
        super(context);
    }

    public QuickPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mViewPager = findViewById(R.id.view_pager);
        mBlur = findViewById(R.id.blur);
        mClock = findViewById(R.id.clock_view);
        mRss = findViewById(R.id.rss);
        mWidgets = findViewById(R.id.widgets);
        mSettings = findViewById(R.id.settings);
        mAppDrawer = findViewById(R.id.drawer_fab);
        mIndicator = findViewById(R.id.indicator);
        mAdView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();

        // Both ad events hide the panel through mCallbacks, so they depend on init having stored
        // the callbacks.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                mCallbacks.hidePanelView();
            }

            @Override
            public void onAdLeftApplication() {
                mCallbacks.hidePanelView();
            }
        });
        mAdView.loadAd(adRequest);
    }

    public void init(@NonNull final QuickPanelCallbacks callbacks) {
        mCallbacks = callbacks;

        // Right is the default. When the key exists, only the exact string "right" keeps it;
        // "left", any other string or a null value puts the panel on the left.
        isOnRight = true;
        if (mCallbacks.getValues().containsKey("quick_panel_gravity")) {
            isOnRight =
                    TextUtils.equals("right",
                            mCallbacks.getValues().getAsString("quick_panel_gravity"));
        }

        // false keeps the normal drawing order of the pages; only the transformer class depends on
        // the side.
        mViewPager.setPageTransformer(false, isOnRight ? new DepthPageTransformerRight()
                : new DepthPageTransformerLeft());
        mClock.init(mCallbacks);

        // The feed is made visible only when the key exists and is true; otherwise it keeps its
        // layout visibility. It is initialised in either case.
        if (callbacks.getValues().containsKey("quick_panel_rss_enabled")
                && callbacks.getValues().getAsBoolean("quick_panel_rss_enabled")) {
            findViewById(R.id.rss_guideline).setVisibility(View.VISIBLE);
            mRss.setVisibility(View.VISIBLE);
        }
        mRss.init(mCallbacks);

        // Without this key the blur layer keeps the background from its layout.
        if (callbacks.getValues().containsKey("quick_panel_background_color")) {
            mBlur.setBackgroundColor(callbacks.getValues().getAsInteger(
                    "quick_panel_background_color"));
        }

        // Widgets FAB
        if (!mCallbacks.getValues().containsKey("quick_panel_widgets_fab_enabled") || mCallbacks.getValues().getAsBoolean("quick_panel_widgets_fab_enabled")) {
            // A missing enable key counts as enabled. Even then the button shows only when
            // widget_enabled is true.
            mWidgets.setVisibility(mCallbacks.getValues().getAsBoolean(
                    "widget_enabled") ? View.VISIBLE : View.GONE);
            // The panel is hidden before the broadcast, so the toggled widgets are not left behind
            // it.
            mWidgets.setOnClickListener((v) -> {
                mCallbacks.hidePanelView();

                Intent intent = new Intent("com.syvonor.ivy.ACTION_TOGGLE_WIDGETS");
                getContext().sendBroadcast(intent);
            });

            // Returning true consumes the long press, so the plain click handler does not also
            // run.
            mWidgets.setOnLongClickListener((v) -> {
                mCallbacks.hidePanelView();

                Intent intent = new Intent("com.stingers.ivy.WIDGETS");
                // A new task is needed because the view's context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                StartActivityUtils.startActivitySafely(getContext(), intent, R.string.app_not_found);

                return true;
            });
        } else {
            mWidgets.setVisibility(GONE);
        }

        // Settings FAB
        if (!mCallbacks.getValues().containsKey("quick_panel_settings_fab_enabled") || mCallbacks.getValues().getAsBoolean("quick_panel_settings_fab_enabled")) {
            mSettings.setOnClickListener((v) -> {
                mCallbacks.hidePanelView();

                Intent intent = new Intent(getContext(), IvyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                StartActivityUtils.startActivitySafely(getContext(), intent, R.string.app_not_found);
            });
        } else {
            mSettings.setVisibility(GONE);
        }

        // App Drawer
        if (!mCallbacks.getValues().containsKey("quick_panel_app_drawer_enabled") || mCallbacks.getValues().getAsBoolean("quick_panel_app_drawer_enabled")) {
            // Unlike the other buttons, this one does not hide the panel itself; opening the
            // drawer is left to the callbacks.
            mAppDrawer.setOnClickListener((fab) -> {
                mCallbacks.openAppDrawer();
            });
        } else {
            mAppDrawer.setVisibility(GONE);
        }

        // Without this, a repeated init would append duplicate pages. The old ribbons are
        // released first.
        for (Ribbon ribbon : mRibbons) {
            // Each old ribbon is released before the list is rebuilt below.
            ribbon.destroy();
        }
        mRibbons.clear();

        // Apps Ribbon
        if (!mCallbacks.getValues().containsKey("quick_panel_apps_ribbon_enabled") || mCallbacks.getValues().getAsBoolean("quick_panel_apps_ribbon_enabled")) {
            // The apps ribbon is on by default, because a missing key counts as enabled. The
            // layout matches the side, and a null parent leaves the view detached until the
            // adapter adds it.
            AppsRibbon appRibbon =
                    (AppsRibbon) View.inflate(getContext(), isOnRight ? R.layout.app_ribbon_right
                            : R.layout.app_ribbon_left, null);
            appRibbon.init(mCallbacks);
            mRibbons.add(appRibbon);
        }

        // People Ribbon
        if (callbacks.getValues().containsKey("quick_panel_people_ribbon_enabled")
                && callbacks.getValues().getAsBoolean("quick_panel_people_ribbon_enabled")) {
            // The people ribbon is off by default: it needs the key to exist and be true.
            PeopleRibbon peopleRibbon =
                    (PeopleRibbon) View.inflate(getContext(),
                            isOnRight ? R.layout.people_ribbon_right : R.layout.people_ribbon_left,
                            null);
            peopleRibbon.init(callbacks);
            mRibbons.add(peopleRibbon);
        }
        if (mRibbons.isEmpty()) {
            // With no pages no adapter is set, so the pager and its dots are simply hidden.
            mViewPager.setVisibility(View.GONE);
            mIndicator.setVisibility(GONE);
        } else {
            mViewPager.setAdapter(new RibbonPagerAdapter());
            // The page gap is given in pixels.
            mViewPager.setPageMargin(10);
            if (!isOnRight) {
                // Slide direction
                Collections.reverse(mRibbons);
                // The adapter was set before the reverse, so it must be told that the order
                // changed.
                mViewPager.getAdapter().notifyDataSetChanged();
                mViewPager.setCurrentItem(mRibbons.size() - 1);
            }

            // Dots are wired only for two or more pages; a single page hides them.
            if (mRibbons.size() > 1) {
                mIndicator.setViewPager(mViewPager);
            } else {
                mIndicator.setVisibility(GONE);
            }
        }

        // The null check makes sure that repeated init calls register only one receiver.
        if (mTimeReceiver == null) {
            IntentFilter initFilter = new IntentFilter();
            initFilter.addAction(Intent.ACTION_TIME_CHANGED);
            // The tick arrives every minute, and only to receivers registered in code like this
            // one.
            initFilter.addAction(Intent.ACTION_TIME_TICK);
            initFilter.addAction(Intent.ACTION_DATE_CHANGED);
            initFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getContext().registerReceiver(mTimeReceiver = new TimeReceiver(),
                    initFilter);
        }
    }

    /**
     * Tears down the clock, the feed and each ribbon, then unregisters the time receiver. The
     * ribbon list itself is not cleared.
     */
    public void destroy() {
        if (mClock != null) {
            mClock.destroy();
        }

        if (mRss != null) {
            mRss.destroy();
        }

        for (Ribbon ribbon : mRibbons) {
            ribbon.destroy();
        }

        getContext().unregisterReceiver(mTimeReceiver);
    }

    public void remove() {
        // Only the flag is cleared; any running animation is left alone.
        animating = false;
    }

    private int enterAnimation() {
        // The panel slides in from its own side and out toward it.
        return isOnRight ? R.anim.slide_in_right : R.anim.slide_in_left;
    }

    private int exitAnimation() {
        return isOnRight ? R.anim.slide_out_right : R.anim.slide_out_left;
    }

    /**
     * Animate in the quick panel when it is made visible
     */
    public void animateIn() {
        // The fade on the blur layer drives everything else through its start listener, and the
        // feed begins updating right away.
        mBlur.startAnimation(frameInAnim());
        mRss.start();
    }

    /**
     * Animate out the quick panel when it is hidden
     */
    public void animateOut(@NonNull View handle) {
        // The given handle is hidden when the fade ends, and the handle from the callbacks is
        // shown instead.
        mBlur.startAnimation(frameOutAnim(handle));
        mRss.stop();
    }

    public boolean isAnimating() {
        return animating;
    }

    public Animation frameInAnim() {
        return AnimationUtils.getAnimation(getContext(), R.anim.fade_in, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                LogUtils.w(TAG, "In Animation Start");
                // The pager follows the panel's side, and the feed rises from below.
                mViewPager.startAnimation(ribbonsInAnim());
                mRss.startAnimation(AnimationUtils.getAnimation(getContext(), R.anim.slide_in_up, null));
                mIndicator.startAnimation(AnimationUtils.getAnimation(getContext(), enterAnimation(), null));
                // The buttons, clock and ad enter from the opposite side: a right panel uses
                // slide_in_left for them. One Animation instance is shared, so all five move in
                // step.
                int id = isOnRight ? R.anim.slide_in_left : R.anim.slide_in_right;
                Animation anim = AnimationUtils.getAnimation(getContext(), id, null);
                mSettings.startAnimation(anim);
                mWidgets.startAnimation(anim);
                mAppDrawer.startAnimation(anim);
                mClock.startAnimation(anim);
                mAdView.startAnimation(anim);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LogUtils.w(TAG, "In Animation End");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public Animation frameOutAnim(@NonNull View handle) {
        return AnimationUtils.getAnimation(getContext(), R.anim.fade_out, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mViewPager.startAnimation(ribbonsOutAnim());
                mRss.startAnimation(AnimationUtils.getAnimation(getContext(), R.anim.slide_out_down, null));
                mIndicator.startAnimation(AnimationUtils.getAnimation(getContext(),
                        exitAnimation(), null));
                // This mirrors the in path: the buttons leave toward the side opposite the panel.
                int id = isOnRight ? R.anim.slide_out_left : R.anim.slide_out_right;
                Animation anim = AnimationUtils.getAnimation(getContext(), id, null);
                mSettings.startAnimation(anim);
                mWidgets.startAnimation(anim);
                mAppDrawer.startAnimation(anim);
                mClock.startAnimation(anim);
                mAdView.startAnimation(anim);
                // The flag is raised at the start rather than in animateOut, so it covers only the
                // time the fade is actually running.
                animating = true;

                LogUtils.w(TAG, "Out Animation Start");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding waits for the fade to end; hiding sooner would cut the exit animation
                // short.
                setVisibility(View.GONE);
                handle.setVisibility(View.GONE);
                // Once the animation ends, the handle is made visible again.
                mCallbacks.getHandle().setVisibility(View.VISIBLE);
                animating = false;

                LogUtils.w(TAG, "Out Animation End");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public Animation ribbonsInAnim() {
        return AnimationUtils.getAnimation(getContext(),
                enterAnimation(), new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                        // Shown at the start, undoing the GONE set when ribbonsOutAnim ends, so
                        // the pager is visible while it slides in.
                        mViewPager.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }
                });
    }

    public Animation ribbonsOutAnim() {
        return AnimationUtils.getAnimation(getContext(),
                exitAnimation(), new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        // Hidden only at the end, so the pager stays visible while it slides out.
                        mViewPager.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }
                });
    }

    /**
     * A page leaving toward the left stays in place, fading and shrinking, while pages at
     * positions 0 to 1 slide normally. Pages beyond one width on either side are made invisible.
     */
    public class DepthPageTransformerRight implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) {
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 0) {
                // Fade the page out while it stays in place
                view.setAlpha(1 + position);
                // The pager moves the page by width times position, and this offset cancels that
                // move. For example, at position -0.5: alpha 0.5, translation half a width, scale
                // 0.75 + 0.25 × 0.5 = 0.875.
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else if (position <= 1) { // From [0, 1]
                // Use the default slide transition
                view.setAlpha(1);
                // Resetting the values clears any fade or scale left from when this page was last
                // on the other side.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else { // (1,+Infinity]
                // This page is way off-screen
                // to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Mirrors the right transformer: pages at positions -1 to 0 slide normally, while a page
     * moving off to the right fades and shrinks in place.
     */
    public class DepthPageTransformerLeft implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) {
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 0) {
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1) { // From [0, 1]
                // Fade the page out while it stays in place
                view.setAlpha(1 - position);
                // At position 0.5: alpha 0.5, translation minus half a width, which cancels the
                // slide, and scale 0.875.
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else { // (1,+Infinity]
                // This page is way off-screen
                // to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Serves the views held by the ribbons. It creates nothing, so each ribbon's view is reused
     * each time its page is instantiated.
     */
    private class RibbonPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mRibbons.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            View view = mRibbons.get(position).getView();
            // Index 0 puts the new page under the pages already in the container.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(final ViewGroup container,
                                int position,
                                Object object) {

            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // instantiateItem returns the view itself as the key, so a reference comparison is
            // enough.
            return view == object;
        }
    }

    private class TimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Called on every tick and on any change to the time, date or time zone. It refreshes
            // both time displays.
            if (mClock != null) {
                mClock.updateTime();
            }

            if (mRss != null) {
                mRss.updateTime();
            }
        }
    }
}
