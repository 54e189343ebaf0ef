package drasatec.dnsService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import drasatec.Configuration;

/**
 * The DNS service is responsible for setting up the incoming
 * and outgoing DNS connections and processing
 */
public class DNSService implements Runnable 
{
	// Max UDP message size for DNS traffic is 512 bytes
	private final int MAX_PACKET_SIZE = 512;
        private Logger logger;
        // When each cached response's time to live runs out
        private HashMap<Name,Long> expiry = new HashMap<Name,Long>();

        public DNSService()
        {
            logger = LoggerFactory.getLogger("DNSService");
        }
	
	@Override
	public void run() 
	{
            
               Selector selector = null;
               ByteBuffer receiveBuffer;
               DatagramChannel serverChannel = null;
               SelectionKey serverChannelKey = null;
               
               receiveBuffer = ByteBuffer.allocate(MAX_PACKET_SIZE);

             try {
                 selector = Selector.open(); 
                 
                 // Open up the UDP channel for the DNS server on
                 // which client requests will come in
                 serverChannel = DatagramChannel.open();
                 serverChannel.bind(new InetSocketAddress(Configuration.current.getDNSServerPort())); //53
                 serverChannel.configureBlocking(false);
                 serverChannelKey = serverChannel.register(selector, SelectionKey.OP_READ);
                 
                 logger.info("Listening on port " + Configuration.current.getDNSServerPort());
             }
             catch (IOException e)
             {
                 // Exit out if we get an exception here
                 e.printStackTrace();
                 System.exit(0);
             }
             
            while (true)
            {
               try
               {

                    //Keep getting messages from the UDP socket. This blocks until a request is received.
                    selector.select();
                    
                    long usage = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    logger.info("MEM: " + (usage / 1048576) + " MB");
                    
                    Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
                    
                    DNSQuery dnsQuery = new DNSQuery();
                    while(selectedKeys.hasNext()) 
                    {
                        SelectionKey key = selectedKeys.next();
                        DatagramChannel currentChannel = (DatagramChannel) key.channel();
                        
                        // Test whether the current key is readable 
                        if(key.isReadable()) 
                        {
                            receiveBuffer.clear();
                            
                            // The client is sending the request
                            if(key.equals(serverChannelKey)) 
                            {
                                SocketAddress sender = currentChannel.receive(receiveBuffer); // address of the querying client
                                receiveBuffer.flip();
                                
                                // All processing is done on this one thread
                                Message message = new Message(receiveBuffer);
                                // A message without a question has nothing to answer
                                if (message.getQuestion() == null) continue;
                                logger.info("Looking for " + message.getQuestion().getName().toString());
                                
                                // Forget the responses whose time to live has run out
                                long now = System.currentTimeMillis();
                                expiry.values().removeIf(time -> time <= now);
                                Configuration.current.getResolvedDomains().keySet().retainAll(expiry.keySet());
                                
                                // Answer from the cache unless the name is whitelisted or another type was cached;
                                // whitelisted names are always resolved again.
                                if (Configuration.current.getResolvedDomains().containsKey(message.getQuestion().getName()) && 
                                        Configuration.current.getResolvedDomains().get(message.getQuestion().getName()).getQuestion().getType() == message.getQuestion().getType() &&
                                        !Configuration.current.getWhitelist().contains(message.getQuestion().getName().toString()))
                                {
                                    logger.info("Previously resolved. Sending previous response.");
                                    if (Configuration.current.getBlockedDomains().containsKey(message.getQuestion().getName()))
                                    {
                                        logger.info("Recording new block for " + message.getQuestion().getName().toString());
                                        Configuration.current.getBlockedDomains().put(message.getQuestion().getName(), Configuration.current.getBlockedDomains().get(message.getQuestion().getName()) + 1);
                                    }
                                    Message response = Configuration.current.getResolvedDomains().get(message.getQuestion().getName());
                                    
                                    // Copy the query ID so the client can match the response
                                    response.getHeader().setID(message.getHeader().getID());
                                    ByteBuffer responseBuffer = ByteBuffer.wrap(response.toWire());

                                    // Send message back to local client
                                    currentChannel.send(responseBuffer, sender);
                                    continue;
                                }
                                else
                                {
                                    boolean useShield = true;
                                    logger.info("Checking for " + message.getQuestion().getName() + " in whitelist");
                                    if (Configuration.current.getWhitelist().contains(message.getQuestion().getName().toString()))
                                    {
                                        logger.info(message.getQuestion().getName() + " is whitelisted");
                                        useShield = false;
                                    }
                                    // Whitelisted names go to the public resolver,
                                    // everything else to the shield one
                                    Message response = dnsQuery.checkDomain(message.getQuestion().getName().toString(), useShield, message.getQuestion().getType());

                                    if (response == null)
                                    {
                                        logger.info("DNS refused");
                                        continue;
                                    }
                                    List<Record> answers = response.getSection(Section.ANSWER);
                                    boolean isBlocked = false;

                                    // Record our previous response in case they keep
                                    // asking for the same thing, then we can re-provide it!
                                    Configuration.current.getResolvedDomains().put(message.getQuestion().getName(),response);
                                    // It is kept for the shortest time to live among its records
                                    expiry.put(message.getQuestion().getName(), now + 1000 * Stream.concat(answers.stream(),
                                            response.getSection(Section.AUTHORITY).stream()).mapToLong(Record::getTTL).min().orElse(0));


                                    for (Record a : answers)
                                    {
                                        if (a instanceof ARecord)
                                        {
                                            logger.info(((ARecord)a).getAddress().getHostAddress());
                                            // An answer in 127.0.0.0/8 means the domain was blocked
                                            if (((ARecord)a).getAddress().getHostAddress().startsWith("127."))
                                            {
                                                isBlocked = true;
                                            }
                                        }
                                    }

                                    // Count how often a blocked domain was requested
                                    if (isBlocked)
                                    {
                                        if (!Configuration.current.getBlockedDomains().containsKey(message.getQuestion().getName()))
                                        {
                                            Configuration.current.getBlockedDomains().put(message.getQuestion().getName(), 1);
                                        }
                                        else
                                        {
                                            Configuration.current.getBlockedDomains().put(message.getQuestion().getName(), Configuration.current.getBlockedDomains().get(message.getQuestion().getName()) + 1);
                                        }
                                    }
                                    
                                    // Copy the query ID so the client can match the response
                                    response.getHeader().setID(message.getHeader().getID());
                                    ByteBuffer responseBuffer = ByteBuffer.wrap(response.toWire());

                                    // Send message back to local client
                                    logger.info("Sending result");
                                    currentChannel.send(responseBuffer, sender);
                                }
                            }
                        }
                    }

               } 
               catch (BufferUnderflowException | IOException e) 
               {
                       e.printStackTrace();
               }
            
            }
	}

}
