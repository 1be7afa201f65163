/*
 * Stand-in for ConfigurationProperties of the nl.knowledgeplaza.util library, which no registry
 * serves: only the members that this project calls.
 */
package nl.knowledgeplaza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings, loaded from properties files; a later file wins.
 */
@SuppressWarnings("serial")
public class ConfigurationProperties extends Properties
{
    private static ConfigurationProperties iCurrent;

    /**
     * Loads the settings from the given files, in order.
     *
     * @param pFiles the properties files
     */
    public ConfigurationProperties(File[] pFiles)
    {
        for (File lFile : pFiles)
        {
            try (InputStream lIn = new FileInputStream(lFile))
            {
                load(lIn);
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException("Cannot read settings file " + lFile, e);
            }
        }
    }

    /**
     * Makes the given settings the current ones.
     *
     * @param pConfig the settings
     */
    public static void set(ConfigurationProperties pConfig)
    {
        iCurrent = pConfig;
    }

    /**
     * @return the current settings
     */
    public static ConfigurationProperties get()
    {
        return iCurrent;
    }
}
