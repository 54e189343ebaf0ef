package drasatec;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xbill.DNS.Message;
import org.xbill.DNS.Name;

/**
 * Container for all things to carry around.
 */
public class Configuration 
{
    public static Configuration current;
    
    // Current settings
    private int dnsServerPort = Integer.getInteger("dns.port", 53);
    private String registrationURI = System.getProperty("registration.uri", "https://registration.example/beta/register");
    private String dnsIP;
    private String loggerURI;
    private String uuid;
    private String product;
    private boolean isActive = true;
    private long activationTime = System.currentTimeMillis();
    
    /**
     * Holds on to the domains that had previously been resolved, for their time to live. This is 
     * so if a loop or loops of requests comes in for the same domain we can
     * respond locally instead of bothering the ShieldDNS resolver every time
     * for the same thing
     */
    private Hashtable<Name,Message> resolvedDomains = new Hashtable<Name,Message>();
    private Hashtable<Name,Integer> blockedDomains = new Hashtable<Name, Integer>();
    
    private ArrayList<String> whitelist = new ArrayList<String>();
    
    public Configuration()
    {
        current = this;
    }
    
    public String getRegistrationURI()
    {
        return this.registrationURI;
    }
    
    public int getDNSServerPort()
    {
        return this.dnsServerPort;
    }
    
    public void setDNS(String dns)
    {
        dnsIP = dns;
    }
    
    public String getDNS()
    {
        return dnsIP;
    }
    
    public void setLogger(String uri)
    {
        loggerURI = uri;
    }
    
    public String getLogger()
    {
        return loggerURI;
    }
    
    public void setUUID(String uuid)
    {
        this.uuid = uuid;
    }
    
    public String getUUID()
    {
        return this.uuid;
    }
    
    public void setProduct(String product)
    {
        this.product = product;
    }
    
    public String getProduct()
    {
        return this.product;
    }
    
    public boolean isActive()
    {
        return this.isActive;
    }
    
    public void setActive(boolean active)
    {
        this.isActive = active;
        this.resolvedDomains.clear();
        this.blockedDomains.clear();
        activationTime = System.currentTimeMillis();
    }
    
    public long getActivationTime()
    {
        return this.activationTime;
    }
    
    public Hashtable<Name,Message> getResolvedDomains()
    {
        return this.resolvedDomains;
    }
    
    public Hashtable<Name,Integer> getBlockedDomains()
    {
        return this.blockedDomains;
    }
    
    public ArrayList<String> getWhitelist()
    {
        return this.whitelist;
    }
    
    public static class DomainDetails
    {
        
    }
}
