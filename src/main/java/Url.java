/**
 * Parses a URL string into scheme, user info, password, authority, host, port, path, query and
 * fragment, optionally resolving it against a base Url. The constructor trims the input,
 * recognizes a scheme, and copies the base's parts when they apply. It then cuts off the fragment
 * and hands the rest to parse, which writes every field back together at the end. buildString
 * turns the fields back into text. The static helpers work on plain strings: they strip prefixes,
 * queries and fragments, and percent-encode or decode text with UTF-8 byte sequences.
 */
final public class Url {

   private String scheme;    public  String userInfo;
   public  String password;  private String authority;
   public  int    port = -1; public  String host;
   public  String fullPath;
   private String query;
   private String path;

   private String fragment;


   public Url(String urlStr) { this(null, urlStr); }



   /**
    * With a non-null base, a reference with no recognized scheme, or with the base's scheme,
    * starts from the base's parts, and parse then overrides whatever the reference supplies.
    */
   Url(Url base, String urlStr) {
      String scheme = null;
      boolean fragmentOnly = false, copyForBase = false;
      int i, end;

      // Trimming only moves the bounds end and i; urlStr itself keeps its surrounding whitespace.
      for(end = urlStr.length();
          end > 0 && urlStr.charAt(end-1) <= ' '; end--);
      for(i = 0; i < end && urlStr.charAt(i) <= ' '; i++);
      if(i < urlStr.length() && urlStr.charAt(i) == '#')
         fragmentOnly = true;

      // only socket, http, https and ftp are taken as a scheme; anything else stays part of the path
      for(int pos=i; !fragmentOnly && pos < end; pos++) {
         char c = urlStr.charAt(pos);
         // A '/' seen before any ':' ends the search, so "a/b:c" gets no scheme, and "c:/x" keeps
         // i at 0 because "c" is not one of the accepted schemes.
         if     (c == '/')
            break;
         else if(c == ':') {
            String schemeCand = urlStr.substring(i, pos).toLowerCase();
            if("socket".equals(schemeCand) || "http".equals(schemeCand) ||
                 "https".equals(schemeCand) || "ftp".equals(schemeCand)) {
               scheme = schemeCand;
               i = pos + 1;
            }
            break;
         }
      }
      this.scheme = scheme;

      if(base != null && (scheme == null || scheme.equals(base.scheme))) {
         // When the base path starts with a slash, even a same-scheme reference such as "http:foo"
         // inherits the base host and path.
         if(base.path != null && TextUtils.startsWithSlash(base.path))
            scheme = null;
         if(scheme == null) {
            this.scheme    = base.scheme;
            this.authority = base.authority;
            this.userInfo  = base.userInfo;
            this.password  = base.password;
            this.host      = base.host;
            this.port      = base.port;
            this.fullPath  = base.fullPath;
            path           = base.path;
            copyForBase    = true;
         }
      }

      // The search starts after the scheme, and the fragment ends at the trimmed end; moving end
      // to the '#' keeps the fragment out of parse.
      int sharpIndex = urlStr.indexOf('#', i);
      if(sharpIndex >= 0) {
         fragment = urlStr.substring(sharpIndex + 1, end);
         end = sharpIndex;
      }

      // An empty reference, once the fragment is removed, keeps the base query, and keeps the base
      // fragment too unless it has a fragment of its own.
      if(copyForBase && i == end) {
         query = base.query;
         if(fragment == null)
            fragment = base.fragment;
      }

      parse(this, urlStr, i, end);
   }


   public static String stripScheme(String sUrl) {

      if (sUrl.startsWith("http://")) {
         sUrl = sUrl.substring(7);
      }
      else if (sUrl.startsWith("https://")) {
         sUrl = sUrl.substring(8);
      }
      else if (sUrl.startsWith("socket://")) {
         sUrl = sUrl.substring(9);
      }

      if(sUrl.startsWith("www.")) {
         sUrl = sUrl.substring(4);
      }
      return sUrl;

   }

   public static String removeScheme(String sUrl) {
      int pos;
      if((pos = sUrl.indexOf("://")) != -1) {
         sUrl = sUrl.substring(pos + 3);
      }
      return sUrl;
   }

