/*
 * Formats a signed millisecond duration as text such as "+1h2m3s4ms" and prints it to a
 * PrintWriter. Every public method goes through printWithPadding, which holds a static lock while
 * formatInto fills a shared char buffer. formatInto splits the value into days, hours, minutes,
 * seconds and milliseconds, optionally left-pads to a width measured with unitLength, and writes
 * each unit with appendUnit.
 */
package app.util;

import java.io.PrintWriter;

/**
 * Utility class for formatting time.
 */
public final class TimeFormatter {
    private static final Object lock = new Object();
    private static char[] buffer = new char[24];

    public static void printElapsed(long t, long timeBase, PrintWriter pw) {
        // A zero t prints "--" rather than being measured against timeBase.
        if (t == 0) {
            pw.print("--");
            return;
        }
        printWithPadding(t-timeBase,pw, 0);
    }

    public static void printWithPadding(long t, PrintWriter pw, int width) {
        // The lock keeps two threads from filling the shared buffer at once; the String copy is
        // taken before it is released.
        synchronized (lock) {
            int used = formatInto(t, width);
            pw.print(new String(buffer, 0, used));
        }
    }

    private static int formatInto(long t, int width) {
        if (buffer.length < width) buffer = new char[width];
        char[] buf = buffer;
        int bufferPos = 0;
        // Zero skips sign and units: width 0 gives "0", width 4 gives "   0".
        if (t == 0) {
            int pos = width-1;
            while(bufferPos < pos) {
                buf[bufferPos] = ' ';
                bufferPos++;
            }
            buf[bufferPos] = '0';
            return bufferPos + 1;
        }
        char prefix;
        if (t > 0) {
            prefix = '+';
        } else {
            prefix = '-';
            t = -t;
        }
        int ms = (int) (t % 1000);
        double floorSec = Math.floor(t/1000);
        int sec = (int) floorSec;
        int days = 0, hours = 0, minutes = 0, seconds = 0;
        // Strict > keeps exact boundaries in the smaller unit: 60000 ms prints "+60s0ms".
        if (sec > 86400)
        {
            days = sec/86400;
            sec -= 86400*days;
        }
        if (sec > 3600)
        {
            hours = sec/3600;
            sec -= 3600*hours;
        }
        if (sec > 60)
        {
            minutes = sec/60;
            sec -= 60*minutes;
        }
        seconds = sec;
        if (width != 0) {
            // Measures the unpadded length, digits plus suffix per unit and one for the sign, so
            // the loop below pads on the left up to width.
            int dayLen = unitLength(days, 1, false, 0);
            int hourLen = unitLength(hours, 1, dayLen > 0, 2);
            int minLen = unitLength(minutes, 1, dayLen + hourLen > 0, 2);
            int secLen = unitLength(seconds, 1, dayLen + hourLen + minLen > 0, 2);
            int unitLen = dayLen + hourLen + minLen + secLen;
            unitLen += unitLength(ms, 2, true, unitLen > 0 ? 3 : 0) + 1;
            
            bufferPos = 0;
            while(unitLen < width) {
                buf[bufferPos] = ' ';
                bufferPos++;
                unitLen++;
            }
        }
        buf[bufferPos] = prefix;
        bufferPos++;
        // With a width, units after the first get two digits and milliseconds three.
        boolean zeroPad = width != 0;
        
        // position right after the sign, where the first unit starts
        int startPos = bufferPos;
        bufferPos = appendUnit(buf, days, 'd', bufferPos, false, 0);
        // Once a unit is written every later one is too, even when zero: 7,200,001 ms gives
        // "+2h0m0s1ms".
        bufferPos = appendUnit(buf, hours, 'h', bufferPos, bufferPos != startPos, zeroPad ? 2 : 0);
        bufferPos = appendUnit(buf, minutes, 'm', bufferPos, bufferPos != startPos, zeroPad ? 2 : 0);
        bufferPos = appendUnit(buf, seconds, 's', bufferPos, bufferPos != startPos, zeroPad ? 2 : 0);
        bufferPos = appendUnit(buf, ms, 'm', bufferPos, true,  zeroPad && bufferPos != startPos ? 3 : 0);
        buf[bufferPos] = 's';
        bufferPos++;
        return bufferPos;
    }

    private static int appendUnit(char[] buffer, int v, char base, int bufferPos, boolean always, int mode) {
        if (!always && v <= 0) return bufferPos;
        
        int startPos = bufferPos;
        // Mode 3 forces three digits and mode 2 two; after a hundreds digit the tens digit always
        // follows, so 105 prints "105", not "15".
        if ((always && mode >= 3) || v > 99) {
            int dig = v/100;
            buffer[bufferPos] = (char)(dig + '0');
            bufferPos++;
            v -= dig*100;
        }
        if ((always && mode >= 2) || v > 9 || startPos != bufferPos) {
            int dig = v/10;
            buffer[bufferPos] = (char)(dig + '0');
            bufferPos++;
            v -= dig*10;
        }
        buffer[bufferPos] = (char)(v + '0');
        bufferPos++;
        buffer[bufferPos] = base;
        bufferPos++;
        return bufferPos;
    }

    /**
     * Counts the characters appendUnit would write for the same arguments, base being the suffix
     * length, or 0 when the unit is skipped.
     */
    private static int unitLength(int v, int base, boolean always, int mode) {
        if ((always && mode >= 3) || v > 99) {
            return base + 3;
        }
        if ((always && mode >= 2) || v > 9) {
            return base + 2;
        }
        if (always || v > 0) {
            return base + 1;
        }
        return 0;
    }


    public static void printTime(long t, PrintWriter pw) {
        printWithPadding(t, pw, 0);
    }
}
