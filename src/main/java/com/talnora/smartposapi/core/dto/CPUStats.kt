package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

/**
 * Getting information about CPU
 * @param upTime CPU uptime
 * @param processes number of running processes
 * @param usage CPU usage percentage
 * */
data class CPUStats (
    val upTime: Int,
    val processes: Int,
    val usage: Float
): Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Order is upTime, processes, usage, matching createFromParcel. Parcel carries no field tags,
     * so a mismatch would silently swap the two Ints.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(upTime)
        parcel.writeInt(processes)
        parcel.writeFloat(usage)
    }

    companion object CREATOR: Parcelable.Creator<CPUStats> {
        override fun createFromParcel(parcel: Parcel) : CPUStats {
            return CPUStats(parcel.readInt(), parcel.readInt(), parcel.readFloat())
        }

        override fun newArray(size: Int) : Array<CPUStats?> = arrayOfNulls(
            size
        )
    }
}
