/*
 * Runs the flow for issuing an invoice against an already completed receipt: the cashier picks a
 * sale, the flow checks it and asks for a buyer, and the server issues the invoice and returns the
 * PDF. A sale that already has an invoice number skips issuing and only reopens its PDF. Blocking
 * API and PDF work is posted to the worker executor, and its results and errors are handed back
 * through the screen executor to the Screens dialogs. If the server rejects issuing with 409, the
 * sale is read again and the cashier may reopen the invoice the server already holds.
 */
package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.PartnerResponse;
import bg.market.desktop.dto.SaleResponse;
import bg.market.desktop.dto.SaleStatus;
import bg.market.desktop.dto.SetSaleBuyerRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Фактура към стар бон: избор на бон и купувач, издаване на сървъра и отваряне на PDF-а за печат.
 */
final class OldReceiptInvoiceFlow {

  /** Срокът в дни, след който издаването иска потвърждение. */
  static final int DEADLINE_DAYS = 5;

  /** Диалозите към касиера. */
  interface Screens {
    /**
     * An empty result means nothing was picked, and start then does nothing at all.
     */
    Optional<SaleResponse> pickSale();

    /**
     * Asked only when more than DEADLINE_DAYS whole days have passed; returning false abandons the
     * invoice.
     */
    boolean confirmLate(SaleResponse sale, long days);

    InvoiceBuyerChooser.Choice chooseBuyer(SaleResponse sale, List<PartnerResponse> customers);

    boolean confirmReprint(SaleResponse sale, String existingNumber);

    void say(String message, boolean error);
  }

  /** Отваря изтегления PDF. */
  interface PdfOpener {
    /**
     * Any exception thrown here is caught in opened() and turned into a message for the cashier.
     */
    void open(byte[] pdf, String number) throws Exception;
  }

  private final ApiClient api;
  private final UUID registerId;
  private final Screens screens;
  private final PdfOpener opener;
  /**
   * Runs the blocking server calls and PDF opening.
   */
  private final Executor worker;
  /**
   * Runs every dialog and message that follows a worker task.
   */
  private final Executor screen;
  /**
   * Supplies both today's date and the zone used to turn the completion instant into a date.
   */
  private final Clock clock;

  OldReceiptInvoiceFlow(
      ApiClient api,
      UUID registerId,
      Screens screens,
      PdfOpener opener,
      Executor worker,
      Executor screen,
      Clock clock) {
    this.api = api;
    this.registerId = registerId;
    this.screens = screens;
    this.opener = opener;
    this.worker = worker;
    this.screen = screen;
    this.clock = clock;
  }

  /** Избира бон и издава фактура за него. */
  void start() {
    screens.pickSale().ifPresent(this::issueFor);
  }

  /** Издава фактура към избрания бон (или казва защо не). */
  void issueFor(SaleResponse sale) {
    // Checked before the buyer and status checks, so an already invoiced sale is always reopened,
    // never refused or issued again.
    if (sale.invoiceNumber() != null && !sale.invoiceNumber().isBlank()) {
      reprint(sale, sale.invoiceNumber());
      return;
    }
    // A buyer name without an invoice number is refused outright.
    if (sale.buyerName() != null && !sale.buyerName().isBlank()) {
      screens.say(
          "Бонът е отпечатан от касовия апарат като фактура на " + sale.buyerName()
              + " - втора фактура за него не се издава.",
          true);
      return;
    }
    if (sale.status() != SaleStatus.COMPLETED) {
      screens.say("Фактура се издава само за приключен бон.", true);
      return;
    }
    // For example, a sale completed seven days ago gives 7, which is above 5 and needs
    // confirmation; exactly five days passes without asking.
    long days = daysSince(sale.completedAt(), LocalDate.now(clock), clock.getZone());
    if (days > DEADLINE_DAYS && !screens.confirmLate(sale, days)) {
      return;
    }
    // The customer list is loaded on the worker, and the buyer chooser then opens on the screen
    // side with it.
    call(
        this::customers,
        customers -> {
          InvoiceBuyerChooser.Choice choice = screens.chooseBuyer(sale, customers);
          // A choice that is neither incomplete nor confirmed counts as cancelled and ends
          // silently.
          if (choice.incomplete()) {
            screens.say("За фактура са задължителни името на купувача и ЕИК/ЕГН.", true);
          } else if (choice.confirmed()) {
            issue(sale, choice.buyer());
          }
        },
        error -> screens.say(error, true));
  }

  /** Познатите купувачи. */
  private List<PartnerResponse> customers() {
    return InvoiceBuyers.all(api);
  }

