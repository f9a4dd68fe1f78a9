// Stand-in for the Bukkit API of a Minecraft server: configuration read from YAML.
package org.bukkit.configuration

interface ConfigurationSection {
    fun getConfigurationSection(path: String): ConfigurationSection?

    fun getString(path: String): String?
}

interface Configuration : ConfigurationSection

open class MemorySection(private val values: Map<*, *>) : ConfigurationSection {
    /**
     * Dots do not split the path here, unlike Bukkit's nested paths.
     */
    override fun getConfigurationSection(path: String) = (values[path] as? Map<*, *>)?.let(::MemorySection)

    override fun getString(path: String) = values[path]?.toString()
}
