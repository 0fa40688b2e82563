package bg.market.desktop.dto;

import java.util.List;

/** A full recipe definition: the inputs for one finished product. */
public record SaveRecipeRequest(List<RecipeLineRequest> lines) {
}
