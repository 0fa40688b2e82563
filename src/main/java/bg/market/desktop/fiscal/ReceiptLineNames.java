package bg.market.desktop.fiscal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fits a sale-line name into the characters a receipt line has. */
final class ReceiptLineNames {

    /** A trailing markdown such as " -20%", which a shortened name keeps. */
    private static final Pattern MARKDOWN_ENDING = Pattern.compile(" -\\d{1,3}%$");

    private ReceiptLineNames() {
    }

    /**
     * Never longer than {@code width}. A name ending in a markdown keeps that
     * ending and loses characters from the article name instead.
     */
    static String fit(String name, int width) {
        String text = name == null ? "" : name;
        if (text.length() <= width) {
            return text;
        }
        Matcher ending = MARKDOWN_ENDING.matcher(text);
        // The ending is kept only if it leaves room for at least one other character; otherwise
        // the name is cut plainly.
        if (ending.find() && ending.group().length() < width) {
            String percent = ending.group();
            String article = text.substring(0, ending.start());
            // Example: "Бяло сирене кг -20%" at width 12 keeps " -20%", cuts the article to 7
            // characters and strips trailing spaces.
            article = article.substring(0, Math.min(article.length(), width - percent.length()))
                    .stripTrailing();
            return article + percent;
        }
        // Plain cut at width; a width below zero throws here.
        return text.substring(0, width);
    }
}
