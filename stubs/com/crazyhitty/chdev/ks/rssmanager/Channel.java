package com.crazyhitty.chdev.ks.rssmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * An RSS channel: its title and items (part of the RssReader replacement).
 */
public class Channel {
    String title;
    final List<Item> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * An item of the channel: title, link and the pubDate text as the feed gives it.
     */
    public static class Item {
        String title;
        String link;
        String pubDate;

        public String getTitle() {
            return title;
        }

        public String getLink() {
            return link;
        }

        public String getPubDate() {
            return pubDate;
        }
    }
}
