/*
 * Serves exported log files to other apps as read-only content. Every URI is checked for the
 * package's ".logs" authority, then resolved by LogFiles.exportedFile against the log_exports
 * folder in the cache directory; getType, openFile and query all share that step. Only mode "r"
 * opens a file, query reports just name and size, and insert, delete and update always throw.
 */
package com.rennodor.mercedesobd

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class LogShareProvider : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri): File {
        val context = requireNotNull(context)
        // A URI under any other authority fails as a missing file, so callers see
        // FileNotFoundException.
        if (uri.authority != "${context.packageName}.logs") throw FileNotFoundException("Invalid authority")
        return LogFiles.exportedFile(File(context.cacheDir, "log_exports"), uri.pathSegments)
    }

    override fun getType(uri: Uri) = LogFiles.mime(file(uri))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw FileNotFoundException("Read only")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = file(uri)
        // A null projection yields both columns, and any other requested column is dropped. A
        // projection naming only unknown columns therefore gives a cursor with no columns but
        // still one row.
        val columns = (projection?.toList() ?: listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        return MatrixCursor(columns.toTypedArray()).apply {
            // Values follow the filtered column order, e.g. projection [SIZE, DISPLAY_NAME] gives
            // the length first, then the name.
            addRow(columns.map { column -> if (column == OpenableColumns.DISPLAY_NAME) file.name else file.length() })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("Read only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("Read only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("Read only")
}
