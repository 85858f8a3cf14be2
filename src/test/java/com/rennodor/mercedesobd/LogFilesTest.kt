/*
 * Covers LogFiles and LogShareProvider together: which names may be listed, exported or deleted,
 * how the exported file is resolved below the export root, and what the provider answers. A
 * temporary root holds one csv, one jsonl and one txt file, with exports going under the app
 * cache, as MainActivity arranges.
 */
package com.rennodor.mercedesobd

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogFilesTest {
    private val exports = File(RuntimeEnvironment.getApplication().cacheDir, "log_exports")
    private val root = Files.createTempDirectory("logs").toFile().apply {
        for (name in listOf("a.csv", "b.jsonl", "c.txt")) File(this, name).writeText(name)
        // With a last-modified time of zero, a.csv is the oldest, so it lists after b.jsonl.
        File(this, "a.csv").setLastModified(0)
    }
    private val files = LogFiles(root, exports)

    @Test
    fun selectionTakesKnownBareNamesOnce() {
        // c.txt is not listed, so only csv and jsonl files count as logs.
        assertEquals(listOf("b.jsonl", "a.csv"), files.list().map { it.name })
        // The duplicate a.csv is taken once, and two names produce a zip with one entry each.
        val zip = ZipFile(files.prepare(listOf("a.csv", "b.jsonl", "a.csv")))
        assertEquals(listOf("a.csv", "b.jsonl"), zip.entries().toList().map { it.name })
        // Unknown extensions, path forms and the empty name are refused before anything is
        // touched.
        for (name in listOf("c.txt", "../${root.name}/a.csv", "./a.csv", ""))
            assertThrows(name, IllegalArgumentException::class.java) { files.delete(listOf(name)) }
        assertThrows(IllegalArgumentException::class.java) { files.prepare(emptyList()) }
        // A well-formed but absent name gives FileNotFoundException, while a successful delete
        // returns no failed names.
        assertThrows(FileNotFoundException::class.java) { files.delete(listOf("missing.csv")) }
        assertEquals(emptyList<String>(), files.delete(listOf("a.csv")))
        assertEquals(listOf("b.jsonl", "c.txt"), root.list()!!.sorted())
    }

    @Test
    fun exportedFileResolvesOnlyAFileTwoLevelsBelowTheRoot() {
        val file = files.prepare(listOf("a.csv"))
        val folder = file.parentFile!!.name
        // A folder name plus a file name resolves to the canonical exported file.
        assertEquals(file.canonicalFile, LogFiles.exportedFile(exports, listOf(folder, "a.csv")))
        // A link inside the export folder that points back into the log root must not resolve.
        Files.createSymbolicLink(File(file.parentFile, "out.csv").toPath(), File(root, "b.jsonl").toPath())
        // Refused cases: a missing folder part, an extra part, a parent step, a missing file, the
        // link, and a path outside the export root.
        for (parts in listOf(listOf("a.csv"), listOf(folder, "a.csv", "x"), listOf(folder, ".."), listOf(folder, "missing.csv"), listOf(folder, "out.csv"), listOf("..", root.name)))
            assertThrows(parts.toString(), FileNotFoundException::class.java) { LogFiles.exportedFile(exports, parts) }
    }

    @Test
    fun providerReadsOnlyItsOwnAuthorityAndOnlyForReading() {
        val file = files.prepare(listOf("b.jsonl"))
        val provider = Robolectric.setupContentProvider(LogShareProvider::class.java, "com.rennodor.mercedesobd.logs")
        val path = "${file.parentFile!!.name}/b.jsonl"
        // A URI with a foreign authority is refused even when its path is valid.
        assertThrows(FileNotFoundException::class.java) { provider.openFile(Uri.parse("content://com.example.logs/$path"), "r") }
        // Only plain "r" opens; write, read-write and "rt" modes are refused.
        for (mode in listOf("w", "rw", "rt"))
            assertThrows(mode, FileNotFoundException::class.java) { provider.openFile(Uri.parse("content://com.rennodor.mercedesobd.logs/$path"), mode) }
        // Unknown columns such as _data are dropped from the projection, leaving only SIZE.
        provider.query(Uri.parse("content://com.rennodor.mercedesobd.logs/$path"), arrayOf(OpenableColumns.SIZE, "_data"), null, null, null)
            .use { assertArrayEquals(arrayOf(OpenableColumns.SIZE), it.columnNames) }
    }
}
