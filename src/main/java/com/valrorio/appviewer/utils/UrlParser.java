package com.valrorio.appviewer.utils;

/**
 * Extracts single path segments from URLs.
 */

public class UrlParser {

    // Returns the path segment that follows segmentLabel in url, or null if no "label/" is present
    public static String parseSegmentAfter (String url, String segmentLabel) {
        if (!StringUtils.isNullOrEmpty(url) && !StringUtils.isNullOrEmpty(segmentLabel)){
            // The label must be followed by "/", or there is no segment after it.
            if (!url.contains(segmentLabel + "/"))
                return null;

            String urlAfterLabel = url.substring(url.indexOf(segmentLabel + "/") + segmentLabel.length() + 1);

            if (urlAfterLabel.contains("/"))
                return urlAfterLabel.substring(0, urlAfterLabel.indexOf("/"));
            else
                return urlAfterLabel;
        } else {
            return null;
        }
    }
}
