/*
 * Turns numeric forecast codes into Android string resource ids, so callers can show localized
 * text. Weather symbol codes 1 to 35 and 101 to 135 each get their own description string, and day
 * indexes 0 to 6 each get a weekday name. Both lookups fall back to a fixed resource for any other
 * number instead of failing, so only the String entry point can throw. The public String method
 * parses its input and passes the number to the package-private int lookup, which does the actual
 * mapping.
 */
package ch.welritra.meteoschweiz.parser;

import ch.welritra.meteoschweiz.R;

/**
 * Has only static methods and keeps no fields, so nothing needs to be created or set up before a
 * lookup.
 */
public class MeteoLang {
    /**
     * Integer.parseInt throws NumberFormatException for null, empty, blank-padded or non-decimal
     * text such as " 12" or "12a", and that exception reaches the caller unchanged. A leading sign
     * is accepted, so "+3" maps like 3, and "-3" parses and then falls through to the default
     * resource.
     */
    public static int getWeatherSymbolDescriptionId(String weatherSymbolDescription) {
        return getWeatherSymbolDescriptionId(Integer.parseInt(weatherSymbolDescription));
    }

    /**
     * Package-private, so code in this package can skip the parse step when it already holds the
     * number. Each recognized code maps to the resource whose suffix is the same number, e.g. 27
     * gives m_l_weather_symbol_description_27, so adding a code means adding both a case and a
     * matching string resource.
     */
    static int getWeatherSymbolDescriptionId(int weatherSymbolDescription) {
        int stringId;
        // Codes are matched one by one with no ranges, so the gap from 36 to 100, as well as 0 and
        // all negatives, has no case and takes the default branch.
        switch (weatherSymbolDescription) {
            case 1:
                stringId = R.string.m_l_weather_symbol_description_1;
                break;
            case 2:
                stringId = R.string.m_l_weather_symbol_description_2;
                break;
            case 3:
                stringId = R.string.m_l_weather_symbol_description_3;
                break;
            case 4:
                stringId = R.string.m_l_weather_symbol_description_4;
                break;
            case 5:
                stringId = R.string.m_l_weather_symbol_description_5;
                break;
            case 6:
                stringId = R.string.m_l_weather_symbol_description_6;
                break;
            case 7:
                stringId = R.string.m_l_weather_symbol_description_7;
                break;
            case 8:
                stringId = R.string.m_l_weather_symbol_description_8;
                break;
            case 9:
                stringId = R.string.m_l_weather_symbol_description_9;
                break;
            case 10:
                stringId = R.string.m_l_weather_symbol_description_10;
                break;
            case 11:
                stringId = R.string.m_l_weather_symbol_description_11;
                break;
            case 12:
                stringId = R.string.m_l_weather_symbol_description_12;
                break;
            case 13:
                stringId = R.string.m_l_weather_symbol_description_13;
                break;
            case 14:
                stringId = R.string.m_l_weather_symbol_description_14;
                break;
            case 15:
                stringId = R.string.m_l_weather_symbol_description_15;
                break;
            case 16:
                stringId = R.string.m_l_weather_symbol_description_16;
                break;
            case 17:
                stringId = R.string.m_l_weather_symbol_description_17;
                break;
            case 18:
                stringId = R.string.m_l_weather_symbol_description_18;
                break;
            case 19:
                stringId = R.string.m_l_weather_symbol_description_19;
                break;
            case 20:
                stringId = R.string.m_l_weather_symbol_description_20;
                break;
            case 21:
                stringId = R.string.m_l_weather_symbol_description_21;
                break;
            case 22:
                stringId = R.string.m_l_weather_symbol_description_22;
                break;
            case 23:
                stringId = R.string.m_l_weather_symbol_description_23;
                break;
            case 24:
                stringId = R.string.m_l_weather_symbol_description_24;
                break;
            case 25:
                stringId = R.string.m_l_weather_symbol_description_25;
                break;
            case 26:
                stringId = R.string.m_l_weather_symbol_description_26;
                break;
            case 27:
                stringId = R.string.m_l_weather_symbol_description_27;
                break;
            case 28:
                stringId = R.string.m_l_weather_symbol_description_28;
                break;
            case 29:
                stringId = R.string.m_l_weather_symbol_description_29;
                break;
            case 30:
                stringId = R.string.m_l_weather_symbol_description_30;
                break;
            case 31:
                stringId = R.string.m_l_weather_symbol_description_31;
                break;
            case 32:
                stringId = R.string.m_l_weather_symbol_description_32;
                break;
            case 33:
                stringId = R.string.m_l_weather_symbol_description_33;
                break;
            case 34:
                stringId = R.string.m_l_weather_symbol_description_34;
                break;
            case 35:
                stringId = R.string.m_l_weather_symbol_description_35;
                break;
            // Second block of codes, 101 to 135, again mapped by equal suffix, e.g. 101 gives
            // m_l_weather_symbol_description_101. It is listed separately from 1 to 35, so 101 is
            // not computed as 1 plus an offset and each resource must exist on its own.
            case 101:
                stringId = R.string.m_l_weather_symbol_description_101;
                break;
            case 102:
                stringId = R.string.m_l_weather_symbol_description_102;
                break;
            case 103:
                stringId = R.string.m_l_weather_symbol_description_103;
                break;
            case 104:
                stringId = R.string.m_l_weather_symbol_description_104;
                break;
            case 105:
                stringId = R.string.m_l_weather_symbol_description_105;
                break;
            case 106:
                stringId = R.string.m_l_weather_symbol_description_106;
                break;
            case 107:
                stringId = R.string.m_l_weather_symbol_description_107;
                break;
            case 108:
                stringId = R.string.m_l_weather_symbol_description_108;
                break;
            case 109:
                stringId = R.string.m_l_weather_symbol_description_109;
                break;
            case 110:
                stringId = R.string.m_l_weather_symbol_description_110;
                break;
            case 111:
                stringId = R.string.m_l_weather_symbol_description_111;
                break;
            case 112:
                stringId = R.string.m_l_weather_symbol_description_112;
                break;
            case 113:
                stringId = R.string.m_l_weather_symbol_description_113;
                break;
            case 114:
                stringId = R.string.m_l_weather_symbol_description_114;
                break;
            case 115:
                stringId = R.string.m_l_weather_symbol_description_115;
                break;
            case 116:
                stringId = R.string.m_l_weather_symbol_description_116;
                break;
            case 117:
                stringId = R.string.m_l_weather_symbol_description_117;
                break;
            case 118:
                stringId = R.string.m_l_weather_symbol_description_118;
                break;
            case 119:
                stringId = R.string.m_l_weather_symbol_description_119;
                break;
            case 120:
                stringId = R.string.m_l_weather_symbol_description_120;
                break;
            case 121:
                stringId = R.string.m_l_weather_symbol_description_121;
                break;
            case 122:
                stringId = R.string.m_l_weather_symbol_description_122;
                break;
            case 123:
                stringId = R.string.m_l_weather_symbol_description_123;
                break;
            case 124:
                stringId = R.string.m_l_weather_symbol_description_124;
                break;
            case 125:
                stringId = R.string.m_l_weather_symbol_description_125;
                break;
            case 126:
                stringId = R.string.m_l_weather_symbol_description_126;
                break;
            case 127:
                stringId = R.string.m_l_weather_symbol_description_127;
                break;
            case 128:
                stringId = R.string.m_l_weather_symbol_description_128;
                break;
            case 129:
                stringId = R.string.m_l_weather_symbol_description_129;
                break;
            case 130:
                stringId = R.string.m_l_weather_symbol_description_130;
                break;
            case 131:
                stringId = R.string.m_l_weather_symbol_description_131;
                break;
            case 132:
                stringId = R.string.m_l_weather_symbol_description_132;
                break;
            case 133:
                stringId = R.string.m_l_weather_symbol_description_133;
                break;
            case 134:
                stringId = R.string.m_l_weather_symbol_description_134;
                break;
            case 135:
                stringId = R.string.m_l_weather_symbol_description_135;
                break;
            // Any unlisted code, e.g. 0, 36, 100 or 136, returns the same resource as code 1. The
            // caller therefore always gets a usable id, but cannot tell an unknown code from code
            // 1 by the result alone.
            default:
                stringId = R.string.m_l_weather_symbol_description_1;
                break;
        }
        // Every branch, including default, assigns stringId, so the result is never left unset.
        return stringId;
    }

    /**
     * Maps a day index 0 to 6 to the weekday resource with the same suffix, e.g. 3 gives
     * m_l_weekdays_3. There is no modulo step, so 7 and 8 both return m_l_weekdays_0 rather than
     * the 0 and 1 that a wrap-around would give; callers must bring the index into 0 to 6
     * themselves.
     */
    static int getDayOfWeekId(int dayOfWeek) {
        int stringId;
        switch (dayOfWeek) {
            case 0:
                stringId = R.string.m_l_weekdays_0;
                break;
            case 1:
                stringId = R.string.m_l_weekdays_1;
                break;
            case 2:
                stringId = R.string.m_l_weekdays_2;
                break;
            case 3:
                stringId = R.string.m_l_weekdays_3;
                break;
            case 4:
                stringId = R.string.m_l_weekdays_4;
                break;
            case 5:
                stringId = R.string.m_l_weekdays_5;
                break;
            case 6:
                stringId = R.string.m_l_weekdays_6;
                break;
            // Out-of-range input, including negatives such as -1, returns the index-0 name rather
            // than throwing, so a wrong index shows up only as a wrong day.
            default:
                stringId = R.string.m_l_weekdays_0;
                break;
        }
        return stringId;
    }
}
