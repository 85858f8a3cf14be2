/*
 * Lists, deletes and exports log files kept directly inside one root directory, and resolves
 * exported files one level below an exports root. Every operation on a name list goes through
 * selected, which accepts only existing csv or jsonl files directly in root. prepare creates a
 * fresh random directory for each export and either copies a single file into it or zips several.
 */
package com.rennodor.mercedesobd

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LogFiles(private val root: File, private val exports: File) {

    /** Newest first; directories and unrelated files are never listed. */
    fun list(): List<File> = root.listFiles()
        ?.filter {
            // The canonical parent check leaves out entries, such as symlinks, that resolve
            // outside root.
            it.isFile && it.extension in listOf("csv", "jsonl") && it.canonicalFile.parentFile == root.canonicalFile
        }
        ?.sortedByDescending { it.lastModified() }
        .orEmpty()

    private fun selected(names: List<String>): List<File> {
        require(names.isNotEmpty()) { tr("Selecciona algún registro", "Select at least one log") }
        // Duplicate names are dropped. A name such as "../x.csv" or "a/b.csv" fails the require
        // because its canonical name or parent no longer matches, which throws
        // IllegalArgumentException.
        return names.distinct().map { name ->
            val file = File(root, name).canonicalFile
            require(file.parentFile == root.canonicalFile && name == file.name && file.extension in listOf("csv", "jsonl"))
            if (!file.isFile) throw FileNotFoundException(name)
            file
        }
    }

    /**
     * Returns the names whose delete returned false, so an empty list means every selected file
     * was removed.
     */
    fun delete(names: List<String>): List<String> = selected(names).filterNot(File::delete).map(File::getName)

    /** Copies exactly one file or packages a multi-selection. Each export gets its own directory. */
    @Throws(IOException::class)
    fun prepare(names: List<String>): File {
        val selected = selected(names)
        val mailbox = File(exports, UUID.randomUUID().toString())
        if (!mailbox.mkdirs())
            error(tr("No se pudo preparar la exportación", "Could not prepare export"))
        // With exactly one selection, the copy is returned before any archive is created.
        selected.singleOrNull()?.let { return it.copyTo(File(mailbox, it.name)) }

        val archive = File(mailbox, "me21_logs.zip")
        ZipOutputStream(archive.outputStream().buffered()).use { zip ->
            selected.forEach { file ->
                zip.putNextEntry(ZipEntry(file.name))
                // Each file streams into its own entry, and closeEntry must run before the next
                // putNextEntry.
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return archive
    }

    companion object {
        fun mime(file: File): String = when (file.extension) {
            "csv" -> "text/csv"
            "jsonl" -> "application/x-ndjson"
            else -> "application/zip"
        }

        /** Resolves only a canonical <directory>/<file> pair directly below the given root. */
        fun exportedFile(root: File, parts: List<String>): File {
            // Only two plain name segments are accepted, so separators, "." and ".." cannot steer
            // the path.
            if (parts.size != 2 || parts.any { it.isEmpty() || it == "." || it == ".." || it.contains('/') || it.contains('\\') })
                throw FileNotFoundException("Invalid export")
            val file = File(File(root, parts[0]), parts[1]).canonicalFile
            // The file's canonical grandparent must be the root itself, so a path that resolves
            // elsewhere through links is rejected.
            if (file.parentFile?.parentFile != root.canonicalFile || !file.isFile)
                throw FileNotFoundException("Export unavailable")
            return file
        }
    }
}
