/*
 * Describes storage usage as a list of Usage records sent through a Parcel. writeToParcel writes a
 * count and then each record's fields, and CREATOR reads the count and rebuilds that many records,
 * so both sides must agree on field order. Each record's unit enum travels as its constant name
 * and is restored with valueOf.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

/**
 * Getting information about memory usage
 * @param storages list with different storages info - internal, external, cache
 * */
data class MemoryStats (
    val storages: List<Usage>
): Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count comes first so the reader knows how many Usage records follow. An empty list
        // writes only 0.
        parcel.writeInt(storages.size)
        storages.forEach { usage -> usage.writeToParcel(parcel, flags) }
    }

    enum class MemoryStatsUnit : Parcelable {
        B, KB, MB, GB, TB;

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The constant name is written, not the ordinal, so reordering the constants keeps
            // parcels readable, but renaming one makes valueOf fail on the reading side.
            parcel.writeString(name)
        }

        companion object CREATOR : Parcelable.Creator<MemoryStatsUnit> {
            override fun createFromParcel(parcel: Parcel) : MemoryStatsUnit {
                // valueOf throws IllegalArgumentException for a name with no matching constant,
                // and the !! throws if the string read is null.
                return MemoryStatsUnit.valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int) : Array<MemoryStatsUnit?> = arrayOfNulls(
                size
            )
        }
    }

    enum class DefaultStorageName (val usageName: String): Parcelable {
        MEMORY("Memory"),
        SWAP("Swap"),
        CACHE("Cache"),
        EXTERNAL("External"),
        UNKOWN("Unknown");

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Parcels the constant name, for example UNKOWN, not its usageName label such as
            // Unknown.
            parcel.writeString(name)
        }

        companion object CREATOR: Parcelable.Creator<DefaultStorageName> {
            override fun createFromParcel(parcel: Parcel) : DefaultStorageName {
                return DefaultStorageName.valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int) : Array<DefaultStorageName?> = arrayOfNulls(
                size
            )
        }
    }

    /**
     * Amounts are Floats in the given unit, which is MB when omitted. buffer and cache default to
     * 0 when not passed.
     */
    data class Usage (
        val name: String,
        val used: Float,
        val free: Float,
        val total: Float,
        val buffer: Float = 0f,
        val cache: Float = 0f,
        val unit: MemoryStatsUnit = MemoryStatsUnit.MB
    ): Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeFloat(used)
            parcel.writeFloat(free)
            parcel.writeFloat(total)
            parcel.writeFloat(buffer)
            parcel.writeFloat(cache)
            unit.writeToParcel(parcel, flags)
        }

        companion object CREATOR : Parcelable.Creator<Usage> {
            override fun createFromParcel(parcel: Parcel) : Usage {
                // Arguments are evaluated left to right, matching the write order: name, five
                // floats, then the unit.
                return Usage(
                    parcel.readString()!!,
                    parcel.readFloat(),
                    parcel.readFloat(),
                    parcel.readFloat(),
                    parcel.readFloat(),
                    parcel.readFloat(),
                    MemoryStatsUnit.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int) : Array<Usage?> = arrayOfNulls(
                size
            )
        }
    }

    companion object CREATOR: Parcelable.Creator<MemoryStats> {
        override fun createFromParcel(parcel: Parcel) : MemoryStats {
            val storages: MutableList<Usage> = ArrayList()
            // readInt() runs once, when the range is built, so the loop runs exactly the written
            // count. For example, a count of 2 consumes two Usage records.
            for (i in 0 until parcel.readInt()) {
                storages.add(Usage.createFromParcel(parcel))
            }
            return MemoryStats(storages)
        }

        override fun newArray(size: Int) : Array<MemoryStats?> = arrayOfNulls(
            size
        )
    }
}
