package ch.welritra.meteoschweiz.cache;

/**
 * Keeps strings and ints under a key for a limited time; a value whose time has passed reads as
 * absent.
 */
public interface ExpirableCache {

    void setPreferenceString(String key, String data);

    /**
     * @return the value, or null when it is absent or has expired
     */
    String getPreferenceString(String key);

    void setPreferenceInt(String key, int data);

    /**
     * @return the value, or defValue when it is absent or has expired
     */
    int getPreferenceInt(String key, int defValue);

    void removePreference(String key);
}