   public static String getSchemeAndHost(String url) {
      if(url != null) {
         int i = url.indexOf("/", url.indexOf("://") + 3);
         if(i != -1)
            return url.substring(0, i);
      }
      return url;
   }


   /**
    * Works on local copies of the Url's fields, so the Url is written only at the end, and only if
    * no exception is thrown.
    */
   private static void parse(Url url, String urlStr, int i, int end) {
      int   c;
      int   j;
      String scheme    = url.scheme,
             authority = url.authority,
             userInfo  = url.userInfo,
             password  = url.password,
             host      = url.host,
             path      = url.path,
             query     = url.query,
             fragment  = url.fragment;
      int    port      = url.port;
      boolean topDir = false,
              queryFirst = false;

      if(i < end) {
         // The '?' is searched from the start of the whole string, not from i; it counts only if
         // it lies before end. urlStr is then cut there, so the later searches never see the
         // query.
         int qMark = urlStr.indexOf('?');
         // Set when the reference starts with '?', e.g. "?a=1" against a base.
         if(qMark == i)
            queryFirst = true;
         if(qMark != -1 && qMark < end) {
            query = urlStr.substring(qMark+1, end);
            if(end > qMark)
               end = qMark;
            urlStr = urlStr.substring(0, qMark);
         }
      }

      if(i <= end - 2 && urlStr.charAt(i) == '/' && urlStr.charAt(i+1) == '/') {
         i += 2;
         int pathStart;
         // the authority ends at the next '/' or '?'
         if((pathStart = urlStr.indexOf('/', i)) < 0 &&
            (pathStart = urlStr.indexOf('?', i)) < 0)
            pathStart = end;
         // Keeps the authority within end, since a later '/' could belong to the fragment.
         if(pathStart > end)
            pathStart = end;
         host = authority = urlStr.substring(i, pathStart);
         // E.g. "u:p@h:8080" gives userInfo "u", password "p" and host "h:8080", which the port
         // step below reduces to "h".
         if((c=authority.indexOf('@')) != -1) {
            userInfo = authority.substring(0, c);
            if((j = userInfo.indexOf(':')) != -1) {
               password = userInfo.substring(j+1, userInfo.length());
               userInfo = userInfo.substring(0, j);
            }
            host = authority.substring(c+1);
         } else
            userInfo = password = null;
         if(host != null) {
            j = host.indexOf(':');
            if(j >= 0) {
               // "h:" gives port -1 and host "h". When the parsed port is 0, the ":" and the text
               // after it stay in host.
               if(host.length() > j+1)
                  port = TextUtils.parseIntOrDefault(host.substring(j+1), 0);
               else
                  port = -1;
               if(port != 0)
                  host = host.substring(0, j);
            } else
               port = -1;
         } else
            host = "";
         // A parsed negative port such as "h:-5" is rejected here.
         if(port < -1)
            throw new IllegalArgumentException();
         // A new non-empty authority discards the inherited base path, so the reference's own path
         // is not merged with the base directory.
         if(authority != null && authority.length() > 0)
            path = "";
         i = pathStart;
      }
      if(host == null)
         host = "";

      if(i >= end) {
         // a bare query keeps only the directory of the base path
         if(queryFirst && path != null) {
            // With no slash in the base path, the index falls back to 0, so only "/" is kept.
            int filenameIndex = path.lastIndexOf('/');
            if(filenameIndex < 0)
               filenameIndex = 0;
            path = TextUtils.concat2(path.substring(0, filenameIndex), "/");
         }
      } else if(urlStr.charAt(i) == '/')
         path = urlStr.substring(i, end);
      else if(path != null && path.length() > 0) {
         topDir = true;
         int lastDir = path.lastIndexOf('/');
         path = TextUtils.concat3(path.substring(0, lastDir+1),
                                       lastDir == -1 && authority != null ? "/" : "",
                                       urlStr.substring(i, end));
      } else
         path = TextUtils.concat2(authority != null ? "/" : "", urlStr.substring(i, end));

      if(path == null)
         path = "";

      // resolve "." and ".." segments of a relative path
      if(topDir) {
         // E.g. "/a/./b" becomes "/a/b"; j+2 keeps the second slash.
         while((j = path.indexOf("/./")) >= 0) {
            path = TextUtils.concat2(path.substring(0, j), path.substring(j+2));
         }
         dod: while(true) {
            // E.g. "/a/b/../c": j is 4 and up is 2, giving "/a" + "/c" = "/a/c". The scan then
            // restarts from the top, because the indexes have shifted. A "/../" at index 0 fails
            // the > 0 test and is left to the loop after this block.
            for(j = 0; (j = path.indexOf("/../", j)) > 0; j += 3) {
               int up = path.lastIndexOf('/', j - 1);
               if(up >= 0) {
                  path = TextUtils.concat2(path.substring(0, up), path.substring(j + 3));
                  continue dod;
               }
            }
            // E.g. "/a/b/.." becomes "/a/", with the trailing slash kept.
            while(path.endsWith("/..") &&
                  (j = path.lastIndexOf('/', path.indexOf("/..")-1)) >= 0)
               path = path.substring(0, j+1);
            if(path.startsWith("./") && path.length() > 2)
               path = path.substring(2);
            if(path.endsWith("/."))
               path = path.substring(0, path.length() - 1);
            break dod;
         }
      }
      // This runs for every path, not only merged ones: "/../../x" becomes "/x".
      while(path.startsWith("/../"))
         path = path.substring(3, path.length());

      url.scheme    = scheme;   url.host     = host;  url.authority = authority;
      url.userInfo  = userInfo; url.password = password;
      url.path      = path;     url.query    = query;
      url.fullPath  = query != null ? TextUtils.concat3(path, "?", query) : path;
      url.fragment  = fragment;
      url.port      = port;
   }


