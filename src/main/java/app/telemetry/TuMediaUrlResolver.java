/*
 * Resolves a video test link into a URL either through a multipart request to a remote service
 * that answers with JSON, or by fetching the link with the stored user agent and cookie. The link,
 * user agent, test pattern, decoder pairs and cookie come from the constructor. status starts at
 * READ_EXCEPTION, and resolveRemotely sets it to UNABLE_TO_EXTRACT_URL.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.R$string;

import com.tutelatechnologies.sdk.framework.b_2;
import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.ResolutionStatus;
import com.tutelatechnologies.sdk.framework.l1_2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Base for resolving a video link: either fetched and parsed locally through openLinkConnection,
 * readPayload and extractGroup, or handed to a remote service by resolveRemotely.
 */
public abstract class TuMediaUrlResolver {
	/**
	 * Set once in the static initializer and used whenever params gave no user agent.
	 */
	public static final String defaultUserAgent;
	public final String videoLink;
	public final String userAgent;
	public final ArrayList<String[]> decoderValues;
	public final String videoTestPattern;
	public String cookie;
	public ResolutionStatus status;

	/**
	 * The link comes from the url argument, not from params.url.
	 */
	public TuMediaUrlResolver(String url, MediaLinkParams params) {
		this.status = ResolutionStatus.READ_EXCEPTION;
		this.videoLink = url;
		this.userAgent = params.userAgent;
		this.decoderValues = params.decoderPairs;
		this.videoTestPattern = params.testPattern;
		// The cookie template comes from params.label; openLinkConnection rewrites this field in
		// place.
		this.cookie = params.label;
	}

	public String resolveRemotely(Context ctx, String baseUrl, String appKey, String sRef, String jobId, String deployment) {
		FileInputStream fileInputStream = null;
		DataOutputStream outputStream = null;
		InputStreamReader inputStream = null;
		BufferedReader inputStream2 = null;
		HttpsURLConnection connection = null;
		String url = null;
		File payload = null;
		this.status = ResolutionStatus.UNABLE_TO_EXTRACT_URL;
		try {
			StringBuilder payloadData = new StringBuilder();
			String line;
			StringBuilder data;
			// A null jobId becomes an empty prefix for the temporary file name.
			if (jobId == null) {
				jobId = "";
			}
			payload = a1_2.createTempFile(jobId, "_temp_", ctx);
			// If no temporary file can be created, it returns null without sending a request.
			if (payload == null) {
				return null;
			}
			fileInputStream = new FileInputStream(payload);
			connection = (HttpsURLConnection) new URL(String.format(Locale.ENGLISH, "%s%s/%s/%s?os=android&osVersion=%s&sdkVersion=%s", baseUrl, "v1", appKey, sRef, Build.VERSION.RELEASE, "11.0.66")).openConnection();
			FileUploader.configureConnection(connection);
			b_2 config = l1_2.a;
			outputStream = new DataOutputStream(connection.getOutputStream());

			FileUploader.writeFilePart(outputStream, fileInputStream, "payload", "payload", payload);
			FileUploader.writeFormField(outputStream, "deployment", deployment);
			FileUploader.writeFormField(outputStream, "deviceid", "_NOT_APPLICABLE_");
			FileUploader.writeFormField(outputStream, "hash", R$string.requestHash(payload, deployment, "_NOT_APPLICABLE_"));
			FileUploader.writeFormField(outputStream, "videoTestLink", this.videoLink);
			if (this.userAgent != null) {
				FileUploader.writeFormField(outputStream, "videoTestUserAgent", this.userAgent);
			}
			if (this.videoTestPattern != null) {
				FileUploader.writeFormField(outputStream, "videoTestPattern", this.videoTestPattern);
			}
			// Builds "[[a,b],[c,d]]" without quoting. Example: pairs (x,y) and (p,q) first give
			// "[[x,y],[p,q]," and then the last comma becomes "]". The size check guarantees that
			// comma exists.
			if (this.decoderValues.size() > 0) {
				data = new StringBuilder();
				data.append("[");
				for (String[] strings : this.decoderValues) {
					data.append("[");
					data.append(strings[0]);
					data.append(",");
					data.append(strings[1]);
					data.append("],");
				}
				int startCopyIndex = data.lastIndexOf(",");
				data.replace(startCopyIndex, startCopyIndex + 1, "]");
				FileUploader.writeFormField(outputStream, "videoURLDecoderValues", data.toString());
			}
			boolean registered = LocationReceiver.registered;
			FileUploader.writeFormField(outputStream, "latitude", String.valueOf(GoogleLocationService.roundedLat));
			FileUploader.writeFormField(outputStream, "longitude", String.valueOf(GoogleLocationService.roundedLng));
			// The closing boundary ends the multipart body, which must be complete before the
			// response code is read.
			outputStream.writeBytes("--*****--\r\n");

			if (connection.getResponseCode() != 200) {
				return null;
			}

			inputStream = new InputStreamReader(connection.getInputStream(), "UTF-8");
			inputStream2 = new BufferedReader(inputStream);
			// Lines are joined without separators before JSON parsing.
			while (true) {
				String tmp = inputStream2.readLine();
				line = tmp;
				if (tmp == null) {
					break;
				}
				payloadData.append(line);
			}
			data = payloadData;
			String str = data.toString();
			// The substring check skips parsing for bodies that cannot hold the key. Malformed
			// JSON throws and ends in the generic catch, returning null.
			if (str.contains("url")) {
				JSONObject d = new JSONObject(str);
				if (d.has("url")) {
					url = d.getString("url");
				}
			}
			return url;
		} catch (IOException ex) {
			LogRegistry.dispatch(LogLevel.DEBUG.level, "TUMediaURLResolver", "IO Ex thrown while resolving link remotely1.", (Throwable) ex);
			return null;
		} catch (Exception e3) {
			LogRegistry.dispatch(LogLevel.ERROR.level, "TUMediaURLResolver", "Ex thrown while resolving link remotely2.", (Throwable) e3);
			return null;
		} finally {
			// Streams, connection and the temporary payload file are released on every path.
			try {
				// Closing the BufferedReader also closes the reader it wraps, so only the
				// outermost one is closed.
				if (inputStream2 != null) {
					inputStream2.close();
				} else if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e4) {
			}
			a1_2.closeQuietly(fileInputStream);
			a1_2.closeQuietly(outputStream);
			if (connection != null) {
				try {
					a1_2.closeQuietly(connection.getErrorStream());
					connection.disconnect();
				} catch (Exception e5) {
				}
			}
			try {
				// The payload file is deleted on success as well as failure.
				if (payload != null && payload.exists()) {
					payload.delete();
				}
			} catch (Exception e6) {
			}
		}
	}

