// Stand-in for the Bukkit API of a Minecraft server: a command typed at the server console.
package org.bukkit.event.server

import org.bukkit.event.Event

class ServerCommandEvent(val command: String) : Event()
