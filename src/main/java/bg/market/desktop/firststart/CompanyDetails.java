package bg.market.desktop.firststart;

/**
 * Данните за фирмата. Липсващите стойности стават празни низове, а останалите се изчистват от интервали.
 */
public record CompanyDetails(String firm, String eik, String mol, String phone, String email) {

    public static final CompanyDetails EMPTY = new CompanyDetails("", "", "", "", "");

    /**
     * Null becomes "" and surrounding whitespace is stripped, so every accessor is non-null and "
     * 123 " is stored as "123".
     */
    public CompanyDetails {
        firm = clean(firm);
        eik = clean(eik);
        mol = clean(mol);
        phone = clean(phone);
        email = clean(email);
    }

    /**
     * Попълнени са, когато има фирма и ЕИК.
     */
    public boolean filled() {
        // Only firm and EIK decide completeness; MOL, phone and email may stay empty.
        return !firm.isEmpty() && !eik.isEmpty();
    }

    private static String clean(String value) {
        return value == null ? "" : value.strip();
    }
}
