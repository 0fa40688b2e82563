package bg.market.desktop.ui;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.MarkdownDtos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/// The sticker control of an article: its barcodes must not be the code of an
/// active markdown sticker, and its weighed PLU must not clash with one.
///
/// Both checks run in the background and only warn - in the status line and
/// in a dialog; they never block the save.
final class ArticleStickerClash {
    private ArticleStickerClash() {
    }

    /// Checks the article's barcodes, the typed one and the bundle one against
    /// active markdown stickers; the first sticker found is warned about. Then
    /// the PLU check runs.
    static void check(ApiClient api, Collection<String> barcodes, String typed, String bundle,
                             Integer plu, String format, BiConsumer<String, Boolean> report) {
        List<String> codes = candidates(barcodes, typed, bundle);
        if (!codes.isEmpty()) {
            // The lookups run off the FX thread so the form is not held up; the thread is a daemon
            // so it never keeps the app open on exit.
            Thread probe = new Thread(() -> {
                for (String code : codes) {
                    MarkdownDtos.Sticker sticker;
                    try {
                        sticker = api.get("/api/inventory/markdowns/by-code/" + code,
                                MarkdownDtos.Sticker.class);
                    } catch (ApiException __) {
                        // Any failed lookup is skipped, so a backend error looks the same as an
                        // unknown code and never stops the save.
                        continue; // the code is not from any stickers - we look at the next one
                    }
                    if (sticker != null && sticker.markdown() != null) {
                        String message = barcodeWarning(code, sticker.markdown().articleName());
                        // UI updates must go back to the FX thread; the return stops after the
                        // first clash, giving one dialog only.
                        Platform.runLater(() -> {
                            report.accept(message, true);
                            show("Баркод и стикер „Намаление“",
                                    "Баркодът е кодът на активен стикер за намаление", message);
                        });
                        return;
                    }
                }
            }, "sticker-barcode");
            probe.setDaemon(true);
            probe.start();
        }
        // The PLU check runs at once, alongside the barcode probe, not after it.
        warn(api, plu, format, report);
    }

    /// The barcode clash message: the code sells as the sticker's markdown,
    /// not as this article.
    static String barcodeWarning(String code, String stickerArticle) {
        return "Баркод " + code + " е кодът на стикер „Намаление“ („"
                + stickerArticle + "“). Касата пита първо за стикера - сканиран, "
                + "кодът се продава като намалението, не като този артикул. "
                + "Махнете този баркод или прекратете намалението.";
    }

    /// The codes to check: the barcodes, the typed code and the bundle code,
    /// deduplicated, and only those shaped like a sticker code. Pure.
    static List<String> candidates(Collection<String> barcodes, String typed, String bundle) {
        Set<String> codes = new LinkedHashSet<>();
        if (barcodes != null) {
            codes.addAll(barcodes);
        }
        if (typed != null) {
            // The typed and bundle codes are stripped; the listed barcodes are taken as they come,
            // and the LinkedHashSet keeps the first order without repeats.
            codes.add(typed.strip());
        }
        if (bundle != null) {
            codes.add(bundle.strip());
        }
        List<String> out = new ArrayList<>();
        for (String code : codes) {
            if (TillMarkdownScan.isSticker(code)) {
                out.add(code);
            }
        }
        return out;
    }

    /// PLU against a sticker - see the class. Non-blocking, non-fatal.
    static void warn(ApiClient api, Integer plu, String format,
                             BiConsumer<String, Boolean> report) {
        if (plu == null || format == null || format.isBlank()) {
            return;
        }
        Thread probe = new Thread(() -> {
            MarkdownDtos.Clash clash;
            try {
                // The format goes into the query unencoded, as given.
                clash = api.get("/api/inventory/markdowns/clash?plu=" + plu
                        + "&format=" + format, MarkdownDtos.Clash.class);
            } catch (ApiException __) {
                return; // the backend does not answer - we do not block the entry
            }
            if (clash != null && clash.warning() != null) {
                Platform.runLater(() -> {
                    report.accept(clash.warning(), true);
                    show("PLU и стикер „Намаление“",
                            "Теглови PLU съвпада с активен стикер за намаление", clash.warning());
                });
            }
        }, "sticker-clash");
        probe.setDaemon(true);
        probe.start();
    }

    /// The warning is shown in a real dialog as well, owned by the focused
    /// window when there is one.
    private static void show(String title, String header, String warning) {
        Alert alert = new Alert(Alert.AlertType.WARNING, warning, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(header);
        Window owner = Window.getWindows().stream()
                .filter(Window::isFocused).findFirst().orElse(null);
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.show(); // it does not stop the save - it says, and the cashier decides
    }
}
