package drasatec;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpServer;

import drasatec.dnsService.DNSService;
import drasatec.httpService.HTTPService;

/**
 * Registers with the shield, then starts the DNS service and the control page.
 */
public class IntrusionDNS 
{
    private static final Logger logger = LoggerFactory.getLogger("IntrusionDNS");

    public static void main(String[] args) 
    {
        Configuration configuration = new Configuration();
        register(configuration);
        new Thread(new DNSService(), "DNSService").start();
        try
        {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8001), 0);
            server.createContext("/", new HTTPService());
            server.start();
            logger.info("Control page on http://127.0.0.1:8001/");
        }
        catch (IOException e)
        {
            // Only logged: the DNS thread started above keeps running without the page.
            logger.error("Unable to start the control page ", e);
        }
    }

    /**
     * Asks the registration server for this install's UUID, product code,
     * shield resolver and logger. Without them the public resolver is used.
     */
    private static void register(Configuration configuration)
    {
        // URI.create and toURL throw IllegalArgumentException for a malformed or relative URI,
        // which is why it is caught with IOException. The stream is closed by try-with-resources.
        try (InputStream in = URI.create(configuration.getRegistrationURI()).toURL().openStream())
        {
            Properties registration = new Properties();
            // Keys missing from the response come back as null and are passed to the setters
            // unchanged.
            registration.load(in);
            configuration.setUUID(registration.getProperty("uuid"));
            configuration.setProduct(registration.getProperty("product"));
            configuration.setDNS(registration.getProperty("dns"));
            configuration.setLogger(registration.getProperty("logger"));
            logger.info("Registered as " + configuration.getUUID());
        }
        catch (IOException | IllegalArgumentException e)
        {
            logger.info("Unable to register, running unregistered ", e);
        }
    }
}
