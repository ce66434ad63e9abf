package com.syvonor.ivy.rss;

/**
 * A feed: its URL, its title and the URL of its icon. The database's children map onto it by
 * these names.
 */
public class RssItem {
    private String url;
    private String title;
    private String icon;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
