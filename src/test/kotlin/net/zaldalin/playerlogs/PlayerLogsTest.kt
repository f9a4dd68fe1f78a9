/*
 * Tests the plug-in end to end on the stub server by firing events through the plug-in manager,
 * then checking the per-player log files it writes and the replies its playerlogs command gives.
 * Each test gets a fresh temporary plugins folder and a freshly loaded plug-in, so no config, logs
 * or listeners carry over between tests. Log checks go through log(), which polls the file instead
 * of reading it once right after the events. Replies are caught by the admin sender into a queue
 * that command() waits on. Expected reply texts come from the plug-in's own messages section, so
 * they follow any edit of config.yml.
 */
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
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.SimpleWorld
import org.bukkit.block.SimpleBlock
import org.bukkit.command.CommandSender
import org.bukkit.entity.SimpleItem
import org.bukkit.entity.SimplePlayer
import org.bukkit.event.Event
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.block.SignChangeEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.inventory.InventoryAction
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.inventory.InventoryType
import org.bukkit.event.player.*
import org.bukkit.event.server.ServerCommandEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.SimpleInventory
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PlayerLogsTest {
    /**
     * JUnit injects a new empty directory for each test, so the plug-in's saveDefaultConfig writes
     * config.yml anew every time.
     */
    @TempDir
    lateinit var plugins: File
    private lateinit var plugin: JavaPlugin
    /**
     * This is a getter so it is only read after JUnit has set plugins; a plain initializer would
     * throw on the uninitialized lateinit.
     */
    private val dataFolder get() = File(plugins, "PlayerLogs")
    /**
     * Declared as a blocking queue so command() can wait for a reply that is sent later or from
     * another thread.
     */
    private val answers = LinkedBlockingQueue<String>()
    private val admin = object : CommandSender {
        override val name = "admin"

        override fun sendMessage(message: String) {
            answers += message
        }
    }

    @BeforeEach
    fun load() {
        // loadPlugin also swaps in a new plug-in manager, so listeners from the previous test's
        // plug-in get no events.
        plugin = Bukkit.loadPlugin(plugins)
    }

    // Fires the events a server tick apart, as a server does
    private fun fire(vararg events: Event) = events.forEach {
        Bukkit.getPluginManager().callEvent(it)
        // 50 ms is one tick at 20 ticks a second, which gives each event a moment to reach the log
        // before the next.
        Thread.sleep(50)
    }

    // Waits (bounded) for the player's log to hold a line ending with [last], and gives its lines
    private fun log(player: String, last: String): List<String> {
        val file = File(dataFolder, "logs/$player.txt")
        repeat(100) {
            // Each pass reads the file once to test it and again for the result, and gives up
            // after 100 passes of 50 ms, about 5 seconds.
            if (file.exists() && file.readLines().any { it.endsWith(last) }) return file.readLines()
            Thread.sleep(50)
        }
        throw AssertionError("no '$last' in $file")
    }

    private fun command(vararg args: String): String {
        plugin.getCommand("playerlogs")!!.execute(admin, "playerlogs", arrayOf(*args))
        // A reply left in the queue by an earlier call would be taken as this call's answer, so
        // each call to command() expects exactly one reply.
        return answers.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no answer")
    }

    /**
     * The !! make a missing messages section or key fail the test at once instead of passing null
     * on to replace().
     */
    private fun message(key: String) = plugin.config.getConfigurationSection("messages")!!.getString(key)!!

    @Test
    fun `start writes the config, makes the folders and takes the command`() {
        assertTrue(File(dataFolder, "config.yml").isFile)
        assertTrue(File(dataFolder, "logs").isDirectory)
        assertTrue(File(dataFolder, "period-logs").isDirectory)
        // The stub's execute gives false when no executor is set, so true here shows that the
        // plug-in set one and that it accepts an empty argument list.
        assertTrue(plugin.getCommand("playerlogs")!!.execute(admin, "playerlogs", arrayOf()))
    }

    @Test
    fun `player's events reach the log`() {
        val steve = SimplePlayer("Steve")
        fire(PlayerJoinEvent(steve), AsyncPlayerChatEvent(steve, "hi"), PlayerQuitEvent(steve))
        val lines = log("Steve", "вышел")
        // Cutting at the first colon works because the timestamp has none, so "написал: hi" keeps
        // the colon of its own text.
        assertEquals(listOf("зашел", "написал: hi", "вышел"), lines.map { it.substringAfter(":") })
        lines.forEach { assertTrue(it.matches(Regex("\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d:.+")), it) }
    }

    @Test
    fun `console command is echoed`() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush makes the echo reach the buffer without a flush, and the finally restores the
        // real stdout even if fire() throws.
        System.setOut(PrintStream(out, true))
        try {
            fire(ServerCommandEvent("say hi"))
        } finally {
            System.setOut(stdout)
        }
        assertEquals("say hi", out.toString().trim())
    }

    @Test
    fun `export zips an online player's whole lines in a GMT+3 range, newest first`() {
        val steve = SimplePlayer("Steve")
        // The chat text holds its own ": " so the export must copy whole lines and not cut them at
        // a colon.
        fire(PlayerJoinEvent(steve), AsyncPlayerChatEvent(steve, "hello: world"), PlayerCommandPreprocessEvent(steve, "/tp 1 2 3"))
        val lines = log("Steve", "/tp 1 2 3") // Steve is still online
        val format = SimpleDateFormat("yy.MM.dd.HH.mm").apply { timeZone = TimeZone.getTimeZone("GMT+3") }
        // Formatting in GMT+3 whatever the machine's zone gives a window from ten minutes before
        // now to ten minutes after, which holds all the lines just written.
        val (from, to) = listOf(-600_000, 600_000).map { format.format(Date(System.currentTimeMillis() + it)) }
        val name = "Steve-$from-$to"
        assertEquals(message("zip-file-created").replace("%zip%", name), command("Steve", from, to))
        ZipFile(File(dataFolder, "period-logs/$name.zip")).use { zip ->
            assertEquals(lines.reversed(), zip.getInputStream(zip.getEntry("$name.txt")).reader().readLines())
        }
        // Log timestamps look like yy-MM-dd-HH-mm; swapping dashes for dots gives the
        // yy.MM.dd.HH.mm form the reply uses for the bounds of the log.
        val (first, last) = listOf(lines.first(), lines.last()).map { it.substringBefore(":").replace("-", ".") }
        assertEquals(
            message("logs-is-empty-with-range").replace("%player%", "Steve").replace("%from%", first).replace("%to%", last),
            command("Steve", "20.01.01.00.00", "20.01.02.00.00")
        )
    }

    @Test
    fun `each event logs its own line, clicks outside an inventory none, a kill both players'`() {
        val alex = SimplePlayer("Alex")
        // Steve is given Alex as killer, so his death must also add a kill line to Alex's log.
        val steve = SimplePlayer("Steve", killer = alex)
        val location = Location(steve.world, 1, 2, 3)
        val block = SimpleBlock("CHEST", location)
        val chest = SimpleInventory(InventoryType.CHEST, location)
        val bread = SimpleItem(ItemStack("BREAD"))
        // Each event is paired with the text expected after the timestamp; the click with no
        // clicked inventory is paired with null, so mapNotNull below expects no line for it.
        val session = listOf(
            PlayerJoinEvent(steve) to "зашел",
            PlayerDropItemEvent(steve, bread) to "выкинул предмет ${bread.itemStack}",
            PlayerBedEnterEvent(steve) to "лег на кровать",
            PlayerBedLeaveEvent(steve) to "встал с кровати",
            PlayerChangedWorldEvent(steve, SimpleWorld("nether")) to "переместился с мира nether в world",
            PlayerGameModeChangeEvent(steve, GameMode.CREATIVE) to "поменял гейммод на CREATIVE",
            PlayerCommandPreprocessEvent(steve, "/spawn") to "использовал команду: /spawn",
            PlayerInteractEvent(steve, null, block) to "взаимодействует с $block",
            PlayerItemConsumeEvent(steve, bread.itemStack) to "выпил/съел ${bread.itemStack}",
            PlayerPickupItemEvent(steve, bread) to "поднял премет ${bread.itemStack}",
            AsyncPlayerChatEvent(steve, "hi") to "написал: hi",
            InventoryOpenEvent(chest, steve) to "открыл инвентарь CHEST в локации world;1;2;3",
            InventoryClickEvent(steve, null, InventoryAction.PICKUP_ALL, null) to null,
            InventoryClickEvent(steve, steve.inventory, InventoryAction.PICKUP_ALL, bread.itemStack) to
                "в своем инвентаре совершил действие PICKUP_ALL с предметом ${bread.itemStack}",
            InventoryClickEvent(steve, chest, InventoryAction.PLACE_ALL, null) to "в CHEST инвентаре совершил действие PLACE_ALL с предметом null",
            InventoryCloseEvent(chest, steve) to "закрыл инвентарь CHEST в локации world;1;2;3",
            InventoryOpenEvent(steve.inventory, steve) to "открыл инвентарь PLAYER ",
            BlockBreakEvent(block, steve) to "сломал блок $block",
            BlockPlaceEvent(block, steve) to "поставил блок $block",
            SignChangeEvent(block, steve, arrayOf("a", "b")) to "поставил надпись a,b на табличке $location",
            PlayerDeathEvent(steve) to "умер",
            PlayerRespawnEvent(steve) to "возродился",
            PlayerQuitEvent(steve) to "вышел"
        )
        val stone = SimpleBlock("STONE", location)
        // Called directly without the tick pause, and the type is set to AIR right after; Alex's
        // expected line still says STONE, so the handler must turn the block into text before it
        // returns.
        Bukkit.getPluginManager().callEvent(BlockBreakEvent(stone, alex))
        stone.type = "AIR" // as the server does once the handlers return
        fire(*session.map { it.first }.toTypedArray(), PlayerQuitEvent(alex))
        assertEquals(session.mapNotNull { it.second }, log("Steve", "вышел").map { it.substringAfter(":") })
        assertEquals(listOf("сломал блок SimpleBlock(type=STONE, location=$location)", "убил игрока Steve", "вышел"), log("Alex", "вышел").map { it.substringAfter(":") })
    }

    @Test
    fun `export answers missing arguments, an empty log, a path-like name and a bad or path-like date`() {
        // Two arguments are one too few for an export, so the no-args reply is expected even
        // though Steve has no log yet.
        assertEquals(message("no-args"), command("Steve", "26.12.11.00.00"))
        assertEquals(message("logs-is-empty").replace("%player%", "Nobody"), command("Nobody", "a", "b"))
        // A name holding a path goes through the same empty-log reply and must write nothing
        // outside the plug-in's logs.
        assertEquals(message("logs-is-empty").replace("%player%", "../x"), command("../x", "a", "b"))
        val steve = SimplePlayer("Steve")
        fire(PlayerJoinEvent(steve), PlayerQuitEvent(steve))
        log("Steve", "вышел")
        assertEquals(message("format-date"), command("Steve", "26.12.11", "today"))
        // A date with a path tail must be rejected as a bad date and not reach any file name.
        assertEquals(message("format-date"), command("Steve", "20.01.01.00.00/../../x", "40.01.01.00.00"))
        val written = dataFolder.walk().filter { it.isFile }.map { it.relativeTo(dataFolder).path }.toSet()
        // Any zip from the rejected exports, or a file made from ../x such as x.txt in the data
        // folder, would add to this set and fail the test.
        assertEquals(setOf("config.yml", "logs/Nobody.txt", "logs/Steve.txt"), written)
    }
}