	/**
	 * Joins the body lines into one string. Returns null on a read error or when the result is
	 * under 100 characters, so a 99-character body gives null.
	 */
	public final String readPayload(HttpsURLConnection connection) {
		StringBuffer stringBuffer = new StringBuffer();
		BufferedReader reader = null;
		String s;
		try {
			reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(connection.getInputStream()), "UTF-8"));
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				stringBuffer.append(line);
			}
			s = stringBuffer.toString();
		} catch (Exception e3) {
			LogRegistry.dispatch(LogLevel.WARNING.level, "TUMediaURLResolver", "Ex while retrieving payload for media.", (Throwable) e3);
			s = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e5) {
					LogRegistry.dispatch(LogLevel.WARNING.level, "TUMediaURLResolver", "Ex while closing inputStream.", (Throwable) e5);
				}
			}
		}
		if (s == null || s.length() < 100) {
			return null;
		}
		return s;
	}

	public String decodeUrl(String url) {
		String decodedUrl = null;
		try {
			// "%26" becomes "&" and "+" becomes a space. Malformed input such as "%zz" throws, and
			// null is returned.
			decodedUrl = URLDecoder.decode(url, "UTF-8");
		} catch (Exception ex) {
			LogRegistry.dispatch(LogLevel.WARNING.level, "TUMediaURLResolver", "Ex while decoding URL", (Throwable) ex);
		}
		return decodedUrl;
	}

	public Boolean isValidUrl(String url) {
		try {
			new URL(url);
			return Boolean.TRUE;
		} catch (Exception ex) {
			return Boolean.FALSE;
		}
	}

	public String applyDecoderValues(String value) {
		// Pairs are applied in list order and each replaces every occurrence, so later pairs see
		// earlier output.
		if (this.decoderValues.size() > 0) {
			for (String[] pair : this.decoderValues) {
				value = value.replace(pair[0], pair[1]);
			}
		} else {
			value = value.replace("\\u0026", "&");
		}
		return value;
	}

	/**
	 * Returns group 1 of the first match. A null input, no match, an invalid regex or a pattern
	 * without a group gives null.
	 */
	public String extractGroup(String input, String regex) {
		String result = null;
		if (input == null) {
			return null;
		}
		try {
			Matcher m = Pattern.compile(regex).matcher(input);
			if (m.find()) {
				result = m.group(1);
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * The connection is disconnected on every path, after readPayload has consumed the body.
	 */
	public String fetchPayload() {
		HttpsURLConnection connection = null;
		try {
			connection = openLinkConnection();
			if (connection == null) {
				return null;
			}
			String payload = this.readPayload(connection);
			return payload;
		} catch (Exception ex) {
			LogRegistry.dispatch(LogLevel.ERROR.level, "TUMediaURLResolver", "Ex thrown while retrieving video payload.", (Throwable) ex);
			return null;
		} finally {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
				}
			}
		}
	}

	public HttpsURLConnection openLinkConnection() {
		// A non-https link makes the cast throw, and null is returned.
		String userAgent = (this.userAgent != null) ? this.userAgent : defaultUserAgent;
		HttpsURLConnection connection = null;
		try {
			URL urlObj = new URL(this.videoLink);
			connection = (HttpsURLConnection) urlObj.openConnection();
			connection.setRequestProperty("User-Agent", userAgent);
			if (this.cookie != null) {
				Random rand = new Random();
				int randint = rand.nextInt(1000);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				Date d = new Date();
				// The regex matches the literal text \date\, which is replaced by today's
				// yyyyMMdd. \rand\ becomes a number from 0 to 999. The field itself is
				// overwritten, so later calls reuse those values.
				this.cookie = this.cookie.replaceAll("\\\\date\\\\", sdf.format(d));
				this.cookie = this.cookie.replaceAll("\\\\rand\\\\", String.valueOf(randint));
				connection.setRequestProperty("Cookie", this.cookie);
			}
			// Nothing is sent here, because the request goes out when readPayload asks for the
			// input stream.
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
		} catch (Exception ex) {
			connection = null;
			LogRegistry.dispatch(LogLevel.WARNING.level, "TUMediaURLResolver", "Ex thrown while constructing connection - Video.", (Throwable) ex);
		}
		return connection;
	}

	static {
		defaultUserAgent = DeviceInfo.getUserAgent();
	}
}