   /**
    * With includeAuthority, the authority is written verbatim, including any user info and port.
    * Otherwise only the host is written, plus ":port" when the port is above 0.
    */
   static String buildString(Url url, boolean includeAuthority) {

      StringBuffer str = new StringBuffer();
      if(url.scheme != null) {
         str.append(url.scheme);
         str.append(':');
      }
      if(url.authority != null && url.authority.length() > 0 && includeAuthority) {
         str.append("//");
         str.append(url.authority);
      } else
      if(url.host != null && url.host.length() > 0 && !includeAuthority) {
         str.append("//");
         str.append(url.host);
         if(url.port > 0) {
            str.append(':');
            str.append(url.port);
         }
      }
      if(url.path != null)
         str.append(url.path);
      if(url.query != null) {
         str.append('?');
         str.append(url.query);
      }
      if(url.fragment != null) {
         str.append('#');
         str.append(url.fragment);
      }
      return str.toString();

   }

   /**
    * Everything from the first '?' is dropped, including any fragment after it.
    */
   public static String stripQuery(String url) {

      int i = url.indexOf('?');
      if(i != -1)
         return      url.substring(0, i);
      else
         return url;

   }

    public static String normalizeUrl(String url) {

      // If HostEncoder throws, the authority is kept unencoded.
      Url goodUrl = new Url(url);

      try {
         goodUrl.authority = HostEncoder.encode(goodUrl.authority);
      }
      catch(Exception e) {}

      String path = goodUrl.path;
      if ( path != null ) {
         // '%' is escaped only when the path holds a character above 0x7FF, so a path without such
         // characters keeps its existing escapes.
         boolean looksEscaped = false;
         for ( int i = 0; i < path.length(); ++i )
            if ( path.charAt( i ) > 0x7FF ) {
               looksEscaped = true;
               break;
            }

         StringBuffer urlBuf = new StringBuffer( path.length() );

         for( int k = 0; k < path.length(); ) {
            char c = path.charAt( k );
            if ( c > 0x7F ) {
               // E.g. 'é' (0xE9) becomes "%c3%a9".
               appendUtf8Char( urlBuf, c );
               ++k;
            }
            else {
               // Space, control characters and square brackets are always escaped.
               if (( looksEscaped && c == '%' ) || ( c <= ' ' ) || ("[]".indexOf( c ) != -1 )) {
                  appendHexEscape( urlBuf, c );
                  ++k;
               }
               else {
                  urlBuf.append( c );
                  ++k;
               }
            }
         }
         path = urlBuf.toString();
      }
      goodUrl.path = path;

      // Passing true keeps user info and the port, since the authority is written as a whole.
      return buildString( goodUrl, true );
   }

