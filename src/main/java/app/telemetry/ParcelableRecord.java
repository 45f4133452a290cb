/*
 * Marker interface that adds no members to Android's Parcelable.
 */
package app.telemetry;

import android.os.Parcelable;

public interface ParcelableRecord extends Parcelable {
}
