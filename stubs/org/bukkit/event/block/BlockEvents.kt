// Stand-in for the Bukkit API of a Minecraft server: block events.
package org.bukkit.event.block

import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.Event

class BlockBreakEvent(val block: Block, val player: Player) : Event()

class BlockPlaceEvent(val block: Block, val player: Player) : Event()

class SignChangeEvent(val block: Block, val player: Player, val lines: Array<String>) : Event()
