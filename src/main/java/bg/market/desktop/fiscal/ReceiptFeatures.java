package bg.market.desktop.fiscal;

import java.util.ArrayList;
import java.util.List;

/**
 * Какво от бона поддържа свързаното устройство.
 *
 * @param endTextWidth    знаци на ред в текста накрая; 0 - без текст накрая
 * @param receiptLayout   дали подробният бон и ДДС по групи се избират от касата
 * @param mandatoryHeader номерата на задължителните редове горе (данни на фирмата)
 * @param extraHeader     номерата на допълнителните редове горе
 * @param footerLine      дали има рекламен ред накрая (пази се под номер 0)
 * @param storedNeedsZ    дали записаните редове се приемат само след Z отчет
 * @param logoSlots       колко лога пази устройството
 */
public record ReceiptFeatures(int endTextWidth, boolean receiptLayout,
                              List<Integer> mandatoryHeader, List<Integer> extraHeader,
                              int headerWidth, boolean footerLine, int footerWidth,
                              boolean storedNeedsZ, boolean logoOnOff, int logoSlots, String logoSize) {

    /** Устройство, на което касата не добавя нищо към бона. */
    public static final ReceiptFeatures NONE =
            new ReceiptFeatures(0, false, List.of(), List.of(), 0, false, 0, false, false, 0, "");

    /** Дали касата може да добави текст накрая на бона. */
    public boolean endText() {
        return endTextWidth > 0;
    }

    /** Дали устройството пази свои редове горе или рекламен ред, които касата чете и записва. */
    public boolean storedLines() {
        return !mandatoryHeader.isEmpty() || !extraHeader.isEmpty() || footerLine;
    }

    /** Пренася редовете до {@code width} знака, по интервалите, а дума по-дълга от реда - по средата. */
    public static List<String> wrap(List<String> lines, int width) {
        List<String> out = new ArrayList<>();
        for (String line : lines == null ? List.<String>of() : lines) {
            String rest = line == null ? "" : line.stripTrailing();
            while (rest.length() > width) {
                int cut = rest.lastIndexOf(' ', width);
                if (cut <= 0) cut = width;
                out.add(rest.substring(0, cut).stripTrailing());
                rest = rest.substring(cut).stripLeading();
            }
            out.add(rest);
        }
        return out;
    }
}
