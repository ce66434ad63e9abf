package com.syvonor.ivy.utils;

import java.util.HashMap;
import java.util.Map;

public class XmlUtils {

    private static final Map<String, Integer> CHARACTER_MAP = new HashMap<String, Integer>() {
        {
            put("quot", (int) '\"');
            put("amp", (int) '&');
            put("lt", (int) '<');
            put("gt", (int) '>');
            put("apos", (int) '\'');
        }
    };

    /**
     * Replaces the named entities in CHARACTER_MAP, and numeric ones, with their character. For
     * example, "a &amp; &#x41;" becomes "a & A". An '&' with no later ';', or whose entity is
     * neither known nor a number, is copied as is.
     */
    public static String unescape(String str) {
        int ln = str.length();
        StringBuilder unescaped = new StringBuilder(ln);
        for (int i = 0; i < ln; ++i) {
            char c = str.charAt(i);
            if (c == '&') {
                int semi = str.indexOf(';', i + 1);
                if (semi == -1) {
                    unescaped.append(c);
                    continue;
                }
                String entity = str.substring(i + 1, semi);
                int codePoint;
                if (entity.length() > 1 && entity.charAt(0) == '#') {
                    char first = entity.charAt(1);
                    try {
                        if (first == 'x' || first == 'X') {
                            // Hex form: "#x41" parses "41" in base 16, giving 65.
                            codePoint = Integer.parseInt(entity.substring(2), 16);
                        } else {
                            codePoint = Integer.parseInt(entity.substring(1));
                        }
                    } catch (NumberFormatException e) {
                        codePoint = -1;
                    }
                } else if (CHARACTER_MAP.containsKey(entity)) {
                    codePoint = CHARACTER_MAP.get(entity);
                } else {
                    codePoint = -1;
                }
                // Unknown entities and numbers that are no code point are kept as they were
                if (!Character.isValidCodePoint(codePoint)) {
                    unescaped.append('&').append(entity).append(';');
                } else {
                    unescaped.appendCodePoint(codePoint);
                }
                // Jump to the ';' so the loop resumes just after the entity.
                i = semi;
            } else {
                unescaped.append(c);
            }
        }
        return unescaped.toString();
    }
}
