/*
 * Shows a panel of widgets in a ViewPager, laid out in a window of its own, at either the top or
 * the bottom of the screen. After inflation, init must run first, because every later step reads
 * settings through the callbacks: it sets the background and which side the panel sits on, then
 * starts a loader. When loading completes, onLoadComplete builds the pager adapter and sizes the
 * pager to the current page. Page changes and drags on the title bars resize the pager and then
 * update the window layout. The slide-out animation rebuilds the adapter and restores the page
 * that was showing.
 */
package com.syvonor.ivy.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.syvonor.ivy.R;
import com.syvonor.ivy.db.SettingsProvider;
import com.syvonor.ivy.utils.AnimationUtils;
import com.syvonor.ivy.utils.VersionUtils;

import java.util.List;

@SuppressWarnings("deprecation")
public class WidgetPanelView extends FrameLayout implements View.OnClickListener, Loader.OnLoadCompleteListener<List<WidgetItem>>,
		ViewPager.OnPageChangeListener {

	/**
	 * Id given to the loader; onLoadComplete ignores results carrying any other id.
	 */
	public final static int WIDGET_LOADER = 9876;
	private View mWidgetView;
	/**
	 * Decides which title bar shows, the gradient direction, the slide animations, the window
	 * gravity and the sign of a drag.
	 */
	boolean mIsOnBottom;
	/**
	 * Kept so that the page shown before the slide-out can be restored on the rebuilt adapter.
	 */
	private int mCurrentWidgetPage = 0;
	/**
	 * Set only by remove() and cleared by nothing shown; once set, setPageHeight leaves the pager
	 * and the window alone.
	 */
	private boolean removed;
	private ViewPager mWidgetPager;
	private WidgetLoader mWidgetLoader;
	private WidgetPagerAdapter mAdapter;
	private WidgetPanelCallbacks mCallbacks;

	public WidgetPanelView(Context context) {
		super(context);
	}

	public WidgetPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WidgetPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mWidgetView = findViewById(R.id.widget_view);

		findViewById(R.id.close_top).setOnClickListener(this);
		findViewById(R.id.flip_top).setOnClickListener(this);
		findViewById(R.id.close_bottom).setOnClickListener(this);
		findViewById(R.id.flip_bottom).setOnClickListener(this);

		mWidgetPager = findViewById(R.id.pager);
		// Keeps one page on each side of the current page alive.
		mWidgetPager.setOffscreenPageLimit(1);
		mWidgetPager.addOnPageChangeListener(this);

		// Both drag handles share one listener, and therefore one drag state and one marker view.
		TitleTouchListener moveListener = new TitleTouchListener();
		View view = findViewById(R.id.drag_top);
		view.setOnTouchListener(moveListener);

		view = findViewById(R.id.drag_bottom);
		view.setOnTouchListener(moveListener);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Every click that is not on a flip button comes from a close button and hides the panel.
		if (id != R.id.flip_bottom && id != R.id.flip_top) {
			mCallbacks.hidePanelView();
		} else {
			mCallbacks.flipWidgetView();
		}
	}

	/**
	 * Must run after inflation, since it styles mWidgetView. Missing settings fall back to a black
	 * background, a bottom position and the gradient style.
	 */
	public void init(@NonNull WidgetPanelCallbacks callbacks) {
		mCallbacks = callbacks;

		int widgetBackgroundColor = Color.BLACK;
		if (mCallbacks.getValues().containsKey("widget_background_color")) {
			widgetBackgroundColor = mCallbacks.getValues().getAsInteger("widget_background_color");
		}

		if (mCallbacks.getValues().containsKey("widget_gravity")) {
			mIsOnBottom = mCallbacks.getValues().getAsInteger("widget_gravity") == WidgetPanelController.GRAVITY_BOTTOM;
		} else {
			mIsOnBottom = true;
		}

		int widgetBackgroundStyle = 1;

		if (mCallbacks.getValues().containsKey("widget_background_style")) {
			widgetBackgroundStyle = mCallbacks.getValues().getAsInteger("widget_background_style");
		}

		// A style other than 0 or 1 leaves the existing background in place.
		switch (widgetBackgroundStyle) {
			case 0:
				mWidgetView.setBackgroundColor(widgetBackgroundColor);
				break;
			case 1:
				// The three colours are spread evenly, so the colour is solid over the half at the
				// screen edge and then fades to the transparent colour toward the inner edge.
				GradientDrawable drawable = new GradientDrawable(
						mIsOnBottom ? GradientDrawable.Orientation.BOTTOM_TOP : GradientDrawable.Orientation.TOP_BOTTOM,
						new int[]{widgetBackgroundColor, widgetBackgroundColor,
								ResourcesCompat.getColor(getContext().getResources(), R.color.black_transparent, getContext().getTheme())});
				mWidgetView.setBackground(drawable);
				break;
		}

		// Only the title bar that faces the middle of the screen is shown, so a bottom panel shows
		// the top bar.
		findViewById(R.id.title_bar_top).setVisibility(mIsOnBottom ? View.VISIBLE : View.GONE);

		findViewById(R.id.title_bar_bottom).setVisibility(mIsOnBottom ? View.GONE : View.VISIBLE);

		// The loader is created once; later init calls only restyle the panel. Rows arrive sorted
		// by priority, highest first.
		if (mWidgetLoader == null) {
			mWidgetLoader = new WidgetLoader(
					getContext(), SettingsProvider.WIDGETS_URI, null, null, null,
					"priority DESC");
			mWidgetLoader.registerListener(WIDGET_LOADER, this);
			mWidgetLoader.registerObserverForUri(SettingsProvider.WIDGETS_URI);
			mWidgetLoader.startLoading();
		}
	}

	/**
	 * Releases the adapter's pages and stops the loader from delivering further results to this
	 * view.
	 */
	public void destroy() {
		if (mAdapter != null) {
			mAdapter.onHide();
		}
		if (mWidgetLoader != null) {
			mWidgetLoader.unregisterListener(this);
			mWidgetLoader.cancelLoad();
			mWidgetLoader.stopLoading();
		}
	}

	public void animateIn() {
		setVisibility(VISIBLE);
		playInAnim();
	}

	public void animateOut() {
		playOutAnim();
	}

	/**
	 * The factor is duration × 0.02; for example, a setting of 100 doubles a 300 ms animation to
	 * 600 ms, 25 halves it, and 0 makes it instant.
	 */
	public Animation playInAnim() {
		int duration = 50;

		if (mCallbacks.getValues().containsKey("widget_anim_duration")) {
			duration = mCallbacks.getValues().getAsInteger("widget_anim_duration");
		}

		Animation animSlide = AnimationUtils.getAnimation(getContext(),
				mIsOnBottom ? R.anim.slide_in_up : R.anim.slide_in_down,
				new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});

		// A configured duration of 50 keeps the animation's own length
		animSlide.setDuration((int) (animSlide.getDuration() * (duration * 0.02f)));
		mWidgetView.startAnimation(animSlide);

		return animSlide;
	}

	/**
	 * Needs a completed load before the animation ends, because the end listener dereferences
	 * mAdapter.
	 */
	public Animation playOutAnim() {
		int duration = 50;

		if (mCallbacks.getValues().containsKey("widget_anim_duration")) {
			duration = mCallbacks.getValues().getAsInteger("widget_anim_duration");
		}

		Animation animSlide = AnimationUtils.getAnimation(getContext(),
				mIsOnBottom ? R.anim.slide_out_down : R.anim.slide_out_up,
				new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// A fresh adapter replaces the old one while the panel is hidden, and the
						// page that was current is then selected on it.
						mAdapter = mAdapter.newAdapter();
						mWidgetPager.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
						mWidgetPager.setCurrentItem(mCurrentWidgetPage);

						setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});

		animSlide.setDuration((int) (animSlide.getDuration() * (duration * 0.02f)));

		mWidgetView.startAnimation(animSlide);

		return animSlide;
	}

	public void remove() {
		removed = true;
	}

	@NonNull
	public WindowManager.LayoutParams getLayoutParams(String title, boolean applyGravity) {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				VersionUtils.getWindowTypeForVersion(),
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		if (applyGravity) {
			layoutParams.gravity = mIsOnBottom ? Gravity.BOTTOM : Gravity.TOP;
		}
		layoutParams.setTitle(title);
		return layoutParams;
	}

	/**
	 * The adapter gives the height in dp, which is scaled by density; for example, 200 dp at
	 * density 2.0 gives 400 px. The window is then updated so that its wrap-content height follows
	 * the pager.
	 */
	private void setPageHeight(int position) {
		try {
			if (!removed) {
				Resources resources = getContext().getResources();

				float pxPerDp = resources.getDisplayMetrics().density;
				float height = mAdapter.getHeight(position, mCallbacks.getValues().containsKey("widget_min_height")
						&& mCallbacks.getValues().getAsBoolean("widget_min_height")) * pxPerDp;
				mWidgetPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) height));

				WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				WindowManager.LayoutParams layoutParams = getLayoutParams("Widgets", true);
				// updateViewLayout throws when the view is not attached to the window manager;
				// that case, and an illegal state, are swallowed here.
				windowManager.updateViewLayout(this, layoutParams);
			}
		} catch (IllegalStateException | IllegalArgumentException e) {
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		mCurrentWidgetPage = position;
		setPageHeight(position);

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back hides the panel only while it is attached; otherwise the key follows normal
		// dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isAttachedToWindow()) {
			mCallbacks.hidePanelView();
			return true;
		} else return super.dispatchKeyEvent(event);
	}

	@Override
	public void onLoadComplete(Loader<List<WidgetItem>> loader, List<WidgetItem> data) {
		if (loader.getId() == WIDGET_LOADER) {
			mAdapter = new WidgetPagerAdapter(
					getContext(), (int) getContext().getResources().getDimension(R.dimen.icon_default), data);
			mWidgetPager.setAdapter(mAdapter);

			// An empty list hides the pager entirely.
			if (data.isEmpty()) {
				mWidgetPager.setVisibility(View.GONE);
			} else {
				mWidgetPager.setVisibility(View.VISIBLE);
				mWidgetPager.setCurrentItem(0);
				// Sized explicitly, because selecting page 0 when page 0 is already current fires
				// no onPageSelected.
				setPageHeight(mWidgetPager.getCurrentItem());
			}
		}

	}

	/**
	 * While a title bar is dragged, a thin marker line follows the finger in a separate window. On
	 * release, the vertical distance is turned into a new pager height in dp, which is stored
	 * through the adapter.
	 */
	private class TitleTouchListener implements OnTouchListener {
		private final WindowManager.LayoutParams mDragViewParams;
		private int newY;
		private View dragView;
		private float density;
		private int screenHeight;
		private float firstMoveY;

		private TitleTouchListener() {
			mDragViewParams = getLayoutParams("DragView", false);
			density = getContext().getResources().getDisplayMetrics().density;
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			Point size = new Point();
			windowManager.getDefaultDisplay().getSize(size);
			screenHeight = size.y;
			dragView = new View(getContext());
			dragView.setBackground(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.ivy_green)));
			// The marker is 5 dp tall, for example 15 px at density 3.
			mDragViewParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
		}

		public boolean onTouch(View view, MotionEvent event) {
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					firstMoveY = event.getY();
					// Converts the raw y to an offset from the screen centre; for example, rawY
					// 1500 on a 2000 px screen gives 500.
					newY = (int) event.getRawY() - (screenHeight / 2);
					mDragViewParams.y = newY;
					windowManager.addView(dragView, mDragViewParams);

					return true;
				case MotionEvent.ACTION_UP:
					// Measured in the handle's own coordinates from the press point; the handle
					// itself does not move during the drag.
					float dragDistance = event.getY() - firstMoveY;
					// A bottom panel grows when dragged upward, so the sign flips. For example, a
					// 600 px pager, a bottom panel and a drag of −100 px give 700 px, which at
					// density 2 is 350 dp.
					int newHeight = (int) ((mWidgetPager.getHeight() + (int) (mIsOnBottom ? -dragDistance : dragDistance)) / density);
					// The adapter may adjust the requested height, so the value it returns is the
					// one applied.
					newHeight = mAdapter.setSavedHeight(
							mCurrentWidgetPage,
							newHeight,
							mCallbacks.getValues().containsKey("widget_min_height") && mCallbacks.getValues().getAsBoolean("widget_min_height"));

					mWidgetPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (newHeight * density)));
					// The window is re-laid out so that it takes the new pager height, and the
					// marker goes away.
					windowManager.updateViewLayout(WidgetPanelView.this, getLayoutParams("Widgets", true));
					windowManager.removeView(dragView);

					return true;
				case MotionEvent.ACTION_MOVE:
					newY = (int) event.getRawY() - (screenHeight / 2);
					mDragViewParams.y = newY;
					windowManager.updateViewLayout(dragView, mDragViewParams);

					return true;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled drag changes no height, but its marker goes as after a release.
					windowManager.removeView(dragView);

					return true;
			}
			// Other actions are not consumed.
			return false;
		}
	}
}
