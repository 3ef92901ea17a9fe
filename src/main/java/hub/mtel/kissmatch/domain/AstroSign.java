/*
 * Lists the twelve zodiac signs in calendar order starting with Aries, and maps each sign to its
 * icon drawable and its display string resource. Declaration order matters outside this enum:
 * Conversation stores a sign's ordinal and ConversationData indexes values() with it, so
 * reordering or inserting constants would change which sign a stored number means.
 */
package hub.mtel.kissmatch.domain;

import hub.mtel.kissmatch.R;

public enum AstroSign {

    ARIES,
    TAURUS,
    GEMINI,
    CANCER,
    LEO,
    VIRGO,
    LIBRA,
    SCORPIO,
    SAGITTARIUS,
    CAPRICORN,
    AQUARIUS,
    PISCES;

    /**
     * Returns the Android drawable resource ID for this sign's icon by comparing against each
     * constant in turn.
     */
    public int getDrawableRes() {
        if (this == ARIES) {
            return R.drawable.ic_sign_aries;

        } else if (this == TAURUS) {
            return R.drawable.ic_sign_taurus;

        } else if (this == GEMINI) {
            return R.drawable.ic_sign_gemini;

        } else if (this == CANCER) {
            return R.drawable.ic_sign_cancer;

        } else if (this == LEO) {
            return R.drawable.ic_sign_leo;

        } else if (this == VIRGO) {
            return R.drawable.ic_sign_virgo;

        } else if (this == LIBRA) {
            return R.drawable.ic_sign_libra;

        } else if (this == SCORPIO) {
            return R.drawable.ic_sign_scorpio;

        } else if (this == SAGITTARIUS) {
            return R.drawable.ic_sign_sagittarius;

        } else if (this == CAPRICORN) {
            return R.drawable.ic_sign_capricorn;

        } else if (this == AQUARIUS) {
            return R.drawable.ic_sign_aquarius;

        } else if (this == PISCES) {
            return R.drawable.ic_sign_pisces;
        }

        // Reached only by a constant that has no branch above; 0 is never a valid Android resource
        // ID.
        return 0;
    }

    /**
     * Returns the string resource ID for this sign's display name, using the same branch order as
     * getDrawableRes.
     */
    public int getStringRes() {
        if (this == ARIES) {
            return R.string.astro_sign_aries;

        } else if (this == TAURUS) {
            return R.string.astro_sign_taurus;

        } else if (this == GEMINI) {
            return R.string.astro_sign_gemini;

        } else if (this == CANCER) {
            return R.string.astro_sign_cancer;

        } else if (this == LEO) {
            return R.string.astro_sign_leo;

        } else if (this == VIRGO) {
            return R.string.astro_sign_virgo;

        } else if (this == LIBRA) {
            return R.string.astro_sign_libra;

        } else if (this == SCORPIO) {
            return R.string.astro_sign_scorpio;

        } else if (this == SAGITTARIUS) {
            return R.string.astro_sign_sagittarius;

        } else if (this == CAPRICORN) {
            return R.string.astro_sign_capricorn;

        } else if (this == AQUARIUS) {
            return R.string.astro_sign_aquarius;

        } else if (this == PISCES) {
            return R.string.astro_sign_pisces;
        }

        // Same fallback as in getDrawableRes: reached only by a constant without a branch.
        return 0;
    }
}
