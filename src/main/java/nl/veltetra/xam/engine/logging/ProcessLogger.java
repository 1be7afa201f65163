package nl.veltetra.xam.engine.logging;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Logs the start and the completion of processes, with the time that they took, through log4j.
 * The level is the nesting depth of a process, shown as indentation.
 */
public class ProcessLogger
{
    private final Logger iLogger;

    /**
     * Keyed by process name, so two runs of one name at once share one start time.
     */
    private final Map<String, Long> iStarts = new HashMap<>();


    ProcessLogger(Class<?> pClass)
    {
        iLogger = Logger.getLogger(pClass);
    }


    public void start(String pProcess)
    {
        start(pProcess, 0);
    }


    public void start(String pProcess, int pLevel)
    {
        iStarts.put(pProcess, System.currentTimeMillis());
        // Two spaces per level; a negative level makes String.repeat throw.
        iLogger.info("  ".repeat(pLevel) + "Start: " + pProcess);
    }


    public void complete(String pProcess)
    {
        complete(pProcess, 0);
    }


    public void complete(String pProcess, int pLevel)
    {
        // The process must be started and not yet completed; otherwise unboxing the missing start
        // throws NullPointerException.
        long lMillis = System.currentTimeMillis() - iStarts.remove(pProcess);
        iLogger.info("  ".repeat(pLevel) + "Complete: " + pProcess + " (" + lMillis + " ms)");
    }
}
