/*
 * Carries one experiment section and lets it pass between Android components as a Parcelable.
 * writeToParcel writes eleven fields in a fixed order, and the Parcel constructor reads them back
 * in that same order, so the two lists must always be changed together. Fields outside that list,
 * such as sectionType, content and the three dates, are not written, so after a round trip they
 * hold their defaults again.
 */
package com.ixrevio.android.inventory.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class ExperimentSection(): Parcelable {
    constructor(parcel: Parcel) : this() {
        expJournalID = parcel.readInt()
        experimentID = parcel.readInt()
        // A null string read from the parcel becomes an empty string, matching the field default.
        sectionHeader = parcel.readString() ?: ""
        order = parcel.readInt()
        // deleted travels as one byte, and any nonzero byte reads as true.
        deleted = parcel.readByte() != 0.toByte()
        userID = parcel.readInt()
        firstName = parcel.readString() ?: ""
        lastName = parcel.readString() ?: ""
        lastEditUserID = parcel.readInt()
        lastEditUserFirstName = parcel.readString() ?: ""
        lastEditUserLastName = parcel.readString() ?: ""
    }

    /**
     * Every ID and the order default to -1 until a value is assigned.
     */
    var expJournalID: Int = -1
    var experimentID: Int = -1
    var sectionHeader: String = ""
    var sectionType: SectionType? = null
        private set
    var order: Int = -1
    var userID: Int = -1
    var firstName: String = ""
    var lastName: String = ""
    var content: Any? = null
    var created: Date? = null
        private set
    var lastEditDate: Date? = null
        private set
    var lastEditUserID: Int = -1
    var lastEditUserFirstName: String = ""
    var lastEditUserLastName: String = ""
    var sectionDate: Date? = null
        private set
    var deleted: Boolean = false

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(expJournalID)
        parcel.writeInt(experimentID)
        parcel.writeString(sectionHeader)
        parcel.writeInt(order)
        parcel.writeByte(if (deleted) 1 else 0)
        parcel.writeInt(userID)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeInt(lastEditUserID)
        parcel.writeString(lastEditUserFirstName)
        parcel.writeString(lastEditUserLastName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExperimentSection> {
        override fun createFromParcel(parcel: Parcel): ExperimentSection {
            return ExperimentSection(parcel)
        }

        override fun newArray(size: Int): Array<ExperimentSection?> {
            return arrayOfNulls(size)
        }
    }
}
