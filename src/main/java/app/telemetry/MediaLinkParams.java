/*
 * Holds the settings for one media test link and classifies it by its integer type code.
 * needsResolution combines the typed and HLS checks, and computeHash builds an int from a few
 * fields plus the length of toString's text.
 */
package app.telemetry;

import java.util.ArrayList;
import java.util.Map;

public class MediaLinkParams {
    public final int type;
    public final String url;
    public final int flags;
    public final long timeout;
    public final int retries;
    public final String name;
    public final ArrayList<String> audioCodecs;
    public final ArrayList<String> subtitleCodecs;
    public final ArrayList<String> videoCodecs;
    public final ArrayList<Integer> bitrates;
    public final ArrayList<Double[]> sizes;
    /**
     * Stays null when the constructor gets an empty user agent.
     */
    public String userAgent;
    /**
     * Stays null when the constructor gets an empty pattern.
     */
    public String testPattern;
    public final int order;
    public final ArrayList<String[]> decoderPairs;
    public final int level;
    public final String label;
    public Map<String, String> extraHeaders;


    /**
     * userAgent and pattern must be non-null, since length() is called on both, and an empty
     * string leaves the matching field null.
     */
    public MediaLinkParams(int type, String url, int flags, long timeout, int retries, String name, ArrayList<String> audioCodecs, ArrayList<String> subtitleCodecs, ArrayList<String> videoCodecs, ArrayList<Integer> bitrates, ArrayList<Double[]> sizes, String userAgent, String pattern, int order, ArrayList<String[]> decoderPairs, int level, String label, Map<String, String> extraHeaders) {
    	this.userAgent = null;
    	this.testPattern = null;
    	this.extraHeaders = null;
        this.type = type;
        this.url = url;
        this.order = order;
        this.flags = flags;
        this.timeout = timeout;
        this.retries = retries;
        this.name = name;
        this.audioCodecs = audioCodecs;
        this.subtitleCodecs = subtitleCodecs;
        this.videoCodecs = videoCodecs;
        this.bitrates = bitrates;
        this.sizes = sizes;
        this.decoderPairs = decoderPairs;
        this.level = level;
        if (userAgent.length() > 0) {
            this.userAgent = userAgent;
        }
        if (pattern.length() > 0) {
            this.testPattern = pattern;
        }
        this.label = label;
        this.extraHeaders = extraHeaders;
    }

    /**
     * Example: timeout 5000, flags 1, a 120-byte toString, a 30-character url and order 2 give
     * 5000 + 1645320 + 1 + 30 + 2 = 1650353. The int arithmetic can overflow, and a null list
     * field makes toString throw.
     */
    public int computeHash() {
        int hashCode = (int)timeout + toString().getBytes().length * 13711 + flags;
        return url.length() + hashCode + order;
    }

    public boolean isHlsStream() {
        return this.type == 8 || (this.type == 4 && this.url.matches("https://.+\\.(m3u8)$"));
    }

    public boolean isTypedStream() {
        return this.type == 4 || this.type == 5 || this.type == 6 || this.type == 11 || this.type == 7 || this.type == 9 || this.type == 12;
    }

    /**
     * Type 8 passes only through the HLS check, because it is not in the typed list.
     */
    public boolean needsResolution() {
        return isTypedStream() || isHlsStream();
    }

    @Override
    public String toString() {
        // Covers only the first ten fields, from type through bitrates.
        return this.type + ", " + this.url + ", " + this.flags + ", " + this.timeout + ", " + this.retries + ", " + this.name + ", " + this.audioCodecs.toString() + ", " + this.subtitleCodecs.toString() + ", " + this.videoCodecs.toString() + ", " + this.bitrates.toString();
    }

    public static boolean isSpecialType(int t) {
        // Types 7, 9 and 12 are also typed streams, and type 8 is also HLS.
        return t == 7 || t == 8 || t == 9 || t == 12;
    }
}
