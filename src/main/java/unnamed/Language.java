/*
 * Describes a UI language by code, English and native names, numeric id, sort index, locale and
 * two language tags, and builds a fixed set of them once in the static initializer. Plain
 * languages come from create, which derives a lowercase base tag from the code, while the Chinese
 * variants are built directly with script locales. normalizeLocale maps device locale strings onto
 * the codes of those Chinese variants and passes every other locale through.
 */
package unnamed;

public final class Language {

    public static final Language CZECH;
    public static final Language DANISH;
    public static final Language GERMAN;
    public static final Language ENGLISH;
    public static final Language SPANISH;
    public static final Language FINNISH;
    public static final Language FRENCH;
    public static final Language ITALIAN;
    public static final Language HUNGARIAN;
    public static final Language DUTCH;
    public static final Language NORWEGIAN;
    public static final Language POLISH;
    public static final Language PORTUGUESE;
    public static final Language RUSSIAN;
    public static final Language SLOVENIAN;
    public static final Language SWEDISH;
    public static final Language ZH_YUE_HANS;
    public static final Language ZH_YUE_HANT;
    public static final Language ZH_CMN_HANS;
    public static final Language ZH_CMN_HANT;
    
    public static final Language create(final String code, final String englishName,
        final String nativeName, int id, int sortOrder) {
        // The base tag is the lowercased code up to the first underscore, e.g. "EN" gives "en" and
        // "PT_BR" gives "pt"; it fills both the language and baseLanguage fields, and the code
        // doubles as the locale.
        String baseLanguage = code.toLowerCase();
        int i = baseLanguage.indexOf("_");
        if (i != -1) {
            baseLanguage = baseLanguage.substring(0, i);
        }
        return new Language(code, englishName, nativeName, id, sortOrder, code, baseLanguage, baseLanguage);
    }
    
    static {
        CZECH      = create("CS", "czech",   "\u010Ce\u0161tina", 75,13);
        DANISH     = create("DA", "danish",  "Dansk",3,3);
        GERMAN     = create("DE", "german",  "Deutsch",2,2);
        create("EL", "greek", "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac", 77, 26);
        ENGLISH    = create("EN", "english", "English",0,0);
        SPANISH    = create("ES", "spanish", "Espa\u00f1ol",65,6);
        FINNISH    = create("FI", "finnish", "Suomi",4,9);
        FRENCH      = create("FR", "french",  "Fran\u00E7ais",64,7);
        ITALIAN    = create("IT", "italian", "Italiano",67,4);
        HUNGARIAN  = create("HU", "hungarian", "Magyar", 74, 25);
        DUTCH      = create("NL", "dutch",   "Nederlands",7,5);
        NORWEGIAN  = create("NO", "norwegian", "Norsk",5,10);
        POLISH     = create("PL", "polish",  "Polski", 76, 27);
        PORTUGUESE = create("PT", "portuguese", "Portugu\u00eas",70,11);
        RUSSIAN    = create("RU","russian", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", 81, 29);
        SLOVENIAN   = create("SL", "slovenian", "Sloven\u0161\u00e8ina", 86, 23);
        SWEDISH    = create("SV", "swedish", "Svenska",1,1);
        create("TR", "turkish", "T\u00fcrk", 82, 33);
        create("US", "eng_usa", "English (US)", 60, 12);
        // For these the code carries the script, the locale is the generic "zh-Hans" or "zh-Hant",
        // baseLanguage is "yue" or "cmn", and language is "en".
        ZH_YUE_HANS = new Language("zh-yue-Hans", "chi", "zh-yue-Hans", 0, 35, "zh-Hans", "yue", "en");
        ZH_YUE_HANT = new Language("zh-yue-Hant", "chi", "zh-yue-Hant", 0, 35, "zh-Hant", "yue", "en");
        ZH_CMN_HANS = new Language("zh-cmn-Hans", "chi", "zh-cmn-Hans", 0, 35, "zh-Hans", "cmn", "en");
        ZH_CMN_HANT = new Language("zh-cmn-Hant", "chi", "zh-cmn-Hant", 0, 35, "zh-Hant", "cmn", "en");
    }

    public Language(final String code, final String englishName, final String nativeName,
      final int id, final int sortOrder, final String locale, final String language, final String baseLanguage) {
        this.code = code;
        this.englishName = englishName;
        this.nativeName = nativeName;
        this.id = id;
        // The parameter named language is stored in baseLanguage and the parameter named
        // baseLanguage in language; the copy constructor and variant pass baseLanguage then
        // language in that order, so each value keeps its field.
        this.baseLanguage = language;
        this.sortIndex = sortOrder;
        this.locale = locale;
        this.language = baseLanguage;
    }
    
    public Language(final Language language, final String locale) {
        // Keeps the names, id, sort index and both tags of the given language; the locale string
        // becomes both the new code and the new locale.
        this(locale, language.englishName, language.nativeName, language.id, language.sortIndex, locale, language.baseLanguage, language.language);
    }
    
    // Appends the suffix to both the code and the locale of the given language
    public static final Language variant(final Language language, final String suffix) {
        // E.g. code "DE" and locale "DE" with suffix "_AT" give "DE_AT" for both; every other
        // field is copied.
        return new Language(language.code + suffix, language.englishName, language.nativeName,
            language.id, language.sortIndex, language.locale + suffix, language.baseLanguage, language.language);
    }
    
    public static final String normalizeLocale(final String locale) {
        if (locale == null) {
            return null;
        }
        // Only an underscore in the third position becomes a hyphen, and only on a lowercased
        // copy, so "ZH_TW" is tested as "zh-tw".
        final StringBuffer sb = new StringBuffer(locale.toLowerCase());
        if (sb.length() >= 3 && sb.charAt(2) == '_') {
          sb.setCharAt(2, '-');
        }
        final String temp = sb.toString();
        if (!temp.startsWith("zh-")) {
          // Anything not starting with "zh-" comes back exactly as given, case and underscore
          // untouched, e.g. "en_US" stays "en_US" and a bare "zh" is returned as is.
          return locale;
        }
        if (temp.startsWith("zh-hk")) {
          return "zh-yue-Hant";
        }
        if (temp.startsWith("zh-tw")) {
          return "zh-cmn-Hant";
        }
        // Any other Chinese locale, e.g. "zh_CN", falls back to "zh-cmn-Hans"; the three results
        // equal the codes of ZH_YUE_HANT, ZH_CMN_HANT and ZH_CMN_HANS.
        return "zh-cmn-Hans";
    }
    
    public final String code;
    public final String language;
    public final String englishName;
    public final String nativeName;
    public final String baseLanguage;
    public final String locale;
    public final int id;
    public final int sortIndex;
}
