/*
 * Serves a local HTTP control interface for a DNS-based blocking shield, where the query string of
 * a GET request picks one command. handle passes the request to handleGetRequest, which extracts
 * that string, and then to handleResponse, which dispatches to builders that return either JSON
 * (status, block list, pending updates, single-domain check) or HTML (dashboard, blocked-site
 * page). Four in-memory lists hold the handler's own block and allow state plus the changes not
 * yet collected by getUpdates. Configuration.current is shared with the rest of the program for
 * the active flag, the whitelist, the resolved-domain set and the map of blocked names.
 */
package drasatec.httpService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import drasatec.Configuration;
import drasatec.dnsService.DNSQuery;

/**
 * One instance keeps its lists across requests, so every command sees the block and allow changes
 * made by earlier ones.
 */
public class HTTPService implements HttpHandler {
    private Logger logger = LoggerFactory.getLogger("HTTPService");
    /**
     * Used only by query for live lookups of domains that are not already in blocked.
     */
    DNSQuery dnsQuery = new DNSQuery();
    /**
     * Domains blocked through this handler or found blocked by query; the contains checks before
     * each add keep it free of duplicates.
     */
    private ArrayList<String> blocked = new ArrayList<String>();
    /**
     * Domains whitelisted through unblock, stored without a trailing dot.
     */
    private ArrayList<String> allowed = new ArrayList<String>();
    /**
     * Blocks and allows made since the last getUpdates call; that method reports whether either
     * list is non-empty and then empties both.
     */
    private ArrayList<String> newBlocks = new ArrayList<String>();
    private ArrayList<String> newAllowed = new ArrayList<String>();

    @Override
    public void handle(HttpExchange httpExchange) throws IOException{

        // Stays null for any method other than GET, so the first equals call in handleResponse
        // throws inside its try and the reply becomes a 400 carrying the dashboard page.
        String requestParamValue = null;
        if("GET".equals(httpExchange.getRequestMethod())) {
            requestParamValue = handleGetRequest(httpExchange);
        } else if("POST".equals(httpExchange)) {
        }
        handleResponse(httpExchange,requestParamValue);
    }

    /**
     * Returns the raw text after the first '?', the whole URI when there is none, or "" for "/".
     * For example, "/shield?status" splits into ["/shield", "status"] and gives "status", while
     * "/shield" is returned unchanged and matches no command, so the dashboard is served.
     * Percent-escapes are not decoded, because URI.toString keeps the original form.
     */
    private String handleGetRequest(HttpExchange httpExchange) {
        String uri = httpExchange.getRequestURI().toString();
        logger.info("Received " + uri);
        if (uri != null && !uri.equals("") && !uri.equals("/")){
            String[] data = uri.split("\\?");
            if (data.length == 1) return data[0];
            // With more than one '?', only the text between the first two is returned: "/a?x?y"
            // gives "x".
            return data[1];
        }else{
            return "";
        }
    }

