package app.activation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class CookieJar implements Iterable<String> {
    public final HashMap<String, String> cookies = new HashMap<>();
    public final ArrayList<String> pendingCookies = new ArrayList<>();

    public CookieJar(HashMap<String, String> headers) {
        String cookieHeader = headers.get("cookie");
        if (cookieHeader != null) {
            // "a=1; b=2" yields a→1 and b→2. Only the first "=" splits, so a value keeps any "="
            // inside it ("t=YQ==" yields t→YQ==); a pair with no "=" is skipped.
            for (String cookie : cookieHeader.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2) {
                    cookies.put(parts[0], parts[1]);
                }
            }
        }
    }

    @Override
    public final Iterator<String> iterator() {
        return cookies.keySet().iterator();
    }

    /**
     * Throws whenever pendingCookies holds at least one entry; an empty list returns normally.
     */
    public final void assertEmpty() {
        // Qualquer item pendente na lista resulta em exceção
        Iterator<String> iterator = pendingCookies.iterator();
        if (iterator.hasNext()) {
            iterator.next().getClass();
            throw new ClassCastException();
        }
    }
}
