/*
 * Groups status codes into categories for email logging, each with an inclusive code range and a
 * friendly name used for lookup and by toString.
 */
package s.f.erp.remote.client.logging;

/**
 * Define las formas de agrupar los errores por códigos de HTTP
 */
public enum LogStatusType 
{
    /**
     * ALL_ISSUES is found only by name, because getTypeByStatus skips it.
     */
    ALL_ISSUES(-1, 9999, "todo"),
    ALL_ERRORS(500, 9999, "remote"),
    /**
     * Only status -1 falls in this range.
     */
    CONNECTOR_ISSUES(-1, -1, "conector");
    
    private final int from;
    private final int to;
    private final String name;
    
    LogStatusType(int from, int to, String name)
    {
        this.to = to;
        this.from = from;
        this.name = name;
    }
    
    @Override
    public String toString()
    {
        return name;
    }
    
    /**
     * Case-insensitive match on the friendly name, so "REMOTE" gives ALL_ERRORS; an unknown name
     * throws.
     */
    public static LogStatusType valueOfByFriendlyName(String name)
    {
        LogStatusType[] tipos = LogStatusType.values();
        for(LogStatusType t : tipos)
        {
            if(t.toString().equalsIgnoreCase(name))
            {
                return t;
            }
        }
        throw new IllegalArgumentException("No existe categoría con nombre \"" + name+ "\"");
    }
    
    /**
     * Returns the first type other than ALL_ISSUES whose range contains the status: 503 gives
     * ALL_ERRORS, -1 gives CONNECTOR_ISSUES and 200 gives null.
     */
    public static LogStatusType getTypeByStatus(int status)
    {
        LogStatusType[] tipos = LogStatusType.values();
        for(LogStatusType t : tipos)
        {
            if(t != ALL_ISSUES)
            {
                if(status >= t.from && status <= t.to)
                {
                    return t;
                }
            }
        }
        return null;
    }
}
