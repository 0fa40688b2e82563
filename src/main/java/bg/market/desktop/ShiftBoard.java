package bg.market.desktop;

import java.time.LocalDateTime;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** The shift's messages and tasks for the till, held while the program runs. */
public final class ShiftBoard {

    public static final ObservableList<ShiftMessage> messages = FXCollections.observableArrayList();
    public static final ObservableList<ShiftTask> tasks = FXCollections.observableArrayList();

    private ShiftBoard() {}

    /** Something shown from a time of day on; without a time it shows at once. */
    public interface Scheduled {
        LocalDateTime showAt();

        default boolean isVisibleNow() {
            return showAt() == null || !LocalDateTime.now().isBefore(showAt());
        }
    }

    public static final class ShiftMessage implements Scheduled {
        private final LocalDateTime postedAt = LocalDateTime.now();
        private String text;
        private LocalDateTime showAt;

        public ShiftMessage(String text) { this.text = text; }

        public LocalDateTime postedAt() { return postedAt; }
        public String text() { return text; }
        public void setText(String text) { this.text = text; }
        @Override public LocalDateTime showAt() { return showAt; }
        public void setShowAt(LocalDateTime showAt) { this.showAt = showAt; }
    }

    public static final class ShiftTask implements Scheduled {
        private final BooleanProperty done = new SimpleBooleanProperty();
        private String text;
        private LocalDateTime showAt;

        public ShiftTask(String text) { this.text = text; }

        public BooleanProperty done() { return done; }
        public String text() { return text; }
        public void setText(String text) { this.text = text; }
        @Override public LocalDateTime showAt() { return showAt; }
        public void setShowAt(LocalDateTime showAt) { this.showAt = showAt; }
    }
}
