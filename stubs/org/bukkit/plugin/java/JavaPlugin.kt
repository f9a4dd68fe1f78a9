// Stand-in for the Bukkit API of a Minecraft server: the base class of a plug-in.
package org.bukkit.plugin.java

import java.io.File
import org.bukkit.Bukkit
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.plugin.Plugin

abstract class JavaPlugin : Plugin {
    val dataFolder: File = Bukkit.dataFolder
    private val commands = (Bukkit.description["commands"] as Map<*, *>?).orEmpty().keys.associate { "$it" to PluginCommand() }
    /**
     * Unlike Bukkit, no defaults from the jar's config.yml back a missing file or key.
     */
    val config: FileConfiguration by lazy { FileConfiguration(File(dataFolder, "config.yml")) }

    fun saveDefaultConfig() {
        val file = File(dataFolder, "config.yml")
        if (file.exists()) return
        dataFolder.mkdirs()
        javaClass.getResourceAsStream("/config.yml")!!.use { file.writeBytes(it.readBytes()) }
    }

    fun getCommand(name: String): PluginCommand? = commands[name]

    open fun onEnable() {}
}
