package bg.market.desktop.haccp;

/**
 * The Bulgarian words a plan prints for its edition —
 * <b>
 * издание</b> or <b>
 * версия</b> — and the endings that go with each.
 *
 * <p>
 * The two words differ in gender, so every place that names the plan's edition
 * has to use the matching forms. This record is built once from the plan's
 * edition scheme and handed to every place that has to name the edition.
 *
 * <p>
 * @param issue
 *          whether the plan's edition is called издание rather than версия.
 */
public record EditionWords(boolean issue) {

    /** The two answers a plan's edition can give. */
    public static final EditionWords VERSION = new EditionWords(false);
    /**
     * Both constants are the only values of() returns, so callers can compare the result with ==
     * as well as with equals.
     */
    public static final EditionWords ISSUE = new EditionWords(true);
    
    /**
     * Reads the plan's edition scheme: &quot;ISSUE&quot; (any case, surrounding
     * blanks ignored) gives the &quot;издание&quot; words; anything else, or no
     * answers at all, gives the &quot;версия&quot; words.
     */
    public static EditionWords of(HaccpAnswers answers) {
        // A null editionScheme is compared as an empty string, so it falls to VERSION rather than
        // throwing; only the exact word ISSUE, after trim and ignoring case, picks ISSUE.
        return answers != null
                && "ISSUE".equalsIgnoreCase(answers.editionScheme == null ? "" : answers.editionScheme.trim()) ? ISSUE
                : VERSION;
    }

    /** &quot;a version&quot; / &quot;an issue&quot; in the singular. */
    public String one() {
        return issue ? "издание" : "версия";
    }

    /** &quot;versions&quot; / &quot;issues&quot; in the plural. */
    public String plural() {
        return issue ? "издания" : "версии";
    }

    /** &quot;the version&quot; / &quot;the issue&quot; in the singular, definite. */
    public String the() {
        return issue ? "изданието" : "версията";
    }

    /** &quot;the versions&quot; / &quot;the issues&quot;. */
    public String pluralThe() {
        return issue ? "изданията" : "версиите";
    }

    /** &quot;a new version&quot; / &quot;a new issue&quot;. */
    public String aNew() {
        return issue ? "ново издание" : "нова версия";
    }

    /** &quot;the new version&quot; / &quot;the new issue&quot;. */
    public String theNew() {
        return issue ? "новото издание" : "новата версия";
    }

    /** &quot;every issue&quot; / &quot;every version&quot;. */
    public String every() {
        return issue ? "всяко издание" : "всяка версия";
    }

    /** &quot;approved&quot; — an issue is &quot;утвърдено&quot;, a version &quot;утвърдена&quot;. */
    public String approved() {
        // The ending follows the noun's gender: издание is neuter and takes -о, версия is feminine
        // and takes -а, so the adjective has to come from the same record as the noun.
        return issue ? "утвърдено" : "утвърдена";
    }

    /** &quot;the approved version&quot; / &quot;the approved issue&quot;. */
    public String theApproved() {
        return issue ? "утвърденото издание" : "утвърдената версия";
    }

    /** &quot;valid&quot; — a version is &quot;валидна&quot;, an issue &quot;валидно&quot;. */
    public String valid() {
        return issue ? "валидно" : "валидна";
    }

    /** As {@link #one()} above, begun with a capital, for opening a sentence. */
    public String oneCapital() {
        return capital(one());
    }

    /** As {@link #plural()}, begun with a capital. */
    public String pluralCapital() {
        return capital(plural());
    }

    /** The word with its first letter upper-cased. */
    public static String capital(String word) {
        // An empty word comes back unchanged because charAt(0) would throw on it; a null word
        // throws here.
        return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }
}
