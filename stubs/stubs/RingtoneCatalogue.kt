// Stand-in: the device's ringtone catalogue, the `media` content provider that Android's own
// RingtoneManager reads. It holds a few ringtones on the internal volume.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore

class RingtoneCatalogue : ContentProvider() {
    val titles = listOf("Bell", "Chime", "Marimba")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE)
        val cursor = MatrixCursor(columns)
        if (uri.pathSegments.firstOrNull() != "internal") return cursor
        // content://media/internal/audio/media lists them all, .../media/<id> one.
        val id = uri.lastPathSegment?.toLongOrNull()
        titles.forEachIndexed { index, title ->
            val rowId = index + 1L
            if (id == null || id == rowId) {
                cursor.addRow(columns.map {
                    when (it) {
                        MediaStore.Audio.Media._ID -> rowId
                        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY -> title
                        else -> it.trim('"') // a quoted literal, such as the volume's URI
                    }
                })
            }
        }
        return cursor
    }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
