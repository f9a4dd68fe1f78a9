/*
 * On enable, saves the default config, ensures the data folder exists, and shares one log service
 * between the player listener and the playerlogs command.
 */
package net.zaldalin.playerlogs

import net.zaldalin.playerlogs.command.LogsCommand
import net.zaldalin.playerlogs.listener.PlayerListener
import net.zaldalin.playerlogs.service.LogService
import net.zaldalin.playerlogs.service.SimpleLogService

import org.bukkit.Bukkit
import org.bukkit.plugin.java.JavaPlugin

class Wrapper : JavaPlugin() {

    /**
     * Created before onEnable runs, so the data folder may not exist yet.
     */
    private val service: LogService = SimpleLogService(this.dataFolder)

    override fun onEnable() {
        saveDefaultConfig()
        dataFolder.mkdirs()
        Bukkit.getPluginManager().registerEvents(PlayerListener(service), this)
        getCommand("playerlogs")?.setExecutor(LogsCommand(config, dataFolder, service))
    }
}
