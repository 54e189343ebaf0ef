/*
 * Resolves one DNS question for the service loop by building a query for a name and record type,
 * choosing a resolver, sending the query and returning the reply. The shield resolver at the
 * configured address is chosen only when a product is set, the configuration is active and the
 * caller asks for it; the product code then travels as an EDNS option. Otherwise the public
 * resolver is used. A refusal and every caught failure both yield null.
 */
package drasatec.dnsService;

import java.io.IOException;
import java.math.BigInteger;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.GenericEDNSOption;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import drasatec.Configuration;

public class DNSQuery 
{
    private static final Logger logger = LoggerFactory.getLogger("DNSQuery");
    private static final String publicDNS = System.getProperty("public.dns", "1.1.1.1");
    public DNSQuery()
    {
          
    }
    
    /**
     * Shorthand for an A-record lookup that prefers the shield resolver when the configuration
     * allows it.
     */
    public Message checkDomain(String dnsQueryName)
    {
        return checkDomain(dnsQueryName, true);
    }
    
    public Message checkDomain(String dnsQueryName, boolean useShield)
    {
        return checkDomain(dnsQueryName, useShield, Type.A);
    }
    
    /**
     * Gets the full response for a query of the given record type based off of the dnsQueryName (ie: www.google.com ).
     * Returns null if the query was refused or failed.
     */
    public Message checkDomain(String dnsQueryName, boolean useShield, int type)
    {
        try
        {
            logger.info("Parsing request");
            Record r = Record.newRecord(Name.fromString(dnsQueryName), type, DClass.IN);
            
            logger.info("Generating query");
            Message queryMessage = Message.newQuery(r);
            
            Resolver res;
            logger.info("Generating resolver");
            logger.info("Active: " + Configuration.current.isActive());
            logger.info("Shield: " + useShield);
            logger.info("Product: " + Configuration.current.getProduct());
            if (Configuration.current.getProduct() != null && Configuration.current.isActive() && useShield)
            {
                res = new SimpleResolver(Configuration.current.getDNS());
                // The product is read as hexadecimal, so "1a2b" gives the bytes 1a 2b, while "ff"
                // gives 00 ff because BigInteger keeps a sign byte. A non-hex product throws here,
                // and the method returns null.
                byte[] ednsCode = new BigInteger(Configuration.current.getProduct(),16).toByteArray();
                EDNSOption edns = new GenericEDNSOption(64053, ednsCode);
                res.setEDNS(0,0,0,edns);
                logger.info("Using Shield DNS");
            }
            else
            {
                res = new SimpleResolver(publicDNS);
                logger.info("Using " + publicDNS);
            }
            
            Message response = res.send(queryMessage);
            // Only REFUSED becomes null; other codes such as NXDOMAIN are returned so the caller
            // can cache and forward them.
            if (response.getRcode() == Rcode.REFUSED)
            {
                logger.info("DNS refused");
                return null;
            }
            return response;

        }
        catch (UnknownHostException uhe)
        {
            logger.info("Unknown host ", uhe);
        }
        catch (TextParseException tpe)
        {
            logger.info("Unable to parse text ", tpe);
        }
        catch (IOException ioe)
        {
            logger.info("Failed to get response ", ioe);
        }
        catch (Exception e)
        {
            // Catches the remaining runtime failures, such as a non-hex product, so callers only
            // ever see null.
            logger.info("General error ", e);
        }
        return null;
    }
}
