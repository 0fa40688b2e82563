package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleMergeDtos;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Слива два артикула: започва сливането и после минава през стъпките по
 * услугите, като отбелязва всяка изпълнена стъпка.
 */
final class ArticleMerger {

	/** Една стъпка: услуга, етикет и път. */
	record Step(String service, String label, String path) {}

	/** Стъпките по реда на изпълнение. */
	static final List<Step> STEPS = List.of(
			new Step("inventory", "Склад", "/api/inventory/article-merges"),
			new Step("sales", "Продажби", "/api/sales/article-merges"),
			new Step("purchase", "Доставки и заявки", "/api/order-planning/article-merges"),
			new Step("statistics", "Купувани заедно", "/api/statistics/rebuild"));

	/** Срок за една стъпка, в секунди. */
	static final int STEP_SECONDS = 60;
	/** Срок за преизчисляването на „Купувани заедно“, в секунди. */
	static final int COUNTING_SECONDS = 600;
	/** Причина, когато статистиката чака стъпката на Продажби. */
	static final String WAITS_FOR_SALES = "чака Продажби";

	interface Calls {
		/** POST към пътя с тяло, очакван тип и срок в секунди. */
		<T> T post(String path, Object body, Class<T> type, int timeoutSeconds);
	}

	private final Calls calls;

	ArticleMerger(Calls calls) {
		this.calls = calls;
	}

	/**
	 * Изпълнява стъпките, които още не са отбелязани като готови; кои са
	 * готови казва самото сливане.
	 */
	Outcome finish(ArticleMergeDtos.MergeResponse started) {
		// Both maps keep insertion order, so the report lists steps in STEPS order.
		Map<String, Map<String, Integer>> moved = new LinkedHashMap<>();
		Map<String, String> failed = new LinkedHashMap<>();
		ArticleMergeDtos.MergeResponse current = started;
		for (Step step : STEPS) {
			// Steps already marked done are skipped, which lets finish be called again on a partly
			// done merge without repeating its work.
			if (current.doneServices() != null && current.doneServices().contains(step.service())) continue;
			// Статистиката се преизчислява само след стъпката на Продажби.
			if ("statistics".equals(step.service())
					&& (current.doneServices() == null || !current.doneServices().contains("sales"))) {
				failed.put(step.label(), WAITS_FOR_SALES);
				continue;
			}
			try {
				if ("statistics".equals(step.service())) {
					// The statistics rebuild sends no body, ignores its answer and gets the longer
					// timeout.
					calls.post(step.path(), null, JsonNode.class, COUNTING_SECONDS);
				} else {
					ArticleMergeDtos.StepResult result = calls.post(step.path(),
							new ArticleMergeDtos.StepRequest(current.keptArticleId(), current.mergedArticleId()),
							ArticleMergeDtos.StepResult.class, STEP_SECONDS);
					// A missing result or a null moved map is stored as an empty map, and report
					// skips empty maps.
					moved.put(step.label(), result != null && result.moved() != null ? result.moved() : Map.of());
				}
				// Отбелязва стъпката като готова и взема обновеното сливане.
				current = calls.post("/api/products/merges/" + current.id() + "/done/" + step.service(),
						null, ArticleMergeDtos.MergeResponse.class, STEP_SECONDS);
			} catch (RuntimeException e) {
				// A failed step leaves current unchanged and the loop moves on to the next step,
				// so one failure does not stop the others.
				failed.put(step.label(), e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
			}
		}
		return new Outcome(current, moved, failed);
	}

	Outcome merge(UUID keptId, UUID mergedId, String mergedBy) {
		ArticleMergeDtos.MergeResponse started = calls.post("/api/products/merges",
				new ArticleMergeDtos.MergeRequest(keptId, mergedId, mergedBy),
				ArticleMergeDtos.MergeResponse.class, STEP_SECONDS);
		// A failure while starting the merge propagates; only the per-step calls are caught.
		return finish(started);
	}

	/** Резултатът: сливането, преместеното по услуги и неуспелите стъпки. */
	record Outcome(ArticleMergeDtos.MergeResponse merge,
			Map<String, Map<String, Integer>> moved,
			Map<String, String> failed) {
		boolean complete() {
			// Both are needed: failed is empty only for this run, while merge.complete() reflects
			// what the server recorded.
			return failed.isEmpty() && merge.complete();
		}

		/** Текст за потребителя: какво се премести и какво още чака. */
		String report() {
			List<String> lines = new java.util.ArrayList<>();
			lines.add("„" + merge.mergedName() + "“ е слят с „" + merge.keptName() + "“.");
			if (merge.summary() != null && !merge.summary().isBlank())
				lines.add("Артикули - " + merge.summary());
			moved.forEach((label, what) -> {
				if (what.isEmpty()) return;
				List<String> parts = new java.util.ArrayList<>();
				what.forEach((kind, count) -> parts.add(kind + ": " + count));
				lines.add(label + " - " + String.join(", ", parts));
			});
			// The waiting reason is matched by its exact text, so changing WAITS_FOR_SALES keeps
			// both branches in step.
			failed.forEach((label, why) -> lines.add(WAITS_FOR_SALES.equals(why)
					? "⚠ " + label + " " + WAITS_FOR_SALES + " - натиснете „Довърши“."
					: "⚠ " + label + " не отговори (" + why + ") - натиснете „Довърши“."));
			return String.join("\n", lines);
		}
	}
}
