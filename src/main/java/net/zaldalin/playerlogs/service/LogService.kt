/*
 * Contract for reading, appending and discarding per-player text logs keyed by name; the Player
 * overload just forwards player.name to addLog.
 */
package net.zaldalin.playerlogs.service

import org.bukkit.entity.Player
import java.io.IOException

interface LogService {
    @Throws(IOException::class)
    suspend fun getLogs(playerName: String): List<String>

    suspend fun addLog(playerName: String, info: String)

    suspend fun addLog(player: Player, info: String) = addLog(player.name, info)

    fun deleteLogs(playerName: String)

    fun removeFromCache(playerName: String)
}
