package nl.veltetra.xam.engine;

/**
 * An operation that its dataset does not hold, or an SQL error of an operation.
 */
@SuppressWarnings("serial")
public class OperationException extends Exception
{
    public OperationException(String pMessage)
    {
        super(pMessage);
    }


    public OperationException(Throwable pCause)
    {
        super(pCause);
    }
}
