package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.ArticleUpdateRequest;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

/// The optimistic-lock recovery of saving an article's card.
///
/// When the save is refused because the article's version moved, and the card
/// on the server still matches the one that was loaded, the same change is
/// saved once more with the fresh version. The recovery is bounded: one
/// retried save and one re-read of the card, so it cannot loop.
final class ArticleSaveVersion {
    /// The message a second reader meets when the card moved under them;
    /// the form answers it with a reload of the card.
    static final String CHANGED = "Артикулът е променен на друга каса, докато беше отворен. "
            + "Зареден е наново - направи промените си пак.";

    private ArticleSaveVersion() {
    }

    /// The two article calls the recovery needs: the save and one re-read of
    /// the card.
    interface Articles {
        ArticleResponse put(UUID articleId, ArticleUpdateRequest request);

        ArticleResponse get(UUID articleId);

        static Articles of(ApiClient api) {
            return new Articles() {
                @Override
                public ArticleResponse put(UUID articleId, ArticleUpdateRequest request) {
                    return api.put("/api/products/" + articleId, request, ArticleResponse.class);
                }

                @Override
                public ArticleResponse get(UUID articleId) {
                    return api.get("/api/products/" + articleId, ArticleResponse.class);
                }
            };
        }
    }

    /// The version to confirm with an edit: the saved card's version, but only
    /// when that card is the same article.
    static Instant loaded(ArticleResponse saved, UUID articleId) {
        // A card saved for another article must not lend its version, or the edit would confirm a
        // stamp it never read.
        return saved != null && articleId != null && articleId.equals(saved.id())
                ? saved.version() : null;
    }

    /// One save through the live API.
    static ArticleResponse put(ApiClient api, UUID articleId,
                               ArticleUpdateRequest request, ArticleResponse loaded) {
        return put(Articles.of(api), articleId, request, loaded);
    }

    /// One save; when it is refused because the version moved under the card
    /// (409), re-read the card. If the card still matches the loaded one, save
    /// once more with the fresh version. A changed card, or a second 409, ends in
    /// the `CHANGED` message; every other refusal stays exactly as it was.
    static ArticleResponse put(Articles articles, UUID articleId,
                               ArticleUpdateRequest request, ArticleResponse loaded) {
        try {
            return articles.put(articleId, request);
        } catch (ApiException refused) {
            // Only a 409 carrying a confirmed version can be an optimistic-lock refusal; any other
            // status, or a save that confirmed no version, is rethrown untouched.
            if (refused.statusCode() != 409 || request.version() == null) {
                throw refused;
            }
            ArticleResponse now = articles.get(articleId);
            // The re-read happens once per save and the retry below at most once, so a card that
            // keeps moving cannot make this loop.
            if (Objects.equals(now.version(), request.version())) {
                // The version has not changed: conflict was not based on the version.
                throw refused;
            }
            // Without the loaded card there is nothing to compare against, so the change is never
            // replayed blindly over someone else's edit.
            if (loaded == null || !sameCard(loaded, now)) {
                throw new ApiException(CHANGED, 409);
            }
            try {
                // Only the version is replaced; every edited field of the request goes out as it
                // was.
                return articles.put(articleId, request.withVersion(now.version()));
            } catch (ApiException again) {
                // A second lock refusal is turned into `CHANGED` so the form reloads; other
                // statuses of the retry pass through as they are.
                throw again.statusCode() == 409 ? new ApiException(CHANGED, 409) : again;
            }
        }
    }

    /// Tells a refusal; for the `CHANGED` message the caller first reloads a
    /// fresh card.
    static void refused(String message, Runnable reload, BiConsumer<String, Boolean> setStatus) {
        // The reload runs before the status is set, so the message stays visible on the freshly
        // loaded card.
        if (CHANGED.equals(message)) {
            reload.run();
        }
        setStatus.accept(message, true);
    }

    /// Whether the two cards agree in every field the card edits; numbers are
    /// compared by value and groups regardless of order.
    static boolean sameCard(ArticleResponse loaded, ArticleResponse now) {
        // Only fields the card edits are compared; the version is deliberately left out, since it
        // differs whenever this check runs.
        return Objects.equals(now.product(), loaded.product())
                && Objects.equals(now.taxGroupName(), loaded.taxGroupName())
                && Objects.equals(set(now.groupNames()), set(loaded.groupNames()))
                && Objects.equals(now.pluCode(), loaded.pluCode())
                && now.weighted() == loaded.weighted()
                && same(now.pricePerKg(), loaded.pricePerKg())
                && Objects.equals(now.manufacturerName(), loaded.manufacturerName())
                && Objects.equals(now.countryOfOrigin(), loaded.countryOfOrigin())
                && Objects.equals(now.unitOfMeasure(), loaded.unitOfMeasure())
                && Objects.equals(now.description(), loaded.description())
                && Objects.equals(now.displayName(), loaded.displayName())
                && Objects.equals(now.brand(), loaded.brand())
                && Objects.equals(now.specification(), loaded.specification())
                && same(now.percent(), loaded.percent())
                && same(now.weight(), loaded.weight())
                && Objects.equals(now.shelfLifeDays(), loaded.shelfLifeDays())
                && same(now.decompositionCoefficient(), loaded.decompositionCoefficient())
                && Objects.equals(now.weightUnit(), loaded.weightUnit())
                && Objects.equals(now.batchNumber(), loaded.batchNumber())
                && Objects.equals(now.expiryDate(), loaded.expiryDate())
                && Objects.equals(now.storageTemperatureRegime(), loaded.storageTemperatureRegime())
                && Objects.equals(now.scaleBarcodeFormat(), loaded.scaleBarcodeFormat())
                && Objects.equals(now.allergens(), loaded.allergens())
                && Objects.equals(now.composition(), loaded.composition());
    }

    private static boolean same(BigDecimal a, BigDecimal b) {
        // compareTo ignores scale, so 1.50 and 1.5 count as the same; equals would call them
        // different and refuse the retry.
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }

    private static HashSet<String> set(List<String> values) {
        // A missing group list and an empty one are treated alike, and duplicates or order in the
        // list make no difference.
        return values == null ? new HashSet<>() : new HashSet<>(values);
    }
}
