/*
 * Builds the query parameters for each server action as a map from short field names to one-item
 * string lists, and one helper writes a full URL by hand. Every builder puts an "act" entry naming
 * its action. Many send the session token under "t" and the client key under "v". The credential
 * builders instead pass user, book and two credential fields through AppConfig.encryptToBase64.
 * Methods read AppConfig's static fields at call time and keep no state of their own, so they can
 * be called in any order.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ApiUrls {
    /**
     * Five entries, all passed through unencrypted, and no "bazaar" flag even in debug mode.
     * positionMs stays a string, so the caller formats it.
     */
    public static Map createAudioBookInfoParams(String sessionToken, String storeBookId, String chapterTocId, String positionMs) {
        HashMap hashMap = new HashMap();
        // Collections.singletonList gives an immutable one-element list, so a caller can replace
        // an entry in the returned map but cannot append to its list.
        hashMap.put("act", Collections.singletonList("aabb"));
        hashMap.put("t", Collections.singletonList(sessionToken));
        hashMap.put("bi", Collections.singletonList(storeBookId));
        hashMap.put("abtocid", Collections.singletonList(chapterTocId));
        hashMap.put("ms", Collections.singletonList(positionMs));
        return hashMap;
    }

    /**
     * "bazaar" = "1" is added only while AppConfig.debugMode is true, so the map holds four
     * entries normally and five in debug mode.
     */
    public static Map createAmlcParams(String sessionToken, String clientApiKey, String collectionTitle) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("amlc"));
        hashMap.put("t", Collections.singletonList(sessionToken));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("ct", Collections.singletonList(collectionTitle));
        return hashMap;
    }

    public static Map createPurchaseParams(String userEmail, String sessionToken, String userProfileId, String clientApiKey, String storeBookId) {
        HashMap hashMap = new HashMap();
        // No plain "t" entry is sent here. The session token travels only inside p1.
        hashMap.put("act", Collections.singletonList("atl"));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("book", Collections.singletonList(AppConfig.encryptToBase64(storeBookId, AppConfig.getKeyString())));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(userEmail, AppConfig.getKeyString())));
        // userEmail is used twice: encrypted on its own for "user", and as a prefix of the key for p1
        // and p2. For example, user "u" with key string "K" encrypts p1 and p2 under "uK".
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(sessionToken, userEmail + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(userProfileId, userEmail + AppConfig.getKeyString())));
        return hashMap;
    }

    /**
     * Takes no session token and reads nothing from AppConfig, so the four arguments land in the
     * map exactly as given.
     */
    public static Map createCrfduParams(String clientApiKey, String dnParam, String alParam, String p2Param) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("crfdu"));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        hashMap.put("dn", Collections.singletonList(dnParam));
        hashMap.put("al", Collections.singletonList(alParam));
        hashMap.put("p2", Collections.singletonList(p2Param));
        return hashMap;
    }

    /**
     * Three entries, with no client key and no debug flag.
     */
    public static Map createDabbParams(String sessionToken, String audioBookmarkId) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("dabb"));
        hashMap.put("t", Collections.singletonList(sessionToken));
        hashMap.put("abbid", Collections.singletonList(audioBookmarkId));
        return hashMap;
    }

    /**
     * Same fields and encryption as createPurchaseParams under a different action. Only the put
     * order differs, and a HashMap does not keep it.
     */
    public static Map createDbfmlParams(String userEmail, String sessionToken, String userProfileId, String clientApiKey, String storeBookId) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("dbfml"));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(userEmail, AppConfig.getKeyString())));
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(sessionToken, userEmail + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(userProfileId, userEmail + AppConfig.getKeyString())));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        hashMap.put("book", Collections.singletonList(AppConfig.encryptToBase64(storeBookId, AppConfig.getKeyString())));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        return hashMap;
    }

    /**
     * mlcid is the caller's string as given, while createUbmlciParams converts an int for the same
     * key.
     */
    public static Map createDmlcParams(String sessionToken, String clientApiKey, String libraryCollectionId) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("dmlc"));
        hashMap.put("t", Collections.singletonList(sessionToken));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("mlcid", Collections.singletonList(libraryCollectionId));
        return hashMap;
    }

    /**
     * Sends both the collection title and the collection id: four fields besides act, or five in
     * debug mode.
     */
    public static Map createEmlcParams(String sessionToken, String clientApiKey, String collectionTitle, String libraryCollectionId) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("emlc"));
        hashMap.put("t", Collections.singletonList(sessionToken));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("ct", Collections.singletonList(collectionTitle));
        hashMap.put("mlcid", Collections.singletonList(libraryCollectionId));
        return hashMap;
    }

    /**
     * Same t and bi pair as createAudioBookInfoParams, without chapter or position.
     */
    public static Map createGabbParams(String sessionToken, String storeBookId) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("gabb"));
        hashMap.put("t", Collections.singletonList(sessionToken));
        hashMap.put("bi", Collections.singletonList(storeBookId));
        return hashMap;
    }

    /**
     * The createPurchaseParams field set plus mbo.
     */
    public static Map createGbiParams(String userEmail, String sessionToken, String userProfileId, String clientApiKey, String storeBookId, boolean ownedOnly) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("gbi"));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("book", Collections.singletonList(AppConfig.encryptToBase64(storeBookId, AppConfig.getKeyString())));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(userEmail, AppConfig.getKeyString())));
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(sessionToken, userEmail + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(userProfileId, userEmail + AppConfig.getKeyString())));
        // ownedOnly maps to "1" when true and "0" when false.
        hashMap.put("mbo", Collections.singletonList(!ownedOnly ? "0" : "1"));
        return hashMap;
    }

    /**
     * storeBookId is sent as plain decimal text, so 7 becomes "7", and is not passed through
     * encryptToBase64 as "book" is in the credential builders.
     */
    public static Map createGahotbParams(int storeBookId, String sessionToken, String clientApiKey) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("gahotb"));
        hashMap.put("book", Collections.singletonList(String.valueOf(storeBookId)));
        hashMap.put("t", Collections.singletonList(sessionToken));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        return hashMap;
    }

    /**
     * requestTimestamp goes under "al" as decimal text, so 1234 becomes "1234".
     */
    public static Map createGmlmdParams(String sessionToken, String clientApiKey, int requestTimestamp) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("gmlmd"));
        hashMap.put("t", Collections.singletonList(sessionToken));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        hashMap.put("al", Collections.singletonList(String.valueOf(requestTimestamp)));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        return hashMap;
    }

    /**
     * bookIdList goes in as a single value, unsplit.
     */
    public static Map createUblrdParams(String bookIdList, String sessionToken, String clientApiKey) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("ublrd"));
        hashMap.put("bil", Collections.singletonList(bookIdList));
        hashMap.put("t", Collections.singletonList(sessionToken));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        return hashMap;
    }

    /**
     * AppConfig.baseUrl is read on each call, so a changed base shows up in later URLs. A base of
     * "X" gives "X/aj".
     */
    public static String getBaseUrl() {
        return AppConfig.baseUrl + "/aj";
    }

    /**
     * Returns a ready URL string instead of a parameter map, and adds no debug flag.
     */
    public static String buildSahcwsUrl(String sessionToken, String clientApiKey) {
        String baseUrl = getBaseUrl();
        // sessionToken and clientApiKey are appended exactly as passed, so callers must hand over
        // values already fit for a query string. For example, "a" and "b" give baseUrl +
        // "/aj?act=sahcws&t=a&v=b".
        return baseUrl + "?act=sahcws&t=" + sessionToken + "&v=" + clientApiKey;
    }

    /**
     * The smallest t and v request, plus the debug flag.
     */
    public static Map createGmlcParams(String sessionToken, String clientApiKey) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("gmlc"));
        hashMap.put("t", Collections.singletonList(sessionToken));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        return hashMap;
    }

    /**
     * The createPurchaseParams field set plus discountCouponCode.
     */
    public static Map createPwcaatlParams(String userEmail, String sessionToken, String userProfileId, String clientApiKey, String storeBookId, String couponCode) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("pwcaatl"));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("book", Collections.singletonList(AppConfig.encryptToBase64(storeBookId, AppConfig.getKeyString())));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(userEmail, AppConfig.getKeyString())));
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(sessionToken, userEmail + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(userProfileId, userEmail + AppConfig.getKeyString())));
        // couponCode is sent as given, without the encryption applied to the credential fields.
        hashMap.put("discountCouponCode", Collections.singletonList(couponCode));
        return hashMap;
    }

    /**
     * Same fields and encryption as createDbfmlParams under a different action.
     */
    public static Map createSbairParams(String userEmail, String sessionToken, String userProfileId, String clientApiKey, String storeBookId) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("sbair"));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(userEmail, AppConfig.getKeyString())));
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(sessionToken, userEmail + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(userProfileId, userEmail + AppConfig.getKeyString())));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        hashMap.put("book", Collections.singletonList(AppConfig.encryptToBase64(storeBookId, AppConfig.getKeyString())));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        return hashMap;
    }

    /**
     * pushToken goes under fcmrt as passed, next to the usual t and v, with no debug flag.
     */
    public static Map createSfrtParams(String pushToken, String sessionToken, String clientApiKey) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("sfrt"));
        hashMap.put("fcmrt", Collections.singletonList(pushToken));
        hashMap.put("t", Collections.singletonList(sessionToken));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        return hashMap;
    }

    /**
     * Uses the credential layout of the other builders, but the fields shift. p1 carries the
     * password and p2 the session token, both keyed with username plus the key string. There is no
     * book field.
     */
    public static Map createLogoutParams(String username, String password, String sessionToken, String clientApiKey) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("logout"));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(username, AppConfig.getKeyString())));
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(password, username + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(sessionToken, username + AppConfig.getKeyString())));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        return hashMap;
    }

    /**
     * The argument order is the reverse of the put order: storeBookId fills "book" and
     * libraryCollectionId fills "mlcid".
     */
    public static Map createUbmlciParams(String sessionToken, String clientApiKey, int storeBookId, int libraryCollectionId) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("ubmlci"));
        hashMap.put("t", Collections.singletonList(sessionToken));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        // Both ints become decimal strings. For example, storeBookId 12 and libraryCollectionId 3
        // give book "12" and mlcid "3".
        hashMap.put("mlcid", Collections.singletonList(String.valueOf(libraryCollectionId)));
        hashMap.put("book", Collections.singletonList(String.valueOf(storeBookId)));
        return hashMap;
    }

    /**
     * Same credential fields as createSbairParams minus book, plus an optional oblrd.
     */
    public static Map createBooksParams(String userEmail, String sessionToken, String userProfileId, String clientApiKey, int lastReadBefore) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("books"));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(userEmail, AppConfig.getKeyString())));
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(sessionToken, userEmail + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(userProfileId, userEmail + AppConfig.getKeyString())));
        hashMap.put("v", Collections.singletonList(clientApiKey));
        // Zero or a negative value leaves oblrd out entirely. A value of 5 adds oblrd "5".
        if (lastReadBefore > 0) {
            hashMap.put("oblrd", Collections.singletonList(String.valueOf(lastReadBefore)));
        }
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        return hashMap;
    }
}
