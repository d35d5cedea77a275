public class NameValuePair {
    public String key;
    public String value;
}
