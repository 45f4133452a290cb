/*
 * Validates and registers a deployment key against a server, keeping the result in static fields
 * and in preferences. DeploymentKeyCheckTask runs on a worker thread: it checks the key's
 * three-part format offline, then calls checkDeploymentKeyWithServer, which skips the network when
 * the key matches verifiedKey and has not expired. Otherwise it sends a GET, checks the clock
 * skew, the expiry time and the signature, and on success stores the key, the expiry time, the
 * last check time and the prioritized SDK id list. fetchDeploymentKeyFromServer obtains a new key
 * by POST, and requestDeploymentKey broadcasts that result. Failures build up a short code string
 * through recordErrorCode.
 */
package app.telemetry;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.R$id;
import androidx.appcompat.R$layout;

import com.tutelatechnologies.sdk.framework.b_2;
import com.tutelatechnologies.sdk.framework.EventRecorder;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.l1_2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static fields are shared across threads and calls. The worker task and any direct caller
 * both read and write verifiedKey, errorCode and cachedExpirationTime without locking.
 */
public class TuRegistration {
    /**
     * Last key the server accepted in this process. checkDeploymentKeyWithServer compares against
     * it to skip a network round trip.
     */
    public static String verifiedKey;
    /**
     * Expiry in seconds since the epoch; the value -16384 marks it as not yet loaded from
     * preferences.
     */
    public static long cachedExpirationTime;
    /**
     * Accumulated failure codes: callers append a new code to the current value and pass the whole
     * string to recordErrorCode. A successful registration or server check resets it.
     */
    public static String errorCode;
    /**
     * Set by checkAndHandleExpiration so that an expired key triggers a single asynchronous check
     * per pass instead of one on every call.
     */
    public static boolean expiredFlagSet;
    /**
     * Once errorCode grows longer than this, recordErrorCode still logs but stops replacing the
     * stored string.
     */
    public static int maxErrorCodeLength;

    /**
     * Runs one full check of request.key and reports the outcome through request.setFlag. When the
     * request has debug set, it also sends a local broadcast.
     */
    public static class DeploymentKeyCheckTask implements Runnable {
        public SdkSettings request;

        public DeploymentKeyCheckTask(SdkSettings request) {
            this.request = request;
        }

