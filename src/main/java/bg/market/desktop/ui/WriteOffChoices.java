package bg.market.desktop.ui;

import java.time.LocalDate;
import java.util.List;

/** Причините за брак и начините на унищожаване в диалога за брак. */
final class WriteOffChoices {

    /** Причина: код на категорията, старата причина, която сървърът още чете, и думата на екрана. */
    record Choice(String code, String legacyReason, String label) {
        @Override
        public String toString() {
            return label;
        }
    }

    record Disposal(String code, String label) {
        @Override
        public String toString() {
            return label;
        }
    }

    static final Choice EXPIRED = new Choice("EXPIRED", "EXPIRED", "Изтекъл срок на годност");
    /**
     * SPOILED sends DAMAGED as its old reason, so that field alone cannot tell the two apart.
     */
    static final Choice SPOILED = new Choice("SPOILED", "DAMAGED", "Развален преди срока");
    static final Choice DAMAGED = new Choice("DAMAGED", "DAMAGED", "Повреден / счупен");
    static final Choice OTHER = new Choice("OTHER", "OTHER", "Друго");

    static final List<Choice> CATEGORIES = List.of(EXPIRED, SPOILED, DAMAGED, OTHER);

    static final List<Disposal> DISPOSALS = List.of(
            new Disposal("WASTE", "Изхвърлен като отпадък"),
            new Disposal("ABP", "Предаден на фирма за странични животински продукти"),
            new Disposal("OTHER", "Друго"));

    private WriteOffChoices() {
    }

    /** Изтекла партида → „Изтекъл срок“, иначе „Повреден“. */
    static Choice preselected(LocalDate expiryDate, LocalDate today) {
        // A batch that expires today does not count as expired.
        return expiryDate != null && expiryDate.isBefore(today) ? EXPIRED : DAMAGED;
    }

    /** Пояснението под избора: разминаване със срока и какъв документ да се пази. */
    static String hint(Choice choice, Disposal disposal, LocalDate expiryDate) {
        String text = "";
        // This uses LocalDate.now() rather than a passed date. It warns both ways: EXPIRED on a
        // batch still in date or without a date, and any other reason on an expired batch.
        if (choice == EXPIRED && (expiryDate == null || !expiryDate.isBefore(LocalDate.now()))) {
            text = "Партидата още е в срок - провери причината. ";
        } else if (choice != EXPIRED && expiryDate != null && expiryDate.isBefore(LocalDate.now())) {
            text = "Срокът на партидата е изтекъл - причината обикновено е „" + EXPIRED.label() + "“. ";
        }
        if (disposal != null && "ABP".equals(disposal.code())) {
            text += "Пази документа от фирмата - номерът му се пише в „Протокол“.";
        }
        // strip removes the trailing space when no document note follows; an empty result means
        // there is no hint.
        return text.strip();
    }
}
