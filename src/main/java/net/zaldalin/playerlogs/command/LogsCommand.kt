/*
 * Handles the playerlogs command by taking a player name and two dates, loading that player's log
 * lines from the service, and keeping those inside the range. The lines are written newest first
 * to a text file, which is zipped into period-logs and then deleted. All work runs in an IO
 * coroutine, so onCommand returns true at once and replies arrive later. Reply texts come from the
 * config's messages section. The shared date formats are locked around each use.
 */
package net.zaldalin.playerlogs.command

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.zaldalin.playerlogs.service.LogService
import net.zaldalin.playerlogs.service.SimpleLogService

import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.configuration.Configuration
import org.bukkit.configuration.ConfigurationSection

class LogsCommand(
    config: Configuration,
    dataFolder: File,
    private val service: LogService
) : CommandExecutor {

    companion object {
        /**
         * Reads arguments in the same time zone as the service's stored timestamps, so range
         * bounds and log dates compare on one clock.
         */
        val DATE_FORMAT = SimpleDateFormat("yy.MM.dd.HH.mm").apply {
            timeZone = SimpleLogService.DATE_FORMAT.timeZone
        }
        val OUTPUT_DATE_FORMAT = SimpleDateFormat("yy.MM.dd.HH.mm").apply {
            timeZone = SimpleLogService.DATE_FORMAT.timeZone
        }
    }

    /**
     * Throws at construction if the config has no messages section, and every reply key below is
     * also read with !!.
     */
    private val messagesSection: ConfigurationSection = config.getConfigurationSection("messages")!!
    private val logFolder = File(dataFolder, "/period-logs/").apply { mkdirs() }

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        CoroutineScope(Dispatchers.IO).launch {
            // Needs three arguments in the order player, from and to.
            if (args.size < 3) {
                sender.sendMessage(messagesSection.getString("no-args")!!)
                return@launch
            }
            val playerName = args[0]
            val logs = service.getLogs(playerName)
            if (logs.isEmpty()) {
                sender.sendMessage(messagesSection.getString("logs-is-empty")!!
                    .replace("%player%", playerName))
                return@launch
            }

            try {
                val fromDate = synchronized(DATE_FORMAT) { DATE_FORMAT.parse(args[1]) }
                val toDate = synchronized(DATE_FORMAT) { DATE_FORMAT.parse(args[2]) }

                // Takes the timestamp from before the first colon; limit = 2 keeps any later
                // colons inside the message.
                val allLogs = logs.map {
                    synchronized(SimpleLogService.DATE_FORMAT) { SimpleLogService.DATE_FORMAT.parse(it.split(":")[0]) } to it.split(":", limit = 2)[1]
                }
                // The range is inclusive at both ends, and sorting ascending and then reversing
                // puts the newest entries first.
                val sortedLogs = allLogs
                    .filter { (date) ->
                        date in fromDate..toDate
                    }
                    .sortedBy { (date) -> date.time }
                    .reversed() // Новые первыми, старые последними.

                // Nothing fell in range, so the reply shows the earliest and latest stored times
                // instead; allLogs is non-empty here because logs was checked above.
                if (sortedLogs.isEmpty()) {
                    val from = synchronized(OUTPUT_DATE_FORMAT) { OUTPUT_DATE_FORMAT.format(allLogs.minOf { (date) -> date.time }) }
                    val to = synchronized(OUTPUT_DATE_FORMAT) { OUTPUT_DATE_FORMAT.format(allLogs.maxOf { (date) -> date.time }) }
                    sender.sendMessage(messagesSection.getString("logs-is-empty-with-range")!!
                        .replace("%player%", playerName)
                        .replace("%from%", from)
                        .replace("%to%", to))
                    return@launch
                }

                // The raw date arguments become part of the file name, so both output paths must
                // resolve directly inside period-logs before anything is written.
                val fileName = "$playerName-${args[1]}-${args[2]}"
                if (!isInsideLogFolder(File(logFolder, "$fileName.txt")) ||
                    !isInsideLogFolder(File(logFolder, "$fileName.zip"))) {
                    sender.sendMessage(messagesSection.getString("format-date")!!)
                    return@launch
                }
                // The text file is only a staging copy: it is zipped under its own name and then
                // removed.
                val file = File(logFolder, "$fileName.txt").also { it.createNewFile() }
                BufferedWriter(FileWriter(file, true)).use { writer ->
                    for ((date, message) in sortedLogs) {
                        writer.append("${synchronized(SimpleLogService.DATE_FORMAT) { SimpleLogService.DATE_FORMAT.format(date.time) }}:${message}")
                        writer.newLine()
                    }
                }

                // Running the command again with the same player and dates overwrites the earlier
                // zip.
                ZipOutputStream(FileOutputStream(File(logFolder, "$fileName.zip"))).use { zip ->
                    zip.putNextEntry(ZipEntry(file.name))
                    FileInputStream(file).use { it.copyTo(zip) }
                    zip.closeEntry()
                }
                file.delete()

                sender.sendMessage(messagesSection.getString("zip-file-created")!!
                    .replace("%zip%", fileName))
            } catch (e: ParseException) {
                sender.sendMessage(messagesSection.getString("format-date")!!)
            }
        }
        return true
    }

    /**
     * Compares canonical paths, so a name that climbs out with .. or lands in a subfolder fails,
     * because its parent is not period-logs itself.
     */
    private fun isInsideLogFolder(file: File): Boolean {
        val base = logFolder.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        return target.parent == base
    }
}
