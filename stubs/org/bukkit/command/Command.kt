// Stand-in for the Bukkit API of a Minecraft server: commands and who sends them.
package org.bukkit.command

interface CommandSender {
    val name: String

    fun sendMessage(message: String)
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean
}

abstract class Command

class PluginCommand : Command() {
    private var executor: CommandExecutor? = null

    fun setExecutor(executor: CommandExecutor?) {
        this.executor = executor
    }

    /**
     * Unlike Bukkit, there is no permission test and no usage message when the executor returns
     * false.
     */
    fun execute(sender: CommandSender, label: String, args: Array<String>): Boolean =
        executor?.onCommand(sender, this, label, args) ?: false
}
