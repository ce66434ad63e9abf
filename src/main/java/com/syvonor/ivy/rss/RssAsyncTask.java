/*
 * Downloads and parses a single feed in the background: the first argument is opened as a URL and
 * its stream is handed to EarlParser, and the stream closes when the try block ends.
 */
package com.syvonor.ivy.rss;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.einmalfel.earl.EarlParser;
import com.einmalfel.earl.Feed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.DataFormatException;

import org.xmlpull.v1.XmlPullParserException;

public class RssAsyncTask extends AsyncTask<String, Void, Feed> {

    @Override
    protected Feed doInBackground(@NonNull String... feedUrl) {
        try (InputStream stream = new URL(feedUrl[0]).openConnection().getInputStream()) {
            return EarlParser.parseOrThrow(stream, 0);
        } catch (IOException | XmlPullParserException | DataFormatException e) {
            // Connection, read and parse failures all give a null Feed.
            return null;
        }
    }
}
