/*
 * Resolves a playable media URL from a fetched page, using mode to pick the pattern. Mode 0 uses
 * only a configured test pattern. Mode 1 builds an sd/hd key or og:video meta-tag pattern from
 * quality and format. Any other mode builds an itag, DASH or HLS manifest pattern. Each path
 * extracts a match, decodes it, applies decoder replacements and returns it if valid; otherwise it
 * falls back to resolveRemotely with the fetched payload.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.util.Locale;

public class UrlResolver extends TuMediaUrlResolver {
	/**
	 * format comes from params.type and quality from params.name; both steer the choice of pattern
	 * and are passed to the remote fallback.
	 */
	public final int format;
	public final String quality;
	public final int mode;

	public UrlResolver(MediaLinkParams params, int testResolver) {
		super(params.url, params);
		this.mode= testResolver;
		this.quality = params.name;
		this.format = params.type;
	}

	@Override
	public String applyDecoderValues(String baseUrl) {
		switch (mode) {
			case 1: {
				if (decoderValues.size() > 0) {
					for (String[] values : decoderValues) {
						baseUrl = baseUrl.replace(values[0], values[1]);
					}
				}
				else {
					baseUrl = baseUrl.replace("&amp;", "&").replace("\\x3C", "<").replace("\\u0026", "&");
				}

				return baseUrl;
			}
			case 0: {
				if (decoderValues.size() > 0) {
					for (String[] values : decoderValues) {
						baseUrl = baseUrl.replace(values[0], values[1]);
					}
				}

				return baseUrl;
			}
			default: {
				return super.applyDecoderValues(baseUrl);
			}
		}
	}

	public String resolve(Context context, String baseUrl, String domain) {
		switch (mode) {
			case 1: {
				final String htmlText = fetchPayload();
				final String pattern = buildPattern();
				final String extractedUrl = extractGroup(htmlText, pattern);
				if (extractedUrl != null) {
					final String decoded = decodeUrl(extractedUrl);
					if (decoded != null) {
						final String finalUrl = applyDecoderValues(decoded);
						if (isValidUrl(finalUrl)) {
							return finalUrl;
						}
					}
				}

				// Mode 1 passes format code 2 to resolveRemotely, whatever this resolver's own
				// format is.
				return resolveRemotely(context, baseUrl, String.valueOf(2), quality, htmlText, domain);
			}
			case 0: {
				final String response = fetchPayload();
				String extracted = null;
				// Without a test pattern, mode 0 does no local extraction and goes straight to the
				// remote fallback.
				if (videoTestPattern != null) {
					extracted = extractGroup(response, videoTestPattern);
					if (extracted != null) {
						final String decodedUrl = decodeUrl(extracted);
						if (decodedUrl != null) {
							final String resolvedUrl = applyDecoderValues(decodedUrl);
							if (isValidUrl(resolvedUrl)) {
								return resolvedUrl;
							}
						}
					}
				}

				return resolveRemotely(context, baseUrl, String.valueOf(format), quality, response, domain);
			}
			default: {
				String rawResponse = fetchPayload();
				// A null payload skips extraction. Otherwise the raw text is searched first, and
				// its decoded form only if the raw search finds nothing.
				if (rawResponse != null) {
					try {
						final String streamPattern = buildPattern();
						String result = extractGroup(rawResponse, streamPattern);
						if (result == null) {
							final String decoded = decodeUrl(rawResponse);
							result = extractGroup(decoded, streamPattern);
						}

						if (result != null) {
							try {
								final String resolvedUrl = decodeUrl(result);
								if (resolvedUrl != null) {
									final String finalUrl = applyDecoderValues(resolvedUrl);
									if (isValidUrl(finalUrl)) {
										return finalUrl;
									}
								}
							} catch (Exception e) {
								LogRegistry.dispatch(LogLevel.WARNING.level, "TUYoutubeURLResolver", "Ex during network call.", e);
							}
						}
					} catch (Exception ex) {
						LogRegistry.dispatch(LogLevel.ERROR.level, "TUYoutubeURLResolver", "Error parsing Youtube link.", ex);
					}
				}

				return resolveRemotely(context, baseUrl, String.valueOf(format), quality, rawResponse, domain);
			}
		}
	}

	/**
	 * A configured test pattern always takes precedence over the built expressions.
	 */
	public String buildPattern() {
		switch (mode) {
			case 1: {
				if (videoTestPattern != null) {
					return videoTestPattern;
				}

				String expr;
				// Quality "0" selects the sd_src key and "1" the hd_src key. With format 2 the
				// capture must be an https URL containing .mp4 followed by a comma; other formats
				// capture any quoted https value. Any other quality matches an og:video meta tag.
				if (quality.equals("0")) {
					expr = String.format(Locale.ENGLISH, "%s%s", "sd_src", format != 2 ? ":\"(https:.*?)\"" : ":\"(https:\\/\\/.*?.mp4.*?)\",");
				}
				else if (quality.equals("1")) {
					expr = String.format(Locale.ENGLISH, "%s%s", "hd_src", format != 2 ? ":\"(https:.*?)\"" : ":\"(https:\\/\\/.*?.mp4.*?)\",");
				}
				else {
					expr = "<meta\\sproperty=\"og:video\"\\scontent=\"(https:\\/\\/.*?.mp4.*?)\"\\s/>";
				}

				return expr;
			}
			default: {
				if (videoTestPattern != null) {
					return videoTestPattern;
				}

				String expr;
				// Format 1 puts quality in as the itag number, so quality "7" gives
				// "itag":7,"url":"([^"]+)". Format 5 captures a dashManifestUrl, and every other
				// format an hlsManifestUrl.
				if (format == 1) {
					expr = String.format(Locale.ENGLISH, "\"itag\":%s,\"url\":\"([^\"]+)\"", quality);
				}
				else if (format == 5) {
					expr = "dashManifestUrl.*?(https:\\/\\/.*?)\"";
				}
				else {
					expr = "hlsManifestUrl.*?(https:\\/\\/.*?)\"";
				}

				return expr;
			}
		}
	}
}