        @Override
        public void run() {

            // Declare the key verification flag
            boolean verified = false;

            // With a key of "a-b-" the split drops the trailing empty part and yields two
            // elements, so it takes the 6851 branch. "a--c" yields three elements, the middle one
            // empty.
            String deploymentKey = this.request.key;
            Context context = this.request.appContext;

            // First, do an offline validation of the DK
            boolean verifiedSuccessfully = false;
            // Keeps the generic 6757 code from being appended on top of 6951 when no key was
            // given.
            boolean keyMissing = false;
            try {
                if (deploymentKey == null) {
                    // If DeploymentKey is null then there is not much to do
                    TuRegistration.recordErrorCode(TuRegistration.errorCode + String.valueOf(6951) + " DK is null");
                    keyMissing = true;
                } else {
                    // Break the dk up into its three elements
                    String[] dkElements = deploymentKey.split("-");
                    // Make sure the dkElements length is 3 which is correct version
                    if (dkElements.length == 3) {
                        // Grab the first part
                        String enc = dkElements[0];
                        // The second part
                        String hash = dkElements[1];
                        // the last part
                        String salt = dkElements[2];
                        // Derive the expected hash from the first and last parts and the package name
                        String calculatedVal = R$id.d(enc, salt, context.getPackageName());
                        // The second part has to match the derived value
                        if (hash.toLowerCase().equals(calculatedVal.toLowerCase())) {
                            // The comparison ignores case on both sides, so an upper-case second
                            // part still matches.
                            verifiedSuccessfully = true;
                        }
                    } else {
                        TuRegistration.recordErrorCode(TuRegistration.errorCode + String.valueOf(6851));
                    }
                }
            } catch (Exception e) {
                int i = LogLevel.WARNING.level;
                // Any exception here, for example from the package name lookup, leaves
                // verifiedSuccessfully false, so the stored key is removed below.
                ErrorReporter.report(e, android.support.v4.media.a_2.a("Offline_DK_Check failed: "), i, "TURegistration", e);
            }

            // A wrong part count leaves errorCode holding "6851 6757", since the 6757 code is
            // appended after the earlier one.
            if (!verifiedSuccessfully && !keyMissing) {
                TuRegistration.recordErrorCode(TuRegistration.errorCode + " " + String.valueOf(6757));
            }

            if (!verifiedSuccessfully) {
                // The server is never contacted for a key that fails offline. The stored copy is
                // dropped so it is not reused.
                PrefsStore.removeKey(context, "DeploymentKey");
            } else if (TuRegistration.checkDeploymentKeyWithServer(context, deploymentKey)) {
                // The server confirmed the key, so store it
                PrefsStore.putString(context, null, "DeploymentKey", deploymentKey);
                // The result is true only when the offline check and the server check both pass. A
                // server refusal leaves the stored key in place here; checkDeploymentKeyWithServer
                // may instead set the expired flag.
                verified = true;
            }

            // Report the result on the request
            this.request.setFlag(Boolean.valueOf(verified));

            // Check the debug flag, and if it is true, broadcast the request
            try {
                if (this.request.debug) {
                    // Listeners registered for action "tusdk_12" receive the whole request,
                    // including the flag that was just set.
                    Intent intent = new Intent("tusdk_12");
                    intent.putExtra("tusdk_13", this.request);
                    LocalBroadcaster.getInstance(this.request.appContext).send(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static {
        verifiedKey = "";
        b_2 bundle = l1_2.a;
        // Sentinel checked by getExpirationTime, so the first call reads the value from
        // preferences.
        cachedExpirationTime = -16384;
        errorCode = "";
        maxErrorCodeLength = 41;
        expiredFlagSet = false;
    }

    /**
     * Loads the expiry once and then serves it from memory; later changes come only through
     * storeExpirationTime. A missing or empty preference gives 0, and so does a value that fails
     * to parse, which is logged. Either way 0 is cached and the key counts as expired for every
     * time comparison.
     */
    public static long getExpirationTime(Context context) {
        b_2 bundle = l1_2.a;

        if (cachedExpirationTime == -16384) {
            long time = 0;

            try {
                String value = PrefsStore.getDefaultString(context, "GetDKExpirationTime");
                if ((value != null) && (!"".equals(value))) {
                    time = Long.parseLong(value);
                }
            } catch (Exception e) {
                LogRegistry.dispatch(LogLevel.ERROR.level, "TURegistration", e.getMessage(), e);
            }

            cachedExpirationTime = time;
        }

        return cachedExpirationTime;
    }

    /**
     * Returns the stored last check time in seconds. If the stored value is 0 or the read fails,
     * it returns -32768 instead.
     */
    public static long getLastCheckTime(Context context) {
        try {
            long ts = PrefsStore.getLong3(context, "DK_LAST_TIME");
            if (ts != 0) {
                return ts;
            }
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.ERROR.level, "TURegistration", e.getMessage(), e);
        }

        b_2 bundle = l1_2.a;
        return -32768;
    }

    /**
     * The stored string "true" gives true, while any other string or a missing value gives false.
     * Only an exception while reading gives true.
     */
    public static boolean isDeploymentKeyExpired(Context context) {
        try {
            String value = PrefsStore.getDefaultString(context, "GetDKExpired");
            return (value != null) && (Boolean.valueOf(value)).booleanValue();
        } catch (Exception e) {
            // Treat the key as expired when the flag cannot be read
        }

        return true;
    }

    /**
     * Compares the current time in milliseconds with the expiry, which is stored in seconds, so
     * the expiry is multiplied by 1000. For example, an expiry of 1000 s becomes 1,000,000 ms, and
     * a current time of 1,000,001 ms counts as expired. An unset expiry of 0 is always expired.
     */
    public static boolean checkAndHandleExpiration(Context context) {

        long now = System.currentTimeMillis();

        if (!expiredFlagSet && (now > (getExpirationTime(context) * 1000))) {
            // Only the call that first sets the flag records the event and launches the
            // asynchronous check, passing ignoreCheck as true. The else branch clears the flag
            // whenever the combined condition fails.
            if (!expiredFlagSet) {
                expiredFlagSet = true;
                EventRecorder.record(context);
                checkDeploymentKeyAsync(context, SdkState.sessionId, true, false);
            }
        } else {
            expiredFlagSet = false;
        }
        return expiredFlagSet;
    }

    public static void checkDeploymentKeyAsync(Context ctx, String sourceSdk, boolean ignoreCheck, boolean debug) {
        // The check runs on the worker executor, not on the calling thread. If submission throws,
        // the trace is printed and no flag or broadcast is ever produced for this request.
        SdkSettings request = new SdkSettings(ctx, sourceSdk, null, ignoreCheck, null, debug);

        try {
            SdkState.getWorkerExecutor().execute(new DeploymentKeyCheckTask(request));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the key is confirmed, either from memory or by a signed server response.
     * When the check ends with shouldClearKey still true, it marks the key expired and may empty
     * the initialization SDK id list.
     */
    public static boolean checkDeploymentKeyWithServer(Context context, String deploymentKey) {

        boolean isKeyValid = false;
        boolean shouldClearKey = true;

        // Stored expiration time and the current time, both in seconds
        long expirationTime = getExpirationTime(context);
        long currentTime = System.currentTimeMillis() / 1000;

        // Both sides are in seconds. An expiry equal to the current second still counts as valid.
        if (verifiedKey.equals(deploymentKey) && (expirationTime >= currentTime)) {
            // The key is already in memory and still valid, that is good enough
            isKeyValid = true;
            shouldClearKey = false;
        } else {

            HttpURLConnection httpConn = null;
            BufferedReader reader = null;

            try {

                long currentTimestamp = currentTime;
                long expirationTimeValue = expirationTime;

                // Parameters to be sent
                String urlParameters = String.format(Locale.ENGLISH, "deploymentKey=%s&credentialVersion=%d&algorithmVersion=%d&appVersion=%d&os=android&osVersion=%s&sdkVersion=%s&apiVersion=%d",
                        deploymentKey,
                        3,
                        1,
                        a1_2.getAppVersionCode(context),
                        android.os.Build.VERSION.RELEASE, "11.0.66",
                        android.os.Build.VERSION.SDK_INT);

                int responseCode;
                // The deployment key and the other values go into the query string exactly as
                // formatted above.
                URL obj = new URL(DscConfiguration.getInstance(context).getDeploymentCheckUrl() + "?" + urlParameters);
                URLConnection connection = obj.openConnection();

                //Customize URLConnection
                connection.setDoInput(true);
                connection.setUseCaches(true);

                //Set authorization information
                String auth = "YOUR_AUTHORIZATION_KEY";
                connection.setRequestProperty("Authorization", auth);
                if (connection instanceof HttpsURLConnection) {
                    HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
                    httpsConn.setRequestMethod("GET");
                    responseCode = httpsConn.getResponseCode();
                } else {
                    httpConn = (HttpURLConnection) connection;
                    httpConn.setRequestMethod("GET");
                    responseCode = httpConn.getResponseCode();
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // getDate returns 0 when the response has no Date header. The delta then
                    // equals the whole current time in seconds, so the tolerance check fails.
                    Long javaTimestamp = connection.getDate() / 1000;
                    String uTimeSignatureHeader = connection.getHeaderField("uTimeSecondsSalt");
                    boolean timestampDeltaInBounds = false;
                    boolean expirationTimestampPassed = false;

                    // Without this header both timestamp checks fail
                    if (uTimeSignatureHeader != null) {
                        // The result of R$layout.i is read as UTF-8 text and must parse as a long.
                        // A NumberFormatException falls to the generic catch, which records no
                        // code and keeps the key.
                        String data = new String(R$layout.i(uTimeSignatureHeader), "UTF-8");
                        expirationTimeValue = Long.parseLong(data);
                        // Compare the device time with the expiration time and with the server date
                        currentTimestamp = System.currentTimeMillis() / 1000;
                        expirationTimestampPassed = expirationTimeValue < currentTimestamp;
                        // With a tolerance of 300 s and a device time of 1000, a server time of
                        // 1250 gives a delta of 250 and passes, while 1400 gives 400 and fails.
                        timestampDeltaInBounds = (Math.abs(currentTimestamp - javaTimestamp) < SdkState.getHelper().timeToleranceSeconds);
                    }

                    if (!timestampDeltaInBounds) {
                        // Device and server clocks differ too much
                        recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(5197));
                        // The time tolerance failure is persisted only once the retry count equals
                        // the number of configured delays. Earlier attempts only add code 5197.
                        if (RetryBackoff.getRetryAttempts(SdkState.getContext()) == RetryBackoff.RETRY_DELAYS_MS.length) {
                            LogRegistry.dispatch(LogLevel.INFO.level, "TURegistration", "Deployment Key Check Delta Timestamp Error", null);
                            TuRegistration.storeTimeToleranceFailure(context, true);
                        }
                    } else if (expirationTimestampPassed) {
                        //Skip sign check if timestamp expired
                        LogRegistry.dispatch(LogLevel.INFO.level, "TURegistration", "Deployment Key Check Timestamp Expired", null);
                        // The body is not read or verified when the signed expiry has already
                        // passed.
                        recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(4896));
                    } else {
                        // Read the response body
                        InputStream inputStream = connection.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;

                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        //Validate signature
                        String dataResult = sb.toString();
                        // The signature check takes the joined body, the key, the raw time header
                        // and the "Signature" header together. Because lines are appended without
                        // separators, any line breaks in the body are not part of the verified
                        // text.
                        boolean success = SignatureVerifier.verifySignature(dataResult, deploymentKey, uTimeSignatureHeader,
                                connection.getHeaderField("Signature"));
                        if (success) {
                            // This is a plain substring test on the whole body, not a parsed
                            // field.
                            if (dataResult.contains("pass")) {

                                // Read the prioritized SDK id list from the JSON response
                                String prioritizedList = "";
                                try {
                                    JSONObject pr_obj = new JSONObject(dataResult);

                                    JSONArray pr_array = (JSONArray) pr_obj.get("prioritizedSdkIds");

                                    // For [1,2] the string becomes "1,2". For ["a","b"] the quotes
                                    // are kept, giving "a","b". An empty array gives an empty
                                    // string. A missing key or a non-array value throws and falls
                                    // back to the stored initialization list.
                                    prioritizedList = pr_array.toString();
                                    // remove the '[' and ']' from the string
                                    prioritizedList = prioritizedList.substring(1, prioritizedList.length() - 1);
                                } catch (Exception e) {
                                    // We failed to get the list from the server, then use the list from the registration
                                    prioritizedList = PrefsStore.getString2(context, PrefsStore.getMultiSdkPrefsName(context), "InitializationSDKIdList");
                                }
                                PrefsStore.putString(context, PrefsStore.getMultiSdkPrefsName(context), "PrioritySDKIdList", prioritizedList);
                                // The list is stored first and then re-sorted, and the last
                                // failure time is cleared, so nothing from an earlier failed check
                                // carries over.
                                PrefsStore.sortPriorityIds(context);
                                PrefsStore.saveLastFailTime(context, "");
                                TuRegistration.verifiedKey = deploymentKey;
                                TuRegistration.errorCode = "";

                                // The new expiry, the expired flag and the check time are saved
                                // only on a passing, signed response. storeExpirationTime also
                                // refreshes the in-memory cache.
                                storeExpirationTime(context, expirationTimeValue);
                                storeExpiredFlag(context, false);
                                storeLastCheckTime(context, currentTimestamp);
                                isKeyValid = true;
                                shouldClearKey = false;
                            } else {
                                // The signed response did not pass
                                TuRegistration.recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(9508));
                            }
                        } else {
                            LogRegistry.dispatch(LogLevel.INFO.level, "TURegistration", "DK check signature mismatch", null);
                            TuRegistration.recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(9518));
                        }
                    }
                }

                // This chain also runs after a 200 response. A 200 whose inner checks failed lands
                // in the final else, so only responses from 400 to 499 leave shouldClearKey true.
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) { // status code 403
                    LogRegistry.dispatch(LogLevel.INFO.level, "TURegistration", "DK Check Server Error 403", null);
                    recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(5112));
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) { // status code 400
                    LogRegistry.dispatch(LogLevel.INFO.level, "TURegistration", "DK Check Error - incorrect param", null);
                    recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(5113));
                } else if ((responseCode > 400) && (responseCode < 500)) {
                    LogRegistry.dispatch(LogLevel.INFO.level, "TURegistration", "DK Check Error - server error", null);
                    recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(5114));
                } else {
                    // Only client errors mark the key as expired
                    shouldClearKey = false;
                }
            } catch (MalformedURLException e) {
                // Each network or configuration failure here keeps the stored key, so a failure to
                // connect never marks it expired.
                LogRegistry.dispatch(LogLevel.WARNING.level, "TURegistration", ("Deployment Key Check Error: " + e.getMessage()), e);
                recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(5636));
                shouldClearKey = false;
            } catch (UnknownHostException e) {
                LogRegistry.dispatch(LogLevel.INFO.level, "TURegistration", ("Deployment Key Check Error: " + e.getMessage()), e);
                recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(5651));
                shouldClearKey = false;
            } catch (IOException e) {
                LogRegistry.dispatch(LogLevel.INFO.level, "TURegistration", ("Deployment Key Check Unknown Server Error: " + e.getMessage()), e);
                recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(5668));
                shouldClearKey = false;
            } catch (ConfigException e) {
                LogRegistry.dispatch(LogLevel.WARNING.level, "TURegistration", ("Deployment Key Check Error: " + e.getMessage()), e);
                recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(5686));
                shouldClearKey = false;
            } catch (Exception e) {
                // Unexpected errors, such as an unparsable time header, are logged without adding
                // a code to errorCode.
                LogRegistry.dispatch(LogLevel.ERROR.level, "TURegistration", ("Exception in DK Check: " + e.getMessage()), e);
                shouldClearKey = false;
            } finally {
                // Only the reader is closed here; the connection itself is not disconnected in
                // this method.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        // Catch any issues with the close of the reader.
                        LogRegistry.dispatch(LogLevel.WARNING.level, "TURegistration", ("DK Check Error while closing BR: " + e.getMessage()), e);
                    }
                }
            }
        }

        if (shouldClearKey) {
            // Sets the persisted expired flag to true, which isDeploymentKeyExpired then reports.
            storeExpiredFlag(context, shouldClearKey);

            // Since the DK Check failed, remove the contents of the initialization SDK ID List
            ArrayList<String> initializationSDKIdList = PrefsStore.getInitSdkIds(context);
            // A list with zero or one entry is left as it is. Only larger lists are emptied, with
            // the failure time recorded and the priority order rebuilt.
            if (initializationSDKIdList.size() > 1) {
                PrefsStore.saveLastFailTime(context, String.valueOf(System.currentTimeMillis()));
                PrefsStore.saveInitSdkIds(context, new ArrayList<>());
                PrefsStore.sortPriorityIds(context);
            }
        }

        return isKeyValid;
    }

    /**
     * Blocks the calling thread on the POST, then broadcasts the request on action "tusdk_14". The
     * flag is true and key is set when a key was obtained. An exception prints the trace and sends
     * no broadcast.
     */
    public static void requestDeploymentKey(Context ctx, String apiKey, String referrer) {
        SdkSettings request = new SdkSettings(ctx, null, apiKey, false, referrer, true);
        try {
            String deploymentKey = fetchDeploymentKeyFromServer(ctx, apiKey, referrer);
            b_2 bundle = l1_2.a;
            // fetchDeploymentKeyFromServer returns the string "-32768" whenever registration did
            // not succeed.
            if (deploymentKey.equals("-32768")) {
                request.setFlag(Boolean.FALSE);
            } else {
                request.setFlag(Boolean.TRUE);
                request.key = deploymentKey;
            }

            Intent intent = new Intent("tusdk_14");
            intent.putExtra("tusdk_15", request);
            LocalBroadcaster.getInstance(request.appContext).send(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts registration details as a form body and returns the key from the
     * "TUTELA-DEPLOYMENTKEY" response header. When no valid key was obtained it returns "-32768",
     * and any failure is recorded in errorCode.
     */
    public static String fetchDeploymentKeyFromServer(Context context, String apiKey, String referrer) {

        boolean registered = false;
        BufferedWriter outputStreamWriter = null;
        OutputStream output = null;
        HttpURLConnection httpConn = null;
        String result = "";

        try {
            URL url;
            Locale locale = Locale.ENGLISH;
            Object[] objArr = new Object[4];
            objArr[0] = DscConfiguration.getInstance(context).getRegistrationUrl();
            String str = android.os.Build.VERSION.RELEASE;
            objArr[1] = str;
            objArr[2] = "11.0.66";
            objArr[3] = Build.VERSION.SDK_INT;
            String urlParameters = String.format(locale, "%s?os=android&osVersion=%s&sdkVersion=%s&apiVersion=%d", objArr);
                url = new URL(urlParameters);
                // Both branches open the same kind of connection; an https URL is additionally
                // cast to HttpsURLConnection.
                if (!url.getProtocol().toLowerCase().equals("https")) {
                    httpConn = ((HttpURLConnection) url.openConnection());
                } else {
                    httpConn = ((HttpsURLConnection) url.openConnection());
                }


                // Input and Output are allowed, caching is not allowed, timeouts, headers
                // method is POST
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.setUseCaches(false);
                // Connecting and reading each time out after 10 seconds, which surfaces as an
                // IOException and code 1868.
                httpConn.setConnectTimeout(10000);
                httpConn.setReadTimeout(10000);
                httpConn.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_KEY");
                httpConn.setRequestMethod("POST");

                String parameters;

                // Without a referrer the key is sent as registrationKey. With one, it is sent as
                // apiKey together with the package name and the referrer.
                if (referrer == null) {
                    parameters = String.format(Locale.ENGLISH, "registrationKey=%s",
                            apiKey);
                } else {
                    parameters = String.format(Locale.ENGLISH, "apiKey=%s&packageName=%s&referrer=%s",
                            apiKey,
                            context.getPackageName(),
                            referrer);
                }

                // For example, "registrationKey=K" becomes
                // "registrationKey=K&appVersion=12&os=android&osVersion=<release>&sdkVersion=11.0.66"
                // for app version 12.
                String urlParams = String.format(Locale.ENGLISH, "%s&appVersion=%d&os=android&osVersion=%s&sdkVersion=%s",
                        parameters,
                        a1_2.getAppVersionCode(context),
                        str, "11.0.66");

                // send the post request to the server
                output = httpConn.getOutputStream();
                outputStreamWriter = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
                outputStreamWriter.write(urlParams);
                // Writing the body already opens the connection, so the later connect call has no
                // further effect.
                outputStreamWriter.close();
                output.close();

                // Connect to the server,
                httpConn.connect();

                //look for the response back from the server.
                int responseCode;

                responseCode = httpConn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // If the header is absent, result is null and matches throws. The generic
                    // catch then records 1869 and the method returns "-32768".
                    result = httpConn.getHeaderField("TUTELA-DEPLOYMENTKEY");
                    // Expect three dash-separated alphanumeric parts
                    if (result.matches("[0-9a-zA-Z]*-[0-9a-zA-Z]*-[0-9a-zA-Z]*")) {
                        registered = true;
                        TuRegistration.errorCode = "";
                    } else {
                        // record the other codes that we are getting in, if we have some
                        TuRegistration.recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(1808));
                    }

                    httpConn.getInputStream().close();
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // record that we have a 403 error
                    TuRegistration.recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(5103));
                    httpConn.getErrorStream().close();
                } else {
                    LogRegistry.dispatch(LogLevel.WARNING.level, "TURegistration", ("Registration Error Unknown server error:" + responseCode), null);

                    // record other error codes as they come back
                    TuRegistration.recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(5177));
                    httpConn.getErrorStream().close();
                }

        } catch (MalformedURLException e) {
            LogRegistry.dispatch(LogLevel.DEBUG.level, "TURegistration", ("Registration Error: " + e.getMessage()), e);
            TuRegistration.recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(1836));
        } catch (UnknownHostException e) {
            LogRegistry.dispatch(LogLevel.DEBUG.level, "TURegistration", ("Registration Error: " + e.getMessage()), e);
            TuRegistration.recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(1851));
        } catch (IOException e) {
            LogRegistry.dispatch(LogLevel.DEBUG.level, "TURegistration", ("Registration Error: " + e.getMessage()), e);
            TuRegistration.recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(1868));
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.DEBUG.level, "TURegistration", ("Registration Error: " + e.getMessage()), e);
            TuRegistration.recordErrorCode(TuRegistration.getErrorCode() + String.valueOf(1869));
        } finally {
            // close the connection, the output stream and the writer
            if (httpConn != null) {
                // The streams are closed again here so they are released on the exception paths
                // too. On the success path they were already closed above.
                try {
                    httpConn.disconnect();
                } catch (Exception e) {
                    LogRegistry.dispatch(LogLevel.WARNING.level, "TURegistration", e.getMessage(), e);
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    LogRegistry.dispatch(LogLevel.WARNING.level, "TURegistration", e.getMessage(), e);
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (Exception e) {
                    int i = LogLevel.WARNING.level;
                    ErrorReporter.report(e, android.support.v4.media.a_2.a("Error while retrieving DK: "), i, "TURegistration", e);
                }
            }
        }

        if (!registered) {
            b_2 bundle = l1_2.a;
            // Every path that did not set registered, including a 200 response with a malformed
            // header, ends with this sentinel.
            result = "-32768";
        }

        return result;
    }

    public static String getErrorCode() {
        return TuRegistration.errorCode;
    }

    /**
     * The length check is on the old value. For example, with errorCode at 41 characters a code
     * that brings it to 45 is still stored, but the next call finds 45 > 41 and only logs.
     */
    public static void recordErrorCode(String code) {
        LogRegistry.dispatch(LogLevel.WARNING.level, "TURegistration", ("Token check failed with errorCode " + code), null);
        if (TuRegistration.errorCode.length() <= TuRegistration.maxErrorCodeLength) {
            TuRegistration.errorCode = code;
        }
    }

    public static void storeExpiredFlag(Context context, boolean expiredFlag) {
        try {
            // Stored as the string "true" or "false", which isDeploymentKeyExpired parses back.
            PrefsStore.putString(context, null, "GetDKExpired", String.valueOf(expiredFlag));
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.ERROR.level, "TURegistration", e.getMessage(), e);
        }
    }

    public static void storeTimeToleranceFailure(Context context, boolean timestampsOutOfBound) {
        try {
            // Saved as the string "true" or "false" under "TimeToleranceFailure" in the default
            // preferences.
            PrefsStore.putString(context, null, "TimeToleranceFailure", String.valueOf(timestampsOutOfBound));
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TURegistration", e.getMessage(), e);
        }
    }

    public static void storeExpirationTime(Context context, long time) {
        try {
            // The cache is updated before the write, so getExpirationTime returns the new value
            // even if saving to preferences fails.
            cachedExpirationTime = time;
            PrefsStore.putString(context, null, "GetDKExpirationTime", String.valueOf(time));
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.ERROR.level, "TURegistration", e.getMessage(), e);
        }
    }

    public static void storeLastCheckTime(Context context, long time) {
        try {
            // Seconds since the epoch. Storing 0 makes getLastCheckTime return -32768, as if no
            // check had happened.
            PrefsStore.putLong(context, "DK_LAST_TIME", time);
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.ERROR.level, "TURegistration", e.getMessage(), e);
        }
    }
}
