package nl.veltetra.xam.engine;

/**
 * A dataset that the settings do not hold.
 */
@SuppressWarnings("serial")
public class DatasetException extends Exception
{
    /**
     * Thrown by XamEngine.getDataset; the message names the unknown dataset.
     */
    public DatasetException(String pMessage)
    {
        super(pMessage);
    }
}