    // Escapes text placed into the HTML pages
    private static String escapeHtml(String text) {
        // Null passes through unchanged. '&' is replaced first so that the entities produced by
        // the later replacements are not escaped a second time.
        if (text == null) return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private void handleResponse(HttpExchange httpExchange,  String requestParamValue) throws  IOException{
        // Dashboard is the default page
        String htmlResponse = dashboard().toString();
        int status = 200;
        // Commands that change the shield are refused when another site's page sent them
        String site = httpExchange.getRequestHeaders().getFirst("Sec-Fetch-Site");
        if (site != null && !site.equals("same-origin") && !site.equals("none")
                && requestParamValue != null && requestParamValue.matches("(de)?activate|(un)?block=.*")) {
            // A length of -1 tells the server there is no response body.
            httpExchange.sendResponseHeaders(403, -1);
            httpExchange.close();
            return;
        }
        OutputStream outputStream = httpExchange.getResponseBody();
        try {

        // The checks are separate ifs, but no value satisfies more than one of them: "blocked="
        // has 'e' where "block=" needs '=', and "unblock=" does not start with "block=".
        if (requestParamValue.equals("status")) htmlResponse = getStatus().toString();
        if (requestParamValue.equals("activate")) {
            Configuration.current.setActive(true);
            htmlResponse = getStatus().toString();
        }
        if (requestParamValue.equals("deactivate")) {
            Configuration.current.setActive(false);
            htmlResponse = getStatus().toString();
        }
        if (requestParamValue.equals("blocks")) htmlResponse = getBlocks().toString();
        if (requestParamValue.equals("updates")) htmlResponse = getUpdates().toString();
        if (requestParamValue.startsWith("block=")) {
            // Takes the text between the first and second '=': "block=a=b" gives "a". "block="
            // alone splits into one element, so indexing [1] throws and the reply is a 400.
            String domain = requestParamValue.split("=")[1];
            htmlResponse = block(domain).toString();
        }
        if (requestParamValue.startsWith("unblock=")) {
            String domain = requestParamValue.split("=")[1];
            htmlResponse = unblock(domain).toString();
        }
        if (requestParamValue.startsWith("query=")) {
            String domain = requestParamValue.split("=")[1];
                htmlResponse = query(domain).toString();
        }
        if (requestParamValue.startsWith("blocked=")) {
                htmlResponse = blockReport(requestParamValue).toString();

        }
        }catch (Exception e){
            status = 400;
        }

        // Headers must be sent before anything is written to the body stream obtained above.
        httpExchange.sendResponseHeaders(status, htmlResponse.length());
        outputStream.write(htmlResponse.getBytes());
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Builds a JSON object whose numbers are all written as strings. The uptime is the current
     * time minus the activation time in milliseconds: an activation at 1000 and a current time of
     * 61000 give "60000". When inactive, only {"status":"inactive"} is returned.
     */
    private StringBuilder getStatus(){
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{").append("\"status\":");
        if (Configuration.current.isActive()){
            jsonBuilder.append("\"active\",")
                    .append("\"starttime\":\"" + Configuration.current.getActivationTime() + "\",")
                    .append("\"uptime\":\"" + (System.currentTimeMillis() - Configuration.current.getActivationTime()) + "\",")
                    .append("\"domains\":\"" + Configuration.current.getResolvedDomains().size() + "\",")
                    .append("\"blocks\":\""+ Configuration.current.getBlockedDomains().size() +"\"");
        }else{
            jsonBuilder.append("\"inactive\"");
        }
        jsonBuilder.append("}");
        return jsonBuilder;
    }

    /**
     * A domain already in blocked is answered without a DNS lookup and with previous set to
     * "true". Otherwise the absolute name (with a trailing dot) is looked up, passing false for
     * whitelisted domains and true for the rest. An A record whose address starts with "127."
     * yields {"result":"blocked","previous":"false"} and adds the domain to blocked but not to
     * newBlocks. A null response, or an answer without such a record, yields {"result":"ok"}.
     */
    private StringBuilder query(String domain) {
        StringBuilder jsonBuilder = new StringBuilder();
        logger.info("Checking " + domain);
        boolean isBlocked = false;
        boolean previousBlock = false;
        if (blocked.contains(domain)) {
            isBlocked = true;
            previousBlock = true;
            logger.info("Already blocked");
        }else{
            Message response;
            if (allowed.contains(domain)) {
                response = dnsQuery.checkDomain(domain + ".", false);
            } else {
                response = dnsQuery.checkDomain(domain + ".", true);
            }

            if (response == null) {
                logger.info("DNS refused");
            } else {
                List<Record> answers = response.getSection(Section.ANSWER);

                // A loopback address in the answer marks the domain as blocked
                for (Record answer : answers) {
                    if (answer instanceof ARecord) {
                        logger.info(((ARecord) answer).getAddress().getHostAddress());
                        if (((ARecord) answer).getAddress().getHostAddress().startsWith("127.")) {
                            isBlocked = true;
                        }
                    }
                }
            }
        }
        if (isBlocked){
            jsonBuilder.append("{")
                    .append("\"result\":")
                    .append("\"blocked\",")
                    .append("\"previous\":")
                    .append("\"" + previousBlock + "\"")
                    .append("}");
            // In the already-blocked branch the domain is present, so only a block found by a
            // fresh DNS answer adds an entry here.
            if (!blocked.contains(domain))  blocked.add(domain);
        }else{
            jsonBuilder.append("{")
                    .append("\"result\":")
                    .append("\"ok\"")
                    .append("}");
        }
        return jsonBuilder;
    }

    /**
     * Moves the domain from the allow lists to the block lists and queues it in newBlocks for the
     * next getUpdates. It then returns the refreshed dashboard, which is also the page body for
     * this command.
     */
    private StringBuilder block(String domain) {
        boolean isWhitelisted = false;
        if (allowed.contains(domain)) {
            allowed.remove(domain);
        }
        if (newAllowed.contains(domain)) {
            newAllowed.remove(domain);
        }
        if (!blocked.contains(domain)) {
            blocked.add(domain);
        }
        if (!newBlocks.contains(domain)) {
            newBlocks.add(domain);
        }
        // Whitelist entries are absolute names ending in '.', the same form Name.toString
        // produces, and the dashboard compares against that form.
        if (Configuration.current.getWhitelist().contains(domain + "."))
            Configuration.current.getWhitelist().remove(domain + ".");
        return dashboard();
    }


    /**
     * Mirror of block: moves the domain to the allow lists, queues it in newAllowed and adds its
     * dotted form to the shared whitelist, so the dashboard's "All" table stops listing it.
     */
    private StringBuilder unblock(String domain) {
        logger.info("Adding " + domain + " to whitelist");
        // The "All" table's links carry Name.toString values that end in '.', so one dot is
        // trimmed: "ads.example." is stored as "ads.example" in allowed and as "ads.example." in
        // the whitelist.
        if (domain.endsWith(".")) domain = domain.substring(0,domain.length()-1);
        if (blocked.contains(domain)) {
            blocked.remove(domain);
        }
        if (newBlocks.contains(domain)) {
            newBlocks.remove(domain);
        }
        if (!allowed.contains(domain)) {
            allowed.add(domain);
        }
        if (!newAllowed.contains(domain)) {
            newAllowed.add(domain);
        }
        if (!Configuration.current.getWhitelist().contains(domain + ".")) {
            Configuration.current.getWhitelist().add(domain + ".");
        }
        return dashboard();
    }

    /**
     * Renders three tables: "Web" from blocked with an Unblock link per row, "All" from the shared
     * blocked-name map minus whitelisted names, and "Whitelist" from allowed with a Block link per
     * row. Domain text is HTML-escaped before it is placed in cells and link targets.
     */
    private StringBuilder dashboard(){
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<html>")
                .append("<head>")
                .append("<link rel=\"stylesheet\" id=\"classic-theme-styles-css\" href=\"https://www.vendor.example/wp-includes/css/classic-themes.min.css?ver=1\" media=\"all\">")
                .append("<link rel=\"stylesheet\" id=\"style-css\" href=\"https://www.vendor.example/wp-content/themes/wp-vendor/style.css?ver=6.1.1\" media=\"all\">")
                .append("<link rel=\"stylesheet\" id=\"fonts-css\" href=\"https://www.vendor.example/wp-content/themes/wp-vendor/assets/fonts/fonts.css?ver=6.1.1\" media=\"all\">")
                .append("<link rel=\"stylesheet\" id=\"footer-css\" href=\"https://www.vendor.example/wp-content/themes/wp-vendor/assets/styles/footer.css?ver=6.1.1\" media=\"all\">")
                .append("<link rel=\"stylesheet\" id=\"header-css\" href=\"https://www.vendor.example/wp-content/themes/wp-vendor/assets/styles/header.css?ver=6.1.1\" media=\"all\">")
                .append("<link rel=\"stylesheet\" id=\"section-css\" href=\"https://www.vendor.example/wp-content/themes/wp-vendor/blocks/section/section.css?ver=6.1.1\" media=\"all\">")
                .append("<link rel=\"stylesheet\" id=\"flickity-css\" href=\"https://www.vendor.example/wp-content/themes/wp-vendor/assets/flickity/flickity.css?ver=6.1.1\" media=\"all\">")
                .append("</head>")
                .append("<body>")
                .append("<div class=\"b-page\">")
                .append("<header class=\"b-page-head\">")
                .append("<div class=\"HEADER b-inverted\">")
                .append("<div class=\"b-frame\">")
                .append("<div class=\"container\">")
                .append("<a class=\"logo\" href=\"/\" title=\"Vendor\">")
                .append("<img src=\"https://www.vendor.example/wp-content/themes/wp-vendor/assets/images/vendor.svg\" alt=\"Vendor\" width=\"164\" height=\"34\">")
                .append("</a>")
                .append("</div>")
                .append("</div>")
                .append("</div>")
                .append("</header>")
                .append("<main class=\"b-page-body\">")
                .append("<section id=\"block_62cc53e288ffc\" class=\"b-section\" data-style=\"\">")
                .append("<div class=\"b-frame\">")
                .append("<div id=\"block_62d02ed8d550d\" class=\"CONTENT \" data-style=\"heading\" data-width=\"10\">")
                .append("<div class=\"container b-text-large alt-centered\">")
                .append("<h3>")
                .append("Dashboard")
                .append("</h3>")
                .append("<p>Resolved domains: " + Configuration.current.getResolvedDomains().size() + "</p>")
                .append("<h4>Blocks</h4>")
                .append("<h5>Web</h5>")
                .append("<table>");

                for (int i=0; i<blocked.size(); i++){
                    String key = escapeHtml(blocked.get(i));
                    htmlBuilder.append("<tr><td>" + key + "</td>")
                            .append("<td><a href=\"http://127.0.0.1:8001/shield?unblock="+ key +"\">Unblock</a></td>")
                            .append("</tr>");
                }

               htmlBuilder.append("</table>")
                .append("<h5>All</h5>")
                .append("<table>");

        // keySet is a view of the shared map, and each value is fetched again by key for the
        // second column.
        Set<Name> keys = Configuration.current.getBlockedDomains().keySet();
        for (Name key : keys) {
            String domainToShow = key.toString();
            // Whitelisted names are skipped, so a domain unblocked from this table disappears on
            // the next render while staying in the map.
            if (!Configuration.current.getWhitelist().contains(domainToShow)) {
                htmlBuilder.append("<tr><td>" + escapeHtml(domainToShow) + "</td><td>" + Configuration.current.getBlockedDomains().get(key) + "</td>");
                 htmlBuilder.append("<td><a href=\"http://127.0.0.1:8001/shield?unblock=" + escapeHtml(key.toString()) + "\">Unblock</a></td>");
                htmlBuilder.append("</tr>");
            }
        }

                htmlBuilder.append("</table>")
                .append("<h4>Whitelist</h4>")
                .append("<table>");

                for (int i=0; i<allowed.size(); i++){
                    String key = escapeHtml(allowed.get(i));
                    htmlBuilder.append("<tr><td>" + key + "</td>")
                            .append("<td><a href=\"http://127.0.0.1:8001/shield?block="+ key +"\">Block</a></td>")
                            .append("</tr>");
                }

                htmlBuilder.append("</table>")
                .append("</div>")
                .append("</div>")
                .append("</div>")
                .append("</span>")
                .append("</main>")
                .append("</body>")
                .append("</html>");
        return htmlBuilder;
    }


    /**
     * Expects "blocked=<domain>&<name>=<url>": "blocked=evil.example&url=xyz" splits on '&' and
     * then on '=' to give "evil.example" and "xyz". Fewer than two '&' parts, or a part with
     * nothing after '=', makes an index throw and leads to a 400. Both values are escaped before
     * they go into page text and link targets.
     */
    private StringBuilder blockReport(String params) {
        StringBuilder htmlBuilder = new StringBuilder();
        // Extract domain , url
        String domain = params.split("&")[0];
        domain = escapeHtml(domain.split("=")[1]);
        String url = params.split("&")[1];
        // Only the text up to the next '=' is kept, so a URL that contains '=' is cut short at
        // that point.
        url = escapeHtml(url.split("=")[1]);

        htmlBuilder.append("<html>")
                .append("<head>")
                .append("<link rel=\"stylesheet\" id=\"classic-theme-styles-css\" href=\"https://www.vendor.example/wp-includes/css/classic-themes.min.css?ver=1\" media=\"all\">")
                .append("<link rel=\"stylesheet\" id=\"style-css\" href=\"https://www.vendor.example/wp-content/themes/wp-vendor/style.css?ver=6.1.1\" media=\"all\">")
                .append("<link rel=\"stylesheet\" id=\"fonts-css\" href=\"https://www.vendor.example/wp-content/themes/wp-vendor/assets/fonts/fonts.css?ver=6.1.1\" media=\"all\">")
                .append("<link rel=\"stylesheet\" id=\"footer-css\" href=\"https://www.vendor.example/wp-content/themes/wp-vendor/assets/styles/footer.css?ver=6.1.1\" media=\"all\">")
                .append("<link rel=\"stylesheet\" id=\"header-css\" href=\"https://www.vendor.example/wp-content/themes/wp-vendor/assets/styles/header.css?ver=6.1.1\" media=\"all\">")
                .append("<link rel=\"stylesheet\" id=\"section-css\" href=\"https://www.vendor.example/wp-content/themes/wp-vendor/blocks/section/section.css?ver=6.1.1\" media=\"all\">")
                .append("<link rel=\"stylesheet\" id=\"flickity-css\" href=\"https://www.vendor.example/wp-content/themes/wp-vendor/assets/flickity/flickity.css?ver=6.1.1\" media=\"all\">")
                .append("</head>")
                .append("<body>")
                .append("<div class=\"b-page\">")
                .append("<header class=\"b-page-head\">")
                .append("<div class=\"HEADER b-inverted\">")
                .append("<div class=\"b-frame\">")
                .append("<div class=\"container\">")
                .append("<a class=\"logo\" href=\"/\" title=\"Vendor\">")
                .append("<img src=\"https://www.vendor.example/wp-content/themes/wp-vendor/assets/images/vendor.svg\" alt=\"Vendor\" width=\"164\" height=\"34\">")
                .append("</a>")
                .append("</div>")
                .append("</div>")
                .append("</div>")
                .append("</header>")
                .append("<main class=\"b-page-body\">")
                .append("<section id=\"block_62cc53e288ffc\" class=\"b-section\" data-style=\"\">")
                .append("<div class=\"b-frame\">")
                .append("<div id=\"block_62d02ed8d550d\" class=\"CONTENT \" data-style=\"heading\" data-width=\"10\">")
                .append("<div class=\"container b-text-large alt-centered\">")
                .append("<h3>")
                .append("Site Blocked")
                .append("</h3>")
                .append("<p>The domain " + domain + " has been identified as potentially malicious by Vendor Guard.</p>")
                .append("<ul>" +
                        "<li><a href=\"https://viewer.vendor.example/browser/" + url + "\">Safely view the site in Cloudflare</a></li>" +
                        "<li><a href=\"http://127.0.0.1:8001/shield?unblock=" + domain + "\">Unblock the domain</a></li>" +
                        "<li><a href=\"https://www.abuseipdb.com/check/" + domain + "\">Find out more about " + domain + " on AbuseIPDB</a></li>" +
                        "</ul>")
                .append("</p>")
                .append("</div>")
                .append("</div>")
                .append("</div>")
                .append("</span>")
                .append("</main>")
                .append("</body>")
                .append("</html>");
        return htmlBuilder;
    }


    /**
     * Returns the blocked list as a JSON array, writing a separator only while count is below the
     * size. For example, ["a", "b"] gives {"blocks":["a", "b"]}, and an empty list gives
     * {"blocks":[]}.
     */
    private StringBuilder getBlocks(){
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{").append("\"blocks\":").append("[");
        int count = 0;
        for (String blockedDomain : blocked){
            jsonBuilder.append("\"" + blockedDomain + "\"");
            count++;
            if (count < blocked.size()){
                jsonBuilder.append(", ");
            }
        }
        jsonBuilder.append("]}");
        return jsonBuilder;
    }

    /**
     * Reports and resets in one step: any pending block or allow gives "update":"true" together
     * with the full current blocked list, not only the new entries. Because both pending lists are
     * cleared on every call, a second call made right after returns {"update":"false"}.
     */
    private StringBuilder getUpdates(){
        StringBuilder jsonBuilder = new StringBuilder();
        // An unblock alone also counts as a change, and the list that follows no longer holds the
        // unblocked domain.
        if (newBlocks.size() > 0 || newAllowed.size() > 0){
            jsonBuilder.append("{")
                    .append("\"update\":\"true\",")
                    .append("\"blocks\":")
                    .append("[");
            int count = 0;
            for (String blockedDomain : blocked){
                jsonBuilder.append("\"" + blockedDomain + "\"");
                count++;
                if (count < blocked.size()){
                    jsonBuilder.append(", ");
                }
            }

            jsonBuilder.append("]}");
        }else{
            jsonBuilder.append("{\"update\":\"false\"}");
        }
        newBlocks.clear();
        newAllowed.clear();

        return jsonBuilder;
    }


}
