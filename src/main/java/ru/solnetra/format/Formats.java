/*
 * Turns doubles into decimal strings with a bounded number of fraction digits and keeps interned
 * values, backed by static tables built once in a static initializer. The date, time and date-time
 * formats and the regex patterns are held here for callers. Each non-thread-safe formatter is
 * wrapped in a ThreadLocal, so every thread builds and reuses its own instance.
 */
package ru.solnetra.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Formats {
    private static Logger log = LoggerFactory.getLogger(Formats.class);
    /**
     * SimpleDateFormat is not thread-safe, so initialValue builds a separate instance for each
     * thread on its first get().
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal() {
        protected SimpleDateFormat create() {
            return new SimpleDateFormat("dd.MM.yyyy");
        }

        protected Object initialValue() {
            return create();
        };
    };
    private static final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal() {
        protected SimpleDateFormat create() {
            return new SimpleDateFormat("HH:mm:ss");
        }

        protected Object initialValue() {
            return create();
        };
    };
    private static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal() {
        protected SimpleDateFormat create() {
            return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        }

        protected Object initialValue() {
            return create();
        };
    };

    /**
     * Day must be 01–31 and month 01–12, but days per month are not checked, so 31.02.2024 still
     * matches.
     */
    private static Pattern datePattern = Pattern.compile("^(0[1-9]|[12][0-9]|3[01]).(0[1-9]|1[0-2]).\\d{4}$");
    private static Pattern timePattern = Pattern.compile("^([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]$");
    private static Pattern dateTimePattern = Pattern
            .compile("^\\d{4}.(0[1-9]|1[0-2]).(0[1-9]|[12][0-9]|3[01]) ([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]$");

    /**
     * Cached data for one count of fraction digits: the scale factor, the long bounds that fit
     * after scaling, a zero-padding prefix, and a per-thread fallback DecimalFormat.
     */
    private static class Precision {
        public long maxValue;
        public long minValue;
        public int scale;
        public String pattern;
        public ThreadLocal<DecimalFormat> formatter;

        private Precision(long maxValue, long minValue, int scale, String pattern, ThreadLocal<DecimalFormat> formatter) {
            this.maxValue = maxValue;
            this.minValue = minValue;
            this.scale = scale;
            this.pattern = pattern;
            this.formatter = formatter;
        }
    }

    /**
     * Index is the number of fraction digits, 0 to 6; format rejects any other precision.
     */
    private static final Precision[] precisions = new Precision[7];
    private static final String[] twoDigitStrings = new String[100];

    // расчёт кешированных значений точности для дробей
    static {
        // For i = 2 this gives scale 100, prefix "0.00" and fallback pattern "###.##".
        for (int i = 0; i < precisions.length; i++) {
            String fmt = "0.";
            String intFmt = "###.";
            for (int j = 0; j < i; j++) {
                fmt += "0";
                intFmt += "#";
            }
            final String pattern = intFmt;
            final int scale = (int) Math.pow(10, i);
            // The bounds keep d * scale inside the long range, so the cast in format cannot
            // overflow.
            precisions[i] = new Precision(Long.MAX_VALUE / scale - 1, Long.MIN_VALUE / scale + 1, scale, fmt,
                    new ThreadLocal<DecimalFormat>() {
                        protected DecimalFormat create() {
                            return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                        }

                        protected DecimalFormat initialValue() {
                            return create();
                        };
                    });
        }

        // Fills "00" through "99" so two-digit strings need no formatting at runtime.
        for (int i = 0; i < twoDigitStrings.length; i++) {
            twoDigitStrings[i] = String.format("%02d", i);
        }
    }

    public static boolean isBlank(String s) {
        return (s == null || s.trim().length() == 0);
    }

    /**
     * Formats a double with at most the given number of fraction digits,
     * dropping trailing zeros. Values too large to be scaled into a long are
     * formatted with a cached DecimalFormat instead.
     * 
     * @param d
     *            number being formatted
     * @param prec
     *            precision of number
     * @return formatted number
     */
    public static String format(double d, int prec) {
        // Early return: a zero result would otherwise go through the digit-splitting code below.
        if (d == 0)
            return "0";

        boolean trimZeroes = true;

        if (prec < 0 || prec >= precisions.length)
            throw new RuntimeException("invalid precision: " + prec);

        final Precision precision = precisions[prec];

        // Values too large to scale fall back to the per-thread DecimalFormat, which also drops
        // trailing fraction zeros.
        if (d > precision.maxValue || d < precision.minValue)
            return precision.formatter.get().format(d);

        // Rounds half away from zero: d = -3.25 with prec 1 gives -32.5 - 0.5 = -33.
        long value = (long) (d < 0 ? d * precision.scale - 0.5 : d * precision.scale + 0.5);

        // Very small inputs such as 0.004 with prec 2 round to zero and print as "0" rather than a
        // signed or padded zero.
        if (value == 0)
            return "0";

        String pre;

        String valueString = String.valueOf(value);

        // With at least one integer digit the point goes before the last prec digits: -33 gives
        // "-3" + "." + "3".
        if (value >= precision.scale || value <= -precision.scale) {
            pre = valueString.substring(0, valueString.length() - prec) + "."
                    + valueString.substring(valueString.length() - prec);
        } else {
            // The sign takes one character, so the prefix index is one higher: -5 with prec 2
            // takes "0.0" and gives "-0.05".
            if (value < 0) {
                pre = "-" + precisions[prec - valueString.length() + 1].pattern + valueString.substring(1);
            } else {
                // The padding prefix fills the missing leading zeros: 5 with prec 2 takes "0.0"
                // and gives "0.05".
                pre = precisions[prec - valueString.length()].pattern + valueString;
            }
        }

        // Drops trailing zeros and then a bare point: "0.10" becomes "0.1", and "13." (prec 0)
        // becomes "13". The loop always stops, because a nonzero value has a nonzero digit.
        if (trimZeroes) {
            int pos = pre.length() - 1;
            while (pre.charAt(pos) == '0')
                pos--;
            if (pre.charAt(pos) == '.')
                pos--;
            if (pos != pre.length() - 1)
                pre = pre.substring(0, pos + 1);
        }

        return pre;
    }

    private static final Map<String, String> internedStrings = new ConcurrentHashMap<>();
    private static final Map<Object, Object> internMap = new ConcurrentHashMap<>();

    /**
     * The first object seen for a given equals() value is stored as its own entry and returned.
     * Later calls with an equal object return that stored instance.
     */
    public static Object intern(Object o) {
        if (o == null)
            return null;
        Object obj = internMap.get(o);
        if (obj == null) {
            internMap.put(o, o);
            return o;
        } else {
            return obj;
        }
    }

}
