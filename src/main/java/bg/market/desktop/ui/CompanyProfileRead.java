package bg.market.desktop.ui;

import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.CompanyProfileResponse;

import java.util.function.Supplier;

/** The outcome of reading the company profile from the server - success, genuinely empty, or broken. */
public record CompanyProfileRead(Kind kind, CompanyProfileResponse profile) {
  /**
   * NOT_READ is the state before any read has finished.
   */
  public enum Kind { NOT_READ, READ, NONE_YET, FAILED }

  public static final CompanyProfileRead NOT_READ = new CompanyProfileRead(Kind.NOT_READ, null);

  public static final String FAILED_TEXT = "Данните на фирмата не се прочетоха - опитай пак, преди да запишеш.";

  public static final String READING_TEXT = "Данните на фирмата се четат…";

  public static final String NONE_TEXT =
      "Данните на фирмата (ЕИК, ДДС №, адрес, МОЛ) още не са въведени.";

  public static final String RETRY_TEXT = "Прочети пак";

  /** Maps the request's outcome onto a state. Only a null profile or a 404 is "no profile yet" - any other
      failure is a failed read. */
  public static CompanyProfileRead read(Supplier<CompanyProfileResponse> get) {
    try {
      CompanyProfileResponse profile = get.get();
      return profile == null
          ? new CompanyProfileRead(Kind.NONE_YET, null)
          : new CompanyProfileRead(Kind.READ, profile);
    } catch (ApiException e) {
      // A 404 means no profile exists yet, so saving stays allowed. Any other status counts as a
      // failed read and blocks saving.
      return new CompanyProfileRead(
          e.statusCode() == 404 ? Kind.NONE_YET : Kind.FAILED, null);
    } catch (RuntimeException e) {
      return new CompanyProfileRead(Kind.FAILED, null);
    }
  }

  /** Whether saving is allowed: only after a read that succeeded or found no profile yet. */
  public boolean maySave() {
    // Saving is blocked after NOT_READ and FAILED, so a form whose profile was never loaded is not
    // written.
    return kind == Kind.READ || kind == Kind.NONE_YET;
  }

  public String notice() {
    return switch (kind) {
      case READ -> "";
      case FAILED -> FAILED_TEXT;
      case NONE_YET -> NONE_TEXT;
      case NOT_READ -> READING_TEXT;
    };
  }
}
