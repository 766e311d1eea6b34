/*
 * Holds one immutable lap record that can be carried in Bundles and Intents as a Parcelable.
 * writeToParcel and createFromParcel must keep the same field order: number as Int, then
 * chronoTime, then realTime as Longs.
 */
package com.example.chronosail

import android.os.Parcel
import android.os.Parcelable

data class Lap(
    val number: Int,
    val chronoTime: Long,
    val realTime: Long
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(number)
        dest.writeLong(chronoTime)
        dest.writeLong(realTime)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<Lap> {
        override fun createFromParcel(parcel: Parcel): Lap {
            return Lap(parcel.readInt(), parcel.readLong(), parcel.readLong())
        }
        override fun newArray(size: Int): Array<Lap?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Lap> = Creator()
    }
}
