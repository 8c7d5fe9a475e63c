/*
 * Translates short group identifiers such as "mod14" into group keyword strings through two public
 * static methods. Both methods hold the same case-by-case table, so either returns the same string
 * for the same input. Matching is exact and case-sensitive, and any unmatched input falls through
 * to the default value. Nothing is cached or shared between calls.
 */
package com.eltator.sase.utils;

/**
 * Provides mappings from IKE DH group identifiers (e.g., "mod1", "mod2") to DH group keyword names.
 * Unknown identifiers map to "modp1024".
 * <p>
 * Example:
 * String name = IkeDhGroupNames.getGroupName("mod2");
 * Output: "modp1024"
 * </p>
 */
public class IkeDhGroupNames {
    /**
     * Returns the keyword for an exact identifier match, for example "mod14" gives "modp2048" and
     * "mod31" gives "curve25519"; a null argument throws NullPointerException because Java's
     * switch on a String dereferences it.
     */
    public static String getGroupName(String group) {
        // Only the listed identifiers are matched; gaps such as "mod3" or "mod13" have no case and
        // reach the default.
        switch (group) {
            case "mod1":
                return "modp768";
            case "mod2":
                return "modp1024";
            case "mod5":
                return "modp1536";
            case "mod14":
                return "modp2048";
            case "mod15":
                return "modp3072";
            case "mod16":
                return "modp4096";
            case "mod17":
                return "modp6144";
            case "mod18":
                return "modp8192";
            case "mod19":
                return "ecp256";
            case "mod20":
                return "ecp384";
            case "mod21":
                return "ecp521";
            case "mod22":
                return "modp1024s160";
            case "mod23":
                return "modp2048s224";
            case "mod24":
                return "modp2048s256";
            case "mod25":
                return "ecp192";
            case "mod26":
                return "ecp224";
            case "mod27":
                return "ecp224bp";
            case "mod28":
                return "ecp256bp";
            case "mod29":
                return "ecp384bp";
            case "mod30":
                return "ecp512bp";
            case "mod31":
                return "curve25519";
            case "mod32":
                return "curve448";
            // Unknown, mistyped or differently cased input such as "MOD14" returns the same value
            // as "mod2", so callers cannot tell a miss from a real "mod2" by the result alone.
            default:
                return "modp1024";
        }
    }

    /**
     * Gives exactly the same results as getGroupName for every input, including the default for
     * unknown identifiers and the exception on null.
     */
    public static String getGroupNameFallback(String group) {
        switch (group) {
            case "mod1":
                return "modp768";
            case "mod2":
                return "modp1024";
            case "mod5":
                return "modp1536";
            case "mod14":
                return "modp2048";
            case "mod15":
                return "modp3072";
            case "mod16":
                return "modp4096";
            case "mod17":
                return "modp6144";
            case "mod18":
                return "modp8192";
            case "mod19":
                return "ecp256";
            case "mod20":
                return "ecp384";
            case "mod21":
                return "ecp521";
            case "mod22":
                return "modp1024s160";
            case "mod23":
                return "modp2048s224";
            case "mod24":
                return "modp2048s256";
            case "mod25":
                return "ecp192";
            case "mod26":
                return "ecp224";
            case "mod27":
                return "ecp224bp";
            case "mod28":
                return "ecp256bp";
            case "mod29":
                return "ecp384bp";
            case "mod30":
                return "ecp512bp";
            case "mod31":
                return "curve25519";
            case "mod32":
                return "curve448";
            // Any change to this table must be matched in getGroupName if the two are meant to
            // stay in step.
            default:
                return "modp1024";
        }
    }
}
