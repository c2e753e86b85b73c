/*
 * Lets the printer state cross process boundaries as a Parcelable: each constant is written as its
 * name and read back with valueOf.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

/**
 * State of the printer
 * */
enum class ExtendedStatus : Parcelable {
    OK, OUT_OF_PAPER, ERROR;

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<ExtendedStatus> {
        override fun createFromParcel(parcel: Parcel) : ExtendedStatus {
            // An unknown name makes valueOf throw, and a null string fails at !!.
            return ExtendedStatus.valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int) : Array<ExtendedStatus?> = arrayOfNulls(
            size
        )
    }
}
