package app.task

import android.graphics.BitmapFactory
import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat

class TaskContinuation(
    private val kind: Int,
    private val arg: kotlin.Any?
) {
    /**
     * Which branch runs depends on kind, and arg must have the type that branch casts it to, or a
     * ClassCastException is thrown.
     */
    suspend fun run(): kotlin.Any? {
        return when (kind) {
            0 -> fetchIcon(arg as String)
            1 -> {
                arg !is e1.o0_2
            }
            2 -> {
                val tag = w5.g_2.a

                val trackerPred = arg as t5.p_2
                l5.v_2.e().a(tag, "Constraints changed for $trackerPred")
                kotlin.Unit
            }
            3 -> {
                (arg as m5.t_2)
                    .L("BackgroundDownloader")
                    .o
                    .get()
            }
            else -> stitchChunks(arg as backgrounddownloader.ParallelDownload)
        }
    }

    private fun fetchIcon(url: String): CarIcon? {
        // Any error from the URL, connection or decoding gives null instead of an icon.
        return try {
            val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            connection.doInput = true
            connection.connect()

            val bitmap = try {
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                connection.disconnect()
            }
            val compat = IconCompat.createWithBitmap(bitmap)

            CarIcon.Builder(compat).build()
        } catch (e: kotlin.Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun stitchChunks(s: backgrounddownloader.ParallelDownload): backgrounddownloader.TaskStatus {
        val worker = s.worker

        try {
            val bufferSize = 8192
            val buffer = ByteArray(bufferSize)

            val task = worker.task
            val finalUri = task.filePath(worker.applicationContext, null)

            val finalFile = java.io.File(finalUri)

            // Any earlier output file is removed before the stitched result is written.
            if (finalFile.exists()) {
                finalFile.delete()
            }

            java.io.FileOutputStream(finalFile).use { outputStream ->
                val chunks = s.chunks.sortedWith(g0.ChunkComparator(7))

                // Chunks are appended in the order given by the comparator, each one copied whole.
                for (chunk in chunks) {
                    val chunkUri = chunk.task.filePath(worker.applicationContext, null)
                    val chunkFile = java.io.File(chunkUri)

                    // A missing chunk ends the stitching as a fileSystem failure, and whatever was
                    // already written stays in the final file.
                    if (!chunkFile.exists()) {
                        throw java.io.FileNotFoundException("Missing chunk file: ${chunkFile.path}")
                    }

                    // Each chunk is closed once it has been copied
                    java.io.FileInputStream(chunkFile).use { inputStream ->
                        var bytesRead: Int
                        // The last read of a chunk can be short, so only bytesRead bytes are
                        // written. A 20000-byte chunk is copied as 8192, 8192 and 3616.
                        while (inputStream.read(buffer, 0, bufferSize).also { bytesRead = it } != -1) {
                            // Write the bytes read from the chunk to the final file
                            outputStream.write(buffer, 0, bytesRead)
                        }
                    }
                }
                outputStream.flush()
            }

            return backgrounddownloader.TaskStatus.complete

        } catch (e: kotlin.Exception) {
            android.util.Log.i("TaskRunner", "Error stitching chunks: $e\n${e.stackTraceToString()}")
            // The failure is recorded on s before failed is returned.
            s.taskException = backgrounddownloader.TaskException(backgrounddownloader.ExceptionType.fileSystem, "Error stitching chunks: $e", 2)

            return backgrounddownloader.TaskStatus.failed
        } finally {
            // Chunk files are removed whatever the outcome
            for (chunk in s.chunks) {
                // Each delete has its own try, so one failure does not stop the remaining chunk
                // files from being removed.
                try {
                    val uri = chunk.task.filePath(worker.applicationContext, null)
                    java.io.File(uri).delete()
                } catch (ex: kotlin.Exception) {
                }
            }
        }
    }
}
