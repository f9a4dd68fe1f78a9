package net.zaldalin.playerlogs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.SimplePlayer
import org.bukkit.event.Event
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.server.ServerCommandEvent
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PlayerLogsTest {
    @TempDir
    lateinit var plugins: File
    private lateinit var plugin: JavaPlugin
    private val dataFolder get() = File(plugins, "PlayerLogs")
    private val answers = LinkedBlockingQueue<String>()
    private val admin = object : CommandSender {
        override val name = "admin"

        override fun sendMessage(message: String) {
            answers += message
        }
    }

    @BeforeEach
    fun load() {
        plugin = Bukkit.loadPlugin(plugins)
    }

    // Fires the events a server tick apart, as a server does
    private fun fire(vararg events: Event) = events.forEach {
        Bukkit.getPluginManager().callEvent(it)
        Thread.sleep(50)
    }

    // Waits (bounded) for the player's log to hold a line ending with [last], and gives its lines
    private fun log(player: String, last: String): List<String> {
        val file = File(dataFolder, "logs/$player.txt")
        repeat(100) {
            if (file.exists() && file.readLines().any { it.endsWith(last) }) return file.readLines()
            Thread.sleep(50)
        }
        throw AssertionError("no '$last' in $file")
    }

    private fun command(vararg args: String): String {
        plugin.getCommand("playerlogs")!!.execute(admin, "playerlogs", arrayOf(*args))
        return answers.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no answer")
    }

    private fun message(key: String) = plugin.config.getConfigurationSection("messages")!!.getString(key)!!

    @Test
    fun `start writes the config, makes the folders and takes the command`() {
        assertTrue(File(dataFolder, "config.yml").isFile)
        assertTrue(File(dataFolder, "logs").isDirectory)
        assertTrue(File(dataFolder, "period-logs").isDirectory)
        assertTrue(plugin.getCommand("playerlogs")!!.execute(admin, "playerlogs", arrayOf()))
    }

    @Test
    fun `player's events reach the log when the player quits`() {
        val steve = SimplePlayer("Steve")
        fire(PlayerJoinEvent(steve), AsyncPlayerChatEvent(steve, "hi"), PlayerQuitEvent(steve))
        val lines = log("Steve", "вышел")
        assertEquals(listOf("зашел", "написал: hi", "вышел"), lines.map { it.substringAfter(":") })
        lines.forEach { assertTrue(it.matches(Regex("\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d:.+")), it) }
    }

    @Test
    fun `console command is echoed`() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            fire(ServerCommandEvent("say hi"))
        } finally {
            System.setOut(stdout)
        }
        assertEquals("say hi", out.toString().trim())
    }

    @Test
    fun `export zips the player's whole lines in a GMT+3 range, newest first`() {
        val steve = SimplePlayer("Steve")
        fire(PlayerJoinEvent(steve), AsyncPlayerChatEvent(steve, "hello: world"), PlayerCommandPreprocessEvent(steve, "/tp 1 2 3"), PlayerQuitEvent(steve))
        val lines = log("Steve", "вышел")
        val format = SimpleDateFormat("yy.MM.dd.HH.mm").apply { timeZone = TimeZone.getTimeZone("GMT+3") }
        val (from, to) = listOf(-600_000, 600_000).map { format.format(Date(System.currentTimeMillis() + it)) }
        val name = "Steve-$from-$to"
        assertEquals(message("zip-file-created").replace("%zip%", name), command("Steve", from, to))
        ZipFile(File(dataFolder, "period-logs/$name.zip")).use { zip ->
            assertEquals(lines.reversed(), zip.getInputStream(zip.getEntry("$name.txt")).reader().readLines())
        }
        val (first, last) = listOf(lines.first(), lines.last()).map { it.substringBefore(":").replace("-", ".") }
        assertEquals(
            message("logs-is-empty-with-range").replace("%player%", "Steve").replace("%from%", first).replace("%to%", last),
            command("Steve", "20.01.01.00.00", "20.01.02.00.00")
        )
    }
}
