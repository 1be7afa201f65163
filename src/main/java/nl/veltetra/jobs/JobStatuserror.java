package nl.veltetra.jobs;

@SuppressWarnings("serial")
public class JobStatuserror extends Exception
{
    public JobStatuserror(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }


    public JobStatuserror(String pMessage)
    {
        super(pMessage);
    }


    public JobStatuserror(Throwable pCause)
    {
        super(pCause);
    }

}
