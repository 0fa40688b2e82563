/*
 * Builds four pages of the HACCP wizard as JavaFX node trees: firm and object, activities, food
 * groups with the article-group map, and products. Each page reads its starting values from the
 * shared HaccpPane and writes edits back into it. Answers are changed through pane.fields controls
 * or pane.fields.answer with a field key, food-group mappings through pane.draft, and products by
 * editing pane.data.products and setting pane.productsDirty. After such changes the code calls
 * pane.refreshMarks(), and each page hands its content to pane.page with its wizard step. The
 * static helpers are layout and text utilities shared by the pages.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.HaccpDtos;
import bg.market.desktop.haccp.EditionWords;
import bg.market.desktop.haccp.FoodGroups;
import bg.market.desktop.haccp.HaccpAnswers;
import bg.market.desktop.haccp.HaccpChecks;
import bg.market.desktop.haccp.HaccpCodes;
import bg.market.desktop.haccp.HaccpLogo;
import bg.market.desktop.haccp.HaccpPrefill;
import bg.market.desktop.haccp.HaccpSuggestions;
import bg.market.desktop.haccp.ProductAllergens;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

/**
 * The business steps of the HACCP wizard: the firm and the object, the activities,
 * the food groups with the article-group map, and the products.
 */
final class HaccpBusinessSteps {

    /** The legend for the red star on obligatory fields. */
    static final String REQUIRED_LEGEND = "* - \u0437\u0430\u0434\u044a\u043b\u0436\u0438\u0442\u0435\u043b\u043d\u043e: \u0431\u0435\u0437 \u043d\u0435\u0433\u043e \u0438\u043d\u0441\u043f\u0435\u043a\u0442\u043e\u0440\u044a\u0442 \u0441\u043f\u0438\u0440\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430\u0442\u0430. \u0417\u0430\u0434\u0440\u044a\u0436 \u043c\u0438\u0448\u043a\u0430\u0442\u0430 \u043d\u0430\u0434 \u0438\u043c\u0435\u0442\u043e \u043d\u0430 \u043f\u043e\u043b\u0435\u0442\u043e - \u0437\u0430\u0449\u043e \u0435 \u043d\u0443\u0436\u043d\u043e \u0438 \u043a\u043e\u0439 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442 \u0433\u043e \u043f\u0435\u0447\u0430\u0442\u0430.";

    /**
     * The hosting wizard. Every page takes its answers, draft, field factory, banner and read-only
     * flag from it.
     */
    private final HaccpPane pane;

    /**
     * Builds nothing by itself. Each page method builds a fresh node tree from the pane's current
     * state each time it is called.
     */
    HaccpBusinessSteps(HaccpPane pane) {
        this.pane = pane;
    }

    /* ---- firm and object --------------------------------------------------- */

