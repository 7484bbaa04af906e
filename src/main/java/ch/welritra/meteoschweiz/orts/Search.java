package ch.welritra.meteoschweiz.orts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds places in {@link Data#PLZ_TO_NAME}, which is indexed by the four digits of the postal code.
 * An entry may hold several names split by ';': the first is the place's name, and each is found.
 */
public class Search {

    /**
     * Every place in postal code order, with all its names.
     */
    private static Map<Ort, String[]> index;

    /**
     * Builds the name index on the caller's thread, once.
     */
    public static synchronized void initialize() {
        if (index != null) {
            return;
        }
        Map<Ort, String[]> orts = new LinkedHashMap<Ort, String[]>();
        for (int plz = 1000; plz <= 9999; plz++) {
            String entry = entry(plz);
            if (entry != null) {
                String[] names = entry.split(";");
                orts.put(new Ort(plz, names[0]), names);
            }
        }
        index = orts;
    }

    private static String entry(int plz) {
        Object level = Data.PLZ_TO_NAME;
        for (int divisor = 1000; divisor > 0 && level != null; divisor /= 10) {
            Object[] array = (Object[]) level;
            int digit = plz / divisor % 10;
            level = digit < array.length ? array[digit] : null;
        }
        return (String) level;
    }

    /**
     * @return the place, or null for a postal code outside the table or with no entry
     */
    public static Ort byPlz(int plz) {
        if (plz < 1000 || plz > 9999) {
            return null;
        }
        String entry = entry(plz);
        return entry == null ? null : new Ort(plz, entry.split(";")[0]);
    }

    /**
     * Digits are a postal code. Other text gives the place with a name equal to it ignoring case,
     * else the first place with a name starting with it.
     *
     * @return the place, or null for null or blank text and when none matches
     */
    public static Ort byText(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        text = text.trim();
        if (isDigits(text)) {
            return text.length() <= 4 ? byPlz(Integer.parseInt(text)) : null;
        }
        List<Ort> matches = startingWith(text);
        for (Ort ort : matches) {
            for (String name : index.get(ort)) {
                if (name.equalsIgnoreCase(text)) {
                    return ort;
                }
            }
        }
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * The places that match typed text, in postal code order: digits match the postal codes that
     * start with them; other text matches the places with a name starting with it, ignoring case.
     */
    public static List<Ort> startingWith(String text) {
        initialize();
        text = text.trim();
        boolean digits = isDigits(text);
        List<Ort> matches = new ArrayList<Ort>();
        for (Map.Entry<Ort, String[]> entry : index.entrySet()) {
            if (digits) {
                if (String.valueOf(entry.getKey().getPlz()).startsWith(text)) {
                    matches.add(entry.getKey());
                }
            } else {
                for (String name : entry.getValue()) {
                    if (name.regionMatches(true, 0, text, 0, text.length())) {
                        matches.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        return matches;
    }

    private static boolean isDigits(String text) {
        return text.matches("\\d+");
    }
}
