// Stand-in for the Bukkit API of a Minecraft server: player events.
package org.bukkit.event.player

import org.bukkit.GameMode
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.entity.Item
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.inventory.ItemStack

/**
 * Several of Bukkit's player events can be cancelled; none of these has a cancelled state.
 */
class PlayerJoinEvent(val player: Player) : Event()

class PlayerQuitEvent(val player: Player) : Event()

class PlayerDropItemEvent(val player: Player, val itemDrop: Item) : Event()

class PlayerBedEnterEvent(val player: Player) : Event()

class PlayerBedLeaveEvent(val player: Player) : Event()

class PlayerChangedWorldEvent(val player: Player, val from: World) : Event()

class PlayerGameModeChangeEvent(val player: Player, val newGameMode: GameMode) : Event()

class PlayerCommandPreprocessEvent(val player: Player, val message: String) : Event()

class PlayerInteractEvent(val player: Player, val item: ItemStack?, val clickedBlock: Block?) : Event()

class PlayerItemConsumeEvent(val player: Player, val item: ItemStack) : Event()

class PlayerPickupItemEvent(val player: Player, val item: Item) : Event()

class PlayerRespawnEvent(val player: Player) : Event()

class AsyncPlayerChatEvent(val player: Player, val message: String) : Event()
