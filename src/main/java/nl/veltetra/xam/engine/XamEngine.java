package nl.veltetra.xam.engine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import nl.knowledgeplaza.util.ConfigurationProperties;

/**
 * <p>
 * The XAM engine: the datasets of the current {@link ConfigurationProperties} and the JDBC
 * connection that their operations run on. <br>
 * Settings: xam.jdbc.url, xam.jdbc.user, xam.jdbc.password, and for each dataset
 * xam.dataset.NAME.description, xam.dataset.NAME.documentation and
 * xam.dataset.NAME.operation.OPERATION (one SQL statement with :named parameters).
 */
public class XamEngine
{
    private static final String DATASET_PREFIX = "xam.dataset.";

    private final Properties iSettings;

    private Connection iConnection;


    public XamEngine()
    {
        // The settings current at construction; a later ConfigurationProperties.set does not reach
        // this engine.
        iSettings = ConfigurationProperties.get();
    }


    /**
     * @return the names of the datasets, sorted
     */
    public SortedSet<String> listDatasetNames()
    {
        return listNames(iSettings, DATASET_PREFIX);
    }


    /**
     * @param pName the dataset name
     * @return the dataset
     * @throws DatasetException when the settings hold no dataset of that name
     */
    public Dataset getDataset(String pName) throws DatasetException
    {
        // Any key starting with xam.dataset.NAME is enough to make NAME a dataset, even one with
        // no description.
        if (!listDatasetNames().contains(pName))
        {
            throw new DatasetException("Unknown dataset: " + pName);
        }
        return new Dataset(this, iSettings, DATASET_PREFIX + pName + ".");
    }


    /**
     * @return the connection of this engine, opened on first use
     */
    Connection getConnection() throws SQLException
    {
        if (iConnection == null)
        {
            // Opened only when an operation first runs, so listing datasets needs no database; a
            // setting that is absent is passed as null.
            iConnection = DriverManager.getConnection(iSettings.getProperty("xam.jdbc.url"),
                    iSettings.getProperty("xam.jdbc.user"), iSettings.getProperty("xam.jdbc.password"));
        }
        return iConnection;
    }


    /**
     * Closes the connection of this engine, if it was opened.
     *
     * @throws SQLException
     */
    public void close() throws SQLException
    {
        if (iConnection != null)
        {
            iConnection.close();
            // Nulled so that a later getConnection opens a new connection.
            iConnection = null;
        }
    }


    /**
     * @return the sorted names that stand in the keys of the settings right after the prefix, up to the next dot
     */
    static SortedSet<String> listNames(Properties pSettings, String pPrefix)
    {
        SortedSet<String> lNames = new TreeSet<>();
        for (String lKey : pSettings.stringPropertyNames())
        {
            if (lKey.startsWith(pPrefix))
            {
                // Example: key xam.dataset.XamJobs.operation.ListTasks with prefix xam.dataset.
                // gives XamJobs; the set drops repeats, and a key equal to the prefix gives an
                // empty name.
                lNames.add(lKey.substring(pPrefix.length()).split("\\.")[0]);
            }
        }
        return lNames;
    }
}
