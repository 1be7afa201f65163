/*
 * Stand-in for Log4jUtil of the nl.knowledgeplaza.util library, which no registry serves:
 * only the members that this project calls.
 */
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

public class Log4jUtil
{
    /**
     * @return the logger named after the class that calls this method
     */
    public static Logger createLogger()
    {
        return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
