// Stand-in for the Bukkit API of a Minecraft server: a block in a world.
package org.bukkit.block

import org.bukkit.Location

interface Block {
    val location: Location
}

/**
 * type is a plain String here, unlike Bukkit's Material.
 */
data class SimpleBlock(var type: String, override val location: Location) : Block