    Node objectPage() {
        // Captured once: every setter lambda below writes into this object. If pane.data.answers
        // were replaced after the page is built, these controls would still write into the old
        // object.
        HaccpAnswers answers = pane.data.answers;
        // Four columns hold two label-and-field pairs per row. Headings and long fields span
        // columns to the right.
        GridPane grid = HaccpForms.grid(4);
        // The row counter moves on only with the last cell of a grid row (row++). The left and
        // right pairs placed before it therefore share that row.
        int row = 0;

        grid.add(HaccpForms.heading4("\u0424\u0438\u0440\u043C\u0430 (\u043E\u043F\u0435\u0440\u0430\u0442\u043E\u0440 \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430)"),
                0, row++, 4, 1);
        // Notes span all four columns. gridWrapped lets them wrap to the grid's width instead of
        // widening the first column.
        grid.add(gridWrapped(
                small11("\u041F\u0435\u0447\u0430\u0442\u0430\u0442 \u0441\u0435 \u0432 \u043E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430 \u0438 \u0432 \u0437\u0430\u043F\u043E\u0432\u0435\u0434\u0438\u0442\u0435; "
                        + "\u0443\u043F\u0440\u0430\u0432\u0438\u0442\u0435\u043B\u044F\u0442 - \u043F\u043E\u0434 \u0432\u0441\u0435\u043A\u0438 \u0434\u043E\u043A\u0443\u043C\u0435\u043D\u0442 (\u201E\u0423\u0422\u0412\u042A\u0420\u0414\u0418\u041B / \u0423\u041F\u0420\u0410\u0412\u0418\u0422\u0415\u041B\u201C).")),
                0, row++, 4, 1);

        grid.add(asked("\u0424\u0438\u0440\u043C\u0430", true,
                        "\u041E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430, \u0437\u0430\u043F\u043E\u0432\u0435\u0434\u0438\u0442\u0435, "
                                + "\u043F\u0440\u043E\u0442\u043E\u043A\u043E\u043B\u044A\u0442 \u043E\u0442 \u043E\u0434\u0438\u0442\u0430 \u0438 \u0437\u0430\u0433\u043B\u0430\u0432\u043D\u0438\u044F\u0442 \u043B\u0438\u0441\u0442 \u043D\u0430 \u043F\u0430\u043F\u043A\u0430\u0442\u0430 \u0437\u0430 "
                                + "\u043F\u0440\u043E\u0432\u0435\u0440\u043A\u0430."),
                0, row);
        // The key string passed to pane.fields names the answer. Keys such as "objectTitle" and
        // "responsibleByPosition" are looked up again in pane.draft.sources() further down, so
        // they must stay in step with these names.
        grid.add(pane.fields.text(answers.operatorName, v -> answers.operatorName = v,
                        "operatorName", "\u043D\u0430\u043F\u0440. \u201E\u0410\u043B\u0430\u0441\u0442\u043E\u0440\u0435\u201C \u0415\u041E\u041E\u0414"),
                1, row);
        grid.add(asked("\u0415\u0418\u041A", true,
                        "\u041E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430 \u0438 \u0437\u0430\u043F\u043E\u0432\u0435\u0434\u0442\u0430 \u0437\u0430 \u0437\u0430\u043C\u0435\u0441\u0442\u043D\u0438\u043A \u043F\u043E "
                                + "\u0434\u043D\u0435\u0432\u043D\u0438\u0446\u0438\u0442\u0435; \u0438\u043D\u0441\u043F\u0435\u043A\u0442\u043E\u0440\u044A\u0442 \u0433\u043E \u0441\u0432\u0435\u0440\u044F\u0432\u0430 \u0441 "
                                + "\u0443\u0434\u043E\u0441\u0442\u043E\u0432\u0435\u0440\u0435\u043D\u0438\u0435\u0442\u043E \u0437\u0430 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F."),
                2, row);
        grid.add(pane.fields.text(answers.operatorEik, v -> answers.operatorEik = v,
                        "operatorEik", "9 \u0438\u043B\u0438 13 \u0446\u0438\u0444\u0440\u0438"),
                3, row++);

        grid.add(asked("\u0421\u0435\u0434\u0430\u043B\u0438\u0449\u0435 \u0438 \u0430\u0434\u0440\u0435\u0441 \u043D\u0430 \u0443\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u0438\u0435", true,
                        "\u041E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430 - \u0441\u0435\u0434\u0430\u043B\u0438\u0449\u0435\u0442\u043E \u043D\u0430 \u0444\u0438\u0440\u043C\u0430\u0442\u0430 "
                                + "\u043F\u043E \u0442\u044A\u0440\u0433\u043E\u0432\u0441\u043A\u0438\u044F \u0440\u0435\u0433\u0438\u0441\u0442\u044A\u0440."),
                0, row);
        // The address spans columns 1 to 3 and takes the place of the right-hand pair on its row.
        grid.add(pane.fields.text(answers.operatorAddress, v -> answers.operatorAddress = v,
                        "operatorAddress", "\u0433\u0440\u0430\u0434, \u0443\u043B\u0438\u0446\u0430, \u2116"),
                1, row++, 3, 1);

        grid.add(asked("\u0423\u043F\u0440\u0430\u0432\u0438\u0442\u0435\u043B", true,
                        "\u041F\u043E\u0434 \u0432\u0441\u0435\u043A\u0438 \u0434\u043E\u043A\u0443\u043C\u0435\u043D\u0442 (\u201E\u0423\u0422\u0412\u042A\u0420\u0414\u0418\u041B / \u0423\u041F\u0420\u0410\u0412\u0418\u0422\u0415\u041B\u201C), "
                                + "\u0432 \u0437\u0430\u043F\u043E\u0432\u0435\u0434\u0438\u0442\u0435 \u0438 \u0438\u043D\u0441\u0442\u0440\u0443\u043A\u0446\u0438\u0438\u0442\u0435."),
                0, row);
        grid.add(pane.fields.text(answers.managerName, v -> answers.managerName = v,
                        "managerName", "\u0438\u043C\u0435 \u0438 \u0444\u0430\u043C\u0438\u043B\u0438\u044F"),
                1, row);
        grid.add(asked("\u0418\u0437\u0433\u043E\u0442\u0432\u0438\u043B \u0434\u043E\u043A\u0443\u043C\u0435\u043D\u0442\u0438\u0442\u0435", false,
                        "\u201E\u0418\u0437\u0433\u043E\u0442\u0432\u0438\u043B\u201C \u043D\u0430 \u0434\u043E\u043A\u0443\u043C\u0435\u043D\u0442\u0438\u0442\u0435 - "
                                + "\u0443\u043F\u0440\u0430\u0432\u0438\u0442\u0435\u043B\u044F\u0442, \u043A\u043E\u043D\u0441\u0443\u043B\u0442\u0430\u043D\u0442 \u0438\u043B\u0438 \u043F\u0440\u0430\u0437\u043D\u043E."),
                2, row);
        grid.add(pane.fields.text(answers.preparedBy, v -> answers.preparedBy = v,
                        "preparedBy", "\u0443\u043F\u0440\u0430\u0432\u0438\u0442\u0435\u043B\u044F\u0442 \u0438\u043B\u0438 \u043A\u043E\u043D\u0441\u0443\u043B\u0442\u0430\u043D\u0442 - "
                                + "\u043C\u043E\u0436\u0435 \u0438 \u043F\u0440\u0430\u0437\u043D\u043E"),
                3, row++);
        grid.add(asked("\u0422\u0435\u043B\u0435\u0444\u043E\u043D \u0437\u0430 \u0432\u0440\u044A\u0437\u043A\u0430", false,
                        "\u0417\u0430 \u0432\u0440\u044A\u0437\u043A\u0430 \u0441 \u043E\u0431\u0435\u043A\u0442\u0430 - "
                                + "\u041E\u0414\u0411\u0425 \u0438 \u0438\u043D\u0441\u043F\u0435\u043A\u0442\u043E\u0440\u044A\u0442 \u0433\u043E \u0438\u0441\u043A\u0430\u0442 \u043F\u0440\u0438 "
                                + "\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F\u0442\u0430 \u0438 \u0432 \u043F\u0440\u0435\u0434\u043F\u0438\u0441\u0430\u043D\u0438\u044F\u0442\u0430."),
                0, row);
        grid.add(pane.fields.text(answers.contactPhone, v -> answers.contactPhone = v,
                        "contactPhone", "\u043D\u0430\u043F\u0440. 0888 123 456"),
                1, row);
        grid.add(asked("\u0415\u043B. \u043F\u043E\u0449\u0430", false,
                        "\u0417\u0430 \u0432\u0440\u044A\u0437\u043A\u0430 \u0441 \u043E\u0431\u0435\u043A\u0442\u0430 - "
                                + "\u0441\u044A\u043E\u0431\u0449\u0435\u043D\u0438\u044F\u0442\u0430 \u043D\u0430 \u041E\u0414\u0411\u0425."),
                2, row);
        // A null prompt leaves the field without a hint.
        grid.add(pane.fields.text(answers.contactEmail, v -> answers.contactEmail = v,
                        "contactEmail", null),
                3, row++);

        grid.add(HaccpForms.heading4("\u041E\u0431\u0435\u043A\u0442"), 0, row++, 4, 1);
        grid.add(gridWrapped(
                small11("\u0412\u0438\u0434\u044A\u0442 \u0438 \u0430\u0434\u0440\u0435\u0441\u044A\u0442 - \u0432 \u0437\u0430\u0433\u043B\u0430\u0432\u043D\u0438\u044F \u0431\u043B\u043E\u043A "
                        + "\u0438 \u043E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430; \u0440\u0435\u0433. \u2116 \u0438 \u0434\u0430\u0442\u0430\u0442\u0430 \u043C\u0443 - "
                        + "\u0432 \u043E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u0438 \u0432 \u043F\u0430\u043F\u043A\u0430\u0442\u0430 \u0437\u0430 \u043F\u0440\u043E\u0432\u0435\u0440\u043A\u0430 "
                        + "(\u0442\u043E\u0447\u043A\u0430 1 \u043D\u0430 \u0438\u043D\u0441\u043F\u0435\u043A\u0442\u043E\u0440\u0430).")),
                0, row++, 4, 1);

        /* The kind of object suggests the title printed in the title block. */
        TextField title = pane.fields.text(answers.objectTitle, v -> answers.objectTitle = v,
                "objectTitle", "\u0441 \u0433\u043B\u0430\u0432\u043D\u0438 \u0431\u0443\u043A\u0432\u0438, \u043D\u0430\u043F\u0440. \u0421\u041C\u0415\u0421\u0415\u041D \u041C\u0410\u0413\u0410\u0417\u0418\u041D");
        // The combo holds the display labels of OBJECT_TYPES, not the codes. The code is turned
        // into a label here and back into a code in the listener.
        ComboBox<String> type = new ComboBox<>(FXCollections.observableArrayList(HaccpCodes.OBJECT_TYPES.values()));
        type.setMaxWidth(Double.MAX_VALUE);
        // A missing code leaves the combo empty. This value is set before the listener below is
        // attached, so filling the page does not count as a choice.
        type.setValue(answers.objectType == null ? null
                : HaccpCodes.label(HaccpCodes.OBJECT_TYPES, answers.objectType));
        // In read-only mode the combo cannot be changed, so its listener never runs.
        type.setDisable(pane.readOnly());
        // Runs on each change of kind. `before` is the previous label, or null on the first
        // choice.
        type.valueProperty().addListener((o, before, after) -> {
            // Stores the new code under the "objectType" key. The suggestions below read
            // answers.objectType, so they rely on this update having been applied first.
            pane.fields.answer("objectType",
                    () -> answers.objectType = HaccpCodes.codeOf(HaccpCodes.OBJECT_TYPES, after));
            type.setStyle("");
            /* Fill the title only while the firm has not chosen one of its own -
               picking a kind must not wipe out what somebody already typed. */
            String suggestion = HaccpPrefill.objectTitle(answers.objectType);
            // The suggestion for the previous kind. A title equal to it is taken as the old
            // default rather than the firm's own text.
            String previous = before == null ? null
                    : HaccpPrefill.objectTitle(HaccpCodes.codeOf(HaccpCodes.OBJECT_TYPES, before));
            // The title is replaced only when a suggestion exists and the title is blank, equals
            // the previous kind's suggestion, or is still listed among the draft's prefilled
            // sources. Example: kind A suggested "X" and the title is "X"; choosing kind B with
            // suggestion "Y" writes "Y", but a typed "Z" stays.
            if (suggestion != null && (answers.objectTitle == null || answers.objectTitle.isBlank()
                    || answers.objectTitle.equals(previous)
                    || pane.draft.sources().containsKey("objectTitle"))) {
                // Sets the text of the title field created above, which is placed later in the
                // title-block section of the grid.
                title.setText(suggestion);
            }
            /* The responsible-by-position text follows the kind of object while it is
               still prefilled or the previous kind's default. */
            String byPosition = HaccpPrefill.byPosition(answers.objectType);
            // While the value is still listed among the draft's sources, it is assigned directly
            // rather than through pane.fields.answer as the other branch does.
            if (pane.draft.sources().containsKey("responsibleByPosition")) {
                answers.responsibleByPosition = byPosition;
            } else if (!byPosition.equals(answers.responsibleByPosition)
                    && HaccpPrefill.byPosition(before == null ? null
                    : HaccpCodes.codeOf(HaccpCodes.OBJECT_TYPES, before)).equals(answers.responsibleByPosition)) {
                pane.fields.answer("responsibleByPosition",
                        () -> answers.responsibleByPosition = byPosition);
            }
        });
        // Ties the combo to the "objectType" key, as pane.fields does for the controls it creates
        // itself.
        pane.fields.mark(type, "objectType");
        grid.add(asked("\u0412\u0438\u0434 \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430", true,
                        "\u0417\u0430\u0433\u043B\u0430\u0432\u043D\u0438\u044F\u0442 \u0431\u043B\u043E\u043A \u043D\u0430 \u0434\u043E\u043A\u0443\u043C\u0435\u043D\u0442\u0438\u0442\u0435 \u0438 "
                                + "\u043A\u043E\u0438 \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u0438 \u0432\u043B\u0438\u0437\u0430\u0442 \u0432 "
                                + "\u0441\u0438\u0441\u0442\u0435\u043C\u0430\u0442\u0430."),
                0, row);
        // The kind combo spans columns 1 to 3, since its labels can be long.
        grid.add(type, 1, row++, 3, 1);
        grid.add(asked("\u0422\u044A\u0440\u0433\u043E\u0432\u0441\u043A\u043E \u0438\u043C\u0435", false,
                        "\u041E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430 \u0438 "
                                + "\u0437\u0430\u043F\u043E\u0432\u0435\u0434\u0442\u0430 \u0437\u0430 \u0432\u044A\u0432\u0435\u0436\u0434\u0430\u043D\u0435 \u043D\u0430 "
                                + "\u0441\u0438\u0441\u0442\u0435\u043C\u0430\u0442\u0430."),
                0, row);
        grid.add(pane.fields.text(answers.objectName, v -> answers.objectName = v,
                        "objectName", "\u043D\u0430\u043F\u0440. \u041C\u0430\u0433\u0430\u0437\u0438\u043D \u201E\u0426\u0435\u043D\u0442\u0440\u0430\u043B\u201C"),
                1, row);
        grid.add(asked("\u0420\u0435\u0433. \u2116 \u0411\u0410\u0411\u0425", true,
                        "\u041E\u0442 \u0443\u0434\u043E\u0441\u0442\u043E\u0432\u0435\u0440\u0435\u043D\u0438\u0435\u0442\u043E \u0437\u0430 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F "
                                + "(\u0417\u0430\u043A\u043E\u043D \u0437\u0430 \u0445\u0440\u0430\u043D\u0438\u0442\u0435, \u0447\u043B. 26) - "
                                + "\u043E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430 \u0438 "
                                + "\u043F\u0430\u043F\u043A\u0430\u0442\u0430 \u0437\u0430 \u043F\u0440\u043E\u0432\u0435\u0440\u043A\u0430."),
                2, row);
        grid.add(pane.fields.text(answers.registrationNumber, v -> answers.registrationNumber = v,
                        "registrationNumber", "\u043E\u0442 \u0443\u0434\u043E\u0441\u0442\u043E\u0432\u0435\u0440\u0435\u043D\u0438\u0435\u0442\u043E \u0437\u0430 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F"),
                3, row++);

        grid.add(asked("\u0410\u0434\u0440\u0435\u0441 \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430", true,
                        "\u0417\u0430\u0433\u043B\u0430\u0432\u043D\u0438\u044F\u0442 \u0431\u043B\u043E\u043A, \u043E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430 "
                                + "\u0438 \u201E\u041E\u0431\u0449\u0438 \u043F\u043E\u043B\u043E\u0436\u0435\u043D\u0438\u044F\u201C (\u0442. 3.1)."),
                0, row);
        grid.add(pane.fields.text(answers.objectAddress, v -> answers.objectAddress = v,
                        "objectAddress", "\u0433\u0440\u0430\u0434, \u0443\u043B\u0438\u0446\u0430, \u2116"),
                1, row++, 3, 1);

        grid.add(asked("\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u0430\u043D \u043D\u0430", true,
                        "\u0414\u0430\u0442\u0430\u0442\u0430 \u043D\u0430 \u0443\u0434\u043E\u0441\u0442\u043E\u0432\u0435\u0440\u0435\u043D\u0438\u0435\u0442\u043E "
                                + "\u0437\u0430 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F - \u043E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E "
                                + "\u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430 \u0438 "
                                + "\u043F\u0430\u043F\u043A\u0430\u0442\u0430 \u0437\u0430 \u043F\u0440\u043E\u0432\u0435\u0440\u043A\u0430."),
                0, row);
        // The registration date uses the pane's date control and shares its row with the premises
        // choice.
        grid.add(pane.fields.date(answers.registrationDate, v -> answers.registrationDate = v,
                        "registrationDate"),
                1, row);
        grid.add(asked("\u041F\u043E\u043C\u0435\u0449\u0435\u043D\u0438\u0435\u0442\u043E \u0435", false,
                        "\u0421 \u043A\u0430\u043A\u0432\u043E \u043F\u0440\u0430\u0432\u043E \u0441\u0435 "
                                + "\u043F\u043E\u043B\u0437\u0432\u0430 \u043F\u043E\u043C\u0435\u0449\u0435\u043D\u0438\u0435\u0442\u043E - "
                                + "\u0438\u0441\u043A\u0430 \u0441\u0435 \u043F\u0440\u0438 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F\u0442\u0430; "
                                + "\u043A\u043E\u043F\u0438\u0435\u0442\u043E \u043D\u0430 \u0434\u043E\u043A\u0443\u043C\u0435\u043D\u0442\u0430 - "
                                + "\u0432 \u201E\u0414\u043E\u043A\u0443\u043C\u0435\u043D\u0442\u0438 \u0438 "
                                + "\u0434\u043E\u0433\u043E\u0432\u043E\u0440\u0438\u201C."),
                2, row);
        // The premises tenure is a choice over the PREMISES_TENURE codes, saved under its own key.
        grid.add(pane.fields.choice(HaccpCodes.PREMISES_TENURE, answers.premisesTenure,
                        v -> answers.premisesTenure = v, "premisesTenure"),
                3, row++);
        grid.add(asked("\u0421\u043E\u0431\u0441\u0442\u0432\u0435\u043D\u0438\u043A / \u043D\u0430\u0435\u043C\u043E\u0434\u0430\u0442\u0435\u043B", false,
                        "\u0427\u0438\u0435 \u0435 \u043F\u043E\u043C\u0435\u0449\u0435\u043D\u0438\u0435\u0442\u043E - "
                                + "\u043F\u0440\u0438 \u043D\u0430\u0435\u043C \u0438\u043B\u0438 \u0431\u0435\u0437\u0432\u044A\u0437\u043C\u0435\u0437\u0434\u043D\u043E "
                                + "\u043F\u043E\u043B\u0437\u0432\u0430\u043D\u0435."),
                0, row);
        grid.add(pane.fields.text(answers.premisesOwner, v -> answers.premisesOwner = v,
                        "premisesOwner", "\u0438\u043C\u0435 \u0438\u043B\u0438 \u0444\u0438\u0440\u043C\u0430"),
                1, row++, 3, 1);

        grid.add(asked("\u0422\u044A\u0440\u0433\u043E\u0432\u0441\u043A\u0430 \u043F\u043B\u043E\u0449, \u043C\u00B2", false,
                        "\u041E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430."),
                0, row);
        grid.add(pane.fields.text(answers.salesArea, v -> answers.salesArea = v,
                        "salesArea", null),
                1, row);
        grid.add(asked("\u0421\u043A\u043B\u0430\u0434\u043E\u0432\u0430 \u043F\u043B\u043E\u0449, \u043C\u00B2", false,
                        "\u041E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430."),
                2, row);
        grid.add(pane.fields.text(answers.storageArea, v -> answers.storageArea = v,
                        "storageArea", null),
                3, row++);
        grid.add(asked("\u0421\u043A\u043B\u0430\u0434\u043E\u0432 \u043A\u0430\u043F\u0430\u0446\u0438\u0442\u0435\u0442", false,
                        "\u041E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430."),
                0, row);
        grid.add(pane.fields.text(answers.storageCapacity, v -> answers.storageCapacity = v,
                        "storageCapacity", "\u043D\u0430\u043F\u0440. 2 \u0442 / 10 \u043F\u0430\u043B\u0435\u0442\u0430"),
                1, row++);

        /* Working hours as three texts: weekdays, Saturday, Sunday. */
        TextField weekdays = pane.fields.text(answers.hoursWeekdays, v -> answers.hoursWeekdays = v,
                "hoursWeekdays", "\u041F\u043D-\u041F\u0442, \u043D\u0430\u043F\u0440. 07:00-21:00");
        // The Saturday and Sunday fields are free text, like weekdays, so a word can stand in for
        // hours.
        TextField saturday = pane.fields.text(answers.hoursSaturday, v -> answers.hoursSaturday = v,
                "hoursSaturday", "\u0421\u044A\u0431\u043E\u0442\u0430, \u0438\u043B\u0438 \u201E\u043F\u043E\u0447\u0438\u0432\u0435\u043D\u201C");
        TextField sunday = pane.fields.text(answers.hoursSunday, v -> answers.hoursSunday = v,
                "hoursSunday", "\u041D\u0435\u0434\u0435\u043B\u044F, \u0438\u043B\u0438 \u201E\u043F\u043E\u0447\u0438\u0432\u0435\u043D\u201C");
        // The three fields share one grid cell that spans columns 1 to 3.
        HBox hours = new HBox(6, weekdays, saturday, sunday);
        // All three fields get ALWAYS growth, so the extra width is shared among them instead of
        // going to one.
        HBox.setHgrow(weekdays, Priority.ALWAYS);
        HBox.setHgrow(saturday, Priority.ALWAYS);
        HBox.setHgrow(sunday, Priority.ALWAYS);
        grid.add(asked("\u0420\u0430\u0431\u043E\u0442\u043D\u043E \u0432\u0440\u0435\u043C\u0435", false,
                        "\u0417\u0430\u043F\u043E\u0432\u0435\u0434\u0442\u0430 \u0437\u0430 \u0440\u0430\u0431\u043E\u0442\u043D\u043E\u0442\u043E "
                                + "\u0432\u0440\u0435\u043C\u0435 - \u0430\u043A\u043E \u0435 \u0432\u043A\u043B\u044E\u0447\u0435\u043D\u0430 "
                                + "\u0432 \u201E\u0414\u043E\u043A\u0443\u043C\u0435\u043D\u0442\u0438\u201C. "
                                + "\u0417\u0430\u044F\u0432\u043A\u0438\u0442\u0435 \u0432\u0437\u0435\u043C\u0430\u0442 \u043F\u043E\u0447\u0438\u0432\u043D\u0438\u0442\u0435 "
                                + "\u0434\u043D\u0438 \u043E\u0442\u0442\u0443\u043A: \u0437\u0430 \u0434\u0435\u043D \u0431\u0435\u0437 "
                                + "\u0440\u0430\u0431\u043E\u0442\u0430 \u043F\u0438\u0448\u0438 \u201E\u043F\u043E\u0447\u0438\u0432\u0435\u043D\u201C."),
                0, row);
        grid.add(hours, 1, row++, 3, 1);

        CheckBox distance = pane.fields.check("\u0422\u044A\u0440\u0433\u043E\u0432\u0438\u044F "
                        + "\u043E\u0442 \u0440\u0430\u0437\u0441\u0442\u043E\u044F\u043D\u0438\u0435 (\u043E\u043D\u043B\u0430\u0439\u043D "
                        + "\u043F\u043E\u0440\u044A\u0447\u043A\u0438)",
                answers.distanceSelling, v -> answers.distanceSelling = v, "distanceSelling");
        CheckBox transport = pane.fields.check("\u0421\u043E\u0431\u0441\u0442\u0432\u0435\u043D "
                        + "\u0442\u0440\u0430\u043D\u0441\u043F\u043E\u0440\u0442",
                answers.ownTransport, v -> answers.ownTransport = v, "ownTransport");
        TextField vehicles = pane.fields.text(answers.vehicles, v -> answers.vehicles = v,
                "vehicles", "\u0440\u0435\u0433. \u2116 \u043D\u0430 \u043F\u0440\u0435\u0432\u043E\u0437\u043D\u0438\u0442\u0435 "
                        + "\u0441\u0440\u0435\u0434\u0441\u0442\u0432\u0430");
        // The vehicles field is editable only while own transport is ticked. Unticking only
        // disables it: text already in answers.vehicles stays stored.
        vehicles.disableProperty().bind(transport.selectedProperty().not());
        // Keeps both check boxes at their natural width so their labels are not cut when the row
        // narrows.
        distance.setMinWidth(Region.USE_PREF_SIZE);
        transport.setMinWidth(Region.USE_PREF_SIZE);
        HBox flags = new HBox(18, distance, transport);
        flags.setAlignment(Pos.CENTER_LEFT);
        grid.add(flags, 1, row++, 3, 1);
        grid.add(HaccpForms.label("\u041F\u0440\u0435\u0432\u043E\u0437\u043D\u0438 \u0441\u0440\u0435\u0434\u0441\u0442\u0432\u0430"), 0, row);
        grid.add(vehicles, 1, row++, 3, 1);

        grid.add(HaccpForms.heading4("\u0417\u0430\u0433\u043B\u0430\u0432\u0435\u043D \u0431\u043B\u043E\u043A \u043D\u0430 \u0434\u043E\u043A\u0443\u043C\u0435\u043D\u0442\u0438\u0442\u0435"),
                0, row++, 4, 1);
        grid.add(HaccpForms.label("\u0412\u0438\u0434 \u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430 \u0432 \u0431\u043B\u043E\u043A\u0430"), 0, row);
        // The title field was created earlier so that the kind listener could fill it. It is
        // placed in the grid here.
        grid.add(title, 1, row++, 3, 1);
        grid.add(HaccpForms.label("\u0413\u043E\u0434\u0438\u043D\u0430 \u0432 \u043A\u043E\u0434\u043E\u0432\u0435\u0442\u0435"), 0, row);
        // The prompt is built once, when the page is built, from EditionWords.of(answers). A later
        // change of numbering scheme does not update it until the page is rebuilt.
        grid.add(pane.fields.whole(answers.systemYear, v -> answers.systemYear = v,
                        "systemYear", "\u0433\u043E\u0434\u0438\u043D\u0430\u0442\u0430 \u043D\u0430 "
                                + EditionWords.of(answers).one() + " 1"),
                1, row);
        grid.add(HaccpForms.label("\u0418\u0437\u0434\u0430\u043D\u0438\u0435 (\u043F\u043E\u0441\u0442\u043E\u044F\u043D\u043D\u043E)"), 2, row);
        grid.add(pane.fields.whole(answers.systemIssue, v -> answers.systemIssue = v,
                        "systemIssue", "1"),
                3, row++);

        grid.add(HaccpForms.label("\u041D\u043E\u043C\u0435\u0440\u0438\u0440\u0430\u043D\u0435"), 0, row);
        // The numbering scheme is a choice over HaccpAnswers.EDITION_SCHEMES.
        grid.add(pane.fields.choice(HaccpAnswers.EDITION_SCHEMES, answers.editionScheme,
                        v -> answers.editionScheme = v, "editionScheme"),
                1, row);
        grid.add(HaccpForms.label("\u0417\u0430\u043C\u0435\u043D\u044F \u0441\u0438\u0441\u0442\u0435\u043C\u0430\u0442\u0430"), 2, row);
        TextField previous = pane.fields.text(answers.previousSystem, v -> answers.previousSystem = v,
                "previousSystem",
                "\u043D\u0430\u043F\u0440. \u0421\u0421\u041A:2023, \u0418\u0437\u0434\u0430\u043D\u0438\u0435 1 "
                        + "\u0412\u0435\u0440\u0441\u0438\u044F 1, \u0432 \u0441\u0438\u043B\u0430 \u043E\u0442 "
                        + "15.04.2021");
        // The explanatory tooltip is added only when pane.fields.text has not already installed
        // one on the field.
        if (previous.getTooltip() == null) {
            previous.setTooltip(new Tooltip("\u0421\u0438\u0441\u0442\u0435\u043C\u0430\u0442\u0430 \u043D\u0430 "
                    + "\u0445\u0430\u0440\u0442\u0438\u044F, \u043A\u043E\u044F\u0442\u043E \u0442\u0430\u0437\u0438 "
                    + "\u0437\u0430\u043C\u0435\u043D\u044F - \u043F\u044A\u0440\u0432\u0438\u044F\u0442 \u0440\u0435\u0434 "
                    + "\u043D\u0430 \u043B\u0438\u0441\u0442\u0430 \u043D\u0430 \u043F\u0440\u043E\u043C\u0435\u043D\u0438\u0442\u0435, "
                    + "\u043D\u0430\u043F\u0440. \u201E\u0421\u0421\u041A:2023, \u0418\u0437\u0434\u0430\u043D\u0438\u0435 1 "
                    + "\u0412\u0435\u0440\u0441\u0438\u044F 1, \u0432 \u0441\u0438\u043B\u0430 \u043E\u0442 15.04.2021"
                    + "\u201C. \u041F\u0440\u0430\u0437\u043D\u043E - \u043D\u043E\u0432\u0430 \u0441\u0438\u0441\u0442\u0435\u043C\u0430, "
                    + "\u0431\u0435\u0437 \u0442\u0430\u043A\u044A\u0432 \u0440\u0435\u0434."));
        }
        grid.add(previous, 3, row++);

        grid.add(HaccpForms.label("\u041B\u043E\u0433\u043E"), 0, row);
        // logoRow builds its own preview and buttons, and writes answers.logoPng itself.
        grid.add(logoRow(answers), 1, row++, 3, 1);
        grid.add(pane.fields.check("\u0412\u043E\u0434\u0435\u043D \u0437\u043D\u0430\u043A \u0441 \u0432\u0438\u0434\u0430 \u0438 \u0430\u0434\u0440\u0435\u0441\u0430 "
                        + "\u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430 (\u043D\u0430 \u043F\u0440\u043E\u0435\u043A\u0442\u0430 \u0432\u0438\u043D\u0430\u0433\u0438 \u201E\u041F\u0420\u041E\u0415\u041A\u0422\u201C)",
                answers.watermark, v -> answers.watermark = v, "watermark"),
                1, row++, 3, 1);

        grid.add(HaccpForms.heading4("\u0421\u0433\u0440\u0430\u0434\u0430 (\u041E\u0431\u0449\u0438 \u043F\u043E\u043B\u043E\u0436\u0435\u043D\u0438\u044F, \u0442. 3)"),
                0, row++, 4, 1);
        grid.add(HaccpForms.label("\u041E\u0441\u0432\u0435\u0442\u043B\u0435\u043D\u0438\u0435"), 0, row);
        grid.add(pane.fields.text(answers.lighting, v -> answers.lighting = v,
                        "lighting", null),
                1, row++, 3, 1);
        grid.add(HaccpForms.label("\u0412\u0435\u043D\u0442\u0438\u043B\u0430\u0446\u0438\u044F"), 0, row);
        // The last argument of area is passed as 2 for ventilation and 3 for surfaces, matching
        // the expected length of each text.
        grid.add(pane.fields.area(answers.ventilation, v -> answers.ventilation = v,
                        "ventilation", 2),
                1, row++, 3, 1);
        grid.add(HaccpForms.label("\u041F\u043E\u0434, \u0441\u0442\u0435\u043D\u0438, \u0442\u0430\u0432\u0430\u043D\u0438"), 0, row);
        grid.add(pane.fields.area(answers.buildingSurfaces, v -> answers.buildingSurfaces = v,
                        "buildingSurfaces", 3),
                1, row++, 3, 1);
        grid.add(HaccpForms.heading4("\u041E\u0414\u0411\u0425 - \u0437\u0430 \u0441\u0438\u0433\u043D\u0430\u043B\u0438\u0442\u0435 \u0434\u043E "
                        + "\u043A\u043E\u043C\u043F\u0435\u0442\u0435\u043D\u0442\u043D\u0438\u044F \u043E\u0440\u0433\u0430\u043D"),
                0, row++, 4, 1);
        grid.add(asked("\u041E\u0414\u0411\u0425", false,
                        "\u041F\u0440\u0435\u0434\u043F\u043E\u0441\u0442\u0430\u0432\u044A\u0447\u043D\u0430 "
                                + "\u043F\u0440\u043E\u0433\u0440\u0430\u043C\u0430 \u2116 06 - "
                                + "\u043A\u043E\u043D\u0442\u0430\u043A\u0442\u0438\u0442\u0435 \u0441 "
                                + "\u043A\u043E\u043C\u043F\u0435\u0442\u0435\u043D\u0442\u043D\u0438\u0442\u0435 "
                                + "\u043E\u0440\u0433\u0430\u043D\u0438."),
                0, row);
        grid.add(pane.fields.text(answers.odbhName, v -> answers.odbhName = v,
                        "odbhName", "\u043D\u0430\u043F\u0440. "
                                + "\u041E\u0414\u0411\u0425 - \u0412\u0430\u0440\u043D\u0430"),
                1, row);
        grid.add(HaccpForms.label("\u0422\u0435\u043B\u0435\u0444\u043E\u043D"), 2, row);
        grid.add(pane.fields.text(answers.odbhPhone, v -> answers.odbhPhone = v,
                        "odbhPhone", null),
                3, row++);
        grid.add(HaccpForms.label("\u0410\u0434\u0440\u0435\u0441"), 0, row);
        grid.add(pane.fields.text(answers.odbhAddress, v -> answers.odbhAddress = v,
                        "odbhAddress", null),
                1, row);
        grid.add(HaccpForms.label("\u0415\u043B. \u043F\u043E\u0449\u0430"), 2, row);
        grid.add(pane.fields.text(answers.odbhEmail, v -> answers.odbhEmail = v,
                        "odbhEmail", null),
                3, row);

        // The legend above the grid explains the red stars that asked() draws on required labels.
        VBox content = new VBox(8, small11(REQUIRED_LEGEND), grid, pane.fields.sourcesNote(HaccpChecks.Step.OBJECT));
        // The final true is passed to pane.page for this step, as on the other pages.
        return pane.page(HaccpChecks.Step.OBJECT,
                "\u0424\u0438\u0440\u043C\u0430\u0442\u0430 \u0438 \u043E\u0431\u0435\u043A\u0442\u044A\u0442. "
                        + "\u041F\u043E\u043F\u044A\u043B\u043D\u0435\u043D\u043E\u0442\u043E \u043E\u0442 "
                        + "\u043F\u0440\u043E\u0433\u0440\u0430\u043C\u0430\u0442\u0430 \u0435 \u043E\u0446\u0432\u0435\u0442\u0435\u043D\u043E - "
                        + "\u043F\u0440\u043E\u0432\u0435\u0440\u0438 \u0433\u043E \u0438 \u0437\u0430\u043F\u0430\u0437\u0438.",
                content, true);
    }

