/*
 * Shows the company card and the restore card side by side in the centre. The row is capped at its
 * preferred size so the pane centres it rather than stretching it. With fillHeight off, each card
 * keeps its own height, aligned at the top.
 */
package bg.market.desktop.firststart;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * Картите при първо стартиране, една до друга: данните за фирмата и възстановяването.
 */
public final class FirstStartCards extends StackPane {

    private final CompanyDetailsView company;
    private final RestorePhoneView restore;

    public FirstStartCards(CompanyDetailsView company, RestorePhoneView restore) {
        this.company = company;
        this.restore = restore;
        HBox row = new HBox(24, company, restore);
        row.setAlignment(Pos.TOP_CENTER);
        row.setFillHeight(false);
        row.setMaxSize(HBox.USE_PREF_SIZE, HBox.USE_PREF_SIZE);
        setAlignment(Pos.CENTER);
        getChildren().add(row);
    }

    public CompanyDetailsView company() {
        return company;
    }

    public RestorePhoneView restore() {
        return restore;
    }
}
