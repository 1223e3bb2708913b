package app.activation;

import java.util.HashMap;

public final class CaseInsensitiveMap extends HashMap<String, String>
{
    public final HeaderHolder caseInsensitiveHeaderHolder;

    public CaseInsensitiveMap(HeaderHolder headerHolder)
    {
        caseInsensitiveHeaderHolder = headerHolder;
    }

    @Override
    public String put(String k, String v)
    {
        // Every put also records the value in the holder's map under the lowercased key; a null
        // key is passed through unchanged.
        caseInsensitiveHeaderHolder.lowerCaseValues.put(k == null ? k : k.toLowerCase(),
                v);
        // Super class is String-keyed.
        String key = k;
        String value = v;
        return super.put(key, value);
    }
}