   public static String ensureHttp(String urlString) {
      if(!TextUtils.startsWith(urlString, "http://") &&
         !TextUtils.startsWith(urlString, "https://") &&
         !TextUtils.startsWith(urlString, "file:///"))
         urlString = TextUtils.concat2("http://", urlString);
      return urlString;
   }


   public static String stripFragment(String url) {

      // Control characters are removed before the '#' is searched for.
      url = TextUtils.stripControlChars(url);
      int i = url.indexOf('#');
      if(i != -1)
         return      url.substring(0, i);
      else
         return url;

   }

   /**
    * Returns sIn unchanged on a bad hex digit, a lead byte above 0xEF, or an escape that runs past
    * the end of the string. E.g. "%C3%A9" gives ((0x03)<<6)|0x29 = 0xE9, and i moves six
    * characters in all.
    */
   public static String decode(String sIn, boolean twobyte, boolean defaultUtf8) {
      if (sIn==null) return sIn;
      StringBuffer sBuf = new StringBuffer(sIn.length());

      try {
         for(int i = 0; i < sIn.length(); ) {
            char c = sIn.charAt(i);
            switch(c) {
            case '%':
               int lo;
               // escapes below 0x20 are kept as a literal '%'
               if(        (lo = Integer.parseInt(sIn.substring(i+1, i+3), 16)) < 0x20) {
                  sBuf.append(c);
               } else if(lo <= 0x7f) {
                  sBuf.append((char) lo);
                  i += 2;
               } else if(lo <= 0xdf) {
                  sBuf.append((char)(
                     ((lo & 0x1f) << 6) |
                          (Integer.parseInt(sIn.substring(i+4, i+6), 16) & 0x3f)));
                  i += 5;
               } else if(lo <= 0xef) {
                  sBuf.append((char)(
                     ((lo & 0xf)  << 12) |
                     ((Integer.parseInt(sIn.substring(i+4, i+6), 16) & 0x3f) << 6) |
                          (Integer.parseInt(sIn.substring(i+7, i+9), 16) & 0x3f)));
                  i += 8;
               } else
                  throw new NumberFormatException();
               // This step covers the '%' itself; the additions above skip the hex digits of each
               // byte.
               i++;
               break;
            default:
               sBuf.append(c);
               i++;
               break;
            }
         }
      } catch (NumberFormatException pe) {
         return sIn;
      } catch (StringIndexOutOfBoundsException se) {
         return sIn;
      }
      return sBuf.toString();
   }

    private static void appendUtf8Char( StringBuffer buf, char c ) {
        if ( c > 0x7FF ) {
            appendHexEscape( buf, (0xE0 | ((c >> 12) & 0xF)));
            appendHexEscape( buf, (0x80 | ((c >> 6) & 0x3F)));
        } else
            appendHexEscape( buf, (0xC0 | ((c >> 6) & 0x1F)));

        appendHexEscape( buf,  (0x80 | (c & 0x3F)) );
    }

   /**
    * With fPlus, "a b&c" becomes "a+b%26c". Without fPlus, a space becomes "%20" because it falls
    * under c<=' '. '%' and characters up to ' ' are always escaped, and characters above 127 are
    * written as UTF-8 escapes.
    */
   public static String encode(String s, boolean fPlus) {

      if (s==null) return s;
      StringBuffer ns = new StringBuffer(s.length());
      int i=0;

      while (i<s.length()) {
         char c = s.charAt(i);
         if ( c<=127 ) {
             if (fPlus && c == ' ') {
                 ns.append('+');
                 ++i;
             }

             else if (c=='%' || c<=' ') {
                 appendHexEscape( ns, c );
                 ++i;
             }

             else {
                 if ( fPlus && ("&=?#:".indexOf( c ) >=0 ) ) {
                     appendHexEscape( ns, c );
                     ++i;
                 }
                 else {
                     ns.append( c );
                     ++i;
                 }
             }
         }
         else {
             appendUtf8Char( ns, c );
             ++i;
         }
      }
      return ns.toString();
   }

