package bg.market.desktop.fiscal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/** Един фискален бон (или фактура), както касата го праща на драйвера. */
public final class FiscalReceipt {

    public enum PaymentType { CASH, CARD, VOUCHER }

    /** Ред на бона: продажба или междинна сума. */
    public sealed interface Item permits Line, Subtotal {}

    /** @param vatGroup данъчната група като латинска буква A-H */
    public record Line(String name, BigDecimal quantity, BigDecimal unitPrice, char vatGroup) implements Item {}

    /** Междинна сума; всяка от двете суми може да липсва. */
    public record Subtotal(BigDecimal sinceLastAmount, BigDecimal fromStartAmount) implements Item {}

    public record Payment(PaymentType type, BigDecimal amount) {}

    /** Купувачът по фактура; {@code idType}: '0' ЕИК, '1' ЕГН, '2' ЛНЧ, '3' служебен номер. */
    public record Buyer(String name, String idNumber, char idType, String vatNumber, String address,
                        String receiver) {}

    private final String operatorName;
    private final String registerName;
    private final List<Item> items = new ArrayList<>();
    private final List<Payment> payments = new ArrayList<>();
    private BigDecimal discount;
    private Buyer buyer;
    private String unp;
    private String saleReference;
    private String receiptNumber;
    private List<String> endLines = List.of();

    public FiscalReceipt(String operatorName, String registerName) {
        this.operatorName = operatorName;
        this.registerName = registerName;
    }

    public void addLine(String name, BigDecimal quantity, BigDecimal unitPrice, char vatGroup) {
        items.add(new Line(name, quantity, unitPrice, vatGroup));
    }

    public void addSubtotal(BigDecimal sinceLastAmount, BigDecimal fromStartAmount) {
        items.add(new Subtotal(sinceLastAmount, fromStartAmount));
    }

    /** Отстъпка като сума върху целия бон. */
    public void discount(BigDecimal amount) {
        discount = amount;
    }

    public void payment(PaymentType type, BigDecimal amount) {
        payments.add(new Payment(type, amount));
    }

    public void unp(String unp) {
        this.unp = unp;
    }

    public void saleReference(String reference) {
        this.saleReference = reference;
    }

    /** Вътрешният номер на продажбата; {@code null} - без ред „Вътрешен №“. */
    public void receiptNumber(String number) {
        this.receiptNumber = number;
    }

    public void endLines(List<String> lines) {
        this.endLines = lines == null ? List.of() : List.copyOf(lines);
    }

    public String operatorName() { return operatorName; }

    public String registerName() { return registerName; }

    public List<Item> items() { return List.copyOf(items); }

    public Buyer buyer() { return buyer; }

    public String unp() { return unp; }

    public String saleReference() { return saleReference; }

    public List<String> endLines() { return endLines; }

    public boolean isInvoice() { return buyer != null; }

    /** Без нито един ред за продажба. */
    public boolean isEmpty() {
        return items.stream().noneMatch(Line.class::isInstance);
    }

    /** Редът с вътрешния номер в началото на бона, или {@code null}. */
    public String receiptNumberLine() {
        return receiptNumber == null || receiptNumber.isBlank() ? null : "Вътрешен № " + receiptNumber.strip();
    }

    /** Сборът на редовете, всеки закръглен до стотинка, както го смята апаратът. */
    public BigDecimal total() {
        BigDecimal sum = BigDecimal.ZERO.setScale(2);
        for (Item item : items) {
            if (item instanceof Line line) {
                sum = sum.add(line.unitPrice().multiply(line.quantity()).setScale(2, RoundingMode.HALF_UP));
            }
        }
        return sum;
    }

    public boolean hasDiscount() {
        return discount != null && discount.signum() > 0;
    }

    public BigDecimal discountAmount() {
        return hasDiscount() ? discount.setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
    }

    /** Дължимото: сборът без отстъпката, не под нула. */
    public BigDecimal due() {
        return total().subtract(discountAmount()).max(BigDecimal.ZERO.setScale(2));
    }

    /** Плащанията; бон без плащане се плаща изцяло в брой. */
    public List<Payment> payments() {
        return payments.isEmpty() ? List.of(new Payment(PaymentType.CASH, due())) : List.copyOf(payments);
    }

    public BigDecimal paidAmount() {
        return payments().stream().map(Payment::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Платено по повече от един начин. */
    public boolean isMixed() {
        return payments.size() > 1;
    }
}
