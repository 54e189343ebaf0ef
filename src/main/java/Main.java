import drasatec.IntrusionDNS;

/**
 * This just contains the main method that starts the IntrusionDNS.
 */
public class Main 
{
        public static void main(String[] args) 
        {
            System.out.println("Starting DrasaTec");
            // Initialize our IDS and listen for connections
            IntrusionDNS.main(args);
        }
}
