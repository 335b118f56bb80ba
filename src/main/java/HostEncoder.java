/**
 * Writes the non-ASCII labels of a host name in their ASCII (ACE, "xn--" + punycode, RFC 3492)
 * form. User info before '@' and a ":port" are kept as they are.
 */
final class HostEncoder {

   static String encode(String authority) {
      if(authority == null)
         return null;
      int start = authority.indexOf('@') + 1;
      int end = authority.indexOf(':', start);
      if(end < 0)
         end = authority.length();
      StringBuffer out = new StringBuffer(authority.length() + 16);
      out.append(authority.substring(0, start));
      // The bound is <= end so the last label, which ends at end, is still written. Adjacent dots
      // give empty labels that pass through as ASCII.
      for(int i = start; i <= end; ) {
         int dot = authority.indexOf('.', i);
         if(dot < 0 || dot > end)
            dot = end;
         String label = authority.substring(i, dot);
         boolean ascii = true;
         for(int k = 0; k < label.length(); k++)
            if(label.charAt(k) > 0x7f)
               ascii = false;
         if(ascii)
            out.append(label);
         else
            out.append("xn--").append(punycode(label.toLowerCase()));
         if(dot < end)
            out.append('.');
         i = dot + 1;
      }
      return out.append(authority.substring(end)).toString();
   }

   private static String punycode(String s) {
      StringBuffer out = new StringBuffer();
      int len = s.length(), n = 128, delta = 0, bias = 72, h;
      for(int k = 0; k < len; k++)
         if(s.charAt(k) < 128)
            out.append(s.charAt(k));
      // b counts the basic code points copied first. The '-' delimiter follows them only when
      // there is at least one.
      int b = h = out.length();
      if(b > 0)
         out.append('-');
      while(h < len) {
         int m = Integer.MAX_VALUE;
         for(int k = 0; k < len; k++)
            if(s.charAt(k) >= n && s.charAt(k) < m)
               m = s.charAt(k);
         // Moving n up to the next code point m costs h + 1 positions for each step, one for every
         // point already handled plus one.
         delta += (m - n) * (h + 1);
         n = m;
         for(int k = 0; k < len; k++) {
            char c = s.charAt(k);
            if(c < n)
               delta++;
            if(c == n) {
               int q = delta;
               for(int t, j = 36; ; j += 36) {
                  // The digit threshold is bias-relative and clamped to 1..26, the tmin and tmax
                  // of RFC 3492.
                  t = j <= bias ? 1 : j >= bias + 26 ? 26 : j - bias;
                  if(q < t)
                     break;
                  out.append(digit(t + (q - t) % (36 - t)));
                  q = (q - t) / (36 - t);
               }
               out.append(digit(q));
               // The first adaptation divides delta by the damp of 700 and later ones by 2.
               bias = adapt(delta, h + 1, h == b);
               delta = 0;
               h++;
            }
         }
         delta++;
         n++;
      }
      return out.toString();
   }

   private static char digit(int d) {
      // 0..25 map to 'a'..'z' and 26..35 to '0'..'9'.
      return (char)(d < 26 ? 'a' + d : '0' + d - 26);
   }

   private static int adapt(int delta, int points, boolean first) {
      delta = first ? delta / 700 : delta / 2;
      delta += delta / points;
      int k = 0;
      // 455 is (36 - 1) * 26 / 2, and 38 below is the skew.
      for(; delta > 455; k += 36)
         delta /= 35;
      return k + 36 * delta / (delta + 38);
   }
}
