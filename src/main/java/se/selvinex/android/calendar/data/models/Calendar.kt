/*
 * Room entity for a calendar whose id is supplied by the caller, never generated.
 */
package se.selvinex.android.calendar.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Calendar(
    @PrimaryKey(autoGenerate = false) var id: Long,
    var displayName: String = "",
    var accountName: String = "",
    var ownerName: String = ""
)
