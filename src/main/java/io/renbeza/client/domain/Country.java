package io.renbeza.client.domain;

import java.util.Locale;

/**
 * A country by its ISO 3166 codes (the numeric one where known) and the language of the locale it
 * was taken from.
 */
public final class Country {

    private final String alpha2;
    private final String alpha3;
    private final Integer numeric;
    private final String language;

    public Country(String alpha2, String alpha3, Integer numeric, String language) {
        this.alpha2 = alpha2;
        this.alpha3 = alpha3;
        this.numeric = numeric;
        this.language = language;
    }

    /** The country of a locale. */
    public static Country of(Locale locale) {
        return new Country(locale.getCountry(), locale.getISO3Country(), null, locale.getLanguage());
    }

    public String getAlpha2() {
        return alpha2;
    }

    public String getAlpha3() {
        return alpha3;
    }

    public Integer getNumeric() {
        return numeric;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Country && ((Country) o).alpha2.equals(alpha2) && java.util.Objects.equals(((Country) o).language, language);
    }

    @Override
    public int hashCode() {
        return alpha2.hashCode();
    }

    @Override
    public String toString() {
        return language == null ? alpha2 : language + "_" + alpha2;
    }
}
