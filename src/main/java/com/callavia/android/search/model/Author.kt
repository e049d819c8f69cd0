/*
 * Holds an author's profile as strings and makes it Parcelable by hand. writeToParcel writes the
 * eight fields in declaration order, and the creator reads eight strings back in that same order,
 * so adding or reordering a field must change both together.
 */
package com.callavia.android.search.model

import android.os.Parcel
import android.os.Parcelable

data class Author(
    val id: String = "",
    val screenName: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val title: String = "",
    val avatarUrl: String = "",
    val byline: String = ""
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(id, screenName, firstName, lastName, email, title, avatarUrl, byline).forEach { dest.writeString(it) }
    }

    companion object CREATOR : Parcelable.Creator<Author> {
        override fun createFromParcel(source: Parcel): Author {
            // A null read becomes an empty string, matching the fields' defaults.
            val v = List(8) { source.readString() ?: "" }
            return Author(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7])
        }

        override fun newArray(size: Int): Array<Author?> = arrayOfNulls(size)
    }
}