    /**
     * A field label with a red star when the field is required and the reason
     * it is asked for as a tooltip.
     */
    static Node asked(String name, boolean required, String question) {
        // A minimum of the preferred width stops the grid from cutting the label short when
        // columns narrow.
        Label label = new Label(name);
        label.setMinWidth(Region.USE_PREF_SIZE);
        // The star, when present, sits right after the name with a 2-pixel gap.
        HBox row = new HBox(2, label);
        if (required) {
            Label star = new Label("*");
            // The star is styled inline, so it needs no stylesheet.
            star.setStyle("-fx-text-fill: #c0392b; -fx-font-weight: bold;");
            star.setMinWidth(Region.USE_PREF_SIZE);
            row.getChildren().add(star);
        }
        row.setAlignment(Pos.CENTER_LEFT);
        /* Pinned to its natural width. */
        row.setMinWidth(Region.USE_PREF_SIZE);
        // A null question gives a label with no tooltip.
        if (question != null) {
            Tooltip tip = new Tooltip(question);
            tip.setWrapText(true);
            // Long reasons wrap at 380 pixels instead of running off screen.
            tip.setMaxWidth(380);
            Tooltip.install(row, tip);
        }
        return row;
    }

    /** Small grey 11px text that may shrink to any width. */
    static Label small11(String s) {
        // Appends to the style set by HaccpForms.muted rather than replacing it, so the muted look
        // is kept and only the size changes.
        Label l = HaccpForms.muted(s);
        l.setStyle(l.getStyle() + " -fx-font-size: 11px;");
        // A zero minimum width lets the label shrink with its container instead of forcing a
        // width.
        l.setMinWidth(0);
        return l;
    }

