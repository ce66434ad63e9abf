/*
 * Each loadFeeds call runs on one shared cached thread pool and posts a single callback to the
 * main looper. An error on any URL discards the channels already read in that call. The channel's
 * title is the first title seen outside an item.
 */
package com.crazyhitty.chdev.ks.rssmanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the RSS manager library's reader, which can't be had here: it fetches each URL
 * off the main thread, parses RSS 2.0 with the platform's XmlPullParser (the channel's title; each
 * item's title, link and pubDate) and calls back on the main thread. A document with no channel
 * is left out; a URL that can't be read or parsed is reported through unableToReadRssFeeds.
 */
public class RssReader {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final RssCallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public RssReader(RssCallback callback) {
        mCallback = callback;
    }

    public void loadFeeds(String... urls) {
        sExecutor.execute(() -> {
            List<RSS> result = new ArrayList<>();
            try {
                for (String url : urls) {
                    Channel channel = read(url);
                    if (channel != null) {
                        result.add(new RSS(channel));
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                mHandler.post(() -> mCallback.unableToReadRssFeeds(String.valueOf(e.getMessage())));
                return;
            }
            mHandler.post(() -> mCallback.rssFeedsLoaded(result));
        });
    }

    private static Channel read(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            return parse(parser);
        } finally {
            connection.disconnect();
        }
    }

    private static Channel parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Channel channel = null;
        Channel.Item item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("channel".equals(name)) {
                    channel = new Channel();
                } else if (channel != null && "item".equals(name)) {
                    item = new Channel.Item();
                    channel.items.add(item);
                } else if (channel != null && "title".equals(name)) {
                    String text = parser.nextText().trim();
                    if (item != null) {
                        item.title = text;
                    } else if (channel.title == null) {
                        channel.title = text;
                    }
                } else if (item != null && "link".equals(name)) {
                    item.link = parser.nextText().trim();
                } else if (item != null && "pubDate".equals(name)) {
                    item.pubDate = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                item = null;
            }
        }
        return channel;
    }

    public interface RssCallback {
        void rssFeedsLoaded(List<RSS> rss);

        void unableToReadRssFeeds(String errorMessage);
    }
}
