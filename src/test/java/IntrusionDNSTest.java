/*
 * Integration test that starts the whole program once and drives it as a client would, with UDP
 * DNS queries built with dnsjava and HTTP requests to the control page. Before startup, system
 * properties point the DNS port, registration URI and public resolver at the local servers started
 * by StandIns.start(). All tests share one running program and Configuration.current. Tests that
 * change the product code or the active flag therefore restore it in finally. Only the status test
 * is ordered, to run first; the rest follow it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import drasatec.Configuration;

/**
 * Starts the program once, registered with the stand-ins from stubs/, and uses it
 * as a client would: DNS queries on dns.port and the control page on port 8001.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IntrusionDNSTest
{
    /**
     * An unprivileged port, passed to the program as dns.port. Every query in this class goes to
     * it.
     */
    private static final int DNS_PORT = 10053;
    private static final HttpClient http = HttpClient.newHttpClient();
    /**
     * Taken just before startup, so the reported starttime can be no earlier than this.
     */
    private static long startedAt;

    @BeforeAll
    static void start() throws Exception
    {
        // Must run first, so the registration request made during startup gets an answer.
        StandIns.start();
        System.setProperty("dns.port", String.valueOf(DNS_PORT));
        System.setProperty("registration.uri", StandIns.REGISTRATION_URI);
        System.setProperty("public.dns", "127.0.0.1");
        startedAt = System.currentTimeMillis();
        Main.main(new String[0]);
        // Wait for the DNS service to listen: a name the hosts file lacks gets NXDOMAIN
        for (int i = 0; i < 20 && ask("ready.example.invalid") == null; i++);
    }

    /**
     * A-record shorthand for the query below.
     */
    private static Message ask(String name) throws Exception
    {
        return ask(name, Type.A);
    }

    /** Sends a query to the DNS service; null when no answer comes. */
    private static Message ask(String name, int type) throws Exception
    {
        // The trailing dot makes the name absolute, as Name.fromString requires without an origin.
        Message query = Message.newQuery(Record.newRecord(Name.fromString(name + "."), type, DClass.IN));
        byte[] wire = query.toWire();
        try (DatagramSocket socket = new DatagramSocket())
        {
            // After 3 s without a reply, ask returns null. The readiness loop in start therefore
            // waits at most 20 × 3 s.
            socket.setSoTimeout(3000);
            socket.send(new DatagramPacket(wire, wire.length, InetAddress.getLoopbackAddress(), DNS_PORT));
            // 512 bytes is the classic UDP DNS limit, and every answer expected here fits in it.
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            socket.receive(packet);
            // The packet is trimmed to its received length so the parser never reads leftover
            // buffer bytes.
            Message response = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
            // A matching ID shows the reply belongs to this query and not to an earlier, late one.
            assertEquals(query.getHeader().getID(), response.getHeader().getID());
            return response;
        }
        catch (SocketTimeoutException e)
        {
            return null;
        }
    }

    private static String resolve(String name) throws Exception
    {
        // Assumes an answer exists. A null reply throws NullPointerException, and an empty answer
        // section throws IndexOutOfBoundsException, failing the test either way.
        Record answer = ask(name).getSection(Section.ANSWER).get(0);
        return ((ARecord) answer).getAddress().getHostAddress();
    }

    private static String get(String path) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8001" + path)).build();
        return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private static long field(String json, String name)
    {
        // Values are expected as quoted digits, so "uptime":"1234" yields 1234. If the field is
        // missing, the assertion fails and shows the whole JSON.
        Matcher matcher = Pattern.compile("\"" + name + "\":\"(\\d+)\"").matcher(json);
        assertTrue(matcher.find(), json);
        return Long.parseLong(matcher.group(1));
    }

    @Test
    void dashboardShowsResolvedCountAndTables() throws Exception
    {
        // Both the root and /shield without a query string must render the same dashboard.
        for (String path : new String[] { "/", "/shield" })
        {
            String page = get(path);
            assertTrue(page.contains("<h3>Dashboard</h3>"), page);
            assertTrue(page.contains("<p>Resolved domains: " + Configuration.current.getResolvedDomains().size() + "</p>"));
            assertTrue(page.contains("<h4>Blocks</h4>") && page.contains("<h4>Whitelist</h4>"));
        }
    }

    // First, so that no other test's ?activate has moved the start time yet
    @Test
    @Order(1)
    void statusCountsFromStartAndFollowsActivation() throws Exception
    {
        // Resolves one name first, so the domains counter checked below is above zero.
        ask("shop.example.com");
        String status = get("/shield?status");
        assertTrue(status.startsWith("{\"status\":\"active\""), status);
        assertTrue(field(status, "starttime") >= startedAt);
        // Uptime can't exceed the time elapsed since startedAt.
        assertTrue(field(status, "uptime") <= System.currentTimeMillis() - startedAt);
        assertNotEquals(0, field(status, "domains"));

        // A page of another site can't switch the shield off
        HttpRequest crossSite = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8001/shield?deactivate"))
                .header("Sec-Fetch-Site", "cross-site").build();
        // A request with Sec-Fetch-Site: cross-site must be refused with 403 and leave the shield
        // active.
        assertEquals(403, http.send(crossSite, HttpResponse.BodyHandlers.discarding()).statusCode());
        assertTrue(Configuration.current.isActive());

        assertEquals("{\"status\":\"inactive\"}", get("/shield?deactivate"));
        status = get("/shield?activate");
        assertTrue(status.startsWith("{\"status\":\"active\""), status);
        // Activating again restarts the domains and blocks counters at 0.
        assertEquals(0, field(status, "domains"));
        assertEquals(0, field(status, "blocks"));
    }

    @Test
    void blockAndUnblockMoveNameBetweenTables() throws Exception
    {
        // The closing quote pins the end of the href value, so a longer name sharing this prefix
        // can't match.
        String unblockLink = "shield?unblock=moved.example.com\"";
        String blockLink = "shield?block=moved.example.com\"";
        String page = get("/shield?block=moved.example.com");
        assertTrue(page.contains(unblockLink) && !page.contains(blockLink));

        page = get("/shield?unblock=moved.example.com");
        assertTrue(page.contains(blockLink) && !page.contains(unblockLink));
        // Names are stored absolute, with a trailing dot.
        assertTrue(Configuration.current.getWhitelist().contains("moved.example.com."));

        get("/shield?block=moved.example.com");
        // Blocking the name again takes it off the whitelist.
        assertFalse(Configuration.current.getWhitelist().contains("moved.example.com."));
    }

    @Test
    void blocksAndUpdatesListBlockedNames() throws Exception
    {
        get("/shield?updates");
        get("/shield?block=listed.example.com");
        // The /shield?updates call above empties any pending updates from earlier tests before
        // this block is added.
        assertTrue(get("/shield?blocks").contains("\"listed.example.com\""));

        String updates = get("/shield?updates");
        assertTrue(updates.startsWith("{\"update\":\"true\",\"blocks\":[") && updates.contains("\"listed.example.com\""), updates);
        // Pending blocks are reported once: the next poll finds nothing new.
        assertEquals("{\"update\":\"false\"}", get("/shield?updates"));
    }

    @Test
    void blockReportNamesDomainAndLinksUrlEscaped() throws Exception
    {
        // The apostrophe checks HTML escaping in both the text and the link target.
        String page = get("/shield?blocked=o'neil.example.net&url=https://o'neil.example.net/page");
        assertTrue(page.contains("<h3>Site Blocked</h3>"), page);
        assertTrue(page.contains("The domain o&#39;neil.example.net has been"));
        assertTrue(page.contains("href=\"https://viewer.vendor.example/browser/https://o&#39;neil.example.net/page\""));
        // No unescaped copy of the name may appear anywhere on the page.
        assertFalse(page.contains("o'neil"));
    }

    @Test
    void requestWithoutNameShowsDashboard() throws Exception
    {
        assertTrue(get("/shield?block=").contains("<h3>Dashboard</h3>"));
    }

    @Test
    void nameResolvesThroughShield() throws Exception
    {
        // A message without a question is dropped, and the service goes on answering
        try (DatagramSocket socket = new DatagramSocket())
        {
            // A dnsjava Message with no records is just a 12-byte header.
            byte[] header = new Message().toWire();
            socket.send(new DatagramPacket(header, header.length, InetAddress.getLoopbackAddress(), DNS_PORT));
        }
        assertEquals("192.0.2.10", resolve("www.example.com"));

        // Other record types are asked for as such, and not mixed up in the cache
        Message response = ask("www.example.com", Type.AAAA);
        assertEquals(Type.AAAA, response.getQuestion().getType());
        // The resolver in StandIns only adds A records, so the AAAA query gets an empty answer
        // section.
        assertTrue(response.getSection(Section.ANSWER).isEmpty());
        assertEquals("192.0.2.10", resolve("www.example.com"));
    }

    @Test
    void blockedNameIsCountedAndAnsweredFromCache() throws Exception
    {
        // An absolute name, to match the keys of getBlockedDomains.
        Name name = Name.fromString("tracker.example.net.");
        assertEquals("127.0.0.1", resolve("tracker.example.net"));
        assertEquals(1, Configuration.current.getBlockedDomains().get(name));
        // Per the comment below, this name's answer lives for 1 s; sleeping 1100 ms lets that run
        // out while the tracker entry stays cached.
        assertEquals("192.0.2.13", resolve("brief.example.org"));
        Thread.sleep(1100);

        // The shield now refuses this product code: only the cache can answer
        String product = Configuration.current.getProduct();
        // A code other than the registered one, which the resolver in StandIns answers with
        // REFUSED.
        Configuration.current.setProduct("0bad");
        try
        {
            assertEquals("127.0.0.1", resolve("tracker.example.net"));
            // but not after the response's time to live of 1 s has run out
            assertNull(ask("brief.example.org"));
        }
        finally
        {
            Configuration.current.setProduct(product);
        }
        // The cached answer is counted too, raising the count from 1 to 2.
        assertEquals(2, Configuration.current.getBlockedDomains().get(name));
        // The dashboard row shows the absolute name with its count.
        assertTrue(get("/").contains("<tr><td>tracker.example.net.</td><td>2</td>"));
    }

    @Test
    void unblockedNameResolvesThroughPublicResolver() throws Exception
    {
        assertEquals("127.0.0.1", resolve("ads.example.net"));
        get("/shield?unblock=ads.example.net");
        assertEquals("198.51.100.21", resolve("ads.example.net"));
    }

    @Test
    void queryTellsBlockedFromOk() throws Exception
    {
        assertEquals("{\"result\":\"blocked\",\"previous\":\"false\"}", get("/shield?query=malware.example.net"));
        // A repeated query reports previous as true.
        assertEquals("{\"result\":\"blocked\",\"previous\":\"true\"}", get("/shield?query=malware.example.net"));
        assertEquals("{\"result\":\"ok\"}", get("/shield?query=shop.example.com"));
    }

    @Test
    void inactiveShieldLetsBlockedNameResolve() throws Exception
    {
        get("/shield?deactivate");
        try
        {
            // While inactive, a name the shield blocks resolves to its own address. The finally
            // block reactivates so later tests see the shield on.
            assertEquals("198.51.100.23", resolve("phishing.example.net"));
        }
        finally
        {
            get("/shield?activate");
        }
    }

    @Test
    void refusedProductCodeGetsNoAnswer() throws Exception
    {
        String product = Configuration.current.getProduct();
        Configuration.current.setProduct("0bad");
        try
        {
            // No answer is expected, so ask times out after 3 s and returns null.
            assertNull(ask("docs.example.org"));
        }
        finally
        {
            Configuration.current.setProduct(product);
        }
    }
}