    /**
     * A label that wraps within a grid row. Its preferred height is computed from the
     * width the grid actually gives it, so the row grows to fit the wrapped text. The
     * preferred width is kept small so the label does not widen its column.
     */
    static Label gridWrapped(Label l) {
        l.setWrapText(true);
        // A small preferred width keeps the label from widening its grid column. The actual width
        // comes from the grid.
        l.setPrefWidth(60);
        // The minimum height follows the preferred height, so the grid cannot squeeze the row
        // below the height computed in fit.
        l.setMinHeight(Region.USE_PREF_SIZE);
        // Measures the wrapped text at the width the label was given and sets the preferred height
        // from it.
        Runnable fit = () -> {
            double width = l.getWidth();
            // Before the first layout the width is 0, and measuring would give a wrong height, so
            // nothing is done.
            if (width <= 0) {
                return;
            }
            // A Text node with the label's font and wrapping width gives the wrapped height
            // without rendering. The wrapping width subtracts the side insets and one more pixel.
            Text measure = new Text(l.getText());
            measure.setFont(l.getFont());
            measure.setWrappingWidth(width - l.snappedLeftInset() - l.snappedRightInset() - 1);
            // Example: a measured text of 27.3 px with 2 px top and bottom insets gives ceil(27.3)
            // + 2 + 2 + 4 = 36.
            double height = Math.ceil(measure.getLayoutBounds().getHeight())
                    + l.snappedTopInset() + l.snappedBottomInset() + 4;
            // The height is updated only when it moves by more than half a pixel. Setting it
            // triggers a new layout, and this limit avoids repeating that for sub-pixel
            // differences.
            if (Math.abs(l.getPrefHeight() - height) > 0.5) {
                l.setPrefHeight(height);
            }
        };
        // The height is recomputed on each change of width, text or font, since each of these
        // changes the wrapped height.
        l.widthProperty().addListener((o, a, b) -> fit.run());
        l.textProperty().addListener((o, a, b) -> fit.run());
        l.fontProperty().addListener((o, a, b) -> fit.run());
        return l;
    }

