/*
 * Runs one deferred piece of work, picked by an integer kind, and casts the single argument to
 * whatever that kind expects. Kind 0 downloads an image URL and wraps the decoded bitmap as a car
 * icon, returning null on any failure. Kind 1 reports whether the argument is not an e1.o0_2, and
 * kinds 2 and 3 hand it to other components. Every other kind joins a parallel download's chunk
 * files, in comparator order, into the task's final file. On failure it records a file-system
 * exception on the download, and it deletes the chunk files either way.
 */
package app.task

import android.graphics.BitmapFactory
import android.util.Log
import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat
import backgrounddownloader.ExceptionType
import backgrounddownloader.ParallelDownload
import backgrounddownloader.TaskException
import backgrounddownloader.TaskStatus
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class TaskContinuation(
    private val kind: Int,
    private val arg: Any?
) {
    /**
     * Each branch casts arg without a check, so a mismatched kind and arg throws
     * ClassCastException from run itself, outside the helpers' try blocks.
     */
    suspend fun run(): Any? {
        return when (kind) {
            0 -> fetchIcon(arg as String)
            1 -> {
                arg !is e1.o0_2
            }
            2 -> {
                l5.v_2.e().a(w5.g_2.a, "Constraints changed for ${arg as t5.p_2}")
                Unit
            }
            3 -> {
                (arg as m5.t_2)
                    .L("BackgroundDownloader")
                    .o
                    .get()
            }
            else -> stitchChunks(arg as ParallelDownload)
        }
    }

    /**
     * Any exception, such as a failed connection or a failed read of the response, is printed and
     * becomes a null icon instead of propagating.
     */
    private fun fetchIcon(url: String): CarIcon? {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()

            // The disconnect sits in finally so the connection is released even when reading or
            // decoding throws.
            val bitmap = try {
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                connection.disconnect()
            }
            val compat = IconCompat.createWithBitmap(bitmap)

            CarIcon.Builder(compat).build()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun stitchChunks(parallel: ParallelDownload): TaskStatus {
        val worker = parallel.worker

        try {
            val bufferSize = 8192
            val buffer = ByteArray(bufferSize)

            val task = worker.task
            val finalPath = task.filePath(worker.applicationContext, null)

            val finalFile = File(finalPath)

            if (finalFile.exists()) {
                finalFile.delete()
            }

            FileOutputStream(finalFile).use { outputStream ->
                val chunks = parallel.chunks.sortedWith(g0.ChunkComparator(7))

                // Chunks are appended one after another, and a missing chunk aborts the whole join
                // through the catch below, leaving a partly written final file.
                for (chunk in chunks) {
                    val chunkPath = chunk.task.filePath(worker.applicationContext, null)
                    val chunkFile = File(chunkPath)

                    if (!chunkFile.exists()) {
                        throw FileNotFoundException("Missing chunk file: ${chunkFile.path}")
                    }

                    // Each chunk is closed once it has been copied
                    FileInputStream(chunkFile).use { inputStream ->
                        var bytesRead: Int
                        // Only bytesRead bytes are written because the last read of a chunk
                        // usually fills the 8192-byte buffer only partly; a 20000-byte chunk takes
                        // reads of 8192, 8192 and 3616 bytes.
                        while (inputStream.read(buffer, 0, bufferSize).also { bytesRead = it } != -1) {
                            // Write the bytes read from the chunk to the final file
                            outputStream.write(buffer, 0, bytesRead)
                        }
                    }
                }
                outputStream.flush()
            }

            return TaskStatus.complete

        } catch (e: Exception) {
            Log.i("TaskRunner", "Error stitching chunks: $e\n${e.stackTraceToString()}")
            // The failure is recorded on the parallel download before failed is returned.
            parallel.taskException = TaskException(ExceptionType.fileSystem, "Error stitching chunks: $e", 2)

            return TaskStatus.failed
        } finally {
            // Chunk files are removed whatever the outcome
            for (chunk in parallel.chunks) {
                // Each deletion is guarded on its own, so one failing path lookup or delete does
                // not stop the remaining chunks from being removed.
                try {
                    val path = chunk.task.filePath(worker.applicationContext, null)
                    File(path).delete()
                } catch (ex: Exception) {
                }
            }
        }
    }
}
