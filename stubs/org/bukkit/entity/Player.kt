// Stand-in for the Bukkit API of a Minecraft server: players and dropped items.
package org.bukkit.entity

import org.bukkit.SimpleWorld
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.event.inventory.InventoryType
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.PlayerInventory
import org.bukkit.inventory.SimpleInventory

interface HumanEntity : CommandSender {
    val inventory: PlayerInventory
}

interface Player : HumanEntity {
    val world: World
    val killer: Player?
}

class SimplePlayer(
    override val name: String,
    override val world: World = SimpleWorld("world"),
    override val killer: Player? = null
) : Player {
    override val inventory: PlayerInventory = SimpleInventory(InventoryType.PLAYER)

    /**
     * Messages go to standard output here; in Bukkit they reach the player's client.
     */
    override fun sendMessage(message: String) = println(message)
}

interface Item {
    val itemStack: ItemStack
}

data class SimpleItem(override val itemStack: ItemStack) : Item
