/*
 * Checked exception for a job task whose action cannot be run; XamCron marks such a task failed
 * and moves on.
 */
package nl.veltetra.jobs;

@SuppressWarnings("serial")
public class JobExecutionError extends Exception
{
    public JobExecutionError(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }


    public JobExecutionError(Throwable pCause)
    {
        super(pCause);
    }


    public JobExecutionError(String pMessage)
    {
        super(pMessage);
    }
}
