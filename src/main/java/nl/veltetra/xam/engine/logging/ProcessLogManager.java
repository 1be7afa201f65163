package nl.veltetra.xam.engine.logging;

/**
 * Hands out the {@link ProcessLogger}s.
 */
public class ProcessLogManager
{
    /**
     * @param pClass the class that logs
     * @return a process logger that writes to the log4j logger of the class
     */
    public static ProcessLogger getLogger(Class<?> pClass)
    {
        // Every call gives a new logger with its own start times.
        return new ProcessLogger(pClass);
    }
}
