/*
 * Checked exception for a task status that could not be read or written; XamCron ends the whole
 * run on it.
 */
package nl.veltetra.jobs;

@SuppressWarnings("serial")
public class JobStatusError extends Exception
{
    public JobStatusError(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }


    public JobStatusError(String pMessage)
    {
        super(pMessage);
    }


    public JobStatusError(Throwable pCause)
    {
        super(pCause);
    }

}
