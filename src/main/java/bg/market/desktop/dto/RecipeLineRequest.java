/*
 * One recipe ingredient to send: article id and quantity.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record RecipeLineRequest(UUID ingredientArticleId, BigDecimal quantity) {}
