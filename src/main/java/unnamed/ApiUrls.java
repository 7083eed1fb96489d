package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ApiUrls {
    /**
     * Each builder returns a raw Map from parameter name to a one-element immutable list. HashMap
     * iteration order ignores insertion order, so the order of the put calls never changes the
     * output.
     */
    public static Map createAudioBookInfoParams(String str, String str2, String str3, String str4) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("aabb"));
        hashMap.put("t", Collections.singletonList(str));
        hashMap.put("bi", Collections.singletonList(str2));
        hashMap.put("abtocid", Collections.singletonList(str3));
        hashMap.put("ms", Collections.singletonList(str4));
        return hashMap;
    }

    public static Map createAmlcParams(String str, String str2, String str3) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("amlc"));
        hashMap.put("t", Collections.singletonList(str));
        hashMap.put("v", Collections.singletonList(str2));
        // The "bazaar" entry is added only while AppConfig.debugMode is set. Otherwise the key is
        // absent rather than set to another value.
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("ct", Collections.singletonList(str3));
        return hashMap;
    }

    public static Map createPurchaseParams(String str, String str2, String str3, String str4, String str5) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("atl"));
        hashMap.put("v", Collections.singletonList(str4));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("book", Collections.singletonList(AppConfig.encryptToBase64(str5, AppConfig.getKeyString())));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(str, AppConfig.getKeyString())));
        // str is used twice: decrypted on its own for "user", and as a prefix of the key for p1
        // and p2. For example, user "u" with key string "K" decrypts p1 and p2 under "uK".
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(str2, str + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(str3, str + AppConfig.getKeyString())));
        return hashMap;
    }

    public static Map createCrfduParams(String str, String str2, String str3, String str4) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("crfdu"));
        hashMap.put("v", Collections.singletonList(str));
        hashMap.put("dn", Collections.singletonList(str2));
        hashMap.put("al", Collections.singletonList(str3));
        hashMap.put("p2", Collections.singletonList(str4));
        return hashMap;
    }

    public static Map createDabbParams(String str, String str2) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("dabb"));
        hashMap.put("t", Collections.singletonList(str));
        hashMap.put("abbid", Collections.singletonList(str2));
        return hashMap;
    }

    public static Map createDbfmlParams(String str, String str2, String str3, String str4, String str5) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("dbfml"));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(str, AppConfig.getKeyString())));
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(str2, str + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(str3, str + AppConfig.getKeyString())));
        hashMap.put("v", Collections.singletonList(str4));
        hashMap.put("book", Collections.singletonList(AppConfig.encryptToBase64(str5, AppConfig.getKeyString())));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        return hashMap;
    }

    public static Map createDmlcParams(String str, String str2, String str3) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("dmlc"));
        hashMap.put("t", Collections.singletonList(str));
        hashMap.put("v", Collections.singletonList(str2));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("mlcid", Collections.singletonList(str3));
        return hashMap;
    }

    public static Map createEmlcParams(String str, String str2, String str3, String str4) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("emlc"));
        hashMap.put("t", Collections.singletonList(str));
        hashMap.put("v", Collections.singletonList(str2));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("ct", Collections.singletonList(str3));
        hashMap.put("mlcid", Collections.singletonList(str4));
        return hashMap;
    }

    public static Map createGabbParams(String str, String str2) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("gabb"));
        hashMap.put("t", Collections.singletonList(str));
        hashMap.put("bi", Collections.singletonList(str2));
        return hashMap;
    }

    public static Map createGbiParams(String str, String str2, String str3, String str4, String str5, boolean z) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("gbi"));
        hashMap.put("v", Collections.singletonList(str4));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("book", Collections.singletonList(AppConfig.encryptToBase64(str5, AppConfig.getKeyString())));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(str, AppConfig.getKeyString())));
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(str2, str + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(str3, str + AppConfig.getKeyString())));
        // z maps to "1" when true and "0" when false.
        hashMap.put("mbo", Collections.singletonList(!z ? "0" : "1"));
        return hashMap;
    }

    public static Map createGahotbParams(int i, String str, String str2) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("gahotb"));
        // The int is sent as its decimal text, so 42 becomes "42".
        hashMap.put("book", Collections.singletonList(String.valueOf(i)));
        hashMap.put("t", Collections.singletonList(str));
        hashMap.put("v", Collections.singletonList(str2));
        return hashMap;
    }

    public static Map createGmlmdParams(String str, String str2, int i) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("gmlmd"));
        hashMap.put("t", Collections.singletonList(str));
        hashMap.put("v", Collections.singletonList(str2));
        hashMap.put("al", Collections.singletonList(String.valueOf(i)));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        return hashMap;
    }

    public static Map createUblrdParams(String str, String str2, String str3) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("ublrd"));
        hashMap.put("bil", Collections.singletonList(str));
        hashMap.put("t", Collections.singletonList(str2));
        hashMap.put("v", Collections.singletonList(str3));
        return hashMap;
    }

    public static String getBaseUrl() {
        return AppConfig.baseUrl + "/aj";
    }

    public static String buildSahcwsUrl(String str, String str2) {
        String baseUrl = getBaseUrl();
        // str and str2 are appended exactly as passed, so callers must hand over values already
        // fit for a query string. For example, "a" and "b" give baseUrl +
        // "/aj?act=sahcws&t=a&v=b".
        return baseUrl + "?act=sahcws&t=" + str + "&v=" + str2;
    }

    public static Map createGmlcParams(String str, String str2) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("gmlc"));
        hashMap.put("t", Collections.singletonList(str));
        hashMap.put("v", Collections.singletonList(str2));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        return hashMap;
    }

    public static Map createPwcaatlParams(String str, String str2, String str3, String str4, String str5, String str6) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("pwcaatl"));
        hashMap.put("v", Collections.singletonList(str4));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("book", Collections.singletonList(AppConfig.encryptToBase64(str5, AppConfig.getKeyString())));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(str, AppConfig.getKeyString())));
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(str2, str + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(str3, str + AppConfig.getKeyString())));
        // str6 is sent as given, without the decryption applied to the credential fields.
        hashMap.put("discountCouponCode", Collections.singletonList(str6));
        return hashMap;
    }

    public static Map createSbairParams(String str, String str2, String str3, String str4, String str5) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("sbair"));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(str, AppConfig.getKeyString())));
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(str2, str + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(str3, str + AppConfig.getKeyString())));
        hashMap.put("v", Collections.singletonList(str4));
        hashMap.put("book", Collections.singletonList(AppConfig.encryptToBase64(str5, AppConfig.getKeyString())));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        return hashMap;
    }

    public static Map createSfrtParams(String str, String str2, String str3) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("sfrt"));
        hashMap.put("fcmrt", Collections.singletonList(str));
        hashMap.put("t", Collections.singletonList(str2));
        hashMap.put("v", Collections.singletonList(str3));
        return hashMap;
    }

    public static Map createLogoutParams(String str, String str2, String str3, String str4) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("logout"));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(str, AppConfig.getKeyString())));
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(str2, str + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(str3, str + AppConfig.getKeyString())));
        hashMap.put("v", Collections.singletonList(str4));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        return hashMap;
    }

    /**
     * The argument order is the reverse of the put order: i fills "book" and i2 fills "mlcid".
     */
    public static Map createUbmlciParams(String str, String str2, int i, int i2) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("ubmlci"));
        hashMap.put("t", Collections.singletonList(str));
        hashMap.put("v", Collections.singletonList(str2));
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        hashMap.put("mlcid", Collections.singletonList(String.valueOf(i2)));
        hashMap.put("book", Collections.singletonList(String.valueOf(i)));
        return hashMap;
    }

    public static Map createBooksParams(String str, String str2, String str3, String str4, int i) {
        HashMap hashMap = new HashMap();
        hashMap.put("act", Collections.singletonList("books"));
        hashMap.put("user", Collections.singletonList(AppConfig.encryptToBase64(str, AppConfig.getKeyString())));
        hashMap.put("p1", Collections.singletonList(AppConfig.encryptToBase64(str2, str + AppConfig.getKeyString())));
        hashMap.put("p2", Collections.singletonList(AppConfig.encryptToBase64(str3, str + AppConfig.getKeyString())));
        hashMap.put("v", Collections.singletonList(str4));
        // Zero or a negative count leaves "oblrd" out entirely.
        if (i > 0) {
            hashMap.put("oblrd", Collections.singletonList(String.valueOf(i)));
        }
        if (AppConfig.debugMode) {
            hashMap.put("bazaar", Collections.singletonList("1"));
        }
        return hashMap;
    }
}
