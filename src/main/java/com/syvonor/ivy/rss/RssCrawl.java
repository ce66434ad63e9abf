/*
 * Shows a horizontally auto-scrolling strip of one RSS feed's items inside the quick panel, with a
 * sliding drawer listing the saved feeds and a refresh button. init reads display options from the
 * panel callbacks and starts a loader over the saved feeds. Each load result fills the drawer
 * adapter and fetches its first feed through updateFeed, which swaps the update bar and the item
 * strip with fade animations. A Handler reposts ScrollRssFeed every 20 ms to nudge the strip;
 * start and stop control that loop, and touching the strip pauses it. onFinishInflate must run
 * before init, because init uses the views it looks up.
 */
package com.syvonor.ivy.rss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crazyhitty.chdev.ks.rssmanager.Channel;
import com.crazyhitty.chdev.ks.rssmanager.RSS;
import com.crazyhitty.chdev.ks.rssmanager.RssReader;
import com.syvonor.ivy.R;
import com.syvonor.ivy.db.SettingsProvider;
import com.syvonor.ivy.quickpanel.QuickPanelCallbacks;
import com.syvonor.ivy.utils.AnalyticsController;
import com.syvonor.ivy.utils.AnimationUtils;
import com.syvonor.ivy.utils.DateUtils;
import com.syvonor.ivy.utils.StartActivityUtils;
import com.syvonor.ivy.utils.XmlUtils;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The main class for rss feed items screen.
 */
