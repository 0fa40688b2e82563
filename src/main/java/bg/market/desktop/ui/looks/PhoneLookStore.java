package bg.market.desktop.ui.looks;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;

import java.util.Optional;

/**
 * Запис и четене на изгледа на телефона на сървъра.
 */
public final class PhoneLookStore {

    /** Модулът на телефона. */
    public static final String MODULE = "PHONE";
    public static final int SCHEMA = 1;

    private final ModuleLookStore.Remote remote;
    private final String till;

    /** Резултатът от един опит за запис - да знае страницата каква бележка да покаже. */
    public record Result(ModuleLookStore.Saved saved, String refused, boolean conflict) {}

    public PhoneLookStore(ApiClient api, String till) {
        this(ModuleLookStore.remote(api), till);
    }

    PhoneLookStore(ModuleLookStore.Remote remote, String till) {
        this.remote = remote;
        this.till = till;
    }

    /** Каквото пази сървърът за телефона; празно, ако още нищо не е записано. */
    public java.util.Optional<ModuleLookStore.Saved> current() throws Exception {
        try {
            return java.util.Optional.of(remote.get(MODULE));
        } catch (ApiException e) {
            // 404: за телефона още няма записан изглед.
            if (e.statusCode() == 404) return java.util.Optional.empty();
            // 400: сървърът е по-стар и не познава модула на телефона.
            if (e.statusCode() == 400) throw new ApiException(
                    "Сървърът на касата е по-стар и не пази изглед на телефона - обновете програмата.", 400);
            throw e;
        }
    }

    /** Един опит за запис: {@code 409} се отчита като конфликт. */
    public Result save(String documentJson, String baseSha256) {
        try {
            ModuleLookStore.Saved saved = remote.put(MODULE,
                    new ModuleLookStore.SaveRequest(SCHEMA, documentJson, baseSha256, till, SCHEMA));
            return new Result(saved, null, false);
        } catch (ApiException e) {
            // A conflict means the base hash no longer matches the server copy. The caller can
            // reload and try again.
            if (e.statusCode() == 409) {
                return new Result(null, e.getMessage(), true);
            }
            // 400 с „Няма модул": сървърът е по-стар и не приема изглед за телефона.
            if (e.statusCode() == 400 && e.getMessage() != null
                    && e.getMessage().contains("Няма модул")) {
                return new Result(null,
                        "Сървърът на касата е по-стар и не пази изглед на телефона - "
                                + "обновете програмата.", false);
            }
            return new Result(null, e.getMessage(), false);
        } catch (Exception e) {
            return new Result(null,
                    "Изгледът на телефона не е запазен: " + e.getMessage(), false);
        }
    }
}
