/*
 * Stores an eight-character referral code prefix, initially read from preferences. It builds
 * ReferralCode values from that prefix plus a random suffix and caches the last one built. It also
 * splits incoming strings back into prefix and suffix.
 */
package co.garlador.garlador;

/**
 * Keeps the referral code prefix and builds referral codes from it.
 */
class ReferralCodeStore {

    /**
     * Either null or exactly eight characters; setCode rejects anything else.
     */
    private String code;
    private ReferralCode referralCode;

    public ReferralCodeStore() {
        // Reads the prefix saved under the "garlador-referral-link" preference. A missing value
        // leaves `code` null.
        this(DependencyManager.getInstance().getPreferences().getString("garlador-referral-link", null));
    }

    public ReferralCodeStore(final String code) {
        setCode(code);
    }


    /**
     * Every call draws a new suffix from MediaFiles.randomId(4) and replaces the cached code. The
     * prefix may still be null here.
     */
    public ReferralCode createReferralCode() {
        final String suffix = randomString();
        return referralCode = new ReferralCode(this.code, suffix);
    }

    public ReferralCode getReferralCode() {
        if (referralCode == null) {
            referralCode = createReferralCode();
        }
        return referralCode;
    }

    /**
     * The first eight characters become the prefix and the rest the suffix. For example,
     * "ABCDEFGHxyz1" gives "ABCDEFGH" and "xyz1", and an exactly eight-character string gives an
     * empty suffix. Null or shorter input returns null, and the stored prefix is never changed.
     */
    ReferralCode parseReferralCode(String referralCode) {
        if (referralCode != null && referralCode.length() >= 8) {
            final String code = referralCode.substring(0, 8);
            final String suffix = referralCode.substring(8);

            return new ReferralCode(code, suffix);
        }

        return null;
    }

    /**
     * A null value or any length other than 8 is ignored and the previous prefix is kept.
     */
    public void setCode(String code) {
        if (code != null && code.length() == 8) {
            this.code = code;
        }
    }

    private String randomString() {
        return MediaFiles.randomId(4);
    }

    /**
     * Clears the prefix in memory and in preferences. The cached referralCode is kept, so
     * getReferralCode keeps returning the code built earlier.
     */
    public void clearReferralLink() {
        code = null;
        DependencyManager.getInstance().getPreferences().edit()
            .putString("garlador-referral-link", code)
            .apply();
    }
}
