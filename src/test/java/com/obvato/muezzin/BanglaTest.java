/*
 * Checks Bangla's formatting: digits become Bangla numerals and HH:mm times become 12-hour, with
 * both 00 and 12 read as 12. A one-digit hour passes through unchanged, and null gives an empty
 * string.
 */
package com.obvato.muezzin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BanglaTest {
    @Test
    public void timesTurnToTwelveHourBanglaAndOthersPassThrough() {
        assertEquals("২০২৬-১২", Bangla.digits("2026-12"));
        assertEquals("১২:৩০", Bangla.time("00:30"));
        assertEquals("১২:০৫", Bangla.time("12:05"));
        assertEquals("১:০৫", Bangla.time("13:05"));
        assertEquals("5:30", Bangla.time("5:30"));
        assertEquals("", Bangla.time(null));
    }
}
