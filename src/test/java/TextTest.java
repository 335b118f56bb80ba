import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextTest {

    /**
     * Parses base, resolves ref against it and prints the whole URL.
     */
    private static String resolve(String base, String ref) {
        return Url.buildString(new Url(new Url(base), ref), true);
    }

    @Test
    public void urlsResolveAndHostsEncode() {
        // From /b/c/d the base directory is /b/c/, so ".." gives /b/x; query and fragment come
        // from ref.
        assertEquals("http://a.com/b/x?q#f", resolve("http://a.com/b/c/d", "../x?q#f"));
        // a redirect to another scheme or host replaces the base
        assertEquals("https://s.com/p", resolve("http://a.com/b/c/d", "https://s.com/p"));
        // A scheme-relative reference keeps http but takes host and path from itself.
        assertEquals("http://s.com/p", resolve("http://a.com/b/c", "//s.com/p"));
        // ".." above the root is dropped
        assertEquals("http://a.com/x", resolve("http://a.com/a/b/c", "../../../../x"));
        // User info and port are split off the host.
        Url u = new Url("http://user:pw@host.org:8080/p?x=1");
        assertEquals("host.org", u.host);
        // a fragment that holds a slash stays out of the host
        assertEquals("a.com", new Url("http://a.com#/x/y").host);
        assertEquals(8080, u.port);
        assertEquals("user", u.userInfo);
        // non-ASCII host labels go out in ACE form; user info, port and path escapes stay
        assertEquals("http://u@xn--mnchen-3ya.de:81/%c3%a4%20b", Url.normalizeUrl("http://u@m\u00fcnchen.de:81/\u00e4 b"));
        assertEquals("http://xn--bcher-kva.example.com/", Url.normalizeUrl("http://b\u00fccher.example.com/"));
        assertEquals("a b/\u00e4", Url.decodeQuery("a+b%2f%c3%a4"));
        // an escaped four-byte character is not decoded: the text comes back as it was
        assertEquals("a%f0%9f%98%80b", Url.decode("a%f0%9f%98%80b", false, true));
    }
}
