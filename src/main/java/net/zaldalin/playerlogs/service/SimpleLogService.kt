/*
 * Keeps each player's log in logs/<name>.txt, one timestamped line per entry. addLog opens an
 * appending writer per name on first use and reuses it until removeFromCache closes it, while
 * getLogs reads the whole file.
 */
package net.zaldalin.playerlogs.service

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class SimpleLogService(dataFolder: File) : LogService {
    companion object {
        /**
         * SimpleDateFormat is not thread-safe, so addLog formats under a lock on this instance.
         */
        val DATE_FORMAT = SimpleDateFormat("yy-MM-dd-HH-mm").apply {
            timeZone = TimeZone.getTimeZone("GMT+3")
        }
    }

    private val logFolder: File = File(dataFolder, "/logs/")

    // Append writers kept open per player until removeFromCache closes them
    private val playerFiles = linkedMapOf<String, BufferedWriter>()

    init {
        logFolder.mkdirs()
    }

    @Throws(IOException::class)
    override suspend fun getLogs(playerName: String): List<String> {
        val file = File(logFolder, "$playerName.txt")
        // Names that resolve outside logFolder, such as "../x", return an empty list.
        if (file.canonicalFile.parentFile != logFolder.canonicalFile) return emptyList()
        if (!file.exists()) {
            file.createNewFile()
        }
        return file.readLines()
    }

    override suspend fun addLog(playerName: String, info: String) = synchronized(playerFiles) {
        val playerFile = playerFiles.getOrPut(playerName) {
            val file = File(logFolder, "$playerName.txt")
            if (!file.exists()) {
                file.createNewFile()
            }
            BufferedWriter(FileWriter(file, true))
        }

        playerFile.append("${synchronized(DATE_FORMAT) { DATE_FORMAT.format(Date()) }}:$info")
        playerFile.newLine()
        // Flushing each entry gets it to disk while the writer stays open.
        playerFile.flush()
    }

    override fun deleteLogs(playerName: String) =
        File(logFolder, "$playerName.txt").deleteOnExit()

    override fun removeFromCache(playerName: String) {
        // Removing and closing under the same lock keeps addLog from writing to a closed writer.
        synchronized(playerFiles) { playerFiles.remove(playerName)?.close() }
    }
}
