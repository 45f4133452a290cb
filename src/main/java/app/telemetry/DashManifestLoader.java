/*
 * Pulls a DASH manifest out of a fetched page. A regex captures the escaped MPD text, which is
 * URL-decoded and unescaped, and the result is returned only if it contains an XML declaration.
 * Otherwise resolution falls back to the inherited remote resolver, which receives the payload
 * already fetched.
 */
package app.telemetry;

import android.content.Context;

import java.util.Iterator;

/**
 * Extracts the DASH manifest XML embedded in a fetched payload, falling back
 * to remote resolution when it cannot be found.
 */

public final class DashManifestLoader extends TuMediaUrlResolver {

    public DashManifestLoader(MediaLinkParams params) {
        super(params.url, params);
    }

    @Override
    public String applyDecoderValues(String s) {
        // Custom decoder pairs, when present, replace the built-in escapes entirely. Each pair is
        // applied in list order, with as[0] replaced by as[1].
        if (decoderValues.size() > 0) {
            Iterator iterator = decoderValues.iterator();


            String as[];

            do {
                if (!iterator.hasNext())
                    break;
                as = (String[]) iterator.next();
                s = s.replace(as[0], as[1]);
            }
            while (true);
        } else {
            s = s.replace("\\u0026", "&");
            s = s.replace("\\n", "");
            s = s.replace("\\x3C", "<");
            s = s.replace("\\\"", "\"");
        }

        return s;
    }

    public String loadManifest(Context context, String s, String cookie) {
        String payload = fetchPayload();
        String s9 = "dash_manifest.*?(.x3C.*MPD\\>)";
        // A configured test pattern overrides the default regex, and its capture group is what
        // gets decoded.
        if (videoTestPattern != null) {
            s9 = videoTestPattern;
        }

        String s1 = extractGroup(payload, s9);

        String s2;
        if (s1 != null && (s2 = decodeUrl(s1)) != null) {
            s2 = applyDecoderValues(s2);
            if (s2.contains("xml version=\"1.0\"")) {
                return s2;
            }
        }

        // Reached when nothing matched, decoding failed, or the decoded text has no XML
        // declaration.
        return resolveRemotely(context, s, 6 + "", "", payload, cookie);
    }
}
