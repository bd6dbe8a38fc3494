// Part of the stand-in for the Paper server: YAML configuration on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;

public class YamlConfiguration extends FileConfiguration {
    // A missing file gives an empty configuration; an unreadable or invalid one is logged.
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException missing) {
            return config;
        } catch (IOException | InvalidConfigurationException failure) {
            Logger logger = Bukkit.getServer() != null ? Bukkit.getServer().getLogger() : Logger.getGlobal();
            logger.log(Level.SEVERE, "Cannot load " + file, failure);
        }
        return config;
    }
}
