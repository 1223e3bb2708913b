package app.activation;

import java.util.HashMap;

public final class CaseInsensitiveMap extends HashMap<String, String>
{
    public final HttpResponse response;

    public CaseInsensitiveMap(HttpResponse response)
    {
        this.response = response;
    }

    @Override
    public String put(String k, String v)
    {
        // Every put also records the value in the response's map under the lowercased key; a null
        // key is passed through unchanged.
        response.lowerCaseValues.put(k == null ? k : k.toLowerCase(),
                v);
        return super.put(k, v);
    }
}
