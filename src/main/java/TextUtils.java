import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class TextUtils {
   private static final StringBuffer sharedBuffer = new StringBuffer();
   private static final int[] cp1251Table = hexStringToInts("04020403201A0453201E20262020202120AC203004092039040A040C040B040F045220182019201C201D202220132014212200980459203A045A045C045B045F00A0040E045E040800A4049000A600A7040100A9040400AB00AC00AD00AE040700B000B104060456049100B500B600B704512116045400BB0458040504550457");

   public static int[] findLineStarts(char[] text, int offset, int length) {
      Vector lineStarts = new Vector();
      if (text.length != 0) {
         int end = length - 1;

         do {
            lineStarts.addElement(new Integer(offset));
         } while ((offset = nextLineStart(text, offset, end)) != -1);
      }

      int[] result = new int[lineStarts.size()];

      for(int i = 0; i < lineStarts.size(); ++i) {
         result[i] = (Integer)lineStarts.elementAt(i);
      }

      return result;
   }

   public static Object[] wrapLines(char[] text, int lineStart, int textLength, int widthMode, int maxFirstLineWidth, int maxLineWidth, boolean snap, int fontStyle) {
      Vector lines = new Vector();
      int textEnd = 0 + textLength;
      int i = 0;
      int prevLineStart = 0;
      boolean foundBreak = false;

      while(i < textEnd) {
         char c = text[i];
         if (c == '\r') {
            if (foundBreak || prevLineStart != i) {
               lines.addElement(new int[]{prevLineStart, i});
            }

            if (++i < textEnd && text[i] == '\n') {
               ++i;
            }

            prevLineStart = i;
            lineStart = i;
            foundBreak = true;
         } else if (c == '\n') {
            if (foundBreak || prevLineStart != i) {
               lines.addElement(new int[]{prevLineStart, i});
            }

            if (++i < textEnd && text[i] == '\r') {
               ++i;
            }

            prevLineStart = i;
            lineStart = i;
            foundBreak = true;
         } else {
            ++i;
            if (i >= textEnd) {
               lines.addElement(new int[]{prevLineStart, i});
               foundBreak = false;
            } else if (widthMode != -1 && Settings.measureCharsAt(widthMode, text, lineStart, i - lineStart, 1) > (lines.isEmpty() ? maxFirstLineWidth : maxLineWidth)) {
               int breakPos = -1;
               if (snap) {
                  int j = i;

                  // look back for a position where the line may be broken
                  while(--j > lineStart) {
                     if (text[j] <= ' ' || text[j] == '-' || text[j] == ',' || text[j] == '.' || text[j] == '!' || text[j] == '?' || text[j] == ';' || text[j] == ':') {
                        breakPos = j + 1;
                        break;
                     }
                  }
               }

               if (breakPos != -1 && Settings.measureCharsAt(widthMode, text, breakPos, i - breakPos, 1) < (lines.isEmpty() ? maxFirstLineWidth : maxLineWidth)) {
                  lines.addElement(new int[]{prevLineStart, breakPos});
                  i = breakPos;
               } else {
                  lines.addElement(new int[]{prevLineStart, i});
               }

               prevLineStart = i;
               lineStart = i;
               foundBreak = false;
            }
         }
      }

      if (foundBreak && i >= textEnd) {
         lines.addElement(new int[]{prevLineStart, prevLineStart});
      }

      Object[] result = new Object[lines.size()];

      for(int k = 0; k < lines.size(); ++k) {
         result[k] = lines.elementAt(k);
      }

      return result;
   }

   private static int nextLineStart(char[] text, int lineStart, int textEnd) {
      boolean foundBreak = false;
      int i = lineStart;
      char c = text[lineStart];

      while(!foundBreak) {
         if (c == '\r') {
            foundBreak = true;
            ++i;
            if (i < textEnd) {
               c = text[i];
               if (c == '\n') {
                  ++i;
               }
            }
         } else if (c == '\n') {
            foundBreak = true;
            ++i;
            if (i < textEnd) {
               c = text[i];
               if (c == '\r') {
                  ++i;
               }
            }
         } else {
            ++i;
            if (i > textEnd) {
               foundBreak = true;
            } else {
               c = text[i];
            }
         }
      }

      if (i > textEnd) {
         return -1;
      } else {
         return i;
      }
   }

   private static String padNumber(int number, int size) {
      StringBuffer buffer = new StringBuffer(size + 1);
      buffer.append(Settings.absInt(number));

      while(buffer.length() < size) {
         buffer.insert(0, '0');
      }

      if (number < 0) {
         buffer.insert(0, '-');
      }

      return buffer.toString();
   }

   public static String expandTimestamp(String str) {
      Calendar date = currentCalendar(false, true);
      str = replaceOccurrences(str, Settings.commandNames[0], padNumber(date.get(1), 4), true);
      str = replaceOccurrences(str, Settings.commandNames[1], String.valueOf(date.get(1)).substring(2), true);
      str = replaceOccurrences(str, Settings.commandNames[2], padNumber(date.get(2) + 1, 2), true);
      str = replaceOccurrences(str, Settings.commandNames[3], padNumber(date.get(5), 2), true);
      str = replaceOccurrences(str, Settings.commandNames[4], padNumber(date.get(11), 2), true);
      str = replaceOccurrences(str, Settings.commandNames[5], padNumber(date.get(12), 2), true);
      str = replaceOccurrences(str, Settings.commandNames[6], padNumber(date.get(13), 2), true);
      return str;
   }

   public static String expandLogPlaceholders(String str) {
      str = replaceOccurrences(str, Settings.keyNames[0], String.valueOf(ViewStack.currentIndex + 1), true);
      str = replaceOccurrences(str, Settings.keyNames[1], String.valueOf(ViewStack.stacks.length), true);
      str = replaceOccurrences(str, Settings.keyNames[2], Settings.formatTrafficTotal(), true);
      str = replaceOccurrences(str, Settings.keyNames[3], Settings.getFreeMemoryPercent(), true);
      str = replaceOccurrences(str, Settings.keyNames[4], Settings.getFreeMemoryText(), true);
      str = replaceOccurrences(str, Settings.keyNames[5], String.valueOf(JobQueue.activeCountText()), true);
      str = replaceOccurrences(str, Settings.keyNames[6], String.valueOf(JobQueue.taskCountText()), true);
      str = replaceOccurrences(str, Settings.keyNames[7], String.valueOf(JobQueue.pendingCountText()), true);
      return str;
   }

   public static boolean startsWith(String str, String subStr) {
      return str != null && str.startsWith(subStr);
   }

   public static int compareFromSlash(String a, String b) {
      if (a != null && b != null && a.indexOf(47) != -1 && b.indexOf(47) != -1) {
         return a.substring(a.indexOf(47)).compareTo(b.substring(b.indexOf(47)));
      }

      return 0;
   }

   public static String formatByteSize(long bytes) {
      StringBuffer buffer = new StringBuffer();
      if (bytes < 1024L) {
         return buffer.append(bytes).append(Settings.getLangString(366)).toString();
      } else {
         long remainder = bytes;
         bytes >>= 10;
         if (bytes < 1024L) {
            return appendScaledSize(buffer, bytes, remainder, 367);
         } else {
            remainder = bytes;
            bytes >>= 10;
            return bytes < 1024L ? appendScaledSize(buffer, bytes, remainder, 368) : appendScaledSize(buffer, bytes >> 10, bytes, 369);
         }
      }
   }

   private static String appendScaledSize(StringBuffer buffer, long mb, long remainder, int units) {
      long fraction = 0L;
      // hundredths of the next unit
      long scaled = remainder % 1024L * 100L;

      while(scaled >> 10 > 0L) {
         fraction = scaled >>= 10;
      }

      buffer.append(mb).append(',');
      if (fraction < 10L) {
         buffer.append('0');
      }

      return buffer.append(fraction).append(Settings.getLangString(units)).toString();
   }

   public static String[] wrapText(int fontHandle, String text, int maxWidth) {
      char[] buffer = new char[text.length()];
      Vector wrappedLines = new Vector(1);
      int lineStart = 0;

      int i;
      for(i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
            wrapSegment(0, text, lineStart, i, maxWidth, wrappedLines, buffer);

            while(i < text.length() && (text.charAt(i) == '\n' || text.charAt(i) == '\r')) {
               ++i;
            }

            lineStart = i;
         }
      }

      if (lineStart < text.length()) {
         wrapSegment(0, text, lineStart, text.length(), maxWidth, wrappedLines, buffer);
      }

      String[] result = new String[wrappedLines.size()];
      wrappedLines.copyInto(result);
      return result;
   }

   private static void wrapSegment(int fontHandle, String text, int start, int end, int maxWidth, Vector wrappedLines, char[] buffer) {
      int charsToUse;
      for(int remainingLength = end - start; remainingLength > 0; start += charsToUse) {
         text.getChars(start, end, buffer, 0);
         charsToUse = findFitLength(fontHandle, buffer, remainingLength, maxWidth - 2, 0);
         if (charsToUse == 0) {
            break;
         }

         wrappedLines.addElement(new String(buffer, 0, charsToUse));
         if (charsToUse >= end) {
            break;
         }

         remainingLength = end - start - charsToUse;
      }

   }

   public static int utf8Length(String str) {
      int len = 0;

      for(int i = 0; i < str.length(); ++i) {
         char c = str.charAt(i);
         if (c > 0 && c <= 127) {
            ++len;
         } else if (c > 2047) {
            len += 3;
         } else {
            len += 2;
         }
      }

      return len;
   }

   public static int findFitLength(int fontHandle, char[] buffer, int end, int maxWidth, int offset) {
      if (Settings.measureCharsAt(fontHandle, buffer, 0, end, offset) <= maxWidth) {
         return end;
      } else {
         int left = 0;
         int right = end;
         int mid = 0;

         // binary search for the longest prefix that fits
         while(right - left > 1) {
            mid = right + left >> 1;
            if (Settings.measureCharsAt(fontHandle, buffer, 0, mid, offset) > maxWidth) {
               right = mid;
            } else {
               left = mid;
            }
         }

         if (Settings.measureCharsAt(fontHandle, buffer, 0, mid, offset) > maxWidth) {
            mid = left;
         }

         return mid;
      }
   }

   public static String truncateWithEllipsis(int fontHandle, String text, int maxWidth, String ellipsis, int style) {
      if (ellipsis == null) {
         ellipsis = "...";
      }

      if (text.length() > 4096) {
         text = text.substring(0, 4096);
      }

      if (Settings.measureString(fontHandle, text, style) <= maxWidth) {
         return text;
      } else {
         int ellipsisWidth = Settings.measureString(fontHandle, ellipsis, style);
         int maxTextWidth = maxWidth - ellipsisWidth;
         char[] buffer = text.toCharArray();
         int fitLength = findFitLength(fontHandle, buffer, buffer.length, maxTextWidth, style);
         return concat2(text.substring(0, fitLength), ellipsis);
      }
   }

   public static String truncateToLength(String text, int maxLength) {
      if (text.length() <= maxLength) {
         return text;
      } else {
         StringBuffer buffer = new StringBuffer(text);
         int removedAt = -1;

         while(buffer.length() + 5 > maxLength) {
            removedAt = buffer.length() >> 1;
            if (removedAt <= 2) {
               break;
            }

            buffer.delete(removedAt - 2, removedAt);
         }

         if (removedAt != -1) {
            buffer.insert(removedAt - 2, "...");
         }

         return buffer.toString();
      }
   }

   public static String truncateMeasured(int fontHandle, String text, int tWidth) {
      if (text == null) {
         return "";
      } else if (tWidth > 0 && Settings.measureString(fontHandle, text, 0) > tWidth) {
         int dotsWidth = Settings.measureString(fontHandle, ".....", 0);
         StringBuffer buffer = new StringBuffer(text);
         int removedAt = -1;

         while(Settings.measureString(fontHandle, buffer.toString(), 0) + dotsWidth > tWidth) {
            removedAt = buffer.length() >> 1;
            if (removedAt <= 2) {
               break;
            }

            buffer.delete(removedAt - 2, removedAt);
         }

         if (removedAt != -1) {
            buffer.insert(removedAt - 2, "...");
         }

         return buffer.toString();
      } else {
         return text;
      }
   }

   public static void sortEntriesByColumn(Vector objects, int column) {
      int size = objects.size();

      for(int i = 0; i < size; ++i) {
         for(int j = 0; j < size - i - 1; ++j) {
            Object[] values1 = (Object[])objects.elementAt(j);
            Object[] values2 = (Object[])objects.elementAt(j + 1);
            if ((values1.length != 10 || !Settings.hasType(values1, 11) || !Settings.hasType(values2, 11)) && compareUrlPaths(toLowerCase((String)values1[1]), toLowerCase((String)values2[1]), true) == 1) {
               objects.setElementAt(values2, j);
               objects.setElementAt(values1, j + 1);
            }
         }
      }

   }

   public static void sortIntegers(Vector values) {
      int size = values.size();

      for(int i = 0; i < size; ++i) {
         for(int j = 0; j < size - i - 1; ++j) {
            Object value1 = values.elementAt(j);
            Object value2 = values.elementAt(j + 1);
            if ((Integer)value1 > (Integer)value2) {
               values.setElementAt(value2, j);
               values.setElementAt(value1, j + 1);
            }
         }
      }

   }

   public static void sortIntArrays(Vector objects, int column1, int column2, int column3) {
      int size = objects.size();

      for(int i = 0; i < size; ++i) {
         for(int j = 0; j < size - i - 1; ++j) {
            int[] array1 = (int[])objects.elementAt(j);
            int[] array2 = (int[])objects.elementAt(j + 1);
            int offset1 = 0;
            int offset2 = 0;
            if (column2 != -1) {
               offset1 = array1[column2];
               offset2 = array2[column2];
            }

            if (array1[column1] + offset1 > array2[column1] + offset2 || column3 != -1 && array1[column1] == array2[column1] && array1[column3] > array2[column3]) {
               objects.setElementAt(array2, j);
               objects.setElementAt(array1, j + 1);
            }
         }
      }

   }

   public static void sortVectorStrings(Vector values) {
      String[] arr = new String[values.size()];
      values.copyInto(arr);
      sortStringArray(arr, 0, arr.length, false);

      for(int i = arr.length; --i >= 0; arr[i] = null) {
         values.setElementAt(arr[i], i);
      }

   }

   public static void sortStringArray(String[] arr, int start, int end, boolean format) {
      for(int i = 0; i < end; ++i) {
         for(int j = 0; j < end - i - 1; ++j) {
            String str1 = arr[j];
            String str2 = arr[j + 1];
            if (compareUrlPaths(toLowerCase(str1), toLowerCase(str2), format) == 1) {
               arr[j] = arr[j + 1];
               arr[j + 1] = str1;
            }
         }
      }

   }

   public static int compareUrlPaths(String s1, String s2, boolean directoriesFirst) {
      if (s1 != null && s2 != null) {
         if (directoriesFirst) {
            if (!endsWithSlash(s1) && endsWithSlash(s2)) {
               return 1;
            }

            if (endsWithSlash(s1) && !endsWithSlash(s2)) {
               return -1;
            }
         }

         s1 = stripTrailingSlash(s1);
         s2 = stripTrailingSlash(s2);
         int len1 = s1.length();
         int len2 = s2.length();
         int pos1 = 0;
         int pos2 = 0;

         int result;
         while(true) {
            if (pos1 >= len1 || pos2 >= len2) {
               result = len1 - len2;
               break;
            }

            String token1 = nextRunToken(s1, len1, pos1);
            pos1 += token1.length();
            String token2 = nextRunToken(s2, len2, pos2);
            pos2 += token2.length();
            boolean bothDigits = isDigitChar(token1.charAt(0)) && isDigitChar(token2.charAt(0));
            int tokenResult;
            if (Settings.numericSortMode == 1 && bothDigits) {
               tokenResult = token1.length() - token2.length();
               if (tokenResult == 0) {
                  for(int i = 0; i < token1.length(); ++i) {
                     tokenResult = token1.charAt(i) - token2.charAt(i);
                     if (tokenResult != 0) {
                        return Settings.clampInt(tokenResult, -1, 1);
                     }
                  }
               }
            } else {
               int minTokenLen = Settings.minInt(token1.length(), token2.length());
               tokenResult = 0;

               for(int i = 0; i < minTokenLen; ++i) {
                  char c1 = token1.charAt(i);
                  char c2 = token2.charAt(i);
                  // '\u0451' sorts as '\u0435' unless compared against '\u0435' itself
                  if (c2 != '\u0435' && c1 == '\u0451') {
                     c1 = '\u0435';
                  }

                  if (c1 != '\u0435' && c2 == '\u0451') {
                     c2 = '\u0435';
                  }

                  if (c1 > c2) {
                     tokenResult = 1;
                     break;
                  }

                  if (c1 < c2) {
                     tokenResult = -1;
                     break;
                  }
               }
            }

            if (tokenResult != 0) {
               result = tokenResult;
               break;
            }
         }

         return Settings.clampInt(result, -1, 1);
      } else {
         return 0;
      }
   }

   public static boolean charsEqual(char a, char b, boolean caseSensitive) {
      if (!caseSensitive) {
         a = toLowerChar(a);
         b = toLowerChar(b);
      }

      return a == b;
   }

   private static boolean isDigitChar(char ch) {
      return ch >= '0' && ch <= '9';
   }

   private static String nextRunToken(String s, int length, int pos) {
      StringBuffer buffer = new StringBuffer();
      char first = s.charAt(pos);
      buffer.append(first);
      ++pos;
      if (isDigitChar(first)) {
         while(pos < length && isDigitChar(s.charAt(pos))) {
            first = s.charAt(pos);
            buffer.append(first);
            ++pos;
         }
      } else {
         while(pos < length && !isDigitChar(s.charAt(pos))) {
            first = s.charAt(pos);
            buffer.append(first);
            ++pos;
         }
      }

      return buffer.toString();
   }

   public static String nullToEmpty(String value) {
      return value != null ? value : "";
   }

   public static String emptyToDefault(String value, String defaultValue) {
      return isEmpty(value) ? defaultValue : value;
   }

   public static String joinWithSemicolon(String[] parts, char delimiter) {
      if (parts == null) {
         return "";
      } else {
         int len = parts.length;
         StringBuffer buffer = new StringBuffer(len << 4);

         for(int i = 0; i < len; ++i) {
            buffer.append(parts[i]).append(';');
         }

         return buffer.toString();
      }
   }

   public static boolean isEmpty(String str) {
      return str == null || str.length() == 0;
   }

   public static boolean isNotEmpty(String str) {
      return !isEmpty(str);
   }

   public static boolean isTrueString(String value) {
      return "true".equals(value);
   }

   private static void appendIfNotEmpty(StringBuffer buffer, String str) {
      if (!isEmpty(str)) {
         buffer.append(str);
      }

   }

   public static String concat2(String a, String b) {
      StringBuffer buffer = new StringBuffer();
      appendIfNotEmpty(buffer, a);
      appendIfNotEmpty(buffer, b);
      return buffer.toString();
   }

   public static String concat3(String a, String b, String c) {
      StringBuffer buffer = new StringBuffer();
      appendIfNotEmpty(buffer, a);
      appendIfNotEmpty(buffer, b);
      appendIfNotEmpty(buffer, c);
      return buffer.toString();
   }

   public static String concat4(String a, String b, String c, String d) {
      StringBuffer buffer = new StringBuffer();
      appendIfNotEmpty(buffer, a);
      appendIfNotEmpty(buffer, b);
      appendIfNotEmpty(buffer, c);
      appendIfNotEmpty(buffer, d);
      return buffer.toString();
   }

   public static String concat5(String a, String b, String c, String d, String e) {
      StringBuffer buffer = new StringBuffer();
      appendIfNotEmpty(buffer, a);
      appendIfNotEmpty(buffer, b);
      appendIfNotEmpty(buffer, c);
      appendIfNotEmpty(buffer, d);
      appendIfNotEmpty(buffer, e);
      return buffer.toString();
   }

   public static String concat6(String a, String b, String c, String d, String e, String f) {
      return concat10(a, b, c, d, e, f, null, null, null, null);
   }

   public static String concat7(String a, String b, String c, String d, String e, String f, String g) {
      return concat10(a, b, c, d, e, f, g, null, null, null);
   }

   public static String concat10(String a, String b, String c, String d, String e, String f, String g, String h, String i, String j) {
      StringBuffer buffer = new StringBuffer();
      appendIfNotEmpty(buffer, a);
      appendIfNotEmpty(buffer, b);
      appendIfNotEmpty(buffer, c);
      appendIfNotEmpty(buffer, d);
      appendIfNotEmpty(buffer, e);
      appendIfNotEmpty(buffer, f);
      appendIfNotEmpty(buffer, g);
      appendIfNotEmpty(buffer, h);
      appendIfNotEmpty(buffer, i);
      appendIfNotEmpty(buffer, j);
      return buffer.toString();
   }

   public static String[] splitByChar(String text, int maxParts, char delimiter) {
      if (isEmpty(text)) {
         return null;
      } else {
         Vector vector = new Vector(maxParts);
         int k = 0;
         StringBuffer buffer = new StringBuffer(0);
         int len = text.length();

         for(int i = 0; i < len; ++i) {
            if (text.charAt(i) == delimiter) {
               vector.insertElementAt(buffer.toString(), k++);
               buffer.setLength(0);
            } else {
               buffer.append(text.charAt(i));
            }

            if (text.charAt(i) != delimiter && i == len - 1) {
               vector.insertElementAt(buffer.toString(), k++);
            }
         }

         String[] array = new String[maxParts != 0 ? Settings.maxInt(maxParts, vector.size()) : vector.size()];
         vector.copyInto(array);
         return array;
      }
   }

   public static String[] splitByString(String text, String token) {
      if (text == null) {
         return null;
      } else {
         Vector vector = new Vector();
         int i = 0;

         while(i < text.length()) {
            int k = text.indexOf(token, i);
            if (k == -1) {
               k = text.length();
            }

            vector.addElement(text.substring(i, k));
            i = k + token.length();
         }

         String[] result = new String[vector.size()];
         vector.copyInto(result);
         return result;
      }
   }

   public static boolean endsWithAny(String[] suffixes, String str) {
      if (suffixes != null) {
         int i = suffixes.length;

         while(--i >= 0) {
            if (str.endsWith(suffixes[i])) {
               return true;
            }
         }
      }

      return false;
   }

   public static String toLowerRange(char[] chars, int offset, int length) {
      char[] buffer = new char[length];
      System.arraycopy(chars, offset, buffer, 0, length);

      for(int i = buffer.length; --i >= 0; buffer[i] = toLowerChar(buffer[i])) {
      }

      return new String(buffer);
   }

   public static String toLowerCase(String str) {
      char[] chars = str.toCharArray();

      for(int i = chars.length; --i >= 0; chars[i] = toLowerChar(chars[i])) {
      }

      return new String(chars);
   }

   public static String toUpperCase2(String str) {
      char[] chars = str.toCharArray();

      for(int i = chars.length; --i >= 0; chars[i] = toUpperChar(chars[i])) {
      }

      return new String(chars);
   }

   public static void upperCaseInPlace(char[] chars) {
      for(int i = chars.length; --i >= 0; chars[i] = toUpperChar(chars[i])) {
      }

   }

   public static char toLowerChar(char ch) {
      if (ch >= 'A' && ch <= 'Z' || ch >= '\u00c0' && ch <= '\u00d6' || ch >= '\u00d8' && ch <= '\u00de' || ch >= '\u0400' && ch <= '\u042f') {
         if (ch > 'Z' && (ch < '\u0410' || ch > '\u042f')) {
            // Cyrillic letters U+0400..U+040F map 80 code points up
            return ch >= '\u0400' ? (char)(ch + 80) : (char)(ch + 32);
         }

         return (char)(ch + 32);
      } else {
         return Character.toLowerCase(ch);
      }
   }

   public static char toUpperChar(char lc) {
      if (lc >= 'a' && lc <= 'z' || lc >= '\u00e0' && lc <= '\u00f6' || lc >= '\u00f8' && lc <= '\u00fe' || lc >= '\u0430' && lc <= '\u045f') {
         if (lc > 'z' && (lc < '\u0430' || lc > '\u044f')) {
            return lc > '\u042f' ? (char)(lc - 80) : (char)(lc - 32);
         }

         return (char)(lc - 32);
      } else {
         return Character.toUpperCase(lc);
      }
   }

   public static boolean endsWithChar(String str, char ch) {
      return str != null && str.length() > 0 && str.charAt(str.length() - 1) == ch;
   }

   public static boolean startsWithChar(String str, char ch) {
      return str != null && str.length() > 0 && str.charAt(0) == ch;
   }

   public static boolean endsWithSlash(String url) {
      return endsWithChar(url, '/');
   }

   public static boolean startsWithSlash(String str) {
      return startsWithChar(str, '/');
   }

   public static boolean isSpecialPrefix(String url) {
      return url != null && (Settings.schemeIndex(url) != -1 || url.startsWith("se:") || url.startsWith("sk:") || url.startsWith("<imgs>") || url.startsWith("set") || url.startsWith("sel"));
   }

   public static String appendSlash(String path) {
      return !endsWithSlash(path) ? concat2(nullToEmpty(path), "/") : path;
   }

   public static String stripTrailingSlash(String str) {
      return endsWithSlash(str) ? str.substring(0, str.length() - 1) : str;
   }

   public static String ensureLeadingSlash(String path) {
      return !startsWithSlash(path) ? concat2("/", nullToEmpty(path)) : path;
   }

   public static String stripLeadingSlash(String str) {
      return startsWithSlash(str) ? str.substring(1) : str;
   }

   static String stripControlChars(String str) {
      int len = str.length();
      StringBuffer buffer = new StringBuffer(len);

      for(int i = 0; i < len; ++i) {
         char ch = str.charAt(i);
         if (ch > 31) {
            buffer.append(ch);
         }
      }

      return buffer.toString();
   }

   static byte[] hexCharsToBytes(char[] chars) {
      try {
         int count = chars.length;
         ByteArrayOutputStream out = new ByteArrayOutputStream(count / 3);
         DataOutputStream dos = new DataOutputStream(out);
         StringBuffer buffer = new StringBuffer(256);

         int index;
         int i;
         for(index = 0; index < count; index += i) {
            buffer.setLength(0);
            i = 0;

            while(buffer.length() < 256 && index + i < count) {
               if ("0123456789abcdefABCDEF".indexOf(chars[index + i]) != -1) {
                  buffer.append(String.valueOf(chars[index + i]));
               }

               ++i;
            }

            dos.write(hexStringToBytes(buffer.toString()));
         }

         return out.toByteArray();
      } catch (Throwable e) {
         return new byte[0];
      }
   }

   public static String recodeFromCp1251(String str) {
      try {
         byte[] bytes = charsToBytes(str.toCharArray());
         return new String(bytes, 0, bytes.length);
      } catch (Exception e) {
         return str;
      }
   }

   public static String recodeToCyrillic(String str) {
      try {
         StringBuffer buffer = new StringBuffer(str.length());

         for(int i = 0; i < str.length(); ++i) {
            buffer.append(byteToChar(str.charAt(i) & 255));
         }

         return buffer.toString();
      } catch (Exception e) {
         return str;
      }
   }

   public static int parseIntOrDefault(String str, int defaultValue) {
      try {
         return Integer.parseInt(str);
      } catch (Throwable e) {
         return defaultValue;
      }
   }

   public static int parseIntOrMinusOne(String str) {
      return parseIntOrDefault(str, -1);
   }

   public static int parseHexOrInt(String str, int unused) {
      if (isEmpty(str)) {
         return 0;
      } else {
         boolean isHex = false;
         if (isHex = str.startsWith("0x")) {
            str = str.substring(2);
         } else if (isHex = startsWithChar(str, '#')) {
            str = str.substring(1);
         }

         int result = 0;

         try {
            if (!isHex) {
               result = Integer.parseInt(str);
            } else {
               long longValue = Long.parseLong(str, 16);
               result = (int)longValue;
            }
         } catch (Exception e) {
         }

         return result;
      }
   }

   public static long parseLongOrDefault(String s, long defaultValue) {
      try {
         return Long.parseLong(s);
      } catch (Exception e) {
         return defaultValue;
      }
   }

   public static String hexByte(int value) {
      String hex = Integer.toHexString(value).toUpperCase();
      hex = concat2("0", hex);
      return hex.substring(hex.length() - 2);
   }

   public static String bytesToString(byte[] data) {
      if (data != null && data.length != 0) {
         StringBuffer buffer = new StringBuffer(data.length);

         for(int i = 0; i < data.length; ++i) {
            buffer.append(data[i]);
         }

         return buffer.toString();
      } else {
         return "";
      }
   }

   public static int parseTrailingInt(String text) {
      try {
         return Integer.parseInt(text.substring(10, text.length()));
      } catch (Exception e) {
         return -1;
      }
   }

   public static String[] wrapWords(int explicitBreak, String text, int fontStyle, int maxWidth, int fontHandleIfNeeded) {
      if (isEmpty(text)) {
         return new String[0];
      } else {
         char[] buffer = text.toCharArray();
         Vector wrappedLines = new Vector(1);
         int start = 0;

         String segment;
         while((segment = nextWrapSegment(0, buffer, start, 0, maxWidth)) != null) {
            wrappedLines.addElement(segment);
            start += segment.length();
         }

         String[] result = new String[wrappedLines.size()];
         wrappedLines.copyInto(result);
         return result;
      }
   }

   private static String nextWrapSegment(int fontStyle, char[] buffer, int offset, int startMeasure, int maxWidth) {
      boolean addEmpty = false;
      if (offset >= buffer.length) {
         return null;
      } else {
         int endPos = offset;
         int measure = startMeasure;
         char ch = buffer[offset];

         while(!addEmpty) {
            if (ch == '\r') {
               addEmpty = true;
               ++endPos;
               if (endPos < buffer.length - 1) {
                  ch = buffer[endPos];
                  if (ch == '\n') {
                     ++endPos;
                  }
               }
            } else if (ch == '\n') {
               addEmpty = true;
               ++endPos;
            } else {
               measure += Settings.measureCharsAt(fontStyle, buffer, endPos, 1, 0);
               if (measure > maxWidth && endPos > offset) {
                  addEmpty = true;
               } else {
                  ++endPos;
                  if (endPos > buffer.length - 1) {
                     addEmpty = true;
                  } else {
                     ch = buffer[endPos];
                  }
               }
            }
         }

         if (endPos < buffer.length - 1) {
            String segment = new String(buffer, offset, endPos - offset);
            return segment;
         } else {
            return endPos == offset ? null : new String(buffer, offset, buffer.length - offset);
         }
      }
   }

   private static char[] base64Alphabet() {
      char[] alphabet = new char[64];

      for(int i = 0; i <= 25; ++i) {
         alphabet[i] = (char)(i + 65);
      }

      int i = 26;
      int i2 = 0;

      while(i <= 51) {
         alphabet[i] = (char)(i2 + 97);
         ++i;
         ++i2;
      }

      int digitPos = 52;
      int i3 = 0;

      while(digitPos <= 61) {
         alphabet[digitPos] = (char)(i3 + 48);
         ++digitPos;
         ++i3;
      }

      alphabet[62] = '+';
      alphabet[63] = '/';
      return alphabet;
   }

   public static byte[] base64Encode(byte[] data, int offset, int len) {
      char[] map = base64Alphabet();
      byte[] out = new byte[(len + 2) / 3 << 2];
      int i = 0;

      for(int ix = 0; ix < out.length; ix += 4) {
         byte byte0 = data[offset + i];
         out[ix] = (byte)map[byte0 >>> 2 & 63];
         if (len - i > 2) {
            byte byte1 = data[offset + i + 1];
            byte byte2 = data[offset + i + 2];
            out[ix + 1] = (byte)map[(byte0 << 4 & 48) + (byte1 >>> 4 & 15)];
            out[ix + 2] = (byte)map[(byte1 << 2 & 60) + (byte2 >>> 6 & 3)];
            out[ix + 3] = (byte)map[byte2 & 63];
         } else if (len - i > 1) {
            byte byte1 = data[offset + i + 1];
            out[ix + 1] = (byte)map[(byte0 << 4 & 48) + (byte1 >>> 4 & 15)];
            out[ix + 2] = (byte)map[byte1 << 2 & 60];
            out[ix + 3] = 61;
         } else {
            out[ix + 1] = (byte)map[byte0 << 4 & 48];
            out[ix + 2] = 61;
            out[ix + 3] = 61;
         }

         i += 3;
      }

      return out;
   }

   public static byte[] base64Decode(byte[] byteString) throws IOException {
      char[] alphabet = base64Alphabet();
      int[] toInt = new int[128];

      for(int i = 0; i < toInt.length; ++i) {
         toInt[i] = -1;
      }

      for(int i = 0; i < alphabet.length; ++i) {
         toInt[alphabet[i]] = i;
      }

      int len;
      if ((len = byteString.length) % 4 != 0) {
         throw new IOException("Base64 string length is not multiple of 4");
      } else {
         int bytesNeeded = (len >> 2) * 3;
         if (byteString[len - 1] == 61) {
            --bytesNeeded;
            if (byteString[len - 2] == 61) {
               --bytesNeeded;
            }
         }

         byte[] data = new byte[bytesNeeded];
         int inPos = 0;

         for(int outPos = 0; inPos < len; outPos += 3) {
            char c1 = (char)byteString[inPos + 2];
            char c2 = (char)byteString[inPos + 3];
            int pad = 0;
            int ix2 = 0;
            int ix3 = 0;
            int ix0 = toInt[byteString[inPos] & 127];
            int ix1 = toInt[byteString[inPos + 1] & 127];
            if (c2 == '=') {
               ++pad;
               if (c1 == '=') {
                  ++pad;
               } else {
                  ix2 = toInt[c1 & 127];
               }
            } else {
               ix2 = toInt[c1 & 127];
               ix3 = toInt[c2 & 127];
            }

            if (ix0 < 0 || ix1 < 0 || ix2 < 0 || ix3 < 0) {
               throw new IOException("Invalid character in Base64 string");
            }

            data[outPos] = (byte)(ix0 << 2 & 252 | ix1 >>> 4 & 3);
            if (pad < 2) {
               data[outPos + 1] = (byte)(ix1 << 4 & 240 | ix2 >>> 2 & 15);
               if (pad <= 0) {
                  data[outPos + 2] = (byte)(ix2 << 6 & 192 | ix3 & 63);
               }
            }

            inPos += 4;
         }

         return data;
      }
   }

   public static byte[] hexToBytes(String hex) {
      byte[] result = new byte[hex.length() >> 1];

      for(int i = 0; i < hex.length(); i += 2) {
         result[i >> 1] = (byte)Integer.parseInt(hex.substring(i, i + 2), 16);
      }

      return result;
   }

   public static boolean matchesWildcard(String str, String pattern, boolean caseSensitive) {
      if (!caseSensitive) {
         str = toLowerCase(str);
         pattern = toLowerCase(pattern);
      }

      char[] textArr = new char[str.length() + 1];
      char[] patternArr = new char[pattern.length() + 1];
      str.getChars(0, str.length(), textArr, 0);
      pattern.getChars(0, pattern.length(), patternArr, 0);
      int textIdx = 0;

      int patternIdx;
      for(patternIdx = 0; textIdx < textArr.length && charAtOrSentinel(patternArr, patternIdx) != 42; ++patternIdx) {
         if (charAtOrSentinel(patternArr, patternIdx) != charAtOrSentinel(textArr, textIdx) && charAtOrSentinel(patternArr, patternIdx) != 63) {
            return false;
         }

         ++textIdx;
      }

      int textStarIdx = 0;
      int patternStarIdx = 0;

      while(true) {
         if (charAtOrSentinel(textArr, textIdx) == Integer.MIN_VALUE) {
            while(charAtOrSentinel(patternArr, patternIdx) == 42) {
               ++patternIdx;
            }

            return charAtOrSentinel(patternArr, patternIdx) == Integer.MIN_VALUE;
         }

         if (charAtOrSentinel(patternArr, patternIdx) == 42) {
            ++patternIdx;
            if (charAtOrSentinel(patternArr, patternIdx) == Integer.MIN_VALUE) {
               return true;
            }

            patternStarIdx = patternIdx;
            textStarIdx = textIdx + 1;
         } else if (charAtOrSentinel(patternArr, patternIdx) != charAtOrSentinel(textArr, textIdx) && charAtOrSentinel(patternArr, patternIdx) != 63) {
            // retry the last '*' one character further on
            patternIdx = patternStarIdx;
            textIdx = textStarIdx++;
         } else {
            ++patternIdx;
            ++textIdx;
         }
      }
   }

   private static int charAtOrSentinel(char[] arr, int idx) {
      return idx >= 0 && idx < arr.length ? arr[idx] : Integer.MIN_VALUE;
   }

   public static String applyStringRules(String url, boolean prevRequest) {
      if (prevRequest && Settings.hostRulesEnabled || !prevRequest && Settings.altHostRulesEnabled) {
         String replacement = prevRequest ? Settings.hostRules : Settings.altHostRules;
         String[] rules = splitByChar(replacement, 0, ';');
         url = applyHostPatterns(url, rules, Settings.hostRulesCaseSensitive);
      }

      return url;
   }

   public static String applySecondaryRules(String text, boolean flag) {
      if (flag && Settings.secondaryRulesEnabled || !flag && Settings.altSecondaryRulesEnabled) {
         String replacement = flag ? Settings.secondaryRules : Settings.altSecondaryRules;
         String[] rules = splitByChar(replacement, 0, ';');
         text = applyHostPatterns(text, rules, Settings.secondaryRulesCaseSensitive);
      }

      return text;
   }

   private static String applyHostPatterns(String url, String[] rules, boolean caseSensitive) {
      int i = rules == null ? 0 : rules.length;

      while(true) {
         --i;
         if (i < 0) {
            return url;
         }

         String[] pair = splitByChar(rules[i], 2, '/');
         if (pair == null) {
            continue;
         }
         String hosts = nullToEmpty(pair[0]);
         String paths = nullToEmpty(pair[1]);
         String urlHost = DataStore.baseName(url);
         String urlPath = DataStore.extension(url);
         String pHost = DataStore.baseName(hosts);
         String pPath = DataStore.extension(hosts);
         String reHost = DataStore.baseName(paths);
         String rePath = DataStore.extension(paths);
         if (pHost.length() == 0 || pHost.equals("*")) {
            pHost = urlHost;
         }

         if (pPath.length() == 0 || pPath.equals("*")) {
            pPath = urlPath;
         }

         if (reHost.length() == 0 || reHost.equals("*")) {
            reHost = urlHost;
         } else if (reHost.charAt(0) == '*') {
            while(startsWithChar(reHost, '*')) {
               reHost = reHost.substring(1);
            }

            reHost = concat2(urlHost, reHost);
         }

         if (rePath.length() == 0 || rePath.equals("*")) {
            rePath = urlPath;
         }

         String pattern = pHost;
         String replacement = reHost;
         if (pPath.length() > 0) {
            pattern = concat3(pHost, ".", pPath);
         }

         if (rePath.length() > 0) {
            replacement = concat3(reHost, ".", rePath);
         }

         String replaced = replaceOccurrences(url, pattern, DataStore.sanitizeName(replacement), caseSensitive);
         if (!url.equals(replaced)) {
            url = replaced;
            break;
         }
      }

      return url;
   }

   public static String replaceOccurrences(String source, String target, String replacement, boolean caseSensitive) {
      if (source != null && target != null && replacement != null) {
         if (target.length() == 0) {
            return source;
         }

         if (caseSensitive) {
            if (target.equals(replacement)) {
               return source;
            }
         } else if (toLowerCase(target).equals(toLowerCase(replacement))) {
            return source;
         }

         int targetLen = target.length();
         int replacementLen = replacement.length();
         int idx = caseSensitive ? source.indexOf(target) : toLowerCase(source).indexOf(toLowerCase(target));

         while(idx != -1) {
            source = concat3(source.substring(0, idx), replacement, source.substring(idx + targetLen));
            idx = caseSensitive ? source.indexOf(target, idx + replacementLen) : toLowerCase(source).indexOf(toLowerCase(target), idx + replacementLen);
         }

         return source;
      } else {
         return source;
      }
   }

   public static char byteToChar(int b) {
      int value = (byte)b & 255;
      char result = 0;
      if (value >= 0 && value < 128) {
         return (char)value;
      } else if (value >= 128 && value < 192) {
         return (char)cp1251Table[value - 128];
      } else {
         if (value < 0 || value >= 192) {
            result = (char)(1024 | (value & 127) - 48);
         }

         return result;
      }
   }

   private static byte charToByte(char ch) {
      if (ch >= 0 && ch < 128) {
         return (byte)ch;
      } else {
         int idx;
         if ((idx = Settings.indexOf2(ch, cp1251Table)) != -1) {
            return (byte)(idx + 128);
         } else {
            return (byte)(ch + 176);
         }
      }
   }

   static byte[] charsToBytes(char[] chars) {
      byte[] arr = new byte[chars.length];

      for(int k = 0; k < arr.length; ++k) {
         arr[k] = charToByte(chars[k]);
      }

      return arr;
   }

   public static byte[] charsToLatin1Bytes(char[] chars) {
      byte[] arr = new byte[chars.length];

      for(int k = 0; k < arr.length; ++k) {
         arr[k] = (byte)chars[k];
      }

      return arr;
   }

   public static byte[] hexStringToBytes(String hex) {
      byte[] result = new byte[hex.length() >> 1];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (byte)Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
      }

      return result;
   }

   public static int[] hexStringToInts(String hex) {
      int[] result = new int[hex.length() >> 2];

      for(int i = 0; i < result.length; ++i) {
         result[i] = Integer.parseInt(hex.substring(i << 2, (i << 2) + 4), 16);
      }

      return result;
   }

   public static byte[] encodeCp1251(String str, int offset) {
      byte[] bytes = new byte[str.length()];
      char[] buffer = str.toCharArray();

      for(int i = 0; i < str.length(); ++i) {
         char ch = buffer[i];
         int charset = 4;
         byte b;
         if (charset == 4) {
            if (ch >= '\u00c0') {
               if (ch >= '\u0410' && ch <= '\u043f') {
                  b = (byte)(ch - 1040 + 128);
               } else if (ch >= '\u0440' && ch <= '\u044f') {
                  b = (byte)(ch - 1088 + 224);
               } else {
                  switch (ch) {
                     case '\u0401':
                        b = -16;
                        break;
                     case '\u0404':
                        b = -14;
                        break;
                     case '\u0407':
                        b = -12;
                        break;
                     case '\u040e':
                        b = -10;
                        break;
                     case '\u0451':
                        b = -15;
                        break;
                     case '\u0454':
                        b = -13;
                        break;
                     case '\u0457':
                        b = -11;
                        break;
                     case '\u045e':
                        b = -9;
                        break;
                     default:
                        b = (byte)ch;
                        break;
                  }
               }
            } else {
               b = (byte)ch;
            }
         } else {
            b = charToByte(ch);
         }

         bytes[i] = b;
      }

      return bytes;
   }

   public static int stringLength(String s) {
      return s.length();
   }

   public static String readCp1251Stream(InputStream stream, int len, int charset) throws IOException {
      byte[] source = new byte[len];
      int bytesRead = 0;
      int n;
      while(bytesRead < len && (n = stream.read(source, bytesRead, len - bytesRead)) > 0) {
         bytesRead += n;
      }
      int codePage = 4;
      StringBuffer buffer = new StringBuffer(source.length);

      for(int i = 0; i < bytesRead; ++i) {
         byte b = source[i + 0];
         char c;
         if (codePage == 4) {
            int value = b & 255;
            if (value >= 128) {
               if (value >= 128 && value <= 175) {
                  c = (char)(value + 1040 - 128);
               } else if (value >= 224 && value <= 239) {
                  c = (char)(value + 1088 - 224);
               } else {
                  switch (value) {
                     case 240:
                        c = '\u0401';
                        break;
                     case 241:
                        c = '\u0451';
                        break;
                     case 242:
                        c = '\u0404';
                        break;
                     case 243:
                        c = '\u0454';
                        break;
                     case 244:
                        c = '\u0407';
                        break;
                     case 245:
                        c = '\u0457';
                        break;
                     case 246:
                        c = '\u040e';
                        break;
                     case 247:
                        c = '\u045e';
                        break;
                     default:
                        c = (char)value;
                        break;
                  }
               }
            } else {
               c = (char)value;
            }
         } else {
            c = byteToChar(b);
         }

         buffer.append(c);
      }

      return buffer.toString();
   }

   public static Calendar currentCalendar(boolean withOffset, boolean forRequest) {
      Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
      calendar.setTime(new Date(Settings.currentTime(withOffset, forRequest)));
      return calendar;
   }

   public static String timestampFileName() {
      long local = adjustTime(System.currentTimeMillis());
      String fmt = formatDateTime(local, true);
      return DataStore.sanitizeName(fmt.replace('.', '\u0000')).replace(' ', '_');
   }

   public static long currentAdjustedTime() {
      return adjustTime(System.currentTimeMillis());
   }

   public static long adjustTime(long timestamp) {
      return timestamp + (long)(Settings.timeZoneHour * 3600000) + (long)(Settings.timeZoneMinute * 60000);
   }

   public static String formatHttpDate(String rfc) {
      synchronized(sharedBuffer) {
         Calendar c = currentCalendar(false, true);
         sharedBuffer.setLength(0);
         sharedBuffer.append(Settings.getLangString(497 + c.get(7)));
         sharedBuffer.append(", ");
         sharedBuffer.append(String.valueOf(c.get(5)));
         sharedBuffer.append('/');
         sharedBuffer.append(String.valueOf(c.get(2) + 1));
         sharedBuffer.append('/');
         sharedBuffer.append(String.valueOf(c.get(1)).substring(2));
         sharedBuffer.append(' ');
         sharedBuffer.append(rfc);
         return sharedBuffer.toString();
      }
   }

   public static String formatShortDate(long timestamp) {
      synchronized(sharedBuffer) {
         Calendar cal = Calendar.getInstance(TimeZone.getDefault());
         cal.setTime(new Date(timestamp));
         sharedBuffer.setLength(0);
         sharedBuffer.append(cal.get(5));
         sharedBuffer.append('.');
         appendTwoDigits(sharedBuffer, cal.get(2) + 1);
         sharedBuffer.append('.');
         sharedBuffer.append(String.valueOf(cal.get(1)).substring(2));
         return sharedBuffer.toString();
      }
   }

   public static String formatDuration(long ms, boolean alwaysShowHours) {
      synchronized(sharedBuffer) {
         int hours = (int)((ms /= 1000L) / 3600L);
         int minutes = (int)((ms - (long)(hours * 3600)) / 60L);
         int seconds = (int)((ms - (long)(hours * 3600)) % 60L);
         sharedBuffer.setLength(0);
         if (alwaysShowHours || hours > 0) {
            sharedBuffer.append(hours).append(':');
         }

         appendTwoDigits(sharedBuffer, minutes);
         sharedBuffer.append(':');
         appendTwoDigits(sharedBuffer, seconds);
         return sharedBuffer.toString();
      }
   }

   public static String formatDateTime(long timestamp, boolean extended) {
      synchronized(sharedBuffer) {
         Calendar cal = Calendar.getInstance(TimeZone.getDefault());
         cal.setTime(new Date(timestamp));
         sharedBuffer.setLength(0);
         appendTwoDigits(sharedBuffer, cal.get(5));
         sharedBuffer.append('.');
         appendTwoDigits(sharedBuffer, cal.get(2) + 1);
         sharedBuffer.append('.');
         appendTwoDigits(sharedBuffer, cal.get(1));
         sharedBuffer.append(' ');
         appendTwoDigits(sharedBuffer, cal.get(11));
         sharedBuffer.append(':');
         appendTwoDigits(sharedBuffer, cal.get(12));
         sharedBuffer.append(':');
         appendTwoDigits(sharedBuffer, cal.get(13));
         return sharedBuffer.toString();
      }
   }

   public static String formatTimeOfDay(int hour, boolean adjust, Calendar cal, boolean bool) {
      synchronized(sharedBuffer) {
         if (cal == null) {
            cal = currentCalendar(false, adjust);
         }

         if (hour < 0 || hour > 23) {
            hour = cal.get(11);
         }

         int minute = cal.get(12);
         if (Settings.use24Hour) {
            sharedBuffer.setLength(0);
            appendTwoDigits(sharedBuffer, hour);
            sharedBuffer.append(':');
            appendTwoDigits(sharedBuffer, minute);
            if (bool && Settings.showSeconds) {
               sharedBuffer.append(':');
               appendTwoDigits(sharedBuffer, cal.get(13));
            }

            return sharedBuffer.toString();
         } else {
            boolean isAm = true;
            if (hour >= 12) {
               isAm = false;
               hour -= 12;
            }

            sharedBuffer.setLength(0);
            if (hour != 0) {
               sharedBuffer.append(hour);
            } else {
               sharedBuffer.append(12);
            }

            sharedBuffer.append(':');
            appendTwoDigits(sharedBuffer, minute);
            if (bool && Settings.showSeconds) {
               sharedBuffer.append(':');
               appendTwoDigits(sharedBuffer, cal.get(13));
            }

            if (isAm) {
               sharedBuffer.append(" AM");
            } else {
               sharedBuffer.append(" PM");
            }

            return sharedBuffer.toString();
         }
      }
   }

   public static int currentYear() {
      Calendar cal = currentCalendar(false, true);
      return cal.get(1);
   }

   public static long parseDateTime(String str) {
      if (isEmpty(str)) {
         return 0L;
      } else {
         String[] dateAndTime = splitByChar(str, 2, ' ');
         String dateStr = dateAndTime[0];
         String timeStr = dateAndTime[1];
         String[] dayMonthYear = splitByChar(dateStr, 3, '.');
         int day = parseIntOrDefault(dayMonthYear[0], -1);
         int month = parseIntOrDefault(dayMonthYear[1], -1);
         int year = parseIntOrDefault(dayMonthYear[2], -1);
         String[] hmsStr = splitByChar(timeStr, 3, ':');
         int hour = parseIntOrDefault(hmsStr[0], -1);
         int minute = parseIntOrDefault(hmsStr[1], -1);
         int second = parseIntOrDefault(hmsStr[2], 0);
         if (day != -1 && month != -1 && year != -1 && hour != -1 && minute != -1 && second != -1) {
            --month;
            Calendar calendar = Calendar.getInstance();
            calendar.set(1, year);
            calendar.set(2, month);
            calendar.set(5, day);
            calendar.set(11, hour);
            calendar.set(12, minute);
            calendar.set(13, second);
            return calendar.getTime().getTime();
         } else {
            return 0L;
         }
      }
   }

   private static void appendTwoDigits(StringBuffer buffer, int value) {
      if (value < 10) {
         buffer.append('0');
      }

      buffer.append(value);
   }

   public static String buildQueryString(String[] values, String paramPrefix) {
      if (values != null && !isEmpty(paramPrefix)) {
         StringBuffer buffer = new StringBuffer(values.length * 10);

         for(int i = 0; i < values.length; ++i) {
            if (values[i] != null) {
               buffer.append('&').append(paramPrefix).append(i).append('=').append(Url.encode(values[i], true));
            }
         }

         return buffer.toString();
      } else {
         return null;
      }
   }

   public static String[] expandIndexedKeys(String str, String prefix, int count) {
      String[] result = new String[11];

      for(int i = 0; i < 11; ++i) {
         String key = concat2(prefix, String.valueOf(i));
         result[i] = Settings.extractParam(str, key);
      }

      return result;
   }

   public static String trim(String s) {
      return s == null ? null : s.trim();
   }

   // the text with prefix in front unless it is empty or already starts with it
   public static String prefixed(String prefix, String s) {
      return isEmpty(s) || s.startsWith(prefix) ? s : concat2(prefix, s);
   }

   // the last name of a path: "a/b/c.txt" and "a/b/" give "c.txt" and "b"
   public static String displayName(String path) {
      path = stripTrailingSlash(path);
      return path.substring(path.lastIndexOf('/') + 1);
   }

   // "host:port" of an address with or without scheme and path
   private static String hostAndPort(String url) {
      int start = url.indexOf("://");
      url = start < 0 ? url : url.substring(start + 3);
      int slash = url.indexOf('/');
      return slash < 0 ? url : url.substring(0, slash);
   }

   // a server address names a host and a numeric port ("socket://h:1080", "h:80")
   public static boolean isAddress(String url) {
      if (isEmpty(url)) {
         return false;
      }
      String hp = hostAndPort(url);
      int colon = hp.lastIndexOf(':');
      return colon > 0 && colon < hp.length() - 1 && parseIntOrMinusOne(hp.substring(colon + 1)) >= 0;
   }

   // the server list's two forms, "socket://host:port" and "http://host:port/"
   public static String normalizeSocketUrl(String url) {
      return concat2("socket://", hostAndPort(url));
   }

   public static String normalizeHttpUrl(String url) {
      return concat3("http://", hostAndPort(url), "/");
   }
}
