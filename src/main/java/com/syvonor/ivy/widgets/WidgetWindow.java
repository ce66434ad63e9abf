/*
 * A floating panel of app widgets drawn over other apps through WindowManager, shown and hidden by
 * a broadcast or its close buttons and sliding in from the bottom or top edge. The constructor
 * inflates the layout, registers the toggle receiver and starts a settings loader over "widget_"
 * keys. Each settings load either tears the window down, when the enabled value is absent or
 * false, or applies the style values and calls createWidgetView, which starts or reloads the
 * widget loader. The widget load builds the pager adapter, and toggleWidgetView can show the panel
 * only once that adapter exists. Dragging a title label resizes the current page, and the height
 * is stored in dp through the adapter.
 */
package com.syvonor.ivy.widgets;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.support.v4.content.Loader.OnLoadCompleteListener;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.syvonor.ivy.R;
import com.syvonor.ivy.Window;
import com.syvonor.ivy.db.LikeKeyCursorLoader;
import com.syvonor.ivy.db.Settings;
import com.syvonor.ivy.db.SettingsProvider;
import com.syvonor.ivy.db.UriCursorLoader;
import com.syvonor.ivy.utils.AnalyticsController;
import com.syvonor.ivy.utils.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class WidgetWindow extends Window implements OnLoadCompleteListener<Cursor>{
	
	/**
	 * Broadcast action handled by WidgetReceiver, which the constructor registers; each broadcast
	 * calls toggleWidgetView.
	 */
	public static final String ACTION_TOGGLE_WIDGETS = "com.syvonor.ivy.ACTION_TOGGLE_WIDGETS";
	
	/**
	 * Loader ids passed to registerListener; onLoadComplete compares loader.getId() with them to
	 * tell a widget list cursor from a settings cursor.
	 */
	public static final int WIDGET_LOADER = 9876;
	public static final int DATA_LOADER = 6789;
	
	/**
	 * Values held in mGravity and persisted by flipWidgetView; they pick the window gravity, the
	 * slide animations, the gradient direction and which title bar is visible.
	 */
	public static final int GRAVITY_BOTTOM = 0;
	public static final int GRAVITY_TOP = 1;
	
	/**
	 * Indexes into the Settings.WIDGETS key array, not values; the constructor leaves the ENABLED
	 * and GRAVITY keys out of the observed key list.
	 */
	public static final int ENABLED = 0;
	public static final int ANIMATION_DURATION = 1;
	public static final int BACKGROUND_COLOR = 2;
	public static final int BACKGROUND_STYLE = 3;
	public static final int GRAVITY = 4;
	public static final int MIN_HEIGHT = 5;
	
	/** ID for the widget host. */
	public static final int HOST_ID = 2112;
	
	static final String TAG = "Widget";
	
	/**
	 * Holds the one instance that getInstance hands out; onDestroy sets it back to null, so the
	 * next getInstance builds a fresh window.
	 */
	private static Window sInstance;

	public WindowManager mWindowManager;
	private WidgetPagerAdapter mAdapter;
	private int[] widgetIds;
	public FrameLayout mPopupView;
	private Context mContext;
	private ViewPager mWidgetPager;
	private int mCurrentWidgetPage =0;
	private boolean showing = false;
	/**
	 * Set when the out animation starts and cleared in its onAnimationEnd, so a second toggle
	 * during the slide-out is ignored instead of starting another removal.
	 */
	boolean animating = false;
	private Button mWidgetLabelTop, mWidgetLabelBottom;
	public LinearLayout mTitleBarTop, mTitleBarBottom;
	private LikeKeyCursorLoader mDataLoader;
	private long panelLastOpened = System.currentTimeMillis();
	private float mDensity;
	private UriCursorLoader mWidgetLoader;
	/**
	 * Built without gravity; the touch listener places the drag bar by giving its y as an offset
	 * from the middle of the screen.
	 */
	private final WindowManager.LayoutParams mDragViewParams = getLayoutParams("DragView", false);
    private View mDragView;
	private int newY;
	private float mFirstMoveY;
	private WidgetReceiver mReceiver;
	private int mScreenHeight;
	private View widgetView;
	/**
	 * 0 draws a solid mColor background, 1 a gradient; any other value leaves the background as it
	 * is.
	 */
	private int mBackgroundStyle = 1;
	private int mColor = Color.BLACK;
	/**
	 * Speed factor for both slide animations: the resource duration is multiplied by mAnimDur *
	 * 0.02, so the default 50 keeps it unchanged.
	 */
	private int mAnimDur = 50;
	private int mGravity;
	private boolean mOverrideMinHeight;
	
	public class WidgetReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(TextUtils.equals(ACTION_TOGGLE_WIDGETS, action)){
				toggleWidgetView();
			}
		}
	}
	
	/**
	 * Records the selected page so a drag resizes that page, and sets the pager to the height
	 * saved for it.
	 */
	public OnPageChangeListener mNewPageListener = new OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int page) {
			mCurrentWidgetPage  = page;
			setPageHeight(page);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};

	/**
	 * Drags a thin bar along the finger while a title label is held, then on release turns the
	 * vertical travel into a new pager height.
	 */
	private OnTouchListener mTitleTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action)  {
            	case MotionEvent.ACTION_DOWN: {
                    mFirstMoveY = event.getY();
                    // Converts raw screen Y to an offset from the middle; with a 1920 px screen
                    // and rawY 1200 the bar sits at y = 240.
                    newY = (int) event.getRawY() - mScreenHeight/2;
                    mDragViewParams.y = newY;
                    // The drag bar is added on ACTION_DOWN and removed on ACTION_UP or
                    // ACTION_CANCEL, so the next addView finds it detached.
                    mWindowManager.addView(mDragView, mDragViewParams);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                	// Both Y values are in the label's own coordinates, so the difference is the
                	// finger's travel since the down event.
                	float moveDiff = (event.getY() - mFirstMoveY);
                    int oldheight = mWidgetPager.getHeight();
                    int newheight = 0;
                    
                    // A bottom-anchored panel grows upward, so an upward drag (negative diff) must
                    // add height: 600 px with moveDiff -90 gives 690; at the top edge a downward
                    // drag adds height instead.
                    if(mGravity == GRAVITY_BOTTOM) {
                        newheight = oldheight +  (int) -moveDiff;
                    }else {
                        newheight = oldheight +  (int) (moveDiff);
                    }
                    
                    // Heights are stored in dp; 690 px at density 3.0 becomes 230 dp, with integer
                    // truncation.
                    newheight = (int) (newheight/mDensity);
                    
                    // The adapter stores the height for this page and returns the value to apply,
                    // which is then scaled back to pixels.
                    newheight = mAdapter.setSavedHeight(mCurrentWidgetPage, newheight, mOverrideMinHeight);
                    
                    mWidgetPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,(int)((newheight)*mDensity)));
                    mWindowManager.removeView(mDragView);
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    newY = (int) event.getRawY() - mScreenHeight/2;
                    mDragViewParams.y = newY;
                    mWindowManager.updateViewLayout(mDragView, mDragViewParams);
                    return true;
                }      
                case MotionEvent.ACTION_CANCEL: {
                    // A cancelled drag changes no height, but its bar goes as after an up.
                    mWindowManager.removeView(mDragView);
                    return true;
                }
            } 
            // Other actions are not consumed, so the label handles them as usual.
            return false;
		}
	};
	
	/**
	 * Order matters: the views and window manager must exist before the settings loader starts,
	 * because its callback calls createWidgetView, which uses them.
	 */
	public WidgetWindow(Context context) {
		super(context);
		mContext = context;
		
		// Load the widget panel
		mPopupView = (FrameLayout) View.inflate(mContext, R.layout.widget_window,
				null);
		
		widgetView = (View) mPopupView.findViewById(R.id.widget_view);
		
		mTitleBarTop = (LinearLayout) widgetView.findViewById(R.id.title_bar_top);
		mTitleBarBottom = (LinearLayout) widgetView.findViewById(R.id.title_bar_bottom);
		
		widgetView.findViewById(R.id.close_top).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleWidgetView();
			}
		});

		widgetView.findViewById(R.id.flip_top).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				flipWidgetView();

			}
		});

		widgetView.findViewById(R.id.close_bottom).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleWidgetView();
			}
		});

		widgetView.findViewById(R.id.flip_bottom).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				flipWidgetView();

			}
		});
		
		mWidgetLabelTop = (Button) mPopupView.findViewById(R.id.label_top);
		mWidgetLabelBottom = (Button) mPopupView.findViewById(R.id.label_bottom);
		mWidgetPager = (ViewPager) widgetView.findViewById(R.id.pager);
		
		// Initialize the window manager
		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);

		 DisplayMetrics displaymetrics = new DisplayMetrics();
	     mWindowManager.getDefaultDisplay().getMetrics(displaymetrics);
	        
		mDensity = mContext.getResources().getDisplayMetrics().density;
		
		Point size = new Point();
        mWindowManager.getDefaultDisplay().getSize(size);
        mScreenHeight = size.y;
        
        mDragView = new View(context);        	
        mDragView.setBackground(new ColorDrawable(context.getResources().getColor(R.color.ivy_green)));
        
        // The drag bar is 5 dp tall and, from the shared params, spans the full width.
        mDragViewParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displaymetrics);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_TOGGLE_WIDGETS);
		mReceiver = new WidgetReceiver();
		
		mContext.registerReceiver(mReceiver, filter);

		// Every Settings.WIDGETS key except the enabled and gravity entries is passed to
		// registerObserverForKeys.
		List<String> settings = new ArrayList<String>();
		for(String string : Settings.WIDGETS){
			if(!TextUtils.equals(string, Settings.WIDGETS[ENABLED])&& !TextUtils.equals(string, Settings.WIDGETS[GRAVITY])){
				settings.add(string);
			}
		}
		mDataLoader = new LikeKeyCursorLoader(mContext, "widget_");
		mDataLoader.registerListener(DATA_LOADER, this);
		mDataLoader.startLoading();
		mDataLoader.registerObserverForKeys(settings);
	}

	/**
	 * Detaches both loaders, unregisters the receiver and removes a shown panel; an
	 * IllegalArgumentException or IllegalStateException, such as when the receiver is already
	 * unregistered, ends these steps early, and the finally block still clears sInstance.
	 */
	@Override
	public void onDestroy() {
		try{
			if(mWidgetLoader!=null){
				mWidgetLoader.unregisterListener(this);
				mWidgetLoader.cancelLoad();
				mWidgetLoader.stopLoading();
			}
			if(mDataLoader!=null){
				mDataLoader.unregisterListener(this);
				mDataLoader.cancelLoad();
				mDataLoader.stopLoading();
			}
			mContext.unregisterReceiver(mReceiver);
			// A panel still shown goes with its window.
			if (showing) {
				mWindowManager.removeView(mPopupView);
			}
		}catch (IllegalStateException ise){
			// its ok. ignored.
		}catch (IllegalArgumentException e){
			// here too.
		}finally{
			sInstance = null;
		}
	}

	/**
	 * Move the widget view to the opposite edge
	 */
	public void flipWidgetView() {
		// Swaps edge, persists the new value, then reapplies everything that depends on gravity,
		// including the window gravity of the attached panel.
		mGravity = mGravity==GRAVITY_BOTTOM?GRAVITY_TOP:GRAVITY_BOTTOM;
		Settings.setInt(mContext, Settings.WIDGETS[GRAVITY], mGravity);
		setTitleBarVisibility();
		setWidgetsBackground();
		mWindowManager.updateViewLayout(mPopupView, getLayoutParams("Widgets", true));
	}

    /**
     * Toggle the drawable widget view.
     */
	public void toggleWidgetView() {
		
		// Hiding only starts the out animation; the view is removed and showing cleared later, in
		// the animation's end callback.
		if (showing) {
			if (mPopupView != null && !animating) {
				animating = true;
				playOutAnim();
				// Time the panel stayed open, measured from the last show.
				long panelOpenDuration = System.currentTimeMillis()-panelLastOpened;
				AnalyticsController.sendWidgetWindowOpenDuration(mContext, panelOpenDuration);
			}
		} else if (mWindowManager != null && mAdapter != null) {
			showing = true;
			mWindowManager.addView(mPopupView, getLayoutParams("Widgets", true));
			mAdapter.onShow();
			playInAnim();
			panelLastOpened = System.currentTimeMillis();
			AnalyticsController.sendWidgetWindowOpen(mContext);
		}else {
			Log.e(TAG, "WTF - ToggleWidget when no pager or window manager exist?");
		}
	}

	@NonNull
	private WindowManager.LayoutParams getLayoutParams(String title, boolean gravity) {
		// Set the layout parameters of the popup window
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
									| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
									| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		
		if(gravity) {
			params.gravity = mGravity==GRAVITY_BOTTOM?Gravity.BOTTOM:Gravity.TOP;
		}
		
		params.setTitle(title);
		return params;
	}

    /**
     * Slides in from the anchored edge and returns the started animation, or null when there is no
     * widget view.
     */
    public Animation playInAnim() {
        final Animation out;
        if (widgetView != null) {
            out = AnimationUtils.getAnimation(mContext,
                    mGravity == GRAVITY_BOTTOM
                            ? R.anim.slide_in_up : R.anim.slide_in_down, null);
            // A 300 ms resource at mAnimDur 25 runs 300 * 0.5 = 150 ms; at 100 it runs 600 ms.
            out.setDuration((int)(out.getDuration()*(mAnimDur*0.02f)));
            widgetView.startAnimation(out);
        }else{
            out = null;
        }
        return out;
    }
    
    /**
     * Slides toward the anchored edge; the window stays attached until the animation ends.
     */
    public Animation playOutAnim() {
        final Animation out;

        if (widgetView != null) {
            out = AnimationUtils.getAnimation(mContext,
                    mGravity == GRAVITY_BOTTOM
                            ? R.anim.slide_out_down : R.anim.slide_out_up,
                            new AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // After onHide the adapter is set on the pager again and the
                                    // saved page restored, before the panel window is removed and
                                    // both flags are cleared.
                                    mAdapter.onHide();
                                    mWidgetPager.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                    mWidgetPager.setCurrentItem(mCurrentWidgetPage);
                                    mWindowManager.removeView(mPopupView);
                                    showing = false;
                                    animating = false;
                                }
                            });

            out.setDuration((int)(out.getDuration()*(mAnimDur*0.02f)));
            widgetView.startAnimation(out);
        }else {
            out  = null;
        }
        return out;
    }
	
	/**
	 * Runs after every settings load, so new colour, style or gravity values are applied and the
	 * widget list is reloaded each time.
	 */
	public void createWidgetView() {
		setWidgetsBackground();
		setTitleBarVisibility();
		getWidgets();
	
		mPopupView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		
		mWidgetLabelTop.setOnTouchListener(mTitleTouchListener);
		mWidgetLabelBottom.setOnTouchListener(mTitleTouchListener);
	}

	/**
	 * The first call creates the loader sorted by priority, highest first, and watches the widgets
	 * URI; later calls force a reload of that same loader.
	 */
	private void getWidgets() {
		
		if (mWidgetLoader == null) {
			mWidgetLoader = new UriCursorLoader(mContext, SettingsProvider.WIDGETS_URI, null, null, null, "priority DESC");
			mWidgetLoader.registerListener(WIDGET_LOADER, this);
			mWidgetLoader.registerObserverForUri(SettingsProvider.WIDGETS_URI);
			mWidgetLoader.startLoading();
		}else {
			mWidgetLoader.forceLoad();
		}
	}

	/**
	 * Converts the adapter's dp height to pixels; 200 dp at density 2.0 gives a 400 px pager.
	 */
	private void setPageHeight(int item) {
		int h = mAdapter.getHeight(item, mOverrideMinHeight);
		float d = mContext.getResources().getDisplayMetrics().density;
		float newh = h * d;
		mWidgetPager.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int) newh));
	}

	private void setWidgetsBackground() {

		switch (mBackgroundStyle) {
		case 0: // Solid
			widgetView.setBackgroundColor(mColor);
			break;
		case 1: // Gradient
			// The first colour lies at the anchored edge, so the gradient runs from mColor there
			// to the black_transparent colour at the free edge.
			widgetView.setBackground(new GradientDrawable(
					mGravity == GRAVITY_BOTTOM ? Orientation.BOTTOM_TOP : Orientation.TOP_BOTTOM,
					new int[] { mColor, mColor, mContext.getResources().getColor(R.color.black_transparent) }));
			break;
		default:
			break;

		}

	}

	/**
	 * The visible title bar is on the edge away from the screen edge: a bottom panel shows its top
	 * bar.
	 */
	private void setTitleBarVisibility() {

		if (mGravity == GRAVITY_BOTTOM) {
			mTitleBarTop.setVisibility(View.VISIBLE);
			mTitleBarBottom.setVisibility(View.GONE);
		} else {
			mTitleBarTop.setVisibility(View.GONE);
			mTitleBarBottom.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Creates the window on first use with the given context; later calls return the same instance
	 * whatever context they pass.
	 */
	public static Window getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WidgetWindow(context);
		}
		return sInstance;
	}

	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor c) {
		
		if(loader.getId() == WIDGET_LOADER){
			// An empty or null cursor leaves a single-element array holding 0; otherwise each
			// row's "data" value becomes one entry, in cursor order.
			widgetIds = new int[1];
			if (c != null) {
				try {
					if(c.moveToFirst()){
						widgetIds = new int[c.getCount()];
						int i = 0;
						do {
							widgetIds[i] = c.getInt(c.getColumnIndex("data"));
							i++;
						} while (c.moveToNext());
					}
				} finally {
					c.close();
				}
			}
	
			// Each widget load builds a new adapter, so saved heights are read again through it
			// for the current page.
			mAdapter = new WidgetPagerAdapter(mContext, widgetIds, (int) mContext.getResources().getDimension(R.dimen.icon_default));

			mWidgetPager.setAdapter(mAdapter);
			mWidgetPager.addOnPageChangeListener(mNewPageListener);
			setPageHeight(mWidgetPager.getCurrentItem());
	
			mWidgetPager.getAdapter().notifyDataSetChanged();
		}else if (loader.getId() == DATA_LOADER){
			// An empty result skips all checks and keeps the current values; otherwise a missing
			// or false enabled value destroys the window before anything else is applied.
			ContentValues values = Settings.cursorToContentValues(c);
			if(values.size() > 0 ){
				if (!values.containsKey(Settings.WIDGETS[ENABLED])) {
					onDestroy();
					return;
				}else {
					if (!values.getAsBoolean(Settings.WIDGETS[ENABLED])) {
						onDestroy();
						return;	
					}
				}
				// Each optional key overrides its field only when present, so absent keys keep
				// earlier or default values.
				if (values.containsKey(Settings.WIDGETS[BACKGROUND_STYLE])) {
					mBackgroundStyle = values.getAsInteger(Settings.WIDGETS[BACKGROUND_STYLE]);
				}
				if (values.containsKey(Settings.WIDGETS[BACKGROUND_COLOR])) {
					mColor = values.getAsInteger(Settings.WIDGETS[BACKGROUND_COLOR]);
				}
				if (values.containsKey(Settings.WIDGETS[ANIMATION_DURATION])) {
					mAnimDur = values.getAsInteger(Settings.WIDGETS[ANIMATION_DURATION]);
				}
				if (values.containsKey(Settings.WIDGETS[GRAVITY])) {
					mGravity = values.getAsInteger(Settings.WIDGETS[GRAVITY]);
				}
				if (values.containsKey(Settings.WIDGETS[MIN_HEIGHT])) {
					mOverrideMinHeight = values.getAsBoolean(Settings.WIDGETS[MIN_HEIGHT]);
				}
			}
			// Reached for an empty settings result as well, so the view is still built from the
			// defaults.
			createWidgetView();
		}
		
	}
}
