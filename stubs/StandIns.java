/*
 * Stand-ins for the servers that IntrusionDNS talks to and that can't be reached
 * here, all on 127.0.0.1:
 * - the registration server (a plain sign-in stand-in): HTTP on port 8002, each GET
 *   answered with a fresh UUID, this run's product code and dns=127.0.0.1;
 * - the shield and public resolvers (a small working resolver): UDP port 53, A
 *   queries answered from stubs/hosts (time to live 60 s unless a line gives one).
 *   A query with EDNS option 64053 is a shield query: REFUSED unless the option holds
 *   the product code, 127.0.0.1 for the names the file marks blocked. Other queries
 *   get each name's own address.
 */
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import com.sun.net.httpserver.HttpServer;

public class StandIns
{
    public static final String REGISTRATION_URI = "http://127.0.0.1:8002/register";
    private static final int SHIELD_OPTION = 64053;

    private final BigInteger product = new BigInteger(64, new SecureRandom());
    private final Map<Name, InetAddress> addresses = new HashMap<Name, InetAddress>();
    private final Set<Name> blocked = new HashSet<Name>();
    private final Map<Name, Long> ttls = new HashMap<Name, Long>();

    public static void main(String[] args) throws IOException
    {
        start();
        System.out.println("Stand-ins running: registration " + REGISTRATION_URI + ", resolvers on 127.0.0.1:53");
    }

    /** Starts both stand-ins and returns once they listen. */
    public static void start() throws IOException
    {
        StandIns standIns = new StandIns();
        // Lines of the hosts file: address name [seconds to live] [blocked]
        for (String line : Files.readAllLines(Path.of("stubs", "hosts")))
        {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields.length < 2) continue;
            Name name = Name.fromString(fields[1], Name.root);
            standIns.addresses.put(name, InetAddress.getByName(fields[0]));
            for (int i = 2; i < fields.length; i++)
            {
                if (fields[i].equals("blocked")) standIns.blocked.add(name);
                else standIns.ttls.put(name, Long.parseLong(fields[i]));
            }
        }

        HttpServer registration = HttpServer.create(new InetSocketAddress("127.0.0.1", 8002), 0);
        registration.createContext("/", exchange -> {
            byte[] body = ("uuid=" + UUID.randomUUID() + "\nproduct=" + standIns.product.toString(16) + "\ndns=127.0.0.1\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        registration.start();

        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
        Thread resolver = new Thread(() -> standIns.serve(socket), "StandInResolver");
        resolver.setDaemon(true);
        resolver.start();
    }

    private void serve(DatagramSocket socket)
    {
        byte[] buffer = new byte[512];
        while (true)
        {
            try
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] answer = answer(new Message(Arrays.copyOf(buffer, packet.getLength()))).toWire();
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private Message answer(Message query)
    {
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.RA);
        Record question = query.getQuestion();
        response.addRecord(question, Section.QUESTION);

        List<EDNSOption> codes = query.getOPT() == null ? List.of() : query.getOPT().getOptions(SHIELD_OPTION);
        boolean shield = !codes.isEmpty();
        if (shield)
        {
            // Option data follows the option's code and length
            byte[] option = codes.get(0).toWire();
            BigInteger code = new BigInteger(1, Arrays.copyOfRange(option, 4, option.length));
            if (!code.equals(product))
            {
                response.getHeader().setRcode(Rcode.REFUSED);
                return response;
            }
        }

        Name name = question.getName();
        if (!addresses.containsKey(name))
        {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        else if (question.getType() == Type.A)
        {
            InetAddress address = shield && blocked.contains(name) ? InetAddress.getLoopbackAddress() : addresses.get(name);
            response.addRecord(new ARecord(name, DClass.IN, ttls.getOrDefault(name, 60L), address), Section.ANSWER);
        }
        return response;
    }
}
