/*
 * An immutable holder for an HTTP download result that can be written to a Parcel.
 */
package com.tutelatechnologies.sdk.framework;

import android.os.Parcel;

import app.telemetry.ParcelableRecord;

import java.util.List;
import java.util.Map;

/**
 * Result of an HTTP download: status, response headers, body and the server's Date in seconds.
 */
public class DownloadResponse implements ParcelableRecord {
    public final int statusCode;
    public final Map<String, List<String>> headers;
    public final byte[] body;
    public final long serverTime;

    public DownloadResponse(int statusCode, Map<String, List<String>> headers, byte[] body, long serverTime) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.serverTime = serverTime;
    }

    /**
     * 0 means the contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the int status, the header map, the body bytes and the long time in that order, so
     * any reader must read them back in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeMap(headers);
        dest.writeByteArray(body);
        dest.writeLong(serverTime);
    }
}
