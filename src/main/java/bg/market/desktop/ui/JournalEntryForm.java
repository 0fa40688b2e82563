package bg.market.desktop.ui;

public final class JournalEntryForm {
}
