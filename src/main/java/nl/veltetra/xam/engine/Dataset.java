package nl.veltetra.xam.engine;

import java.util.Properties;
import java.util.SortedSet;

/**
 * A dataset of the {@link XamEngine}: its description, documentation and operations.
 */
public class Dataset
{
    private final XamEngine iEngine;

    private final Properties iSettings;

    private final String iPrefix;


    /**
     * pPrefix ends with a dot, e.g. xam.dataset.XamJobs., so each key is pPrefix plus a setting
     * name.
     */
    Dataset(XamEngine pEngine, Properties pSettings, String pPrefix)
    {
        iEngine = pEngine;
        iSettings = pSettings;
        iPrefix = pPrefix;
    }


    public String getDescription()
    {
        // Null when the settings hold no description for this dataset.
        return iSettings.getProperty(iPrefix + "description");
    }


    public String getDocumentation()
    {
        return iSettings.getProperty(iPrefix + "documentation");
    }


    /**
     * @return the names of the operations, sorted
     */
    public SortedSet<String> listOperations()
    {
        return XamEngine.listNames(iSettings, iPrefix + "operation.");
    }


    /**
     * @param pName the operation name
     * @return a new operation on the engine's connection
     * @throws OperationException when the dataset holds no operation of that name
     */
    public Operation getOperation(String pName) throws OperationException
    {
        String lSql = iSettings.getProperty(iPrefix + "operation." + pName);
        if (lSql == null)
        {
            throw new OperationException("Unknown operation: " + pName);
        }
        // Each call gives a new Operation, with its own statement and parameter values.
        return new Operation(iEngine, lSql);
    }
}
