// Stand-in for the Bukkit API of a Minecraft server, with the server's part that loads the plug-in.
package org.bukkit

import java.io.File
import org.bukkit.command.CommandSender
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.SimplePluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml

object Bukkit {
    private var pluginManager = SimplePluginManager()
    private lateinit var plugin: JavaPlugin

    // plugin.yml and the data folder of the plug-in being loaded, read by JavaPlugin before its subclass is made
    internal lateinit var description: Map<String, Any>
    internal lateinit var dataFolder: File

    @JvmStatic
    fun getPluginManager(): PluginManager = pluginManager

    // Loads and enables the plug-in that plugin.yml's main names, its data folder in [pluginsFolder]
    fun loadPlugin(pluginsFolder: File): JavaPlugin {
        pluginManager = SimplePluginManager()
        description = Yaml().load(Bukkit::class.java.getResourceAsStream("/plugin.yml"))
        dataFolder = File(pluginsFolder, description["name"] as String)
        plugin = Class.forName(description["main"] as String).getConstructor().newInstance() as JavaPlugin
        plugin.onEnable()
        return plugin
    }

    @JvmStatic
    fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean {
        val words = commandLine.split(" ")
        return plugin.getCommand(words[0])?.execute(sender, words[0], words.drop(1).toTypedArray()) ?: false
    }
}

interface World {
    val name: String
}

data class SimpleWorld(override val name: String) : World

data class Location(val world: World, val blockX: Int, val blockY: Int, val blockZ: Int)

enum class GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
