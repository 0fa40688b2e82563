/*
 * Builds control-log rows for two kinds of event within a date range: article merges and later
 * clean-up moves onto kept articles. The ApiClient overload fetches both lists from the server,
 * passing the range as query parameters, and hands them to the list overload. That overload emits
 * every merge row first, then every late-move row, with text from details or lateDetails. For a
 * merge not marked complete, details names the ArticleMerger steps whose service is not yet done.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.dto.ArticleMergeDtos;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Сливания и доизчиствания на слети артикули, ред по ред, за дневника. */
final class ArticleMergeJournal {
	static final String LABEL = "Сливане на артикули";
	static final String LATE_LABEL = "Доизчистване на сливане";
	static final String SWEEP = "нощна проверка";

	private ArticleMergeJournal() {}

	static List<ControlLogView.Row> rows(ApiClient api, LocalDate from, LocalDate to) {
		List<ArticleMergeDtos.MergeResponse> merges = api.get("/api/products/merges?from=" + from + "&to=" + to,
				api.objectMapper().getTypeFactory().constructCollectionType(List.class, ArticleMergeDtos.MergeResponse.class));
		List<ArticleMergeDtos.LateMoveResponse> late = api.get("/api/products/merges/late-moves?from=" + from + "&to=" + to,
				api.objectMapper().getTypeFactory().constructCollectionType(List.class, ArticleMergeDtos.LateMoveResponse.class));
		return rows(merges, late);
	}

	static List<ControlLogView.Row> rows(List<ArticleMergeDtos.MergeResponse> merges,
			List<ArticleMergeDtos.LateMoveResponse> late) {
		List<ControlLogView.Row> rows = new ArrayList<>();
		for (ArticleMergeDtos.MergeResponse m : merges)
			rows.add(new ControlLogView.Row(m.mergedAt(), LABEL, m.mergedBy(), null, null, m.keptName(), null, null, details(m)));
		for (ArticleMergeDtos.LateMoveResponse l : late)
			rows.add(new ControlLogView.Row(l.movedAt(), LATE_LABEL, SWEEP, null, null, l.keptName(), null, null, lateDetails(l)));
		return rows;
	}

	static String lateDetails(ArticleMergeDtos.LateMoveResponse l) {
		return "към „" + l.keptName() + "“ от слетия „" + l.mergedName() + "“: " + l.service() + " - " + l.summary();
	}

	static String details(ArticleMergeDtos.MergeResponse m) {
		StringBuilder text = new StringBuilder("„" + m.mergedName() + "“ е слят с „" + m.keptName() + "“");
		if (m.summary() != null && !m.summary().isBlank()) text.append(" - ").append(m.summary());
		// Missing steps are listed only for a merge flagged incomplete, and a null doneServices
		// counts every step as missing. For example, doneServices [inventory, sales] yields
		// "Доставки и заявки, Купувани заедно". If the flag says incomplete but every step service
		// is done, no suffix is added.
		if (!m.complete()) {
			List<String> missing = new ArrayList<>();
			for (ArticleMerger.Step step : ArticleMerger.STEPS)
				if (m.doneServices() == null || !m.doneServices().contains(step.service()))
					missing.add(step.label());
			if (!missing.isEmpty())
				text.append("; недовършено: ").append(String.join(", ", missing))
						.append(" (Артикули → Еднакви артикули → Довърши)");
		}
		return text.toString();
	}
}
