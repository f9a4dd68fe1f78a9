// Stand-in for the Bukkit API of a Minecraft server: items and inventories.
package org.bukkit.inventory

import org.bukkit.Location
import org.bukkit.event.inventory.InventoryType

data class ItemStack(val type: String)

interface Inventory {
    val type: InventoryType
    val location: Location?
}

interface PlayerInventory : Inventory

class SimpleInventory(override val type: InventoryType, override val location: Location? = null) : PlayerInventory
