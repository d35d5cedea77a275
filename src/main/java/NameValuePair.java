/**
 * Two public mutable strings pairing a url with a name.
 */
public class NameValuePair {
    public String url;
    public String name;
}
