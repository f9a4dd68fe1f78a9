// Stand-in for the Bukkit API of a Minecraft server: inventory events.
package org.bukkit.event.inventory

import org.bukkit.entity.HumanEntity
import org.bukkit.event.Event
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

/**
 * Bukkit's InventoryType has many more constants than these two.
 */
enum class InventoryType { CHEST, PLAYER }

enum class InventoryAction { PICKUP_ALL, PLACE_ALL }

class InventoryOpenEvent(val inventory: Inventory, val player: HumanEntity) : Event()

class InventoryCloseEvent(val inventory: Inventory, val player: HumanEntity) : Event()

class InventoryClickEvent(
    val whoClicked: HumanEntity,
    val clickedInventory: Inventory?,
    val action: InventoryAction,
    val currentItem: ItemStack?
) : Event()
