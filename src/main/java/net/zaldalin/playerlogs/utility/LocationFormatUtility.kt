/*
 * Renders a location as world;x;y;z using integer block coordinates.
 */
package net.zaldalin.playerlogs.utility

import org.bukkit.Location

fun Location.toFormattedString(): String = "${world.name};$blockX;$blockY;$blockZ"
