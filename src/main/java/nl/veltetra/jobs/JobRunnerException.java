package nl.veltetra.jobs;

/**
 * <p>
 * Wrapper for exceptions of the JobRunner. Indicates that the JobRunner gets
 * a fatal exception which prevents further processing of the data sources.
 * <p>
 */
@SuppressWarnings("serial")
public class JobRunnerException extends RuntimeException
{

    /**
     * Default constructor.
     */
    public JobRunnerException()
    {
        super();
    }

    /**
     * Constructor for the JobRunnerException.
     *
     * @param pMessage
     *            the detail message.
     */
    public JobRunnerException(String pMessage)
    {
        super(pMessage);
    }

    /**
     * Constructor for the JobRunnerException.
     *
     * @param pCause
     *            the detail cause.
     */
    public JobRunnerException(Throwable pCause)
    {
        // JobRunner.main uses this to wrap any failure of the operation run, keeping the original
        // exception as cause.
        super(pCause);
    }

    /**
     * Constructor for the JobRunnerException.
     *
     * @param pMessage
     *            the detail message.
     * @param pCause
     *            the detail cause.
     */
    public JobRunnerException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }

    /**
     * Construct a new runtime exception with the specified detail message, cause, suppression enabled or disabled, and
     * writable stack trace enabled or disabled.
     *
     * @param pMessage
     *            the detail message.
     * @param pCause
     *            the cause. (A <tt>null</tt> value is permitted, and indicates that the cause is nonexistent or
     *            unknown.)
     * @param pEnableSuppression
     *            whether or not suppression is enabled or disabled
     * @param pWritableStackTrace
     *            whether or not the stack trace should be writable
     */
    public JobRunnerException(String pMessage, Throwable pCause, boolean pEnableSuppression,
            boolean pWritableStackTrace)
    {
        // With pWritableStackTrace false, no stack trace is filled in, so only the message and
        // cause are left to log.
        super(pMessage, pCause, pEnableSuppression, pWritableStackTrace);
    }
}