public class RssCrawl extends ConstraintLayout implements Loader.OnLoadCompleteListener<List<RssItem>>,
        View.OnClickListener {
    /**
     * Formats an item's publish time for the strip, such as 3:05 PM, when DateUtils can parse the
     * item's date; built once with the default locale.
     */
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * Formats the moment the current feed was last fetched, shown in the refresh-time view.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd h:mm aa", Locale.getDefault());
    /**
     * Id handed to registerListener for the feeds loader; onLoadComplete does not check it.
     */
    private static final int FEED_LOADER = 63215;

    /**
     * Supplies the option values and hidePanelView; set in init and read by stop and onClick, so
     * those need init to have run first.
     */
    private QuickPanelCallbacks mCallbacks;

    // auto scroll rss feed
    private Handler mHandler = new Handler();
    /**
     * A single runnable instance, so removeCallbacks cancels exactly the object that was posted.
     */
    private ScrollRssFeed mScroll = new ScrollRssFeed();
    /**
     * Pixels moved per tick; with ticks 20 ms apart, the default of 3 gives about 150 pixels per
     * second.
     */
    private int mScrollSpeed = 3;

    // loads rss feeds
    private RssLoader mFeedsLoader;

    // the update bar
    private SlidingDrawer mSlidingDrawer;
    private ProgressBar mUpdateSpinner;
    private TextView mUpdateText;
    /**
     * Holds the spinner and status text; it is faded in whenever the item strip is faded out, and
     * the other way round.
     */
    private View mUpdate;

    // rss content
    private TextView mFeedTitle;
    private TextView mRefreshTime;
    private RecyclerView mItems;

    // rss feeds
    private RecyclerView mFeeds;
    private FeedAdapter mFeedAdapter;

    /**
     * URL of the feed last fetched; it is set when a fetch answers, whether or not it succeeded,
     * and becomes null when no feeds remain.
     */
    private String mCurrentFeed;

    // how often rss feeds should be refreshed
    private long mRefreshFrequency = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
    /**
     * Wall-clock millis of the last successful fetch; 0 means failed or never loaded, which makes
     * updateTime fetch again on its next call.
     */
    private long mLastUpdateTime;

    // user defined text color to use
    private Integer mTextColor = Color.WHITE;

    public RssCrawl(Context context) {
        super(context);
    }

    public RssCrawl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssCrawl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up the child views and attaches listeners once the layout is inflated, so the fields
     * are ready before init uses them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSlidingDrawer = findViewById(R.id.drawer);

        mUpdateSpinner = findViewById(R.id.update_spinner);
        mUpdateText = findViewById(R.id.update_text);
        // The refresh button refetches the feed currently shown and closes the drawer.
        findViewById(R.id.refresh).setOnClickListener(v -> {
            updateFeed(mCurrentFeed);
            mSlidingDrawer.animateClose();
        });

        mUpdate = findViewById(R.id.update);
        mFeedTitle = findViewById(R.id.feed_title);
        mRefreshTime = findViewById(R.id.refresh_time);

        mItems = findViewById(R.id.items);
        // Items run horizontally, so the auto-scroll only moves along x.
        mItems.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mItems.setAdapter(new ItemAdapter(null));
        // A finger down stops the auto-scroll; on release it restarts after a 3 second delay.
        // Removing the callback first on ACTION_UP keeps a second copy from being queued, which
        // would double the speed. Returning false lets the RecyclerView still handle the touch as
        // a normal scroll.
        mItems.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mHandler.removeCallbacks(mScroll);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mHandler.removeCallbacks(mScroll);
                mHandler.postDelayed(mScroll, TimeUnit.MILLISECONDS.convert(3, TimeUnit.SECONDS));
            }
            return false;
        });

        mFeeds = findViewById(R.id.feeds);
        mFeeds.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The adapter is also kept in mFeedAdapter so that stop and onLoadComplete can read its
        // list.
        mFeeds.setAdapter(mFeedAdapter = new FeedAdapter(null));
    }

    /**
     * Initializes the view
     *
     * @param callbacks the quick panel callbacks
     */
    public void init(@NonNull QuickPanelCallbacks callbacks) {
        // Option values come from the panel callbacks; each option is applied only when its key is
        // present, otherwise the field's default stays.
        mCallbacks = callbacks;

        if (mCallbacks.getValues().containsKey("quick_panel_rss_scroll_speed")) {
            mScrollSpeed = mCallbacks.getValues().getAsInteger("quick_panel_rss_scroll_speed");
        }

        if (mCallbacks.getValues().containsKey("quick_panel_rss_scroll_refresh_frequency")) {
            mRefreshFrequency = mCallbacks.getValues()
                    .getAsLong("quick_panel_rss_scroll_refresh_frequency");
        }

        // A background colour paints the update bar, the item strip and the drawer content, and
        // builds gradients from that colour to transparent for the drawer handle and both edge
        // fades, so items blend into the background at the sides.
        if (mCallbacks.getValues().containsKey("quick_panel_rss_scroll_background_color")) {
            int color = mCallbacks.getValues()
                    .getAsInteger("quick_panel_rss_scroll_background_color");

            findViewById(R.id.update).setBackgroundColor(color);
            mItems.setBackgroundColor(color);
            mSlidingDrawer.getContent().setBackgroundColor(color);
            mSlidingDrawer.getHandle().setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{
                            color,
                            ResourcesCompat.getColor(getContext().getResources(), android.R.color.transparent,
                                    getContext().getTheme())
                    }));
            findViewById(R.id.left_fade).setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{
                            color,
                            ResourcesCompat.getColor(getContext().getResources(), android.R.color.transparent,
                                    getContext().getTheme())
                    }));
            findViewById(R.id.right_fade).setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                    new int[]{
                            color,
                            ResourcesCompat.getColor(getContext().getResources(), android.R.color.transparent,
                                    getContext().getTheme())
                    }));
        }

        if (mCallbacks.getValues().containsKey("quick_panel_rss_scroll_text_color")) {
            mTextColor = mCallbacks.getValues()
                    .getAsInteger("quick_panel_rss_scroll_text_color");
        }
        // Text colours are applied even without the option, using the white default.
        mFeedTitle.setTextColor(mTextColor);
        mRefreshTime.setTextColor(mTextColor);
        mUpdateText.setTextColor(mTextColor);
        ((ImageView) findViewById(R.id.indicator)).setColorFilter(mTextColor);

        // initialize rss feeds loader
        mFeedsLoader = new RssLoader(getContext(), SettingsProvider.RSS_URI, null, null, null,
                "rss_name ASC");
        // The listener is registered before startLoading so the first result reaches
        // onLoadComplete; rows come sorted by rss_name ascending, so the drawer is alphabetical.
        mFeedsLoader.registerListener(FEED_LOADER, this);
        mFeedsLoader.registerObserverForUri(SettingsProvider.RSS_URI);
        mFeedsLoader.startLoading();
    }

    /**
     * Starts the auto-scrolling
     */
    public void start() {
        // The first tick runs after 20 ms; each tick reposts itself, so the loop keeps going until
        // stop, destroy or a touch removes it.
        mHandler.postDelayed(mScroll, 20);
    }

    /**
     * Stops the auto-scrolling
     */
    public void stop() {
        // Stopping the scroll may also switch feeds: option 1 loads the next feed in list order,
        // option 2 a random one, and any other value changes nothing.
        mHandler.removeCallbacks(mScroll);

        if (mCallbacks.getValues().containsKey("quick_panel_rss_scroll_change_options") &&
                mFeedAdapter.getItemCount() > 0) {
            int option = mCallbacks.getValues()
                    .getAsInteger("quick_panel_rss_scroll_change_options");

            if (option == 1) {
                // Finds the current feed and loads the one after it, wrapping from the last to the
                // first; with three feeds and the current at index 2, index 0 is loaded. When
                // mCurrentFeed matches no URL, nothing is loaded.
                for (int i = 0; i < mFeedAdapter.data.size(); i++) {
                    if (TextUtils.equals(mCurrentFeed, mFeedAdapter.data.get(i).getUrl())) {
                        // set the next feed to display and update it
                        updateFeed(mFeedAdapter.data.get((i != mFeedAdapter.data.size() - 1 ? i + 1 : 0))
                                .getUrl());
                        break;
                    }
                }
            } else if (option == 2) {
                // set the next feed to display and update it
                int next = new SecureRandom().nextInt(mFeedAdapter.getItemCount());
                updateFeed(mFeedAdapter.data.get(next).getUrl());
            }
        }

        // An open drawer is closed whenever the scroll stops.
        if (mSlidingDrawer.isOpened()) {
            mSlidingDrawer.toggle();
        }
    }

    /**
     * Auto-scroll runnable
     */
    private class ScrollRssFeed implements Runnable {
        /**
         * Each tick scrolls by mScrollSpeed pixels and schedules itself again 20 ms later, about
         * 50 ticks per second; only removing the callback ends the loop.
         */
        @Override
        public void run() {
            mItems.scrollBy(mScrollSpeed, 0);
            mHandler.postDelayed(mScroll, 20);
        }
    }

    /**
     * Loads the rss feed url to display. Displays a progress spinner while the feed is loaded.
     *
     * @param url rss feed url
     */
    private void updateFeed(String url) {
        // displays the progress spinner
        mUpdateSpinner.setVisibility(VISIBLE);
        mUpdateText.setText(R.string.refreshing);
        // The strip fades out and the status bar with its spinner fades in until the fetch
        // answers.
        fadeOutAnim(mItems);
        fadeInAnim(mUpdate);

        // RssReader answers through one of the two callbacks below; both failure paths hide the
        // spinner, show the load error and leave the status bar in view.
        new RssReader(new RssReader.RssCallback() {
            @Override
            public void rssFeedsLoaded(List<RSS> rss) {
                // Set even when nothing came back, so the refresh button and updateTime retry this
                // same URL.
                mCurrentFeed = url;

                // An empty result is handled like a read error; mLastUpdateTime of 0 makes the
                // next updateTime call retry at once.
                if (rss == null || rss.isEmpty()) {
                    mLastUpdateTime = 0;
                    mUpdateSpinner.setVisibility(GONE);
                    mUpdateText.setText(R.string.feed_load_error);

                    return;
                }

                // Only the channel of the first RSS entry is shown.
                Channel channel = rss.get(0).getChannel();
                mLastUpdateTime = System.currentTimeMillis();
                mFeedTitle.setText(channel.getTitle());
                // Long titles scroll as an endless marquee; setSelected(true) is needed for the
                // TextView to run it.
                mFeedTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                mFeedTitle.setMarqueeRepeatLimit(-1);
                mFeedTitle.setSingleLine(true);
                mFeedTitle.setSelected(true);
                mRefreshTime.setText(DATE_FORMAT.format(new Date()));

                // A fresh ItemAdapter replaces the previous feed's items.
                mItems.setAdapter(new ItemAdapter(channel.getItems()));

                fadeOutAnim(mUpdate);
                fadeInAnim(mItems);

                AnalyticsController.sendRssFeedViewed(url);
            }

            @Override
            public void unableToReadRssFeeds(String error) {
                mLastUpdateTime = 0;
                mUpdateSpinner.setVisibility(GONE);
                mUpdateText.setText(R.string.feed_load_error);
            }
        }).loadFeeds(url);
    }

    /**
     * Stops the auto-scroll and detaches from the loader so no further results reach this view; it
     * also works before init, while the loader is still null.
     */
    public void destroy() {
        mHandler.removeCallbacks(mScroll);
        if (mFeedsLoader != null) {
            mFeedsLoader.unregisterListener(this);
            mFeedsLoader.cancelLoad();
            mFeedsLoader.stopLoading();
        }
    }

    /**
     * Fades in the view
     */
    public void fadeInAnim(@NonNull final View view) {
        // The view is made visible as the fade starts, so the animation can be seen.
        view.startAnimation(AnimationUtils.getAnimation(getContext(), R.anim.fade_in,
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        view.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }));
    }

    /**
     * Fades out the view
     */
    public void fadeOutAnim(@NonNull final View view) {
        // The view becomes INVISIBLE only when the fade ends, so it keeps its space in the layout.
        view.startAnimation(AnimationUtils.getAnimation(getContext(), R.anim.fade_out,
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }));
    }

    /**
     * Checks if the rss feed needs to be refreshed and refreshes it if so.
     */
    public void updateTime() {
        // A frequency of 0 turns auto-refresh off. Otherwise the feed is fetched when the last
        // fetch failed or never ran, or when it is older than the interval; with the default of
        // 3,600,000 ms, a fetch at time t is redone on the first call after t + 3,600,000.
        if (mRefreshFrequency != 0 && (mLastUpdateTime == 0 ||
                mLastUpdateTime + mRefreshFrequency < System.currentTimeMillis())) {
            updateFeed(mCurrentFeed);
        }
    }

    // *** RssLoader interface ***

    @Override
    public void onLoadComplete(Loader<List<RssItem>> loader, List<RssItem> data) {
        // we obviously need an rss feed list to display so if we dont have any
        // we will tell the user and show nothing else
        if (data == null || data.isEmpty()) {
            // With no saved feeds, scrolling stops, both lists get empty adapters and the status
            // bar shows the no-feeds message.
            mHandler.removeCallbacks(mScroll);
            mFeedTitle.setText(null);
            mRefreshTime.setText(null);
            // mFeeds gets a new empty adapter, while mFeedAdapter is kept and emptied, so the next
            // non-empty result can fill it again.
            mFeeds.setAdapter(new FeedAdapter(null));
            mItems.setAdapter(new ItemAdapter(null));
            // The removed feeds are forgotten, so stop and updateTime load none of them.
            mFeedAdapter.setData(null);
            mCurrentFeed = null;
            mUpdateSpinner.setVisibility(GONE);
            // The status text is made visible explicitly, because the fade-in only changes the
            // visibility of the container.
            mUpdateText.setVisibility(VISIBLE);
            mUpdateText.setText(R.string.no_rss_feeds);
            fadeOutAnim(mItems);
            fadeInAnim(mUpdate);
        } else {
            // Every non-empty result replaces the drawer list and fetches its first feed, so a
            // reload returns to the first feed in name order.
            mFeedAdapter.setData(data);

            // load our first item
            updateFeed(!mFeedAdapter.data.isEmpty() ? mFeedAdapter.data.get(0).getUrl() : null);

            // display the feeds
            mFeeds.setVisibility(VISIBLE);
            // Reattached because the empty branch may have swapped a different adapter into
            // mFeeds.
            mFeeds.setAdapter(mFeedAdapter);
            mFeedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when a rss feed item is clicked.
     */
    @Override
    public void onClick(View view) {
        // ItemAdapter stores each item's link as the view tag, so a tap on an item without a link
        // does nothing.
        String url = (String) view.getTag();

        if (!TextUtils.isEmpty(url)) {
            AnalyticsController.sendArticleLaunched(mCurrentFeed, url);

            // The panel is hidden before the link is opened in another activity.
            mCallbacks.hidePanelView();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            StartActivityUtils.startActivitySafely(getContext(), intent, R.string.app_not_found);
        }
    }

    // *** RecyclerView.Adapter ***

    /**
     * ViewHolder with title and icon text views
     */
    private class FeedViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;

        public FeedViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            // The text colour is applied when a holder is created, so it uses whatever mTextColor
            // held at that moment.
            title.setTextColor(mTextColor);
            icon = v.findViewById(R.id.icon);
        }
    }

    /**
     * Adapter that displays the rss feeds
     */
    private class FeedAdapter extends RecyclerView.Adapter<FeedViewHolder> {
        /**
         * Cleared and refilled by setData rather than replaced, so every reader sees the same list
         * instance.
         */
        private List<RssItem> data = new ArrayList<>();

        private FeedAdapter(List<RssItem> items) {
            setData(items);
        }

        /**
         * A null argument leaves the list empty; observers are notified in both cases.
         */
        public void setData(List<RssItem> items) {
            data.clear();
            if (items != null) {
                data.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item, parent,
                    false));
        }

        @Override
        public void onBindViewHolder(FeedViewHolder viewHolder, int pos) {
            final RssItem item = data.get(pos);
            viewHolder.title.setText(item.getTitle());
            // Feed icons are always hidden.
            viewHolder.icon.setVisibility(GONE);

            // Tapping a feed in the drawer fetches it and closes the drawer.
            viewHolder.itemView.setOnClickListener(v -> {
                updateFeed(item.getUrl());
                mSlidingDrawer.animateClose();
            });
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }
    }

    /**
     * ViewHolder with a title and time textview
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView time;

        public ItemViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            title.setTextColor(mTextColor);
            time = v.findViewById(R.id.time);
            // Every item view sends its taps to RssCrawl.onClick.
            v.setOnClickListener(RssCrawl.this);
        }
    }

    /**
     * Adapter that displays the rss feed items
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        /**
         * May be null, as in the empty placeholder adapters; getItemCount then reports zero, so
         * onBindViewHolder never takes a modulo by zero.
         */
        private List<Channel.Item> data;

        private ItemAdapter(List<Channel.Item> items) {
            data = items;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rss_crawl_item, parent, false));
        }

        /**
         * Positions wrap with pos % size, so the strip repeats the feed endlessly; with 4 items,
         * position 9 shows item 1.
         */
        @Override
        public void onBindViewHolder(ItemViewHolder viewHolder, int pos) {
            // get our item
            Channel.Item item = data.get(pos % data.size());
            viewHolder.title.setText(XmlUtils.unescape(item.getTitle()));

            // make sure we really have a date
            String date = item.getPubDate();
            // A missing date hides the time view; a date DateUtils cannot parse is shown as the
            // raw string.
            if (TextUtils.isEmpty(date)) {
                viewHolder.time.setVisibility(GONE);
            } else {
                viewHolder.time.setVisibility(VISIBLE);
                Date d = DateUtils.parseDate(date);
                if (d != null) {
                    viewHolder.time.setText(TIME_FORMAT.format(d));
                } else {
                    viewHolder.time.setText(date);
                }
            }

            // we save the url with the view
            viewHolder.itemView.setTag(item.getLink());
        }

        /**
         * Together with the modulo in onBindViewHolder, Integer.MAX_VALUE rows cycle through the
         * feed's items.
         */
        @Override
        public int getItemCount() {
            // not really infinite but allows us to auto-scroll it; a feed with no items shows none
            return data == null || data.isEmpty() ? 0 : Integer.MAX_VALUE;
        }
    }
}