  /** Издава фактурата на сървъра и отваря PDF-а ѝ; при 409 проверява вече издадения номер. */
  private void issue(SaleResponse sale, SetSaleBuyerRequest buyer) {
    // The register id is added as a query parameter only when one is set.
    String path = "/api/sales/" + sale.id() + "/invoice"
        + (registerId == null ? "" : "?registerId=" + registerId);
    worker.execute(() -> {
      SaleResponse issued;
      try {
        issued = api.post(path, buyer, SaleResponse.class);
      } catch (ApiException e) {
        // A conflict means the sale already has an invoice on the server; alreadyInvoiced still
        // runs on the worker, so its extra GET does not block the screen.
        if (e.statusCode() == 409) {
          alreadyInvoiced(sale, e.getMessage());
        } else {
          screen.execute(
              () -> screens.say("Фактурата не е издадена: " + e.getMessage(), true));
        }
        return;
      } catch (RuntimeException e) {
        screen.execute(() -> screens.say("Фактурата не е издадена: " + e, true));
        return;
      }
      // Without a number in the reply, the PDF is requested without the number parameter.
      String number = issued == null ? null : issued.invoiceNumber();
      String opened = opened(sale.id(), number);
      screen.execute(() -> screens.say(
          opened == null
              ? "Фактура № " + number + " е издадена и е отворена за печат."
              : "Фактура № " + number
                  + " е издадена, но не се отвори: " + opened
                  + " Отпечатай я отново от „Фактура за стар бон“.",
          opened != null));
    });
  }

  /** Бонът вече има фактура: взема номера ѝ и предлага да я отвори отново. */
  private void alreadyInvoiced(SaleResponse sale, String why) {
    SaleResponse now;
    try {
      // A failed read is handled like an unknown number, so the server's 409 text is shown
      // instead.
      now = api.get("/api/sales/" + sale.id(), SaleResponse.class);
    } catch (RuntimeException e) {
      now = null;
    }
    String existing = now == null ? null : now.invoiceNumber();
    screen.execute(() -> {
      if (existing == null || existing.isBlank()) {
        // Номерът не е известен - показва причината от сървъра.
        screens.say(why, true);
      } else if (screens.confirmReprint(sale, why)) {
        reprint(sale, existing);
      }
    });
  }

  /** Фактурата е издадена отпреди - само отваря PDF-а ѝ отново. */
  private void reprint(SaleResponse sale, String number) {
    worker.execute(() -> {
      String opened = opened(sale.id(), number);
      screen.execute(() -> screens.say(
          opened == null
              ? (number == null ? "Фактурата" : "Фактура № " + number) + " е отворена за печат."
              : "Фактурата не се отвори: " + opened,
          opened != null));
    });
  }

  /** Взема PDF-а и го отваря; връща текста на грешката или {@code null}. */
  private String opened(UUID saleId, String number) {
    try {
      byte[] pdf = api.getBytes(
          "/api/sales/" + saleId + "/invoice.pdf"
              + (number == null ? "" : "?number=" + URLEncoder.encode(number, StandardCharsets.UTF_8)));
      opener.open(pdf, number);
      return null;
    } catch (ApiException e) {
      return e.getMessage();
    } catch (Exception e) {
      return "PDF-ът не може да се отвори: " + e.getMessage();
    }
  }

  /**
   * Runs work on the worker, then hands its result to then, or the message of a RuntimeException
   * to failed, both on the screen executor.
   */
  private <T> void call(Supplier<T> work, Consumer<T> then, Consumer<String> failed) {
    worker.execute(() -> {
      try {
        T result = work.get();
        screen.execute(() -> then.accept(result));
      } catch (RuntimeException e) {
        screen.execute(() -> failed.accept(e.getMessage()));
      }
    });
  }

  /** Брой цели дни от завършването до днес; бон, продаден днес, е с {@code 0}. */
  static long daysSince(Instant completedAt, LocalDate today, ZoneId zone) {
    // A sale with no completion time counts as zero days, so it never needs confirmation.
    if (completedAt == null) {
      return 0;
    }
    // Whole calendar days in the clock's zone: a sale completed at 23:30 and checked the next
    // morning already counts as 1. A completion date after today clamps to 0.
    return Math.max(0, ChronoUnit.DAYS.between(completedAt.atZone(zone).toLocalDate(), today));
  }

  /** Дали срокът за издаване на фактура към бона е изтекъл ({@code > DEADLINE_DAYS}). */
  static boolean late(SaleResponse sale, LocalDate today, ZoneId zone) {
    // Uses the same threshold as the check in issueFor.
    return daysSince(sale.completedAt(), today, zone) > DEADLINE_DAYS;
  }
}
