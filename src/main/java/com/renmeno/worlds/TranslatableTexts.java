/*
 * Looks up UI strings by key, preferring a value held in MainActivity's key-value store and
 * falling back to built-in English defaults. A default is written back to the store the first time
 * it is used. The string keys also serve as store keys, so updateText can replace a default for
 * all later lookups.
 */
package com.renmeno.worlds;

import java.util.HashMap;
import java.util.Map;

public class TranslatableTexts {

    public static final String KEY_NOT_ENOUGH_LETTERS = "string-not-enough-letters";
    public static final String KEY_SEARCH = "string-search";
    public static final String KEY_FRIENDS = "string-friends";
    public static final String KEY_CLUB_LIST = "string-club-list";
    public static final String KEY_UNMANAGED = "string-unmanaged";
    public static final String KEY_SLOW_CONNECTION = "string-slow-connection";
    public static final String KEY_NO_INTERNET_CONNECTION = "string-no-internet-connection";
    public static final String KEY_CANNOT_CONNECT_SM = "string-cannot-connect-sm";
    public static final String KEY_UPGRADES = "string-upgrades";

    /**
     * Filled only by the static block below and read only by getText.
     */
    private static final Map<String, String> textsMap;

    static
    {
        textsMap = new HashMap<String, String>();
        textsMap.put(KEY_NOT_ENOUGH_LETTERS, "Not enough Letters - You must enter at least 3 letters.");
        textsMap.put(KEY_SEARCH, "Search");
        textsMap.put(KEY_FRIENDS, "Friends");
        textsMap.put(KEY_CLUB_LIST, "Club List");
        textsMap.put(KEY_UNMANAGED, "Unmanaged");
        textsMap.put(KEY_SLOW_CONNECTION, "Slow internet connection detected");
        textsMap.put(KEY_NO_INTERNET_CONNECTION, "No Internet Connection");
        textsMap.put(KEY_CANNOT_CONNECT_SM, "Cannot connect to SoccerManager, please try again");
        textsMap.put(KEY_UPGRADES, "Upgrades");
    }


    public static String getText(String key) {
        // A stored value always wins, so later edits to the defaults do not reach users who
        // already have the key stored.
        String ret = MainActivity.mainActivityContext.getKeyValue(key);

        // A key with no stored value and no default returns null.
        if (ret == null && textsMap.containsKey(key)){
            ret = textsMap.get(key);
            // Storing the default means the next lookup is served from the store.
            updateText(key, ret);
        }
        return ret;
    }


    public static void updateText(String key, String value) {
        MainActivity.mainActivityContext.saveKeyValuePair(key, value);
    }
}
