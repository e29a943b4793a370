package com.obvato.muezzin;

/**
 * Renders numbers and 24-hour times the Bangla way: Bengali digits, 12-hour clock.
 */
final class Bangla {
    private Bangla() {}

    private static final char[] DIGITS = "০১২৩৪৫৬৭৮৯".toCharArray();

    static String digits(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            out.append(c >= '0' && c <= '9' ? DIGITS[c - '0'] : c);
        }
        return out.toString();
    }

    // "13:05" -> "১:০৫". Anything not shaped like HH:MM passes through untouched;
    // null becomes the empty string.
    static String time(String hhmm) {
        if (hhmm == null || !hhmm.matches("\\d{2}:\\d{2}")) return hhmm == null ? "" : hhmm;
        // % 12 turns both 00 and 12 into 0, which is shown as 12. So "00:30" -> "১২:৩০" and
        // "12:00" -> "১২:০০". Minutes are kept as they are.
        int h = Integer.parseInt(hhmm.substring(0, 2)) % 12;
        return digits((h == 0 ? 12 : h) + ":" + hhmm.substring(3));
    }
}
