/**
 * Type of the extra argument taken by the public CityMarker and MapBlock constructors.
 */
public class AccessToken
{
    public AccessToken()
    {
    }
}
