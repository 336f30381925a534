/*
 * A log4j filter that denies events logged from classes in the listed library packages unless they
 * are FATAL, and accepts everything else.
 */
package s.f.erp.remote.client.logging;

import org.apache.log4j.Level;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class LoggingFilter extends Filter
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
        // FATAL and above are accepted before the package check.
        boolean b = le.getLevel().toInt() >= Level.FATAL_INT;
        if(b)
        {
            return Filter.ACCEPT;
        }
        // Uses the class name from the caller's location. Matching is by prefix, so
        // "org.apache.axis" also covers axis2 classes.
        if(justError(le.getLocationInformation().getClassName()))
        {
            return Filter.DENY;
        }
        return Filter.ACCEPT;
    }

    /**
     * True when name starts with any listed prefix.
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
