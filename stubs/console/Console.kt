// Stand-in for a Minecraft server's console: loads the plug-in into plugins/ and reads lines, one a server tick:
// "join <player>", "chat <player> <text>" (a text starting with / is a command) and "quit <player>" fire that
// player's events; any other line is a console command.
package console

import java.io.File
import kotlin.system.exitProcess
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.SimplePlayer
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.server.ServerCommandEvent

fun main() {
    Bukkit.loadPlugin(File("plugins"))
    val console = object : CommandSender {
        override val name = "CONSOLE"

        override fun sendMessage(message: String) = println(message)
    }
    val players = mutableMapOf<String, SimplePlayer>()
    for (line in generateSequence(::readLine)) {
        val words = line.trim().split(" ", limit = 3)
        val player by lazy { players.getOrPut(words[1]) { SimplePlayer(words[1]) } }
        val event = when (words[0]) {
            "join" -> PlayerJoinEvent(player)
            "chat" -> if (words[2].startsWith("/")) PlayerCommandPreprocessEvent(player, words[2]) else AsyncPlayerChatEvent(player, words[2])
            "quit" -> PlayerQuitEvent(player).also { players.remove(words[1]) }
            else -> ServerCommandEvent(line)
        }
        Bukkit.getPluginManager().callEvent(event)
        // The line is dispatched even when a handler would cancel it, unlike a server.
        if (event is ServerCommandEvent) Bukkit.dispatchCommand(console, line)
        Thread.sleep(50)
    }
    Thread.sleep(1000)
    exitProcess(0)
}
