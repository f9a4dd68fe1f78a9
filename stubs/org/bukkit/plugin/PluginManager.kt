// Stand-in for the Bukkit API of a Minecraft server: the plug-in manager that calls event handlers.
package org.bukkit.plugin

import java.lang.reflect.Method
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener

interface Plugin

interface PluginManager {
    fun registerEvents(listener: Listener, plugin: Plugin)

    fun callEvent(event: Event)
}

class SimplePluginManager : PluginManager {
    private val handlers = mutableListOf<Pair<Listener, Method>>()

    /**
     * The plugin argument is ignored here; Bukkit ties each handler to its plugin.
     */
    override fun registerEvents(listener: Listener, plugin: Plugin) {
        for (method in listener.javaClass.declaredMethods) {
            if (method.isAnnotationPresent(EventHandler::class.java)) handlers += listener to method.apply { isAccessible = true }
        }
        handlers.sortBy { (_, method) -> method.getAnnotation(EventHandler::class.java).priority }
    }

    override fun callEvent(event: Event) {
        for ((listener, method) in handlers) {
            if (method.parameterTypes[0].isInstance(event)) method.invoke(listener, event)
        }
    }
}
