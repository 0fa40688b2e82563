/*
 * One recipe ingredient as returned, with its name and unit.
 */
package bg.market.desktop.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record RecipeLineResponse(UUID ingredientArticleId, String ingredientName,
                                 BigDecimal quantity, String unitOfMeasure) {}
