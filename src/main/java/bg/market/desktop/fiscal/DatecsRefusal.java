package bg.market.desktop.fiscal;

import java.io.IOException;

/**
 * The Datecs device's refusal to carry out a command - as opposed to the
 * device not answering at all.
 */
final class DatecsRefusal extends IOException {

    DatecsRefusal(String message) {
        super(message);
    }
}
