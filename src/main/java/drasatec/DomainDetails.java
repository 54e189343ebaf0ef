package drasatec;

public class DomainDetails 
{
    // The actual domain name
    private String name = "";
}
