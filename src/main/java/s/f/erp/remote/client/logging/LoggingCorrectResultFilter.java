/*
 * A log4j filter that accepts only events whose rendered message contains "LOG_CORRECT" and denies
 * every other event.
 */
package s.f.erp.remote.client.logging;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class LoggingCorrectResultFilter extends Filter
{
    private String[] justErrorPackages = {"org.apache.axis",
                                          "httpclient.wire",
                                          "org.apache.axis2",
                                          "org.apache.axiom",
                                          "org.apache.commons",
                                          "org.apache.axiom"};
    
    @Override
    public int decide(LoggingEvent le)
    {
        // A case-sensitive substring match anywhere in the message.
        if(le.getRenderedMessage().contains("LOG_CORRECT"))
        {
            return Filter.ACCEPT;
        }
        return Filter.DENY;
    }

    /**
     * True when name starts with any listed prefix; for example "org.apache.axis2.Foo" matches.
     */
    private boolean justError(String name)
    {
        for(String s : justErrorPackages)
        {
            if(name.startsWith(s))
            {
                return true;
            }
        }
        return false;
    }
}