   /**
    * '+' becomes a space, and each run of %XX escapes is decoded as one byte sequence. The
    * original string is returned when nothing was decoded or when any escape fails.
    */
   public static String decodeQuery(String str) {

      int len = str.length(), bb; char c;
      StringBuffer to = new StringBuffer(len > 500 ? len/2 : len);
      byte bytes[] = null;
      char charBuffer[] = null;
      boolean decoded = false;
      for(int from = 0; from < len; ) {
         switch(c = str.charAt(from)) {
         case '+':
            to.append(' ');
            from++;
            decoded = true;
            break;
         case '%':
            try {
               if(bytes == null) {
                  // Allocated once, at the first '%', with (len-from)/3 slots, enough for every
                  // escape that can remain from there.
                  bytes      = new byte[(len - from) / 3];
                  charBuffer = new char[bytes.length];
               }
               bb = 0;
               // collect consecutive escapes and decode them together
               while(from+2 < len && c == '%') {
                  bytes[bb++] = (byte) Integer.parseInt(str.substring(from+1, from+3), 16);
                  if((from += 3) < len)
                     c = str.charAt(from);
               }
               // A '%' with fewer than two characters after it throws, and the catch below returns
               // the original string.
               if(from < len && c == '%')
                  throw new IllegalArgumentException();
               int charsDecoded = Settings.decodeUtf8Into(bytes, 0, bb, charBuffer, false);
               // The UTF-8 result is kept when it gives at least half as many characters as there
               // are bytes, e.g. 2 characters from 4 bytes. Otherwise the raw bytes are turned
               // into a String with the platform default charset, or passed through
               // recodeToCyrillic when Settings.legacyCharset is set.
               if(charsDecoded >= bb / 2)
                  to.append(new String(charBuffer, 0, charsDecoded));
               else if(Settings.legacyCharset)
                  to.append(TextUtils.recodeToCyrillic(new String(bytes, 0, bb)));
               else
                  to.append(new String(bytes, 0, bb));
               decoded = true;
            } catch (NumberFormatException nfe) {
               return str;
            } catch (Exception e) {
               return str;
            }
            break;
         default:
            to.append(c);
            from++;
            break;
         }
      }
      if(decoded)
         return to.toString();
      else
         return str;

   }

   /**
    * A character at or above 0xC0 is paired with the next one, and the low 8 bits of each are
    * decoded as a two-byte UTF-8 sequence. If the decoder yields no characters, the pair is
    * dropped. Any other character keeps only its low 8 bits.
    */
   public static String decodeBytes(String s) {
      StringBuffer nb = new StringBuffer(s.length());
      try {
         int i;
         byte bytes[] = new byte[2];
         char chars[] = new char[1];
         for(i = 0; i < s.length(); i++) {
            if(s.charAt(i) >= 0xc0 && i+1 < s.length()) {
               // The toString and parseInt round trip gives back the same value, and the byte cast
               // keeps its low 8 bits.
               bytes[0] = (byte) Integer.parseInt(Integer.toString(s.charAt(i), 16), 16);
               i++;
               bytes[1] = (byte) Integer.parseInt(Integer.toString(s.charAt(i), 16), 16);
               if(Settings.decodeUtf8Into(bytes, 0, 2, chars, false) > 0)
                  nb.append(chars);
            } else
               nb.append((char)(s.charAt(i) & 0xff));
         }
      } catch(NumberFormatException e) {
         return s;
      }
      return nb.toString();
   }





   /**
    * Writes lowercase hex with a leading zero below 16, e.g. 10 gives "%0a". Every caller in this
    * class passes a value below 256, so the output is always two digits.
    */
   private static void appendHexEscape(StringBuffer buf, int c) {
      buf.append('%');
      if(c < 16)
         buf.append('0');
      buf.append(Integer.toHexString(c));
   }

   /**
    * Escapes NUL as "%00", and '%', '&' and '=' as "%25", "%26" and "%3d". Every other character
    * is copied as is.
    */
   public static void appendEscaped(StringBuffer buf, String sIn) {

      char c;
      buf.ensureCapacity(buf.length() + sIn.length());
      for(int i = 0; i < sIn.length(); ) {
         if((c = sIn.charAt(i)) == 0) {
            buf.append("%00");
         } else if("%&=".indexOf(c) >= 0)
            buf.append('%').append(Integer.toString(c, 16));
         else
            buf.append(c);
         i++;
      }

   }

}
