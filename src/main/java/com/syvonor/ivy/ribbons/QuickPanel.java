/*
 * Shows a side panel as overlay windows: a small handle and a full-screen popup holding a vertical
 * app list, a clock, an RSS crawl and two buttons, both added to the WindowManager. A settings
 * loader feeds onLoadComplete, which copies the values into mValues and then either tears
 * everything down (panel disabled) or rebuilds the views through createRibbonView.
 * createRibbonView then starts or reloads the apps loader, whose cursor fills the RibbonAdapter.
 * Broadcasts, clicks and the handle (built with this panel as its callbacks) call showPanelView
 * and hidePanelView, which share the showing and animating flags with the fade animations. One
 * instance is kept in a static field that onDestroy clears.
 */
package com.syvonor.ivy.ribbons;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.syvonor.fab.FloatingActionButton;
import com.syvonor.ivy.IvyActivity;
import com.syvonor.ivy.R;
import com.syvonor.ivy.Window;
import com.syvonor.ivy.clock.ClockView;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.db.SettingsProvider;
import com.syvonor.ivy.db.UriCursorLoader;
import com.syvonor.ivy.rss.RssCrawl;
import com.syvonor.ivy.utils.Action;
import com.syvonor.ivy.utils.AnalyticsController;
import com.syvonor.ivy.utils.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class QuickPanel extends Window implements Loader.OnLoadCompleteListener<Cursor>, RibbonAdapter.RibbonAdapterCallbacks, QuickPanelCallbacks {

    private static final String TAG = "QuickPanel";
    private static final boolean DEBUG = false;
    /**
     * Loader id for the apps cursor; onLoadComplete tells the two loaders apart only by comparing
     * getId() with this and SETTINGS_LOADER, so the two ids must differ.
     */
    protected static final int APPS_LOADER = 6745;

    /**
     * Side the ribbon sits on, set in onLoadComplete before createRibbonView; it picks the layout,
     * the window gravity and every slide animation.
     */
    protected boolean isOnRight;

    protected static final int SETTINGS_LOADER = 1267;

    /**
     * Indices into the SETTINGS key array, not setting values: SETTINGS[RSS_ENABLED] is the key
     * looked up in mValues.
     */
    public static final int ENABLE_PANEL = 0;
    public static final int HANDLE_WIDTH = 1;
    public static final int HANDLE_HEIGHT = 2;
    public static final int HANDLE_VIBRATE = 3;
    public static final int HANDLE_LOCATION = 4;
    public static final int TEXT_ENABLED = 5;
    public static final int RIBBON_POSITION = 6;
    public static final int HANDLE_TRANSPARENCY = 7;
    public static final int HANDLE_POSITION = 8;
    public static final int BACKGROUND_COLOR = 9;
    public static final int CLOCK_ENABLED = 10;
    public static final int CLOCK_COLOR = 11;
    public static final int RSS_ENABLED = 12;
    public static final int RSS_SCROLL_SPEED = 13;
    public static final int APP_BACKGROUND_COLOR = 14;
    public static final int APP_TEXT_COLOR = 15;

    private Context mContext;
    private RibbonReceiver mReceiver;
    private View mBlur;
    private ConstraintLayout mPopupView;
    private FrameLayout mContainerFrame;
    private RecyclerView mRibbon;
    private RibbonAdapter mRibbonAdapter;
    private UriCursorLoader mRibbonLoader;
    private LikeKeyCursorLoader mSettingsLoader;
    private QuickPanelHandleView mHandle;
    private FloatingActionButton mSettings;
    private FloatingActionButton mWidgets;
    private RssCrawl mRss;
    private ClockView mClock;
    /**
     * Cached so that an adapter created by a later apps load still receives the text settings from
     * an earlier settings load.
     */
    private boolean mTextEnabled = true;
    private int mTextColor = Color.BLACK;
    /**
     * Filled by the overridable getSettings during field initialization, before the constructor
     * body, which reads it to build the list of observed keys.
     */
    private String[] SETTINGS = getSettings();
    /**
     * Latest settings snapshot, replaced wholesale on each settings load; the clock, the handle
     * layout params and the views given this panel read it through getValues.
     */
    private ContentValues mValues = new ContentValues();

    /**
     * Time of the last showPanelView, used to report how long the panel stayed open.
     */
    private long panelLastOpened = System.currentTimeMillis();
    /**
     * True from showPanelView until hidePanelView or remove; it guards both methods against
     * running twice in a row.
     */
    private boolean showing;
    /**
     * True only while the fade-out runs; onLoadComplete will not rebuild the views while it is
     * set.
     */
    private boolean animating;
    private static Window sInstance;

    /**
     * Creates the panel on the first call and returns the same one afterwards; once onDestroy has
     * cleared the field, the next call builds a fresh panel that registers its own receiver and
     * loader again.
     */
    public static Window getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new QuickPanel(context);
        }

        return sInstance;
    }

    protected int getGravity() {
        return isOnRight ? Gravity.CENTER_VERTICAL | Gravity.RIGHT : Gravity.CENTER_VERTICAL | Gravity.LEFT;
    }

    protected String[] getSettings() {
        return Settings.QUICK_PANEL;
    }

    /**
     * Name matched against the "action" extra of ribbon broadcasts and added to the popup window
     * title; the handle view is also given it.
     */
    protected String getName() {
        return "ribbon_";
    }

    /**
     * Registers the receiver and starts the settings loader; no views exist until the first
     * settings load reaches createRibbonView.
     */
    public QuickPanel(Context context) {
        super(context);
        mContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(RibbonReceiver.ACTION_TOGGLE_RIBBON);
        filter.addAction(RibbonReceiver.ACTION_SHOW_RIBBON);
        filter.addAction(RibbonReceiver.ACTION_HIDE_RIBBON);
        mReceiver = new RibbonReceiver();
        mContext.registerReceiver(mReceiver, filter);

        // Keys to watch for changes: every panel setting except the handle location and the enable
        // flag, plus the widgets toggle. The filter compares values, so any entry equal to either
        // excluded key is dropped too.
        List<String> settings = new ArrayList<>();
        for (String setting : SETTINGS) {
            if (!TextUtils.equals(setting, SETTINGS[HANDLE_LOCATION])
                    && !TextUtils.equals(setting, SETTINGS[ENABLE_PANEL])) {
                settings.add(setting);
            }
        }

        // widget stuff
        settings.add(Settings.WIDGETS[0]);

        // Registered under SETTINGS_LOADER so its cursors take the settings branch of
        // onLoadComplete.
        mSettingsLoader = new LikeKeyCursorLoader(mContext, "quick_panel_");
        mSettingsLoader.registerListener(SETTINGS_LOADER, this);
        mSettingsLoader.startLoading();
        mSettingsLoader.registerObserverForKeys(settings);
    }

    private int enterAnimation() {
        return isOnRight ? R.anim.slide_in_right : R.anim.slide_in_left;
    }

    private int exitAnimation() {
        return isOnRight ? R.anim.slide_out_right : R.anim.slide_out_left;
    }

    /**
     * Runs in onDestroy's finally block, so a later getInstance starts over even when teardown
     * threw.
     */
    protected void clearInstance() {
        sInstance = null;
    }

    @Override
    public void onDestroy() {
        // Both loaders are stopped first so no late result can rebuild views after the windows are
        // removed. An IllegalStateException or IllegalArgumentException (unregisterReceiver throws
        // the latter for a receiver not registered) ends teardown there with no report.
        try {
            if (mRibbonLoader != null) {
                mRibbonLoader.unregisterListener(this);
                mRibbonLoader.cancelLoad();
                mRibbonLoader.stopLoading();
            }
            if (mSettingsLoader != null) {
                mSettingsLoader.unregisterListener(this);
                mSettingsLoader.cancelLoad();
                mSettingsLoader.stopLoading();
            }
            remove();
            if (mClock != null) mClock.destroy();
            if (mRss != null) mRss.destroy();
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalStateException|IllegalArgumentException e) {
        } finally {
            clearInstance();
        }
    }

    @Override
    public ContentValues getValues() {
        return mValues;
    }

    @Override
    public void togglePanelView() {
        if (showing) {
            hidePanelView();
        } else {
            showPanelView();
        }
    }

    /**
     * Does nothing until createRibbonView has made mHandle, mPopupView and mRss.
     */
    @Override
    public void showPanelView() {
        // Hides the handle and shows the popup, then starts the fade-in on the blur, whose start
        // listener slides in the other children.
        if (!showing && mPopupView != null) {
            showing = true;
            mHandle.setVisibility(View.INVISIBLE);
            mPopupView.setVisibility(View.VISIBLE);
            mBlur.startAnimation(frameInAnim());
            mRss.start();
            panelLastOpened = System.currentTimeMillis();
            AnalyticsController.sendPanelOpen(mContext);
        }
    }

    @Override
    public void hidePanelView() {
        // The popup stays visible after showing goes false; only the fade-out's end listener hides
        // it and restores the handle.
        if (mPopupView != null && showing) {
            showing = false;
            mBlur.startAnimation(frameOutAnim());
            mRss.stop();
            // Open time in milliseconds: opened at 10000 and hidden at 13500 reports 3500.
            AnalyticsController.sendPanelOpenDuration(mContext,
                    System.currentTimeMillis() - panelLastOpened);
        }
    }

    /**
     * Full-screen translucent system-alert overlay. NOT_FOCUSABLE leaves key input with the window
     * below, NOT_TOUCH_MODAL lets touches outside this window reach windows behind it, and
     * WATCH_OUTSIDE_TOUCH still reports those outside touches.
     */
    private WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        return params;
    }

    /**
     * Resets both flags and detaches both windows. removeView throws IllegalArgumentException for
     * a view that is not attached and that is ignored here, so remove may run before any view was
     * added or run twice.
     */
    public void remove() {
        showing = false;
        animating = false;
        WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        try {
            if(mPopupView != null) windowManager.removeView(mPopupView);
        } catch(IllegalArgumentException e) {}
        try {
            if(mHandle != null) windowManager.removeView(mHandle);
        } catch(IllegalArgumentException e) {}
    }

    /**
     * Rebuilds both windows from the current mValues; calling remove first makes a settings change
     * replace the windows rather than add a second set.
     */
    public void createRibbonView() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        remove();
        // The clock and RSS crawl of the last load are released before new ones are made.
        if (mClock != null) mClock.destroy();
        if (mRss != null) mRss.destroy();
        mHandle = new QuickPanelHandleView(mContext, getName(), this);

        // Inflate the ribbon
        mPopupView = (ConstraintLayout) ConstraintLayout.inflate(mContext,
                isOnRight ? R.layout.quick_panel_ribbon_right : R.layout.quick_panel_ribbon_left, null);
        mContainerFrame = (FrameLayout) mPopupView.findViewById(R.id.ribbon_main);
        // The cast requires the ribbon_main background to be a GradientDrawable.
        if (mValues.containsKey(SETTINGS[APP_BACKGROUND_COLOR])) {
            GradientDrawable bgDrawable = (GradientDrawable) mContainerFrame.getBackground();
            bgDrawable.setColor(mValues.getAsInteger(SETTINGS[APP_BACKGROUND_COLOR]));
        }
        mRibbon = (RecyclerView) mPopupView.findViewById(R.id.ribbon_list);
        mRibbon.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mBlur = mPopupView.findViewById(R.id.blur);

        mClock = (ClockView) mPopupView.findViewById(R.id.clock);
        // The clock receives the whole value set and reads its own keys from it.
        mClock.init(getValues());

        mRss = (RssCrawl) mPopupView.findViewById(R.id.rss);
        // mRss is assigned even when RSS is off, because show, hide and both fade listeners call
        // it unconditionally; only enabled RSS is made visible and initialized.
        if (mValues.containsKey(SETTINGS[RSS_ENABLED]) && mValues.getAsBoolean(SETTINGS[RSS_ENABLED])) {
            mPopupView.findViewById(R.id.rss_guideline).setVisibility(View.VISIBLE);
            mRss.setVisibility(View.VISIBLE);
            mRss.init(this);
        }

        if (getValues().containsKey(Settings.QUICK_PANEL[BACKGROUND_COLOR])) {
            mBlur.setBackgroundColor(
                    getValues().getAsInteger(Settings.QUICK_PANEL[BACKGROUND_COLOR]));
        }

        mWidgets = (FloatingActionButton) mPopupView.findViewById(R.id.widgets);
        // onLoadComplete always puts the widgets key before calling this method, so getAsBoolean
        // has a value to unbox here.
        mWidgets.setVisibility(mValues.getAsBoolean(Settings.WIDGETS[0]) ? View.VISIBLE : View
        .GONE);
        // Closes the panel, then broadcasts the widgets toggle action.
        mWidgets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanelView();
                mContext.sendBroadcast(new Intent("com.syvonor.ivy.ACTION_TOGGLE_WIDGETS"));
            }
        });
        mSettings = (FloatingActionButton) mPopupView.findViewById(R.id.settings);
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanelView();
                Intent settings = new Intent(mContext, IvyActivity.class);
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(settings);
            }
        });

        // The handle window is added before the popup window.
        windowManager.addView(mHandle, mHandle.getGesturePanelLayoutParams(getValues()));

        // Must run after mRibbon is set. The first call creates the apps loader; later rebuilds
        // force a reload, and onLoadComplete attaches the adapter to the new RecyclerView.
        setupRibbon();
        // Handle when the main layout is selected
        mPopupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(showing) {
                    hidePanelView();
                }
            }
        });

        // Add the main layout to the window manager
        mPopupView.setVisibility(View.GONE);
        // Gravity comes from isOnRight, and the title includes getName(); the popup is added
        // hidden, and showPanelView makes it visible.
        WindowManager.LayoutParams winParams = getParams();
        winParams.gravity = getGravity();
        winParams.setTitle("QuickPanel" + getName());
        windowManager.addView(mPopupView, winParams);
    }

    /**
     * Fade-in for the blur; its start listener slides the ribbon in from its own side and the
     * buttons and clock from the other. For a right ribbon that is slide_in_right for the ribbon
     * and slide_in_left for the buttons. Returns null when there is no popup yet.
     */
    public Animation frameInAnim() {
        return mPopupView != null ? AnimationUtils.getAnimation(mContext, R.anim.fade_in,
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mContainerFrame.startAnimation(ribbonInAnim());
                        int animRes = isOnRight ? R.anim.slide_in_left : R.anim.slide_in_right;
                        mSettings.startAnimation(
                                AnimationUtils.getAnimation(mContext, animRes, null));
                        mWidgets.startAnimation(
                                AnimationUtils.getAnimation(mContext, animRes, null));
                        mClock.startAnimation(
                                AnimationUtils.getAnimation(mContext, animRes, null));
                        mRss.startAnimation(
                                AnimationUtils.getAnimation(mContext, R.anim.slide_in_up, null));
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }) : null;
    }

    /**
     * Its end listener is the only place that hides the popup and brings the handle back after a
     * hide; animating is set at start and cleared at end.
     */
    public Animation frameOutAnim() {
        return mPopupView != null ? AnimationUtils.getAnimation(mContext, R.anim.fade_out,
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // remove ribbon
                        mContainerFrame.startAnimation(ribbonOutAnim());
                        int animRes = isOnRight ? R.anim.slide_out_left : R.anim.slide_out_right;
                        mSettings.startAnimation(
                                AnimationUtils.getAnimation(mContext, animRes, null));
                        mWidgets.startAnimation(
                                AnimationUtils.getAnimation(mContext, animRes, null));
                        mClock.startAnimation(AnimationUtils.getAnimation(mContext, animRes, null));
                        mRss.startAnimation(
                                AnimationUtils.getAnimation(mContext, R.anim.slide_out_down, null));
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mPopupView.setVisibility(View.GONE);
                        mHandle.setVisibility(View.VISIBLE);
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                }) : null;
    }

    /**
     * Makes the frame visible when the slide starts, since ribbonOutAnim leaves it GONE.
     */
    public Animation ribbonInAnim() {
        return mRibbon != null ? AnimationUtils.getAnimation(mContext, enterAnimation(),
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mContainerFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                }) : null;
    }

    /**
     * Sets the frame to GONE only after the slide-out ends, so it stays visible while it moves.
     */
    public Animation ribbonOutAnim() {
        return mRibbon != null ? AnimationUtils.getAnimation(mContext, exitAnimation(),
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mContainerFrame.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                }) : null;
    }

    /**
     * The loader is kept across view rebuilds. It sorts rows by priority, highest first, and
     * observes APPS_URI, so changes there deliver a new cursor to onLoadComplete.
     */
    private void setupRibbon() {
        if (mRibbon != null) {
            if (mRibbonLoader == null) {
                mRibbonLoader = new UriCursorLoader(mContext, SettingsProvider.APPS_URI, null,
                        null, null, "priority DESC");
                mRibbonLoader.registerListener(APPS_LOADER, this);
                mRibbonLoader.registerObserverForUri(SettingsProvider.APPS_URI);
                mRibbonLoader.startLoading();
            } else {
                mRibbonLoader.forceLoad();
            }
        }
    }

    @Override
    public void onItemClick(String notNamedIntent) {
        hidePanelView();
        Action.launchAction(mContext, notNamedIntent);
    }

    /**
     * Builds an app-details settings intent for the package of the long-clicked component: for
     * package com.example.app the data is package:com.example.app. Any exception, such as an
     * unparsable URI or an intent without a component, leaves newAction as the string "null",
     * which is still passed to launchAction.
     */
    @Override
    public void onItemLongClick(String namedIntent) {
        String newAction = "null";
        try {
            // Get the package name
            Intent i = Intent.parseUri(namedIntent, 0);
            ComponentName cName = i.getComponent();
            String name = cName.getPackageName();

            newAction = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + name)).toUri(0);
        } catch (Exception e) {
        }
        hidePanelView();
        Action.launchAction(mContext, newAction);
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        // The adapter is made once, and later loads swap its cursor. It is set on mRibbon every
        // time because each createRibbonView makes a new RecyclerView, and the cached text
        // settings are applied again.
        if (loader.getId() == APPS_LOADER) {
            if (mRibbonAdapter == null) {
                mRibbonAdapter = new RibbonAdapter(mContext, cursor, this);
            } else {
                mRibbonAdapter.setCursorData(cursor);
            }
            mRibbon.setAdapter(mRibbonAdapter);
            mRibbonAdapter.setTextEnabled(mTextEnabled);
            mRibbonAdapter.setTextColor(mTextColor);
            mRibbonAdapter.notifyDataSetChanged();

        } else if (loader.getId() == SETTINGS_LOADER) {
            // Each settings load replaces the whole snapshot.
            mValues = Settings.cursorToContentValues(cursor);
            // Only an explicit false disables the panel; a missing key counts as enabled.
            if (mValues.containsKey(SETTINGS[ENABLE_PANEL])
                    && !mValues.getAsBoolean(SETTINGS[ENABLE_PANEL])) {
                onDestroy();
            } else {
                if (mValues.containsKey(SETTINGS[TEXT_ENABLED])) {
                    mTextEnabled = mValues.getAsBoolean(SETTINGS[TEXT_ENABLED]);
                    if (mRibbonAdapter != null)
                        mRibbonAdapter.setTextEnabled(mTextEnabled);
                }

                if (mValues.containsKey(SETTINGS[APP_TEXT_COLOR])) {
                    mTextColor = mValues.getAsInteger(SETTINGS[APP_TEXT_COLOR]);
                    if (mRibbonAdapter != null)
                        mRibbonAdapter.setTextColor(mTextColor);
                }

                // Right is the default, and only the exact string "right" keeps it. Any other
                // stored value, such as "left" or "Right", moves the ribbon left.
                isOnRight = true;
                if (mValues.containsKey(SETTINGS[RIBBON_POSITION])) {
                    isOnRight = TextUtils.equals(
                            "right", mValues.getAsString(SETTINGS[RIBBON_POSITION]));
                }

                // Widget Settings
                mValues.put(Settings.WIDGETS[0], Settings.getBoolean(mContext,
                        Settings.WIDGETS[0], false));

                // While the panel is open or fading out, the new values are not applied to the
                // views until a later settings load arrives.
                if ((!showing) && !animating) {
                    createRibbonView();
                }
            }
        }
    }

    /**
     * Toggle and show act only when the "action" extra equals getName(); hide ignores the extra
     * and closes the panel if it is showing.
     */
    public class RibbonReceiver extends BroadcastReceiver {
        public static final String ACTION_TOGGLE_RIBBON = "com.syvonor.ACTION_TOGGLE_RIBBON";
        public static final String ACTION_SHOW_RIBBON = "com.syvonor.ACTION_SHOW_RIBBON";
        public static final String ACTION_HIDE_RIBBON = "com.syvonor.ACTION_HIDE_RIBBON";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing extra gives null, and getName().equals(null) is false, so such toggle and
            // show broadcasts are ignored.
            String location = intent.getStringExtra("action");
            if (ACTION_TOGGLE_RIBBON.equals(action)) {
                if (getName().equals(location)) {
                    togglePanelView();
                }
            } else if (ACTION_SHOW_RIBBON.equals(action)) {
                if (getName().equals(location)) {
                    if(!showing) {
                        showPanelView();
                    }
                }
            } else if (ACTION_HIDE_RIBBON.equals(action)) {
                if (showing) {
                    hidePanelView();
                }
            }
        }
    }
}
