/*
 * Carries a charging flag and a battery percentage through a Parcel. The flag is written as an Int
 * and then the percent as a Float, and createFromParcel must read them back in that same order.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

/**
 * Getting battery information
 * @param charging is device charging
 * @param percent battery percentage
 * */
data class BatteryStatus (val charging: Boolean, val percent: Float = 100f): Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The Boolean is stored as 1 or 0, and on read any nonzero Int becomes true.
        parcel.writeInt(if (charging) 1 else 0)
        parcel.writeFloat(percent)
    }

    companion object CREATOR: Parcelable.Creator<BatteryStatus> {
        override fun createFromParcel(parcel: Parcel) : BatteryStatus {
            return BatteryStatus(parcel.readInt() != 0, parcel.readFloat())
        }

        override fun newArray(size: Int) : Array<BatteryStatus?> = arrayOfNulls(
            size
        )
    }
}
