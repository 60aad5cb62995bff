/*
 * Lists the supported interface languages and gives each a locale code string. fromCode turns a
 * stored code back into a constant, and getCode gives the string for a constant, so the two
 * round-trip for every listed language.
 */
package org.calbetec.bubblelevelpro;

public enum ELanguage {

    DEFAULT,
    DE,
    EN,
    ES,
    FA,
    FR,
    IT,
    PL,
    PT,
    RU,
    AR,
    KO,
    JA,
    ZH,
    ZH_CN,
    SV,
    NL;

    /**
     * Matching ignores case, so "EN" and "en" both give EN. A null or unknown code matches
     * nothing, because equalsIgnoreCase returns false for null, and the result stays DEFAULT.
     */
    public static ELanguage fromCode(String code){
        ELanguage language = ELanguage.DEFAULT;
        for (ELanguage type :
                ELanguage.values()) {
            if (type.getCode().equalsIgnoreCase(code)){
                language = type;
                break;
            }
        }
        return language;
    }

    public String getCode() {
        String code;
        switch (this) {
            case DE:
                code = "de";
                break;
            case EN:
                code = "en";
                break;
            case ES:
                code = "es";
                break;
            case FA:
                code = "fa";
                break;
            case FR:
                code = "fr";
                break;
            case IT:
                code = "it";
                break;
            case PL:
                code = "pl";
                break;
            case PT:
                code = "pt";
                break;
            case RU:
                code = "ru";
                break;
            case AR:
                code = "ar";
                break;
            case KO:
                code = "ko";
                break;
            case JA:
                code = "ja";
                break;
            case ZH:
                code = "zh";
                break;
            case ZH_CN:
                // The underscore and upper-case region are kept, so fromCode still finds ZH_CN for
                // "zh_cn" while plain "zh" stays ZH.
                code = "zh_CN";
                break;
            case SV:
                code = "sv";
                break;
            case NL:
                code = "nl";
                break;
            // Only DEFAULT reaches this branch; "default" is the same literal MainApplication
            // tests to fall back to the system language.
            default:
                code = "default";
                break;
        }
        return code;
    }

}
