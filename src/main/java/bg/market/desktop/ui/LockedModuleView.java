package bg.market.desktop.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The card shown in place of a module that belongs to the paid
 * version: what the module does, what the free version already has,
 * and a button that leads to where a licence key is entered.
 */
public final class LockedModuleView extends BorderPane {

    /**
     * @param moduleName   the module's name, used in the title
     * @param whatItDoes   one sentence on what the module offers
     * @param openSettings where a licence is entered
     */
    public LockedModuleView(String moduleName, String whatItDoes, Runnable openSettings) {
        Label lock = new Label("🔒");
        lock.setStyle("-fx-font-size: 46px;");

        Label title = new Label(moduleName + " е в платената версия");
        title.getStyleClass().add("title-3");

        Label what = new Label(whatItDoes);
        what.getStyleClass().add("text-muted");
        what.setWrapText(true);
        // The text labels share a 520 wide limit with wrapping, which keeps them inside the card's
        // 600 minus 28 padding on each side.
        what.setMaxWidth(520);
        what.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);

        Label how = new Label("Безплатната версия има всичко за работата на магазина: каса с фискален принтер, артикули, доставчици и доставки, склад и инвентаризация, справки, известия и настройки. Продажбите се запазват.");
        how.getStyleClass().add("text-muted");
        how.setWrapText(true);
        how.setMaxWidth(520);
        how.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);

        // States plainly that the licence only unlocks the paid modules
        // in this same program and leaves existing work as it is.
        Label keep = new Label(
                "Абонаментът отключва платените модули в тази същата програма - "
                        + "нищо не се сваля наново и всичко, което вече си направил, си остава.");
        keep.setWrapText(true);
        keep.setMaxWidth(520);
        keep.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        keep.getStyleClass().add("kpi");

        // The button opens the place where the key is typed.
        Button subscribe = new Button("Имам лиценз ключ");
        subscribe.getStyleClass().add("accent");
        // The action only calls the supplied Runnable; a null openSettings surfaces as an
        // exception on click, not at construction.
        subscribe.setOnAction(e -> openSettings.run());

        Label where = new Label("Ключ се взима от licenses.example или от търговеца, от когото имаш програмата.");
        where.getStyleClass().add("text-muted");

        // The card is capped at its preferred height and 600 wide so it stays a compact box inside
        // the centring VBox instead of stretching to fill the pane.
        VBox card = new VBox(12, lock, title, what, how, keep, subscribe, where);
        card.setAlignment(Pos.CENTER);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(28));
        card.setMaxWidth(600);
        card.setMaxHeight(Region.USE_PREF_SIZE);

        // Wrapping the card in a second centred VBox is what lets the capped card sit in the
        // middle; the BorderPane centre alone would stretch it.
        VBox centred = new VBox(card);
        centred.setAlignment(Pos.CENTER);
        centred.setPadding(new Insets(20));
        setCenter(centred);
    }
}
