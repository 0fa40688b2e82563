package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.ArticleUpdateRequest;
import bg.market.desktop.dto.TaxGroupResponse;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

final class ArticleTaxGroupChange {
 private ArticleTaxGroupChange() {
 }

 /** A full save with the current article card, only with a new tax group. */
 static ArticleUpdateRequest request(ArticleResponse a, UUID taxGroupId) {
  // The nulls and the true flag are passed as they stand; the version comes from the card itself,
  // so a stale card meets the lock.
  return new ArticleUpdateRequest(a.product(), taxGroupId, null, null,
   a.groupNames(), a.pluCode(), a.weighted(), a.pricePerKg(), a.manufacturerName(),
   a.countryOfOrigin(), a.unitOfMeasure(), a.description(), a.displayName(),
   a.brand(), a.specification(), a.percent(), a.weight(), a.shelfLifeDays(),
   a.decompositionCoefficient(), a.weightUnit(), a.batchNumber(), a.expiryDate(),
   a.storageTemperatureRegime(), a.scaleBarcodeFormat(), null, null,
   true, a.version());
 }

 /// A bulk change must survive the same optimistic lock as the article card:
 /// if another cashier saved this article first, one fresh retry is allowed.
 static ArticleResponse put(ApiClient api, ArticleResponse a, TaxGroupResponse g) {
  return put(ArticleSaveVersion.Articles.of(api), a, g);
 }

 static ArticleResponse put(ArticleSaveVersion.Articles api, ArticleResponse a, TaxGroupResponse g) {
  try {
   return api.put(a.id(), request(a, g.id()));
  } catch (ApiException e) {
   if (e.statusCode() != 409 || a.version() == null) {
    throw e;
   }
   ArticleResponse current = api.get(a.id());
   // An unchanged version means the 409 did not come from the lock, so it is rethrown rather than
   // retried.
   if (Objects.equals(current.version(), a.version())) {
    throw e; // not a lock but a broken flow - do not mask it
   }
   if (g.name() != null && g.name().equals(current.taxGroupName())) {
    // The current card is returned as the result of the save, with no write.
    return current; // someone else set the same rate - nothing more to write
   }
   // The retry is built from the fresh card, so another cashier's edits are kept; a second 409
   // here reaches the caller unchanged.
   return api.put(current.id(), request(current, g.id()));
  }
 }

 /// The next article index the bulk flow will really save: articles that
 /// already have the new rate are skipped.
 static int nextToChange(List<ArticleResponse> articles, int from, String newGroup) {
  int i = from;
  // A null new group skips nothing; the result may equal the list's size when all remaining
  // articles already carry the rate.
  while (i < articles.size() && newGroup != null
   && newGroup.equals(articles.get(i).taxGroupName())) {
   i++;
  }
  return i;
 }
}
