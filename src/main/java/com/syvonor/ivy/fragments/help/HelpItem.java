package com.syvonor.ivy.fragments.help;

/**
 * A help question: its title and answer (summary), and where Go leads: a URL, or the screen that
 * fragmentId names (see FragmentHelper).
 */
public class HelpItem {
    private String title;
    private String summary;
    private String url;
    private int fragmentId;

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getUrl() {
        return url;
    }

    public int getFragmentId() {
        return fragmentId;
    }
}
