package com.crazyhitty.chdev.ks.rssmanager;

/**
 * One RSS document read by RssReader (a replacement for the RSS manager library, which can't be
 * had here).
 */
public class RSS {
    private final Channel mChannel;

    RSS(Channel channel) {
        mChannel = channel;
    }

    public Channel getChannel() {
        return mChannel;
    }
}
