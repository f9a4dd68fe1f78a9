// Stand-in for the Bukkit API of a Minecraft server: a YAML file's configuration.
package org.bukkit.configuration.file

import java.io.File
import org.bukkit.configuration.Configuration
import org.bukkit.configuration.MemorySection
import org.yaml.snakeyaml.Yaml

class FileConfiguration(file: File) :
    MemorySection(if (file.exists()) file.reader().use { Yaml().load<Map<*, *>>(it) }.orEmpty() else emptyMap<Any, Any>()),
    Configuration
