/*
 * Records player activity on a Bukkit server by turning game events into text log entries. Each
 * annotated handler forwards its event to a single dispatcher, which starts a coroutine, picks a
 * message by the event's runtime type and hands it to LogService.addLog with either the player
 * object or a name. The one exception is console commands, which are printed to standard output
 * and never reach the service. On quit, the player's name is also removed from the service's
 * cache.
 */
package net.zaldalin.playerlogs.listener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.zaldalin.playerlogs.service.LogService
import net.zaldalin.playerlogs.utility.toFormattedString
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.block.SignChangeEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerBedEnterEvent
import org.bukkit.event.player.PlayerBedLeaveEvent
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerDropItemEvent
import org.bukkit.event.player.PlayerGameModeChangeEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerItemConsumeEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerPickupItemEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.event.server.ServerCommandEvent

/**
 * Takes effect only once registered with the Bukkit plugin manager, which finds the annotated
 * handlers by reflection even though they are private; it holds no state of its own beyond the
 * service.
 */
class PlayerListener(
    private val service: LogService
) : Listener {

    /**
     * Handlers without arguments run at NORMAL priority with ignoreCancelled false, so they log an
     * action even when another listener has cancelled it.
     */
    @EventHandler
    private fun handleJoin(event: PlayerJoinEvent) = handleEvent(event)

    @EventHandler
    private fun handleQuit(event: PlayerQuitEvent) = handleEvent(event)

    @EventHandler
    private fun handleDrop(event: PlayerDropItemEvent) = handleEvent(event)

    @EventHandler
    private fun handleBedEnter(event: PlayerBedEnterEvent) = handleEvent(event)

    @EventHandler
    private fun handleBedLeave(event: PlayerBedLeaveEvent) = handleEvent(event)

    @EventHandler
    private fun handleChangeWorld(event: PlayerChangedWorldEvent) = handleEvent(event)

    @EventHandler
    private fun handleChangeGameMode(event: PlayerGameModeChangeEvent) = handleEvent(event)

    /**
     * LOWEST priority runs before every other priority, so the command is logged before other
     * plugins get a chance to cancel it; ignoreCancelled skips only events already cancelled on
     * arrival.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    private fun handleCommand(event: PlayerCommandPreprocessEvent) = handleEvent(event)

    /**
     * Goes straight to stdout instead of the log service, so console commands never appear in the
     * stored logs.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    private fun handleConsoleCommand(event: ServerCommandEvent) = println(event.command)

    @EventHandler
    private fun handleInteract(event: PlayerInteractEvent) = handleEvent(event)

    @EventHandler
    private fun handleConsume(event: PlayerItemConsumeEvent) = handleEvent(event)

    @EventHandler
    private fun handlePickupItem(event: PlayerPickupItemEvent) = handleEvent(event)

    @EventHandler
    private fun handleRespawn(event: PlayerRespawnEvent) = handleEvent(event)

    /**
     * Same LOWEST and ignoreCancelled setup as commands, so chat lines that later listeners cancel
     * are still recorded.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    private fun handleChat(event: AsyncPlayerChatEvent) = handleEvent(event)

    @EventHandler
    private fun handleInventoryOpen(event: InventoryOpenEvent) = handleEvent(event)

    @EventHandler
    private fun handleInventoryClick(event: InventoryClickEvent) = handleEvent(event)

    @EventHandler
    private fun handleInventoryClose(event: InventoryCloseEvent) = handleEvent(event)

    @EventHandler
    private fun handleBreak(event: BlockBreakEvent) = handleEvent(event)

    @EventHandler
    private fun handlePlace(event: BlockPlaceEvent) = handleEvent(event)

    @EventHandler
    private fun handleSignChange(event: SignChangeEvent) = handleEvent(event)

    @EventHandler
    private fun handleDeath(event: PlayerDeathEvent) = handleEvent(event)

    // handle all events; the coroutine runs on the thread that fires the event, while it is current, until it suspends
    private fun handleEvent(event: Event) {
        // Builds a fresh scope for every event and keeps no reference to it or to the launched
        // job.
        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            // Matches on the runtime type, and an event matching no branch produces no entry; the
            // ServerCommandEvent handler never calls this method.
            when (event) {
                is PlayerJoinEvent -> service.addLog(event.player, "зашел")
                is PlayerQuitEvent -> {
                    service.addLog(event.player, "вышел")
                    // The cache entry for the name is removed only after the quit line has been
                    // requested.
                    service.removeFromCache(event.player.name)
                }
                is PlayerDropItemEvent -> service.addLog(
                    event.player,
                    "выкинул предмет ${event.itemDrop.itemStack}"
                )
                is PlayerBedEnterEvent -> service.addLog(event.player, "лег на кровать")
                is PlayerBedLeaveEvent -> service.addLog(event.player, "встал с кровати")
                is PlayerChangedWorldEvent -> service.addLog(
                    event.player,
                    "переместился с мира ${event.from.name} в ${event.player.world.name}"
                )
                is PlayerGameModeChangeEvent -> service.addLog(
                    event.player,
                    "поменял гейммод на ${event.newGameMode.name}"
                )
                is PlayerCommandPreprocessEvent -> service.addLog(
                    event.player,
                    "использовал команду: ${event.message}"
                )
                is PlayerInteractEvent -> {
                    // Logs the clicked block and falls back to the held item when no block was
                    // clicked; if both are null, the text reads "null".
                    service.addLog(
                        event.player,
                        "взаимодействует с ${event.clickedBlock ?: event.item}"
                    )
                }
                is PlayerItemConsumeEvent -> {
                    service.addLog(
                        event.player,
                        "выпил/съел ${event.item}"
                    )
                }
                is PlayerPickupItemEvent -> {
                    service.addLog(
                        event.player,
                        "поднял премет ${event.item.itemStack}"
                    )
                }
                is PlayerRespawnEvent -> {
                    service.addLog(
                        event.player,
                        "возродился"
                    )
                }
                is AsyncPlayerChatEvent -> {
                    service.addLog(
                        event.player,
                        "написал: ${event.message}"
                    )
                }
                is InventoryOpenEvent -> {
                    // Inventory events expose a HumanEntity rather than a Player, so the
                    // name-based addLog overload is used; a null location, as with inventories not
                    // tied to a block, adds nothing but leaves a trailing space.
                    service.addLog(
                        event.player.name,
                        "открыл инвентарь ${event.inventory.type.name} ${if (event.inventory.location != null) "в локации ${event.inventory.location!!.toFormattedString()}" else ""}"
                    )
                }
                is InventoryClickEvent -> {
                    // A null clicked inventory, for example from a click outside the window, ends
                    // the coroutine without logging, and the later !! depends on this check.
                    if (event.clickedInventory == null) return@launch
                    // Compares the clicked inventory with the clicker's own inventory so that
                    // clicks there are described as the player's own, while any other inventory
                    // shows its type.
                    service.addLog(
                        event.whoClicked.name,
                        "в ${if (event.clickedInventory == event.whoClicked.inventory) "своем" else event.clickedInventory!!.type} инвентаре совершил действие ${event.action.name} с предметом ${event.currentItem}"
                    )
                }
                is InventoryCloseEvent -> {
                    service.addLog(
                        event.player.name,
                        "закрыл инвентарь ${event.inventory.type.name} ${if (event.inventory.location != null) "в локации ${event.inventory.location!!.toFormattedString()}" else ""}"
                    )
                }
                is BlockBreakEvent -> {
                    service.addLog(
                        event.player.name,
                        "сломал блок ${event.block}"
                    )
                }
                is BlockPlaceEvent -> {
                    service.addLog(
                        event.player.name,
                        "поставил блок ${event.block}"
                    )
                }
                is SignChangeEvent -> {
                    // The sign lines are joined with commas, so lines "a", "", "b", "" become
                    // "a,,b,".
                    service.addLog(
                        event.player.name,
                        "поставил надпись ${event.lines.joinToString(",")} на табличке ${event.block.location}"
                    )
                }
                is PlayerDeathEvent -> {
                    // The victim is always logged, and a second entry is added under the killer's
                    // name only when a killing player is known.
                    service.addLog(
                        event.entity.name,
                        "умер"
                    )
                    // killer is null for deaths not caused by a player, such as falls or mobs, so
                    // those deaths produce a single entry.
                    val killer = event.entity.killer
                    if (killer != null) service.addLog(
                        killer.name,
                        "убил игрока ${event.entity.name}"
                    )
                }
            }
        }
    }
}
