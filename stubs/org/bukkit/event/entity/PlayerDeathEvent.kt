// Stand-in for the Bukkit API of a Minecraft server: a player's death.
package org.bukkit.event.entity

import org.bukkit.entity.Player
import org.bukkit.event.Event

class PlayerDeathEvent(val entity: Player) : Event()