    /** The firm's logo: a preview with buttons to pick and remove it. */
    Node logoRow(HaccpAnswers answers) {
        ImageView preview = new ImageView();
        // The preview fits within 120 by 40 pixels with its aspect ratio kept.
        preview.setFitHeight(40);
        preview.setFitWidth(120);
        preview.setPreserveRatio(true);
        Button pick = new Button("\u0418\u0437\u0431\u0435\u0440\u0438\u2026");
        Button remove = new Button("\u041F\u0440\u0435\u043C\u0430\u0445\u043D\u0438");
        Label none = HaccpForms.muted("\u043D\u044F\u043C\u0430 - \u043B\u044F\u0432\u0430\u0442\u0430 \u043A\u043B\u0435\u0442\u043A\u0430 \u043D\u0430 "
                + "\u0431\u043B\u043E\u043A\u0430 \u043D\u043E\u0441\u0438 \u0438\u043C\u0435\u0442\u043E \u043D\u0430 \u0444\u0438\u0440\u043C\u0430\u0442\u0430");
        // Updates the controls from the stored logo. HaccpLogo.bytes giving null shows the note
        // instead of the preview and disables Remove.
        Runnable shown = () -> {
            byte[] png = HaccpLogo.bytes(answers.logoPng);
            preview.setImage(png == null ? null : new Image(new ByteArrayInputStream(png)));
            // Visibility and layout space are switched together, so the hidden one of preview and
            // note takes no room in the row.
            none.setVisible(png == null);
            none.setManaged(png == null);
            preview.setVisible(png != null);
            preview.setManaged(png != null);
            // Remove stays disabled in read-only mode even when a logo exists.
            remove.setDisable(pane.readOnly() || png == null);
        };
        pick.setDisable(pane.readOnly());
        pick.setOnAction(e -> {
            FileChooser files = new FileChooser();
            files.setTitle("\u041B\u043E\u0433\u043E \u0437\u0430 \u0434\u043E\u043A\u0443\u043C\u0435\u043D\u0442\u0438\u0442\u0435");
            files.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "\u0418\u0437\u043E\u0431\u0440\u0430\u0436\u0435\u043D\u0438\u044F",
                    "*.png", "*.jpg", "*.jpeg", "*.jfif", "*.bmp", "*.gif"));
            // When the button is not yet in a scene, the dialog opens without an owner window.
            File file = files.showOpenDialog(pick.getScene() == null ? null : pick.getScene().getWindow());
            // A cancelled dialog returns null and changes nothing.
            if (file == null) {
                return;
            }
            /* The image is decoded and fitted before it is stored, never kept as the raw file. */
            String stored;
            try {
                // ImageIO.read returns null when no installed reader recognises the file. That
                // case gets its own message instead of an exception.
                BufferedImage image = ImageIO.read(file);
                if (image == null) {
                    pane.banner.error("\u0424\u0430\u0439\u043B\u044A\u0442 \u043D\u0435 \u0435 "
                            + "\u0440\u0430\u0437\u043F\u043E\u0437\u043D\u0430\u0442 \u043A\u0430\u0442\u043E \u0438\u0437\u043E\u0431\u0440\u0430\u0436\u0435\u043D\u0438\u0435.");
                    return;
                }
                // HaccpLogo.fit turns the decoded image into the string form kept in
                // answers.logoPng.
                stored = HaccpLogo.fit(image);
            } catch (IOException | RuntimeException ex) {
                pane.banner.error("\u0424\u0430\u0439\u043B\u044A\u0442 \u043D\u0435 \u043C\u043E\u0436\u0435 "
                        + "\u0434\u0430 \u0431\u044A\u0434\u0435 \u043F\u0440\u043E\u0447\u0435\u0442\u0435\u043D.");
                return;
            }
            // The logo is saved only after decoding and fitting have succeeded.
            pane.fields.answer("logoPng", () -> answers.logoPng = stored);
            // Refreshes the preview and buttons from the newly stored value.
            shown.run();
        });
        remove.setOnAction(e -> {
            // Removing stores null. shown then switches back to the note.
            pane.fields.answer("logoPng", () -> answers.logoPng = null);
            shown.run();
        });
        // Sets the first state before the row is shown.
        shown.run();
        HBox row = new HBox(8, preview, none, pick, remove);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /* ---- activities -------------------------------------------------------- */

    Node activitiesPage() {
        HaccpAnswers answers = pane.data.answers;
        // Activities are laid out in two columns.
        GridPane grid = HaccpForms.grid(2);
        int index = 0;
        // The boxes follow the order of the ACTIVITIES map, one box per code.
        for (Map.Entry<String, String> activity : HaccpCodes.ACTIVITIES.entrySet()) {
            CheckBox box = new CheckBox(activity.getValue());
            /* Wrapped so a long label does not widen its column. */
            box.setWrapText(true);
            // The initial tick comes from answers.has(code) and is set before the listener is
            // attached, so it writes nothing back.
            box.setSelected(answers.has(activity.getKey()));
            box.setDisable(pane.readOnly());
            // Each tick change is applied under the "activities" key. Ticking adds the code only
            // if it is missing, so the list gets no duplicates. Unticking removes it.
            box.selectedProperty().addListener((o, b, on) ->
                    pane.fields.answer("activities", () -> {
                        if (on && !answers.activities.contains(activity.getKey())) {
                            answers.activities.add(activity.getKey());
                        } else if (!on) {
                            answers.activities.remove(activity.getKey());
                        }
                    }));
            // Fills rows left to right. Example: index 5 goes to column 5 % 2 = 1, row 5 / 2 = 2.
            grid.add(box, index % 2, index / 2);
            index++;
        }
        VBox content = new VBox(10, grid);
        /* Staff with the cook position hint that cooking activities belong here. */
        if (HaccpPrefill.staffCooks(pane.data)) {
            content.getChildren().add(HaccpForms.warn("\u0418\u043C\u0430 \u0441\u043B\u0443\u0436\u0438\u0442\u0435\u043B\u0438 \u0441 "
                    + "\u0434\u043B\u044A\u0436\u043D\u043E\u0441\u0442 \u201E\u0413\u043E\u0442\u0432\u0430\u0447\u201C - \u043E\u0442\u0431\u0435\u043B\u0435\u0436\u0438 "
                    + "\u043F\u0435\u0447\u0435\u043D\u0435 \u043D\u0430 \u0441\u043A\u0430\u0440\u0430, \u0433\u043E\u0442\u0432\u0435\u043D\u0435 "
                    + "\u0438\u043B\u0438 \u043F\u044A\u0440\u0436\u0435\u043D\u0435, \u0430\u043A\u043E \u0435 \u0442\u0430\u043A\u0430."));
        }
        content.getChildren().add(HaccpForms.muted(
                "\u041D\u043E\u0432\u0430 \u0434\u0435\u0439\u043D\u043E\u0441\u0442 \u0438\u043B\u0438 \u043D\u043E\u0432 \u0430\u0434\u0440\u0435\u0441 "
                        + "\u0438\u0437\u0438\u0441\u043A\u0432\u0430 \u043D\u043E\u0432\u0430 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F "
                        + "\u043F\u0440\u0435\u0434\u0438 \u0434\u0430 \u0441\u0435 \u0437\u0430\u043F\u043E\u0447\u043D\u0435 "
                        + "(\u0417\u0430\u043A\u043E\u043D \u0437\u0430 \u0445\u0440\u0430\u043D\u0438\u0442\u0435, \u0447\u043B. 26, "
                        + "\u0430\u043B. 16). \u041D\u043E\u0432\u0430 \u0433\u0440\u0443\u043F\u0430 "
                        + "\u0445\u0440\u0430\u043D\u0438 \u0438\u043B\u0438 \u043F\u0440\u0435\u0432\u043E\u0437\u043D\u043E "
                        + "\u0441\u0440\u0435\u0434\u0441\u0442\u0432\u043E \u0441\u0435 \u0441\u044A\u043E\u0431\u0449\u0430\u0432\u0430 \u043D\u0430 "
                        + "\u041E\u0414\u0411\u0425 \u0434\u043E 3 \u0440\u0430\u0431\u043E\u0442\u043D\u0438 \u0434\u043D\u0438 (\u0447\u043B. 26, \u0430\u043B. 14)."));
        // The sources note for the ACTIVITIES step goes last, below the warning and the general
        // note.
        content.getChildren().add(pane.fields.sourcesNote(HaccpChecks.Step.ACTIVITIES));
        return pane.page(HaccpChecks.Step.ACTIVITIES,
                "\u041A\u0430\u043A\u0432\u043E \u0441\u0435 \u043F\u0440\u0430\u0432\u0438 \u0432 \u043E\u0431\u0435\u043A\u0442\u0430 - "
                        + "\u043E\u0442 \u0442\u043E\u0432\u0430 \u0437\u0430\u0432\u0438\u0441\u0438 \u043A\u0430\u043A\u0432\u043E "
                        + "\u043F\u043E\u043A\u0440\u0438\u0432\u0430\u0442 \u0434\u043E\u043A\u0443\u043C\u0435\u043D\u0442\u0438\u0442\u0435.",
                content, true);
    }

    /* ---- food groups ------------------------------------------------------- */

    /**
     * The BFSA food-group tree on the left, ticked from the declaration, and on the
     * right which food group each article group of the program belongs to. Codes the
     * catalogue does not know are kept and named under the tree.
     */
    Node foodGroupsPage() {
        HaccpAnswers answers = pane.data.answers;
        // One catalogue instance serves the tree, the labels, the counts and the mapping column of
        // this page.
        FoodGroups catalogue = FoodGroups.bfsa();

        CheckBoxTreeItem<String> root = new CheckBoxTreeItem<>("\u0413\u0440\u0443\u043F\u0438 \u0445\u0440\u0430\u043D\u0438");
        // Maps both group codes and item codes to their tree items. It is used to tick items, to
        // read ticks back, and to attach listeners in insertion order.
        Map<String, CheckBoxTreeItem<String>> byCode = new LinkedHashMap<>();
        // A copy of the codes as stored when the page was built, with null taken as empty. collect
        // passes it to catalogue.kept each time the answer is rebuilt.
        List<String> asRead = new ArrayList<>(answers.foodGroups == null ? List.of() : answers.foodGroups);
        // catalogue.stepTicks works out from the stored codes which codes to tick in the tree.
        Set<String> selected = catalogue.stepTicks(asRead);

        // Each catalogue group becomes a branch. A sub-node opens when an item's section differs
        // from the last section seen. Items without a section go straight under the branch.
        for (FoodGroups.Group group : catalogue.groups()) {
            CheckBoxTreeItem<String> branch = new CheckBoxTreeItem<>(group.title());
            byCode.put(group.code(), branch);
            String section = null;
            CheckBoxTreeItem<String> target = branch;
            for (FoodGroups.Item item : group.items()) {
                if (item.section() != null && !item.section().equals(section)) {
                    section = item.section();
                    CheckBoxTreeItem<String> sub = new CheckBoxTreeItem<>(section);
                    branch.getChildren().add(sub);
                    target = sub;
                } else if (item.section() == null) {
                    target = branch;
                }
                CheckBoxTreeItem<String> leaf = new CheckBoxTreeItem<>(item.name());
                byCode.put(item.code(), leaf);
                target.getChildren().add(leaf);
            }
            root.getChildren().add(branch);
        }
        // Ticks are set after the whole tree exists and before any listener is attached, so
        // loading writes nothing. Codes not in byCode are skipped here. A CheckBoxTreeItem passes
        // a parent's tick down to its children and an all-ticked set of children up to the parent.
        for (String code : selected) {
            CheckBoxTreeItem<String> item = byCode.get(code);
            if (item != null) {
                item.setSelected(true);
            }
        }

        TreeView<String> tree = new TreeView<>(root);
        tree.setShowRoot(false);
        // CheckBoxTreeCell binds each cell's box to its CheckBoxTreeItem's selected property.
        tree.setCellFactory(CheckBoxTreeCell.forTreeView());
        // In read-only mode the tree is not editable, so its boxes cannot be changed.
        tree.setEditable(!pane.readOnly());

        Label count = HaccpForms.muted("");
        // Rebuilds answers.foodGroups under the "foodGroups" key from the codes read at load and
        // the tree's current ticks, then updates the count. The count uses printable(...).size()
        // rather than the raw list size.
        Runnable collect = () -> pane.fields.answer("foodGroups", () -> {
            answers.foodGroups = new ArrayList<>(catalogue.kept(asRead, code -> {
                CheckBoxTreeItem<String> item = byCode.get(code);
                return item != null && item.isSelected();
            }));
            count.setText(answers.foodGroups.isEmpty() ? "\u041D\u0438\u0449\u043E \u043D\u0435 \u0435 "
                    + "\u043E\u0442\u0431\u0435\u043B\u044F\u0437\u0430\u043D\u043E."
                    : "\u041E\u0442\u0431\u0435\u043B\u044F\u0437\u0430\u043D\u0438: "
                            + catalogue.printable(answers.foodGroups).size() + " \u0433\u0440\u0443\u043F\u0438.");
        });
        for (CheckBoxTreeItem<String> item : byCode.values()) {
            // Ticking a branch fires the listeners of the branch and each of its children, so one
            // click can run collect several times. Each run computes the same result from the
            // tree.
            item.selectedProperty().addListener((o, b, on) -> {
                // During a bulk refill the flag suppresses these per-item runs, and the refill
                // calls collect once at the end.
                if (!pane.refilling) {
                    collect.run();
                }
            });
        }
        // Shows the count at load with the same wording collect uses.
        count.setText(answers.foodGroups.isEmpty() ? "\u041D\u0438\u0449\u043E \u043D\u0435 \u0435 "
                + "\u043E\u0442\u0431\u0435\u043B\u044F\u0437\u0430\u043D\u043E."
                : "\u041E\u0442\u0431\u0435\u043B\u044F\u0437\u0430\u043D\u0438: "
                        + catalogue.printable(answers.foodGroups).size() + " \u0433\u0440\u0443\u043F\u0438.");

        VBox left = new VBox(6, HaccpForms.heading4("\u041F\u043E \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F\u0442\u0430 "
                + "\u043D\u0430 \u043E\u0431\u0435\u043A\u0442\u0430"), tree, count);
        // Stored codes the catalogue does not know are named under the tree. A null note adds
        // nothing.
        String kept = keptFoodGroups(catalogue, catalogue.unknown(answers.foodGroups));
        if (kept != null) {
            left.getChildren().add(HaccpForms.muted(kept));
        }
        VBox.setVgrow(tree, Priority.ALWAYS);

        /* Right: which food group each article group of the program belongs to. */
        TableView<ArticleGroupResponse> map = new TableView<>(
                FXCollections.observableArrayList(pane.data.articleGroups));
        map.setEditable(!pane.readOnly());
        map.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        map.setPlaceholder(new Label("\u041D\u044F\u043C\u0430 \u0433\u0440\u0443\u043F\u0438 \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0438."));

        TableColumn<ArticleGroupResponse, String> own = new TableColumn<>("\u0413\u0440\u0443\u043F\u0430 \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0438");
        // The name column is read-only. Only the food-group column is edited.
        own.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().name()));
        own.setPrefWidth(120);

        /* The choices: "-" for no food group, then the catalogue's groups. */
        List<String> labels = new ArrayList<>();
        // The first choice is the catalogue's label for "-" (no food group), then the group
        // titles. codeOfTitle turns a chosen title back into its code by the first match, so
        // titles must be distinct.
        labels.add(catalogue.label("-"));
        catalogue.groups().forEach(group -> labels.add(group.title()));

        TableColumn<ArticleGroupResponse, String> maps = new TableColumn<>("\u0413\u0440\u0443\u043F\u0430 \u0445\u0440\u0430\u043D\u0438");
        // Each cell shows the draft's current mapping for the row's id, turned into text by
        // mappedLabel.
        maps.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                mappedLabel(catalogue, pane.data.foodGroupOf(c.getValue().id()))));
        // ComboBoxTableCell offers the fixed label list built above.
        maps.setCellFactory(ComboBoxTableCell.forTableColumn(
                FXCollections.observableArrayList(labels)));
        /* Counts the mappings suggested by name, so they get checked before saving. */
        Label suggestedNote = HaccpForms.muted("");
        suggestedNote.setStyle(suggestedNote.getStyle() + " -fx-font-size: 11px;");
        // Shows how many mappings in the draft are still suggestions, hiding the note and its
        // space when there are none.
        Runnable noteSuggested = () -> {
            int n = pane.draft.suggestedMappings();
            suggestedNote.setText(n == 0 ? "" : "\u041F\u0440\u0435\u0434\u043B\u043E\u0436\u0435\u043D\u0438 "
                    + "\u043F\u043E \u0438\u043C\u0435\u043D\u0430\u0442\u0430 \u043D\u0430 \u0433\u0440\u0443\u043F\u0438\u0442\u0435: "
                    + n + " - \u043F\u0440\u043E\u0432\u0435\u0440\u0438 \u0433\u0438 \u0438 \u0437\u0430\u043F\u0430\u0437\u0438.");
            suggestedNote.setManaged(n > 0);
            suggestedNote.setVisible(n > 0);
        };
        noteSuggested.run();
        // The chosen label is turned back into a code: "-" directly, otherwise through
        // codeOfTitle, which also returns "-" for the catalogue's "-" label and null for a title
        // it cannot find.
        maps.setOnEditCommit(e -> {
            String code = "-".equals(e.getNewValue()) ? "-"
                    : codeOfTitle(catalogue, e.getNewValue());
            setMapping(e.getRowValue().id(), code);
            // The cells read their values from the draft, not from the row, so the table must be
            // refreshed to show the change.
            map.refresh();
            noteSuggested.run();
        });
        maps.setPrefWidth(200);
        map.getColumns().setAll(List.of(own, maps));

        Button suggest = new Button("\u041F\u0440\u0435\u0434\u043B\u043E\u0436\u0438 \u043F\u043E "
                + "\u0438\u043C\u0435\u043D\u0430\u0442\u0430");
        suggest.setDisable(pane.readOnly());
        // Asks FoodGroups.suggest for each article group's name. found counts the groups for which
        // draft.suggestMapping returned true.
        suggest.setOnAction(e -> {
            int found = 0;
            for (ArticleGroupResponse group : pane.data.articleGroups) {
                if (pane.draft.suggestMapping(group.id(), FoodGroups.suggest(group.name()))) {
                    found++;
                }
            }
            // Refreshes the cells, the wizard marks and the suggestion note after the bulk change.
            map.refresh();
            pane.refreshMarks();
            noteSuggested.run();
            pane.banner.show(found == 0
                    ? "\u041D\u044F\u043C\u0430 \u043A\u0430\u043A\u0432\u043E \u0434\u0430 \u0441\u0435 "
                            + "\u043F\u0440\u0435\u0434\u043B\u043E\u0436\u0438 - \u043E\u0441\u0442\u0430\u043D\u0430\u043B\u0438\u0442\u0435 "
                            + "\u0433\u0440\u0443\u043F\u0438 \u0441\u0435 "
                            + "\u0441\u044A\u043F\u043E\u0441\u0442\u0430\u0432\u044F\u0442 \u043D\u0430 \u0440\u044A\u043A\u0430."
                    : "\u041F\u0440\u0435\u0434\u043B\u043E\u0436\u0435\u043D\u0438: " + found
                            + ". \u041F\u0440\u043E\u0432\u0435\u0440\u0438 "
                            + "\u0433\u0438 \u0438 \u0437\u0430\u043F\u0430\u0437\u0438.", false);
        });

        /* Ticks the food groups that the article groups are mapped to. */
        Button fromGroups = new Button("\u041E\u0442\u0431\u0435\u043B\u0435\u0436\u0438 "
                + "\u0433\u0440\u0443\u043F\u0438\u0442\u0435 \u0445\u0440\u0430\u043D\u0438 "
                + "\u043E\u0442 \u0442\u044F\u0445");
        fromGroups.setDisable(pane.readOnly());
        fromGroups.setOnAction(e -> {
            // The flag stays set while many tree items are ticked, so their listeners skip
            // collect. finally clears it even if ticking throws.
            pane.refilling = true;
            try {
                // Only ticks: groups already ticked stay ticked, and codes not in the tree are
                // skipped. Ticking a branch also ticks its items.
                for (String code : HaccpPrefill.foodGroupsFromArticleGroups(pane.data)) {
                    CheckBoxTreeItem<String> branch = byCode.get(code);
                    if (branch != null) {
                        branch.setSelected(true);
                    }
                }
            } finally {
                pane.refilling = false;
            }
            // One collect call writes the answer after all the ticks are done.
            collect.run();
        });

        HBox mapButtons = new HBox(6, suggest, fromGroups);
        VBox right = new VBox(6, HaccpForms.heading4("\u0413\u0440\u0443\u043F\u0438\u0442\u0435 "
                + "\u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0438 \u0432 "
                + "\u043F\u0440\u043E\u0433\u0440\u0430\u043C\u0430\u0442\u0430"), map, suggestedNote, mapButtons);
        VBox.setVgrow(map, Priority.ALWAYS);

        // The tree and the table share the width equally: same growth priority and same preferred
        // width of 300.
        HBox columns = new HBox(12, left, right);
        HBox.setHgrow(left, Priority.ALWAYS);
        HBox.setHgrow(right, Priority.ALWAYS);
        left.setPrefWidth(300);
        right.setPrefWidth(300);
        /* The columns grow with the window but keep a readable minimum height. */
        columns.setPrefHeight(380);
        columns.setMinHeight(260);
        VBox content = new VBox(6, columns, pane.fields.sourcesNote(HaccpChecks.Step.FOOD_GROUPS));
        VBox.setVgrow(columns, Priority.ALWAYS);

        return pane.page(HaccpChecks.Step.FOOD_GROUPS,
                "\u0413\u0440\u0443\u043F\u0438\u0442\u0435 \u0445\u0440\u0430\u043D\u0438 \u043E\u0442 "
                        + "\u0441\u043F\u0438\u0441\u044A\u043A\u0430 \u043D\u0430 "
                        + "\u0411\u0410\u0411\u0425 \u043A\u044A\u043C "
                        + "\u0437\u0430\u044F\u0432\u043B\u0435\u043D\u0438\u0435\u0442\u043E \u0437\u0430 "
                        + "\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F, \u0438 \u043A\u044A\u043C "
                        + "\u043A\u043E\u044F \u043E\u0442 \u0442\u044F\u0445 \u0435 \u0432\u0441\u044F\u043A\u0430 "
                        + "\u0433\u0440\u0443\u043F\u0430 \u0430\u0440\u0442\u0438\u043A\u0443\u043B\u0438 - "
                        + "\u0437\u0430 \u0434\u0430 \u0441\u0435 \u0432\u0438\u0434\u0438 \u043D\u043E\u0432 "
                        + "\u0430\u0440\u0442\u0438\u043A\u0443\u043B \u0438\u0437\u0432\u044A\u043D "
                        + "\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044F\u0442\u0430.",
                content, true);
    }

    /**
     * The text of a map cell: empty for no mapping, the catalogue's label for "-",
     * the group title for a known code and the code itself for an unknown one.
     */
    static String mappedLabel(FoodGroups catalogue, String code) {
        // Example: null gives "", "-" gives the catalogue's label for it, a known code gives its
        // group's title, and an unknown code "X" gives "X".
        if (code == null) {
            return "";
        }
        if ("-".equals(code)) {
            return catalogue.label(code);
        }
        FoodGroups.Group group = catalogue.groupOf(code);
        return group == null ? code : group.title();
    }

    /**
     * The note naming food-group codes this version does not know, which are kept
     * as they were; null when there are none.
     */
    static String keptFoodGroups(FoodGroups catalogue, List<String> kept) {
        // Null or empty gives null, which the caller takes as no note.
        if (kept == null || kept.isEmpty()) {
            return null;
        }
        // The codes are shown through catalogue.label and joined with "; " before a closing full
        // stop. Example: codes a and b give the text, then "La; Lb." where La and Lb are their
        // labels.
        return "\u041F\u0430\u0437\u044F\u0442 \u0441\u0435 \u0438 \u0433\u0440\u0443\u043F\u0438\u0442\u0435, "
                + "\u043E\u0442\u0431\u0435\u043B\u044F\u0437\u0430\u043D\u0438 \u0432 \u043F\u043E-\u043D\u043E\u0432\u0430 "
                + "\u0432\u0435\u0440\u0441\u0438\u044F \u043D\u0430 \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u0430\u0442\u0430 "
                + "(\u0442\u0443\u043A \u043D\u0435 \u0441\u0435 \u043E\u0442\u0431\u0435\u043B\u044F\u0437\u0432\u0430\u0442): "
                + String.join("; ", kept.stream().map(catalogue::label).toList()) + ".";
    }

    /**
     * The reverse of the column's labels. Null gives null, the "-" label gives "-", a group title
     * gives its code, and anything else, including an item name, gives null.
     */
    static String codeOfTitle(FoodGroups catalogue, String title) {
        if (title == null) {
            return null;
        }
        if (title.equals(catalogue.label("-"))) {
            return "-";
        }
        return catalogue.groups().stream()
                .filter(group -> group.title().equals(title))
                .map(FoodGroups.Group::code).findFirst().orElse(null);
    }

    /** Mappings are kept in the draft. */
    void setMapping(UUID articleGroupId, String code) {
        // The mapping lives only in the draft. Refreshing the marks lets the wizard show the
        // changed step.
        pane.draft.setMapping(articleGroupId, code);
        pane.refreshMarks();
    }

    /* ---- products ---------------------------------------------------------- */

    Node productsPage() {
        // The table holds a copy of the products. After any change to pane.data.products,
        // table.getItems().setAll must be called to show it.
        TableView<HaccpDtos.ProductDto> table = new TableView<>(
                FXCollections.observableArrayList(pane.data.products));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label("\u041E\u0449\u0435 \u043D\u044F\u043C\u0430 "
                + "\u043F\u0440\u043E\u0434\u0443\u043A\u0442\u0438 - \u0434\u043E\u0431\u0430\u0432\u0438 "
                + "\u0433\u0438 \u043E\u0442\u0434\u043E\u043B\u0443 \u0438\u043B\u0438 \u043D\u0430\u0442\u0438\u0441\u043D\u0438 "
                + "\u201E\u0414\u043E\u0431\u0430\u0432\u0438 \u0442\u0438\u043F\u043E\u0432\u0438\u0442\u0435\u201C."));
        table.getColumns().setAll(List.of(
                HaccpForms.column("\u041F\u0440\u043E\u0434\u0443\u043A\u0442", 230, HaccpDtos.ProductDto::name),
                HaccpForms.column("\u041F\u0440\u043E\u0446\u0435\u0441", 150,
                        p -> HaccpCodes.label(HaccpCodes.PROCESSES, p.process())),
                HaccpForms.column("\u0410\u043B\u0435\u0440\u0433\u0435\u043D\u0438", 190,
                        p -> allergensShort(p.allergens())),
                HaccpForms.column("\u0421\u044A\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435", 130,
                        p -> oneLineText(p.storageConditions())),
                HaccpForms.column("\u0421\u0440\u043E\u043A \u043D\u0430 \u0441\u044A\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435", 160,
                        p -> oneLineText(p.shelfLife()))));
        // Preferred and minimum heights keep a few rows of the table visible above the form.
        table.setPrefHeight(190);
        table.setMinHeight(150);

        /* The lengths of the typed texts are capped. */
        TextField name = capped(new TextField(), 200);
        name.setPromptText("\u043D\u0430\u043F\u0440. \u0421\u0430\u043D\u0434\u0432\u0438\u0447\u0438");
        ComboBox<String> process = new ComboBox<>(
                FXCollections.observableArrayList(HaccpCodes.PROCESSES.values()));
        process.setMaxWidth(Double.MAX_VALUE);
        process.setPromptText("\u043A\u0430\u043A \u0441\u0435 \u043F\u0440\u0438\u0433\u043E\u0442\u0432\u044F");
        TextField characteristics = capped(new TextField(), 1000);
        characteristics.setPromptText("\u043D\u0430\u043F\u0440. \u0413\u043E\u0442\u043E\u0432 \u043F\u0440\u043E\u0434\u0443\u043A\u0442.");
        TextField packaging = capped(new TextField(), 1000);
        packaging.setPromptText("\u043D\u0430\u043F\u0440. \u041F\u043E\u0442\u0440\u0435\u0431\u0438\u0442\u0435\u043B\u0441\u043A\u0430 \u043E\u043F\u0430\u043A\u043E\u0432\u043A\u0430");
        TextArea use = productArea("\u0437\u0430 \u043A\u043E\u0433\u043E \u0438 "
                + "\u043A\u0430\u043A \u0441\u0435 \u043A\u043E\u043D\u0441\u0443\u043C\u0438\u0440\u0430");
        TextArea storage = productArea("\u043D\u0430\u043F\u0440. 0-4 \u00B0C");
        TextArea shelfLife = productArea("\u043D\u0430\u043F\u0440. "
                + "\u0414\u043E 12 \u0447\u0430\u0441\u0430 "
                + "\u043E\u0442 \u0437\u0430\u0433\u043E\u0442\u0432\u044F\u043D\u0435");
        TextArea labelling = productArea("\u043F\u0440\u0430\u0437\u043D\u043E - "
                + "\u043D\u044F\u043C\u0430 \u0438\u0437\u0438\u0441\u043A\u0432\u0430\u043D\u0438\u044F");
        TextArea special = productArea("\u043D\u0430\u043F\u0440. \u041D\u044F\u043C\u0430");

        GridPane allergenBoxes = new GridPane();
        allergenBoxes.setHgap(14);
        allergenBoxes.setVgap(4);
        Map<String, CheckBox> allergens = new LinkedHashMap<>();
        int index = 0;
        // One box per ALLERGENS entry, in map order. The box text is cut at the first " (" or at a
        // second fixed phrase, so only the text before it shows. The full label goes to the
        // tooltip.
        for (Map.Entry<String, String> allergen : HaccpCodes.ALLERGENS.entrySet()) {
            /* Short label on the box, the full name in the tooltip. */
            CheckBox box = new CheckBox(allergen.getValue()
                    .replaceFirst(" \\(.*| \u0441 \u043A\u043E\u043D\u0446\u0435\u043D\u0442\u0440\u0430\u0446\u0438\u044F .*", ""));
            box.setTooltip(new Tooltip(allergen.getValue()));
            allergens.put(allergen.getKey(), box);
            // Three boxes per row. Example: index 7 goes to column 1, row 2.
            allergenBoxes.add(box, index % 3, index / 3);
            index++;
        }
        /* A note under the boxes about the row's allergen codes that have no box. */
        Label newerAllergens = new Label();
        newerAllergens.setWrapText(true);
        newerAllergens.setStyle("-fx-text-fill: #6b7280;");
        newerAllergens.setManaged(false);
        newerAllergens.setVisible(false);
        // (index + 2) / 3 is the row after the last row of boxes. Example: 14 boxes fill rows 0 to
        // 4, and the note goes on row 16 / 3 = 5, spanning the three columns.
        allergenBoxes.add(newerAllergens, 0, (index + 2) / 3, 3, 1);

        /* Allergens the program added to the selected row and still ticked - to be
           confirmed or unticked. */
        Label byModule = new Label();
        byModule.setStyle("-fx-text-fill: #b7791f;");
        byModule.setManaged(false);
        byModule.setVisible(false);
        // Lists the selected row's module-added codes whose boxes are still ticked. Codes without
        // a box are left out.
        Runnable showByModule = () -> {
            HaccpDtos.ProductDto row = table.getSelectionModel().getSelectedItem();
            List<String> kept = row == null ? List.of() : row.allergensModule().stream()
                    .filter(c -> allergens.containsKey(c) && allergens.get(c).isSelected()).toList();
            byModule.setText(kept.isEmpty() ? "" : "\u0414\u043E\u0431\u0430\u0432\u0435\u043D\u043E \u043E\u0442 "
                    + "\u043F\u0440\u043E\u0433\u0440\u0430\u043C\u0430\u0442\u0430: " + allergensShort(kept)
                    + " - \u043F\u043E\u0442\u0432\u044A\u0440\u0434\u0438 \u0438\u043B\u0438 "
                    + "\u043C\u0430\u0445\u043D\u0438 \u043E\u0442\u043C\u0435\u0442\u043A\u0430\u0442\u0430.");
            byModule.setManaged(!kept.isEmpty());
            byModule.setVisible(!kept.isEmpty());
        };
        // Any tick change re-runs the check, so unticking a module-added allergen removes it from
        // the note at once.
        allergens.values().forEach(box -> box.selectedProperty().addListener((o, b, on) -> showByModule.run()));

        GridPane form = HaccpForms.grid(4);
        form.add(HaccpForms.label("\u041F\u0440\u043E\u0434\u0443\u043A\u0442"), 0, 0);
        form.add(name, 1, 0);
        form.add(HaccpForms.label("\u041F\u0440\u043E\u0446\u0435\u0441"), 2, 0);
        form.add(process, 3, 0);
        form.add(HaccpForms.label("\u0425\u0430\u0440\u0430\u043A\u0442\u0435\u0440\u0438\u0441\u0442\u0438\u043A\u0438"), 0, 1);
        form.add(characteristics, 1, 1);
        form.add(HaccpForms.label("\u041E\u043F\u0430\u043A\u043E\u0432\u043A\u0430"), 2, 1);
        form.add(packaging, 3, 1);
        form.add(HaccpForms.label("\u041D\u0430\u0447\u0438\u043D \u043D\u0430 \u0438\u0437\u043F\u043E\u043B\u0437\u0432\u0430\u043D\u0435"), 0, 2);
        form.add(use, 1, 2, 3, 1);
        form.add(HaccpForms.label("\u0423\u0441\u043B\u043E\u0432\u0438\u044F \u043D\u0430 "
                + "\u0441\u044A\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435"), 0, 3);
        form.add(storage, 1, 3);
        form.add(HaccpForms.label("\u0421\u0440\u043E\u043A \u043D\u0430 "
                + "\u0441\u044A\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435"), 2, 3);
        form.add(shelfLife, 3, 3);
        form.add(HaccpForms.label("\u0415\u0442\u0438\u043A\u0435\u0442\u0438\u0440\u0430\u043D\u0435"), 0, 4);
        form.add(labelling, 1, 4);
        form.add(HaccpForms.label("\u0421\u043F\u0435\u0446\u0438\u0430\u043B\u043D\u0438 "
                + "\u0438\u0437\u0438\u0441\u043A\u0432\u0430\u043D\u0438\u044F"), 2, 4);
        form.add(special, 3, 4);
        Label allergensLabel = HaccpForms.label("\u0410\u043B\u0435\u0440\u0433\u0435\u043D\u0438");
        GridPane.setValignment(allergensLabel, VPos.TOP);
        form.add(allergensLabel, 0, 5);
        form.add(allergenBoxes, 1, 5, 3, 1);

        /* Selecting a row fills the form with its values; no selection clears it. */
        table.getSelectionModel().selectedItemProperty().addListener((o, b, row) -> {
            name.setText(row == null ? "" : HaccpForms.nz(row.name()));
            process.setValue(row == null ? null : HaccpCodes.label(HaccpCodes.PROCESSES, row.process()));
            characteristics.setText(row == null ? "" : HaccpForms.nz(row.characteristics()));
            packaging.setText(row == null ? "" : HaccpForms.nz(row.packaging()));
            use.setText(row == null ? "" : HaccpForms.nz(row.useText()));
            storage.setText(row == null ? "" : HaccpForms.nz(row.storageConditions()));
            shelfLife.setText(row == null ? "" : HaccpForms.nz(row.shelfLife()));
            labelling.setText(row == null ? "" : HaccpForms.nz(row.labelling()));
            special.setText(row == null ? "" : HaccpForms.nz(row.specialRequirements()));
            // A box is ticked only when ProductAllergens.has finds its code in the row's
            // allergens.
            allergens.forEach((code, box) -> box.setSelected(row != null
                    && ProductAllergens.has(row.allergens(), code)));
            // ProductAllergens.note gives the text about the row's codes that have no box. Empty
            // text hides the note and its space.
            String kept = row == null ? "" : ProductAllergens.note(row.allergens());
            newerAllergens.setText(kept);
            newerAllergens.setManaged(!kept.isEmpty());
            newerAllergens.setVisible(!kept.isEmpty());
            // Run explicitly because box listeners fire only on real tick changes. A row with the
            // same ticks as the last one would otherwise keep the old row's note.
            showByModule.run();
        });

        Button add = new Button("\u0417\u0430\u043F\u0438\u0448\u0438 \u0440\u0435\u0434\u0430");
        Button fresh = new Button("\u041D\u043E\u0432 \u0440\u0435\u0434");
        Button remove = new Button("\u041F\u0440\u0435\u043C\u0430\u0445\u043D\u0438");
        Button typical = new Button("\u0414\u043E\u0431\u0430\u0432\u0438 \u0442\u0438\u043F\u043E\u0432\u0438\u0442\u0435");
        typical.setTooltip(new Tooltip("\u041D\u0430\u043F\u0438\u0442\u043A\u0438, \u0441\u0430\u043B\u0430\u0442\u0438, "
                + "\u0441\u0430\u043D\u0434\u0432\u0438\u0447\u0438, \u044F\u0441\u0442\u0438\u044F \u043D\u0430 "
                + "\u0441\u043A\u0430\u0440\u0430, \u043F\u044A\u0440\u0436\u0435\u043D\u0438 - \u0441\u043F\u043E\u0440\u0435\u0434 "
                + "\u0434\u0435\u0439\u043D\u043E\u0441\u0442\u0438\u0442\u0435; \u043C\u0435\u0441\u043D\u0438, "
                + "\u043C\u043B\u0435\u0447\u043D\u0438 \u043F\u0440\u043E\u0434\u0443\u043A\u0442\u0438 \u0438 "
                + "\u0437\u0435\u043B\u0435\u043D\u0447\u0443\u0446\u0438 \u043A\u0430\u0442\u043E "
                + "\u0441\u0443\u0440\u043E\u0432\u0438\u043D\u0438 - \u0441\u043F\u043E\u0440\u0435\u0434 "
                + "\u0433\u0440\u0443\u043F\u0438\u0442\u0435 \u0445\u0440\u0430\u043D\u0438"));
        // In read-only mode these buttons stay disabled. Remove has its own binding below.
        for (Button b : List.of(add, fresh, typical)) {
            b.setDisable(pane.readOnly());
        }
        // Remove is enabled only while a row is selected. The read-only part is a fixed property
        // built from the flag once.
        remove.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull()
                .or(new SimpleBooleanProperty(pane.readOnly())));

        // Clearing the selection empties the form through the selection listener, ready for a new
        // product.
        fresh.setOnAction(e -> table.getSelectionModel().clearSelection());

        add.setOnAction(e -> {
            // A null or blank name stops the save with a warning.
            String typedName = name.getText() == null ? "" : name.getText().trim();
            if (typedName.isEmpty()) {
                pane.banner.warn("\u041D\u0430\u043F\u0438\u0448\u0438 \u0438\u043C\u0435\u0442\u043E "
                        + "\u043D\u0430 \u043F\u0440\u043E\u0434\u0443\u043A\u0442\u0430.");
                return;
            }
            HaccpDtos.ProductDto selected = table.getSelectionModel().getSelectedItem();
            // Turns the shown process label into a code, given the edited row's current process
            // (null for a new row). A null result means no process and stops the save.
            String code = HaccpCodes.codeKeeping(HaccpCodes.PROCESSES, process.getValue(),
                    selected == null ? null : selected.process());
            if (code == null) {
                pane.banner.warn("\u041F\u043E\u0441\u043E\u0447\u0438 \u043F\u0440\u043E\u0446\u0435\u0441\u0430 - "
                        + "\u043A\u0430\u043A \u0441\u0435 \u043F\u0440\u0438\u0433\u043E\u0442\u0432\u044F "
                        + "\u043F\u0440\u043E\u0434\u0443\u043A\u0442\u044A\u0442.");
                return;
            }
            /* Product names must be unique, ignoring case and spacing. */
            String clean = productKey(typedName);
            // The row being edited is skipped by identity, so saving it under its own name is
            // allowed. Example: "Hot  Dog" and "hot dog" have the same key and clash.
            if (pane.data.products.stream().anyMatch(p -> p != selected && productKey(p.name()).equals(clean))) {
                pane.banner.warn("\u201E" + typedName + "\u201C "
                        + "\u0432\u0435\u0447\u0435 \u0435 \u0432 \u0441\u043F\u0438\u0441\u044A\u043A\u0430.");
                return;
            }
            // Ticked codes are collected in the order of the ALLERGENS map, since the box map was
            // filled in that order.
            List<String> ticked = new ArrayList<>();
            allergens.forEach((c, box) -> {
                if (box.isSelected()) {
                    ticked.add(c);
                }
            });
            // ProductAllergens.kept combines the edited row's stored codes (none for a new row)
            // with the ticked ones. keptByModule then keeps the module-added codes that agree with
            // that result.
            List<String> picked = ProductAllergens.kept(selected == null ? List.of() : selected.allergens(), ticked);
            List<String> byModuleKept = selected == null ? List.of()
                    : ProductAllergens.keptByModule(selected.allergensModule(), picked);
            /* Refused before the row is stored. */
            String overLength = ProductAllergens.tooLong(typedName, picked, byModuleKept);
            if (overLength != null) {
                pane.banner.warn(overLength);
                return;
            }
            // An edited row keeps its id, and a new row gets a null id. Blank texts are stored as
            // null through blankToNull.
            HaccpDtos.ProductDto dto = new HaccpDtos.ProductDto(
                    selected == null ? null : selected.id(),
                    typedName, code,
                    HaccpForms.blankToNull(characteristics.getText()),
                    HaccpForms.blankToNull(use.getText()),
                    HaccpForms.blankToNull(packaging.getText()),
                    HaccpForms.blankToNull(storage.getText()),
                    HaccpForms.blankToNull(shelfLife.getText()),
                    HaccpForms.blankToNull(labelling.getText()),
                    HaccpForms.blankToNull(special.getText()),
                    picked, byModuleKept);
            // A new row, or an edited row that indexOf cannot find in the list, is appended.
            // Otherwise it replaces the old entry in place, keeping its position.
            int at = selected == null ? -1 : pane.data.products.indexOf(selected);
            if (at < 0) {
                pane.data.products.add(dto);
            } else {
                pane.data.products.set(at, dto);
            }
            // Marks the products as changed for the wizard.
            pane.productsDirty = true;
            table.getItems().setAll(pane.data.products);
            /* The form clears after a save. */
            table.getSelectionModel().clearSelection();
            pane.refreshMarks();
        });
        // Removal finds the entry with List.remove(Object), then re-syncs the table copy and the
        // marks.
        remove.setOnAction(e -> {
            HaccpDtos.ProductDto selected = table.getSelectionModel().getSelectedItem();
            if (selected != null) {
                pane.data.products.remove(selected);
                pane.productsDirty = true;
                table.getItems().setAll(pane.data.products);
                pane.refreshMarks();
            }
        });
        /* Adds the typical products whose names are not in the list yet. */
        typical.setOnAction(e -> {
            int added = 0;
            for (HaccpDtos.ProductDto candidate : HaccpSuggestions.typicalProducts(pane.data.answers)) {
                boolean exists = pane.data.products.stream().anyMatch(p ->
                        productKey(p.name()).equals(productKey(candidate.name())));
                if (!exists) {
                    pane.data.products.add(candidate);
                    added++;
                }
            }
            // The dirty flag is only set here, never cleared. Adding nothing leaves it as it was.
            pane.productsDirty = pane.productsDirty || added > 0;
            table.getItems().setAll(pane.data.products);
            pane.refreshMarks();
            pane.banner.show(added == 0
                    ? "\u0422\u0438\u043F\u043E\u0432\u0438\u0442\u0435 \u043F\u0440\u043E\u0434\u0443\u043A\u0442\u0438 "
                            + "\u0432\u0435\u0447\u0435 \u0441\u0430 \u0432 \u0441\u043F\u0438\u0441\u044A\u043A\u0430."
                    : "\u0414\u043E\u0431\u0430\u0432\u0435\u043D\u0438: " + added
                            + ". \u041F\u0440\u043E\u0432\u0435\u0440\u0438 "
                            + "\u0442\u0435\u043A\u0441\u0442\u043E\u0432\u0435\u0442\u0435 "
                            + "\u0438 \u0430\u043B\u0435\u0440\u0433\u0435\u043D\u0438\u0442\u0435 "
                            + "\u0438 \u0437\u0430\u043F\u0430\u0437\u0438.", false);
        });

        // The spacer pushes "add typical" to the right edge. The module note sits among the row
        // buttons with an 8-pixel left margin.
        HBox buttons = new HBox(6, add, fresh, remove, byModule, HaccpForms.spacer(), typical);
        buttons.setAlignment(Pos.CENTER_LEFT);
        HBox.setMargin(byModule, new Insets(0, 0, 0, 8));
        VBox content = new VBox(8, table, form, buttons);
        VBox.setVgrow(table, Priority.ALWAYS);
        return pane.page(HaccpChecks.Step.PRODUCTS,
                "\u041F\u0440\u043E\u0434\u0443\u043A\u0442\u0438\u0442\u0435, \u043A\u043E\u0438\u0442\u043E "
                        + "\u043E\u0431\u0435\u043A\u0442\u044A\u0442 \u043F\u0440\u0438\u0433\u043E\u0442\u0432\u044F, "
                        + "\u0438 \u0441\u0443\u0440\u043E\u0432\u0438\u043D\u0438\u0442\u0435 \u0437\u0430 \u0442\u044F\u0445 - "
                        + "\u043E\u043F\u0438\u0441\u0430\u043D\u0438\u0435\u0442\u043E \u043D\u0430 \u0432\u0441\u0435\u043A\u0438 "
                        + "\u0432 HACCP \u043F\u043B\u0430\u043D\u0430 \u0438 \u0430\u043B\u0435\u0440\u0433\u0435\u043D\u0438\u0442\u0435 "
                        + "\u043C\u0443 \u043F\u043E \u0420\u0435\u0433\u043B\u0430\u043C\u0435\u043D\u0442 (\u0415\u0421) \u2116 1169/2011.",
                content, true);
    }

    /** A two-row wrapping text area capped at 1000 characters. */
    TextArea productArea(String hint) {
        // Like the fields, each area is capped at 1000 characters and wraps its text.
        TextArea area = capped(new TextArea(), 1000);
        area.setPromptText(hint);
        area.setPrefRowCount(2);
        area.setWrapText(true);
        return area;
    }

    /** Rejects any edit that would make the text longer than {@code max}. */
    static <T extends TextInputControl> T capped(T field, int max) {
        // The filter returns null to refuse the whole change, so a paste that would exceed the cap
        // is dropped entirely rather than cut short. Example: with max 200, a 199-character text
        // refuses a 5-character paste.
        field.setTextFormatter(new TextFormatter<>(change ->
                change.getControlNewText().length() <= max ? change : null));
        return field;
    }

    /** Two rows are the same product when their names match ignoring case and spacing. */
    static String productKey(String name) {
        // Null becomes empty, ends are trimmed, inner whitespace runs become one space, and the
        // result is lower-cased with the pane's Bulgarian locale. Example: "  Hot\tDog " gives
        // "hot dog".
        return HaccpForms.nz(name).trim().replaceAll("\\s+", " ").toLowerCase(HaccpPane.BULGARIAN);
    }

    static String allergensShort(List<String> codes) {
        // Codes are put in the order given by allergensInOrder, then shown by their short labels
        // joined with ", ". An empty list gives "".
        return String.join(", ", HaccpCodes.allergensInOrder(codes).stream()
                .map(code -> HaccpCodes.label(HaccpCodes.ALLERGENS_SHORT, code)).toList());
    }

    /** Joins the lines of a text with semicolons for a one-line table cell. */
    static String oneLineText(String text) {
        // Each line break, with the spaces around it, becomes "; ". A "\r\n" break is covered
        // because \s* takes the "\r". Example: "0-4 C\n  dry" gives "0-4 C; dry", and null gives
        // "".
        return text == null ? "" : text.replaceAll("\\s*\\n\\s*", "; ");
    }
}
