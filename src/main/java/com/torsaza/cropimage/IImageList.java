/*
 * Marker type for image lists that must be Parcelable; it adds no members.
 */
package com.torsaza.cropimage;

import android.os.Parcelable;

public interface IImageList extends Parcelable {
}
