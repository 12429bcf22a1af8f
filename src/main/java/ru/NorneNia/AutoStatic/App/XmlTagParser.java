/*
 * Pulls tag text out of XML-like strings by plain substring search rather than a parser. countTags
 * counts closing tags, and extractTagContent walks occurrences of an exact <name>…</name> pair;
 * getTagContent is the first-occurrence case.
 */
package ru.NorneNia.AutoStatic.App;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XmlTagParser {
    /**
     * tagName goes into Pattern.compile unescaped, so any regex metacharacters in it act as
     * pattern syntax; only closing tags are counted.
     */
    public int countTags(String xml, String tagName) {
        String closeTag = "</" + tagName + ">";
        Matcher matcher = Pattern.compile(closeTag).matcher(xml);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    // Returns the trimmed content of the index-th (1-based) occurrence of the tag, or "" if absent
    public String extractTagContent(String xml, String tagName, int index) {
        String result = "";
        // Both operands of the non-short-circuit & are null-safe TextUtils checks, so a null or
        // empty xml or tagName yields "".
        if (!TextUtils.isEmpty(tagName) & !TextUtils.isEmpty(xml)) {
            int start = 0, end = 0;
            if (index != 1) {
                int searchPos = 0;
                // Each pass searches from just after the previous closing tag, whose length is
                // tagName.length() + 3. Example: for tag a in <a>1</a><a>2</a>, pass 1 finds end 4
                // and searchPos becomes 8; pass 2 finds start 8 and end 12, which yields 2.
                for (int i = 1; i <= index; i++) {
                    start = xml.indexOf("<" + tagName + ">", searchPos);
                    end = xml.indexOf("</" + tagName + ">", searchPos);
                    searchPos = end + 3 + tagName.length();
                    // If either tag is missing, the loop stops and the negative index leaves the
                    // result empty.
                    if (start < 0 | end < 0) {
                        break;
                    }
                }
            } else {
                start = xml.indexOf("<" + tagName + ">");
                end = xml.indexOf("</" + tagName + ">");
            }
            if (start >= 0 & end >= 0) {
                // Skipping tagName.length() + 2 characters steps over <name>; an opening tag with
                // attributes is never matched.
                result = xml.substring(start + tagName.length() + 2, end).trim();
            }
        }
        return result;
    }

    public String getTagContent(String xml, String tagName) {
        return extractTagContent(xml, tagName, 1);
    }
}
