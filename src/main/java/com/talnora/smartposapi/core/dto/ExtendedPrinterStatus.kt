/*
 * Pairs an ExtendedStatus with an integer status code so both can cross a Parcel together. The
 * status's own fields are written first and the code after them.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

data class ExtendedPrinterStatus (
    val status: ExtendedStatus,
    val statusCode: Int,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The status is written inline rather than as a tagged parcelable, so the reader must call
        // ExtendedStatus.CREATOR directly before readInt.
        status.writeToParcel(parcel, flags)
        parcel.writeInt(statusCode)
    }

    companion object CREATOR : Parcelable.Creator<ExtendedPrinterStatus> {
        override fun createFromParcel(parcel: Parcel) : ExtendedPrinterStatus {
            return ExtendedPrinterStatus(
                ExtendedStatus.CREATOR.createFromParcel(parcel),
                parcel.readInt(),
            )
        }

        override fun newArray(size: Int) : Array<ExtendedPrinterStatus?> = arrayOfNulls(
            size
        )
    }
}
