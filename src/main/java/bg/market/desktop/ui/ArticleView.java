/*
 * Builds the article module page: a pageable article search list beside an editable article form,
 * a groups page for membership and bulk settings, a global-edit review queue, and the tool tabs
 * registered in buildSections. Every server request goes through runAsync, which runs it on a
 * daemon worker thread and hands the result or error text back on the JavaFX thread, so fields,
 * lists and flags are touched only on that thread. Overlapping searches are told apart by per-list
 * generation counters. Multi-article group actions run as recursive chains that start the next
 * request only when the previous one has answered. The form keeps sale price, markup and margin in
 * step through listeners guarded by suppress flags, and a save runs create or update, then the
 * packaging bundle, then the recipe and stock settings, before reloading the form and the list.
 */
package bg.market.desktop.ui;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.dto.ArticleDeliveryHistoryEntryResponse;
import bg.market.desktop.dto.ArticleGroupResponse;
import bg.market.desktop.dto.ArticleResponse;
import bg.market.desktop.dto.PriceHistoryResponse;
import bg.market.desktop.dto.TaxGroupResponse;
import bg.market.desktop.printing.LabelPrinter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.PauseTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import bg.market.desktop.OperatorMemory;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.dto.ArticleBundleRequest;
import bg.market.desktop.dto.ArticleBundleResponse;
import bg.market.desktop.dto.ArticleCreateRequest;
import bg.market.desktop.dto.ArticleGroupCreateRequest;
import bg.market.desktop.dto.ArticlePriceUpdateRequest;
import bg.market.desktop.dto.ArticleStatusChangeRequest;
import bg.market.desktop.dto.ArticleUpdateRequest;
import bg.market.desktop.dto.NameDtos;
import bg.market.desktop.dto.PagedResponse;
import bg.market.desktop.dto.RecipeLineRequest;
import bg.market.desktop.dto.RecipeLineResponse;
import bg.market.desktop.dto.SaveRecipeRequest;
import bg.market.desktop.dto.StockLevelResponse;
import bg.market.desktop.labels.LabelData;
import bg.market.desktop.labels.LabelsToPrint;
import bg.market.desktop.ui.labels.MassLabelPrintTab;
import bg.market.desktop.ui.looks.ArticleFormFields;
import bg.market.desktop.ui.looks.ArticleFormGridHook;
import bg.market.desktop.ui.looks.LookApplier;
import bg.market.desktop.ui.looks.LookKey;
import bg.market.desktop.ui.looks.ModuleLookDoc;
import bg.market.desktop.ui.looks.ModuleLookRepository;
import com.fasterxml.jackson.databind.JsonNode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * The article screen: search, groups, group membership, the article form with its price
 * and recipe controls, and the history tables.
 */
public final class ArticleView extends ModulePage {

    /** Spacing used in the article form. */
    static final int FORM_GAP = 16;
    private static final int PAGE_SIZE = 20;

    private final ApiClient api;
    private final LabelPrinter labelPrinter;
    private final AuthSession session;

    /** How a computed sale price is rounded. */
    enum PriceRounding {
        /**
         * Each constant carries the caption shown in the rounding combo, which displays it through
         * toString rather than the constant name.
         */
        NONE("Без закръгляне"),
        FOUR_SIX_NINE("На 4, 6 и 9"),
        ZERO_FIVE("На 0 и 5");

        private final String label;

        PriceRounding(String label) {
            this.label = label;
        }

        /**
         * Rounds upward. Works in integer stotinki so the rounding rules land on exact values.
         */
        BigDecimal apply(BigDecimal price) {
            // NONE and a null price pass straight through, so with no rounding the caller's
            // scale-4 value is returned unchanged and only setDerivedPriceFields trims it to two
            // decimals.
            if (this == NONE || price == null) {
                return price;
            }
            // Converts to whole stotinki, rounding half up first: 1.234 becomes 123.4 and then
            // 123. longValueExact throws ArithmeticException if the amount does not fit a long;
            // the price recalculation methods catch that exception along with parse errors.
            long s = price.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
            // Only the two rounding modes reach this line, so anything that is not FOUR_SIX_NINE
            // is handled as ZERO_FIVE.
            long r = this == FOUR_SIX_NINE ? upToFourSixNine(s) : upToMultipleOfFive(s);
            // Turns stotinki back into currency with two decimals, e.g. 124 becomes 1.24.
            return BigDecimal.valueOf(r).movePointLeft(2);
        }

        /** Raises the last digit to 4, 6 or 9. */
        private static long upToFourSixNine(long cents) {
            // floorMod keeps the last digit in 0..9 even for a negative amount, where the %
            // operator would give a negative remainder.
            long lastDigit = Math.floorMod(cents, 10);
            // Digits 0 to 4 go to 4, 5 and 6 go to 6, 7 to 9 go to 9, so the result never leaves
            // the current ten: 120 becomes 124, 125 becomes 126, 127 becomes 129, and 124, 126 and
            // 129 stay as they are.
            long target = lastDigit <= 4 ? 4 : lastDigit <= 6 ? 6 : 9;
            // Swaps the last digit for the target, e.g. 127 - 7 + 9 = 129.
            return cents - lastDigit + target;
        }

        /** {@code ceil(price / 0,05) * 0,05} — up to a whole number of multiples of five. */
        private static long upToMultipleOfFive(long cents) {
            // Adding 4 before the floor division rounds up to the next multiple of five: 123 gives
            // 127 / 5 = 25, times 5 = 125; 120 gives 124 / 5 = 24, so 120 stays 120; 121 gives 125
            // / 5 = 25, so 125.
            return Math.floorDiv(cents + 4, 5) * 5;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    // search
    private final TextField searchField = new TextField();
    /**
     * Filled by runSearch: a first page replaces the items, a load-more page appends to them.
     * Selecting a row loads that article into the form.
     */
    private final ListView<ArticleResponse> searchResults = new ListView<>();
    /**
     * Shown only while the last answer reported more pages; each press asks for the next page of
     * lastSearchTerm and appends it.
     */
    private final Button loadMoreButton = new Button("Зареди още");
    // a selected group narrows the list; the label names it and the ✕ button clears it
    private ArticleGroupResponse currentGroupFilter;
    private final Label groupFilterLabel = new Label();
    private final Button clearGroupFilterButton = new Button("✕ Всички артикули");
    /**
     * Built with both the filter label and the clear button, but buildSearchPane then removes the
     * label, because the list menu button already names the group; the bar ends up holding only
     * the clear button.
     */
    private final HBox groupFilterBar =
            new HBox(6, groupFilterLabel, clearGroupFilterButton);
    // picks which list is shown
    private final MenuButton listViewMenu = new MenuButton("Всички артикули");
    /**
     * Zero-based page of the main list. It is reset to 0 whenever the term or the group filter
     * changes and raised by one per load-more press.
     */
    private int searchPage = 0;
    /**
     * The term that load-more, refreshes and group updates search with again. The opening retry
     * also reads it to tell whether the operator has searched in the meantime.
     */
    private String lastSearchTerm = "";
    /**
     * Waits 300 ms after the last keystroke before searching, so typing a word sends one request
     * instead of one per letter.
     */
    private final PauseTransition searchDebounce = new PauseTransition(Duration.millis(300));
    /**
     * Incremented by every runSearch call. A response whose captured number no longer equals the
     * current value is dropped, since answers from separate worker threads can arrive in any
     * order.
     */
    private final AtomicInteger searchGeneration = new AtomicInteger(0);

    // assigning articles to the open group
    private final Label groupMembershipTitle = new Label();
    /**
     * Search box of the left membership column, which searches the whole assortment for articles
     * to add to the open group.
     */
    private final TextField groupAddSearchField = new TextField();
    /**
     * Lists articles not yet in the open group, each with a checkbox; the ticks live in
     * checkedForGroupAdd rather than in the cells.
     */
    private final ListView<ArticleResponse> groupAddResults = new ListView<>();
    /**
     * Appends the next page of the add search; hidden while the last answer reported no more
     * pages.
     */
    private final Button loadMoreGroupAddButton = new Button("Зареди още");
    /**
     * Disabled while nothing is ticked; its caption carries the number of ticked articles.
     */
    private final Button addToGroupButton = new Button("Добави в групата");
    /**
     * Ids ticked in the left column. Because ticks are kept by id and not by row, they survive
     * load-more pages and new search terms until the group changes or an add run finishes.
     */
    private final Set<UUID> checkedForGroupAdd = new HashSet<>();
    /**
     * Page of the add search; reset to 0 on a new term or a newly opened group.
     */
    private int groupAddSearchPage = 0;
    /**
     * Term reused by load-more and by refreshes after a bulk change.
     */
    private String lastGroupAddSearchTerm = "";
    /**
     * Same 300 ms debounce as the main search, but here even a blank term waits for it.
     */
    private final PauseTransition groupAddSearchDebounce = new PauseTransition(Duration.millis(300));
    /**
     * Generation counter of the add search, used like searchGeneration to drop stale answers.
     */
    private final AtomicInteger groupAddSearchGeneration = new AtomicInteger(0);

    /**
     * Built once in the constructor and reused for every group opened in the groups split;
     * openGroupMembershipPane resets its contents each time.
     */
    private final Node groupMembershipPane;

    // ---- the Групи page -------------------------------------------------------

    /** Section id of the groups page. */
    static final String GROUPS = "groups";
    /** Title of the groups page. */
    static final String GROUPS_TITLE = "Групи артикули";

    /** Preference key for the groups split divider. */
    static final String GROUPS_SPLIT_KEY = "articles.split.groups";

    /** The hint shown while no group is open. */
    static final String GROUPS_EMPTY_TEXT =
            "Избери група от списъка отляво\nили натисни „+ Нова група“ над него.";

    /** Text of the button that shows the open group in the articles list. */
    static final String SHOW_IN_ARTICLES_TEXT = "Покажи в „Всички артикули“";

    /** Placeholder row standing for all articles. */
    static final ArticleGroupResponse ALL_ARTICLES_ROW =
            new ArticleGroupResponse(new UUID(0L, 0L), "Всички артикули",
                    null, false, null, false, null);

    // the groups list + header actions
    private final ListView<ArticleGroupResponse> groupsList = new ListView<>();
    /**
     * Opens a name prompt; the new group is created, added to allGroups and opened.
     */
    private final Button newGroupButton = new Button("+ Нова група");
    /** Creates a subgroup under the open group. */
    private final Button newSubgroupButton = new Button("+ Подгрупа");
    /**
     * Assigned in buildGroupsSplit, after all field initialisers have run, so it is null until the
     * groups split has been built.
     */
    private ArticleGroupTools groupTools;
    /** Shows the open group as the filter of the articles list. */
    private final Button showGroupInArticlesButton = new Button(SHOW_IN_ARTICLES_TEXT);
    /**
     * The group shown in the membership pane, or null. Bulk actions copy its id before they start,
     * so opening or closing another group during a run does not redirect the requests already
     * queued.
     */
    private ArticleGroupResponse openGroup;
    /**
     * Built in the constructor after groupMembershipPane, which its selection handler shows.
     */
    private final ListDetailSplit groupsSplit;

    // global edit page
    private final TableView<ArticleResponse> globalEditQueue = new TableView<>();
    /**
     * The review queue of the global edit tab. Each change to it is followed by
     * rememberGlobalEditQueue, so the stored id list always matches what is shown.
     */
    private final ObservableList<ArticleResponse> globalEditItems = FXCollections.observableArrayList();
    /**
     * Status line of the global edit tab: waiting count, loading progress or what has just been
     * saved.
     */
    private final Label globalEditStatus = new Label();
    /** Scope picker: all articles or one group. */
    private final ComboBox<Object> globalEditScope = new ComboBox<>();
    /**
     * Id of the article last opened from the queue. Only a save of that same id removes it from
     * the queue; saving any other article leaves both the queue and this field unchanged.
     */
    private UUID globalEditCurrent;
    private static final String GLOBAL_EDIT_IDS = "articles.globalEdit.ids";
    private static final String GLOBAL_EDIT_SCOPE = "articles.globalEdit.scope";
    private static final String GLOBAL_EDIT_ALL = "Всички артикули";

    /**
     * Search box of the right column, limited to members of the open group.
     */
    private final TextField groupMembersSearchField = new TextField();
    /**
     * Current members of the open group, each with a checkbox feeding checkedForGroupRemove.
     */
    private final ListView<ArticleResponse> groupMembersResults = new ListView<>();
    /**
     * Disabled while nothing is ticked; its caption carries the number of ticked members.
     */
    private final Button removeFromGroupButton = new Button("Извади от групата");
    /**
     * Appends the next page of members; hidden while the last answer reported no more pages.
     */
    private final Button loadMoreGroupMembersButton = new Button("Зареди още");
    // ✔-checked ids in the open group, acted on as a set
    private final Set<UUID> checkedForGroupRemove = new HashSet<>();
    /**
     * Page of the member search; reset to 0 on a new term or a newly opened group.
     */
    private int groupMembersSearchPage = 0;
    /**
     * Term reused by load-more and by refreshes after a bulk change.
     */
    private String lastGroupMembersSearchTerm = "";
    /**
     * Debounces the member search by 300 ms, blank terms included.
     */
    private final PauseTransition groupMembersSearchDebounce = new PauseTransition(Duration.millis(300));
    /**
     * Generation counter of the member search, used to drop answers of superseded queries.
     */
    private final AtomicInteger groupMembersSearchGeneration = new AtomicInteger(0);
    // controls acting on the open group
    private final TextField groupNameField = new TextField();
    private final Button renameGroupButton = new Button("Преименувай");
    private final TextField groupBulkMarkupField = new TextField();
    private final Button applyBulkMarkupButton = new Button("Приложи");
    /**
     * Receives the very items list of taxGroupCombo in buildGroupSettingsColumn, so loadTaxGroups
     * fills both combos with one setAll.
     */
    private final ComboBox<TaxGroupResponse> groupTaxGroupCombo = new ComboBox<>();
    private final Button applyGroupTaxGroupButton = new Button("Приложи");
    private final CheckBox groupLoyaltyExcludedCheck =
            new CheckBox("Без отстъпка по клиентска карта");
    private final Button deleteGroupButton = new Button("Изтрий групата");

    /** The article being edited. */
    private UUID currentArticleId;

    /** Product photo box. */
    private final ArticlePhotoBox photoBox;

    // section: basic information
    private final ArticleExpiryKindBox expiryKindBox;
    // barcodes of the open article
    private final ObservableList<String> barcodes = FXCollections.observableArrayList();
    /**
     * Backed directly by the barcodes list, so adding or removing a code there updates the
     * dropdown. The editor text is separate from the list and is what commitTypedBarcode reads.
     */
    private final ComboBox<String> barcodeCombo = new ComboBox<>(barcodes);
    private final TextField nameField = new TextField();
    // alternative spellings of the article name
    private final MenuButton spellingsMenu =
            new MenuButton("Изписвания");
    private final ComboBox<TaxGroupResponse> taxGroupCombo = new ComboBox<>();
    private final TextField pluField = new TextField();
    /**
     * Menu of PLU helpers: first free, first free after the typed value, last free, and a list of
     * occupied codes.
     */
    private final MenuButton pluMenu = new MenuButton("PLU ▾");
    // scale barcode formats offered in the format menu
    private static final List<String> SCALE_BARCODE_FORMATS =
            List.of("WEIGHT_2_PLU6_W5", "WEIGHT_2_PLU5_CD_W5", "WEIGHT_2X_PLU5_W5",
                    "PRICE_2_PLU6_P5", "PRICE_2_PLU5_CD_P5", "PRICE_2X_PLU5_P5",
                    "COUNT_2_PLU6_Q5");
    private static final String SCALE_FORMAT_MENU_DEFAULT_LABEL = "Теглови формат ▾";
    /**
     * Its caption shows the chosen scale format, or the default caption when none is set.
     */
    private final MenuButton scaleFormatMenu =
            new MenuButton(SCALE_FORMAT_MENU_DEFAULT_LABEL);
    /** The ticked weight-label format, null = none. */
    private String scaleBarcodeFormat;

    // section: price
    private final TextField purchasePriceField = new TextField();
    /**
     * Markup as a percent of the purchase price; editing it reprices the sale price through
     * recalculateFromMarkup.
     */
    private final TextField markupField = new TextField();
    /** Hint beside the markup field. */
    private final Label markupGroupHint = new Label();
    /**
     * Editable only while no article is loaded. For a loaded article loadArticleInto makes it
     * read-only, and clicks, Enter and Space open the price dialog instead.
     */
    private final TextField salePriceValue = new TextField();
    /**
     * Margin in currency, sale price minus purchase price, not a percentage.
     */
    private final TextField marginValue = new TextField();
    /** Guard against listener feedback while sale price, markup and margin recompute each other. */
    private boolean suppressPriceRecalc = false;
    /**
     * Starts at NONE (set in buildFormPane); changing the mode reprices the sale price from
     * purchase price and markup.
     */
    private final ComboBox<PriceRounding> roundingCombo =
            new ComboBox<>(FXCollections.observableArrayList(PriceRounding.values()));

    // section: weight
    private final CheckBox weightedCheck = new CheckBox("Тегловен артикул");
    private final TextField pricePerKgField = new TextField();

    // section: further details
    private final TextField manufacturerField = new TextField();
    private final TextField countryField = new TextField();
    private final CheckBox activeCheck = new CheckBox("Активен");
    /**
     * Holds the unit codes sent to the server; the converter set in buildFormPane shows short
     * Bulgarian unit labels in their place.
     */
    private final ComboBox<String> unitOfMeasureCombo =
            new ComboBox<>(FXCollections.observableArrayList(
                    "PIECE", "LITER", "KILOGRAM", "METER", "PACK"));
    private final TextArea descriptionArea = new TextArea();

    /** The display/print name, defaulting to the article name until the operator overrides it. */
    private final TextField displayNameField = new TextField();
    /** Brand — free text. */
    private final TextField brandField = new TextField();
    /** Delays mirroring the article name into the display name while typing. */
    private final PauseTransition displayNameDebounce = new PauseTransition(DISPLAY_NAME_DEBOUNCE);
    /**
     * Percentage shown as part of the suggested display name, with a decimal comma.
     */
    private final TextField percentField = new TextField();
    /** Specification — free text. */
    private final TextArea specificationArea = new TextArea();
    /** Quantity and its unit; the unit combo's null first row means no unit. */
    private final TextField weightField = new TextField();
    /**
     * The null first entry is the "no unit" choice, shown as a dash by unitOfMeasureConverter.
     */
    private final ComboBox<String> weightUnitCombo =
            new ComboBox<>(FXCollections.observableArrayList(
                    null, // no unit
                    "LITER", "MILLILITER", "GRAM", "KILOGRAM", "PIECE", "PACK", "CARTON"));
    /** True once the operator edits the display name by hand — switches the auto-mirror off. */
    private boolean displayNameEditedByUser = false;
    /** Set while the form is being filled programmatically so that does not read as a user edit. */
    private boolean suppressDisplayNameListener = false;

    // shelf life, batch, expiry and quantities
    private final TextField shelfLifeDaysField = new TextField();
    /**
     * Decimal with comma or point; blank is sent as null.
     */
    private final TextField decompositionCoefficientField = new TextField();
    /**
     * Free text, shown with an "L" prefix inside the field.
     */
    private final TextField batchNumberField = new TextField();
    /**
     * Uses LENIENT_DATE_CONVERTER, so dates can be typed as bare digits.
     */
    private final DatePicker expiryDatePicker = new DatePicker();
    /**
     * Minimum stock; saved only when it differs from shownMinQuantity.
     */
    private final TextField minQuantityField = new TextField();
    /**
     * Maximum stock; saved only when it differs from shownMaxQuantity.
     */
    private final TextField maxQuantityField = new TextField();
    /**
     * Read-only and skipped by focus traversal; loadStockQuantities fills it from the stock
     * endpoint.
     */
    private final TextField currentQuantityField = new TextField(); // stock
    /** The quantity values shown on form fill. */
    private BigDecimal shownMinQuantity;
    /**
     * Together with shownMinQuantity, the values last read from or written to the stock settings;
     * syncStockSettings compares the typed fields with them to decide whether an update must be
     * sent.
     */
    private BigDecimal shownMaxQuantity;
    /** The auto-minimum badge next to the minimum quantity. */
    private final Label minQuantityAutoBadge = AutoMinimumNote.badge();

    // section: allergens
    private final AllergenPicker allergenPicker = new AllergenPicker();

    // section: composition and storage temperature
    private final TextArea compositionArea = new TextArea();
    /**
     * The null first entry means no regime set; the converter shows it as a dash.
     */
    private final ComboBox<String> storageTemperatureCombo =
            new ComboBox<>(FXCollections.observableArrayList(null, // (—) not set
                    "ROOM_TEMPERATURE", "PLUS_8_15", "PLUS_2_8", "ZERO_4", "BELOW_MINUS_18"));

    // section: packaging
    private final CheckBox packagingCheck = new CheckBox("Настройка на опаковка");
    /**
     * Suggested automatically from the article's display or plain name plus the packaging type
     * until edited by hand.
     */
    private final TextField packagingDisplayNameField = new TextField();
    /**
     * Barcode of the pack itself; required when the packaging box is ticked.
     */
    private final TextField packagingBarcodeField = new TextField();
    /**
     * PACK or CARTON; the value is sent as the bundle's unit of measure.
     */
    private final ComboBox<String> packagingTypeCombo =
            new ComboBox<>(FXCollections.observableArrayList("PACK", "CARTON"));
    /**
     * Number of units per pack; syncPackagingBundle refuses anything below 2.
     */
    private final TextField packagingQuantityField = new TextField();
    /**
     * Ticking it disables the purchase price, loads the ingredient catalogue and adds an empty
     * ingredient row when there are none.
     */
    private final CheckBox compositeCheck = new CheckBox("Съставен артикул (рецепта)");
    /** Holds the recipe rows. */
    private final VBox recipeRowsBox = new VBox(4);
    /** Articles offered in the recipe ingredient pickers. */
    private List<ArticleResponse> recipeCatalogue = List.of();
    /**
     * Kept in the same order as the nodes in recipeRowsBox; adding and removing a row changes
     * both, so they stay in step.
     */
    private final List<RecipeRow> recipeRows = new ArrayList<>();
    /** True when the recipe of the open article could not be loaded. */
    private boolean recipeLoadFailed = false;
    /**
     * Shows the summed purchase cost of one unit built from the recipe rows.
     */
    private final Label recipeTotalLabel = new Label();
    /**
     * Id of the single bundle this form edits, or null; it decides whether syncPackagingBundle
     * posts, puts or deletes.
     */
    private UUID currentPackagingBundleId;

    /** One ingredient row of the recipe editor. */
    private static final class RecipeRow {
        /**
         * The row's layout box, removed from recipeRowsBox when the row is deleted.
         */
        private final HBox node;
        /**
         * Quantity of the ingredient per one unit of the composite article.
         */
        private final TextField quantityField;
        /**
         * Null until an ingredient is picked; rows without it are left out of the cost total and
         * of the saved recipe.
         */
        private UUID ingredientId;
        private String ingredientName;
        /**
         * Shows the picked ingredient's name and opens the picker when pressed.
         */
        private final Button pickButton;
        /**
         * Shows quantity times the ingredient's purchase price, or a marker when that price is
         * unknown.
         */
        private final Label costLabel;

        private RecipeRow(HBox node, TextField quantityField, Button pickButton, Label costLabel) {
            this.node = node;
            this.quantityField = quantityField;
            this.pickButton = pickButton;
            this.costLabel = costLabel;
        }
    }

    /** True once the operator edits the packaging display name by hand — switches the
     *  auto-mirror off, like {@link #displayNameEditedByUser} does for the article. */
    private boolean packagingDisplayNameEditedByUser = false;
    /** Set while the packaging fields are filled programmatically so that does not read as an edit. */
    private boolean suppressPackagingDisplayNameListener = false;
    /** Article group and markup group fields. */
    private final ArticleGroupFields groupFields = new ArticleGroupFields(this::lookupGroupPlace);
    /** All article groups. */
    private List<ArticleGroupResponse> allGroups = List.of();
    /** Heading of the article form. */
    private final Label formTitle = new Label();
    /** Focus/tab order of the article form. */
    private final List<Node> formFocusOrder = new ArrayList<>();

    // price and delivery history
    private final TableView<PriceHistoryResponse> priceHistoryTable = new TableView<>();
    /**
     * Appends the next page of price history.
     */
    private final Button priceHistoryLoadMore = new Button("Зареди още");
    private final TableView<ArticleDeliveryHistoryEntryResponse> deliveryHistoryTable =
            new TableView<>();
    /**
     * Appends the next page of delivery history.
     */
    private final Button deliveryHistoryLoadMore = new Button("Зареди още");
    /**
     * Raised by the load-more handler before it calls loadDeliveryHistory, and reset to 0 when an
     * article or the history dialog opens.
     */
    private int deliveryHistoryPage = 0;
    /**
     * Written by loadPriceHistory itself before each request, so load-more reads it and asks for
     * the following page.
     */
    private int priceHistoryPage = 0;

    static final String ARTICLES = "articles";
    static final String GLOBAL_EDIT = "globalEdit";
    static final String MARKUP_GROUPS = "markupGroups";
    static final String CONFLICTS = "conflicts";
    static final String AWAITING = "awaiting";
    static final String DUPLICATES = "duplicates";

    /** Preference key for the list/detail split divider. */
    static final String SPLIT_KEY = "articles.split.list";

    static final String EMPTY_TEXT =
            "Избери артикул от списъка отляво\nили натисни „+ Нов артикул“ горе вдясно.";

    /**
     * The main list/detail split; its detail shows the article form.
     */
    private final ListDetailSplit listAndDetail;
    /**
     * The scrolling article form, built once and reused for every article.
     */
    private final ScrollPane formPane;

    /**
     * Builds every pane before registering the sections, since buildSections passes the finished
     * splits to addSection; the three loads at the end then run concurrently and fill the combos
     * and lists as their answers arrive.
     */
    public ArticleView(ApiClient api, LabelPrinter labelPrinter, AuthSession session) {
        super(ARTICLES);
        this.api = api;
        this.labelPrinter = labelPrinter;
        this.session = session;
        // The host reads currentArticleId and the window when it is used, so the photo box always
        // acts on whichever article is open at that moment.
        photoBox = new ArticlePhotoBox(api, photoHost());
        // Status messages of the expiry box go to the shared banner.
        expiryKindBox = new ArticleExpiryKindBox(api, this::showStatus);
        // Built first; buildFormPane also builds the stack pane and fills formFocusOrder.
        formPane = buildFormPane();
        // Must exist before groupsSplit is built, because the groups selection handler shows this
        // pane.
        groupMembershipPane = buildGroupMembershipPane();
        listAndDetail = buildListAndDetail();
        groupsSplit = buildGroupsSplit();

        // The only header action of the module: start a new article.
        setActions(buildNewArticleButton());
        buildSections();
        // The three loads run in parallel; each answer is applied on the FX thread when it
        // arrives.
        loadTaxGroups();
        loadGroups();
        // Uses the retrying variant, so a server that is slow to answer at start-up does not leave
        // the list empty.
        listEveryArticleAtOpen(0);
    }

    private void buildSections() {
        // Kept so the click filter below can compare the clicked tab with this section's tab.
        Section all = addSection("articles", "Всички артикули", listAndDetail);
        /* Clicking the Articles tab while filtered to a group resets the filter to ALL articles. */
        tabs().addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // Walks up from the click target to the node carrying the "tab" style class and
            // compares the Tab stored in its properties. Clicking the already selected Articles
            // tab changes no selection, so only this raw mouse filter can notice it and drop the
            // group filter.
            Node n = e.getTarget() instanceof Node nn ? nn : null;
            while (n != null && !n.getStyleClass().contains("tab")) n = n.getParent();
            if (n != null && n.getProperties().get(Tab.class) == all.tab()
                    && currentGroupFilter != null) {
                // Resets to all articles only when a group filter is active; a plain click on the
                // tab otherwise changes nothing.
                showAllArticles();
            }
        });
        // The groups page; the selection listener at the end of this method reloads its list on
        // every visit.
        Section groups = addSection("groups", "Групи артикули", groupsSplit)
                .tooltip("Групите на артикулите: какво има в групата, добавяне и изваждане, име, надценка и данъчна група на всички.");
        // Given as a method reference, so the global edit pane is created through addSection
        // rather than here.
        Section globalEdit = addSection("globalEdit", "Глобална редакция",
                    this::buildGlobalEditPane)
                .tooltip("Всички артикули или една група се нареждат за преглед; всеки, който запазиш, изчезва от списъка.");
        // session may be null; the pane then receives a null operator name.
        addSection("markupGroups", "Процентни групи",
                        () -> new MarkupGroupsPane(api, session == null ? null : session.fullName(),
                                this::openArticle))
                .tooltip("Група по надценка: с точен процент (артикулът взема него и не може да го сменя сам, докато не излезе) или с граници - най-малко, най-много или и двете (артикулът пази своя процент, но в тях). При вкарване и при смяна на правилото избираш: веднага (продажните цени се сменят сега) или при следващата доставка на всеки артикул.")
                .rebuildOnShow();
        // Reloaded each time its tab is shown.
        ArticleConflictsPane conflicts = new ArticleConflictsPane(api, this::openArticle);
        addSection("conflicts", "Конфликти", conflicts)
                .tooltip("Артикули с проблем - баркодове, които скенерът или общата библиотека не приемат, цени под доставната, един артикул записан различно, отрицателна наличност, непродавани.")
                .onShown(conflicts::load);
        /* Articles awaiting completion. The tab title carries the count; loaded when shown
           and once up front so it is right from the start. */
        Section[] awaitingTab = new Section[1];
        // The count callback may run before addSection returns, so the one-element array is filled
        // afterwards and checked for null inside the callback.
        AwaitingCompletionPane awaiting = new AwaitingCompletionPane(api, this::openArticle,
                count -> {
                    // A count of 0 shows the bare title; e.g. 3 gives the title followed by "(3)".
                    if (awaitingTab[0] != null) awaitingTab[0].tab().setText(
                            count == 0 ? "Чакащи корекция" : "Чакащи корекция (" + count + ")");
                });
        awaitingTab[0] = addSection("awaiting", "Чакащи корекция", awaiting)
                .tooltip("Артикули, създадени на касата или от доставка, които още не са допълнени - отвори всеки с двоен клик и го запази в Артикули.")
                .onShown(awaiting::load);
        // Loaded once up front, without waiting for a visit, so the count is in the tab title from
        // the start; skipped when there is no API client.
        if (api != null) awaiting.load();
        /* Duplicate articles; the tab title carries the count. */
        Section[] duplicatesTab = new Section[1];
        // The count callback writes into the tab title through the same one-element array as the
        // awaiting tab.
        DuplicateArticlesPane duplicates = new DuplicateArticlesPane(api,
                () -> session == null ? null : session.fullName(), this::openArticle,
                count -> duplicatesTab[0].tab().setText(
                        count == 0 ? "Еднакви артикули" : "Еднакви артикули (" + count + ")"));
        duplicatesTab[0] = addSection("duplicates", "Еднакви артикули", duplicates)
                .tooltip("Двойки артикули, които вероятно са един и същ (вкарани два пъти или записани различно) - слейте ги, или кажете „не са еднакви“.")
                .onShown(duplicates::load);
        /* Mass label printing for articles whose price changed since their last label. */
        MassLabelPrintTab massLabels = new MassLabelPrintTab(api);
        // Reloaded each time its tab is shown.
        addSection("massLabelPrint", "Масов етикетен печат", massLabels)
                .tooltip("Артикулите, на които цената е сменена след последния отпечатан етикет, и новите, които още нямат етикет - „Печат накуп“ ги печата всички наведнъж; отпечатаните излизат от списъка.")
                .onShown(massLabels::load);
        /* Selecting the groups tab refreshes its list; selecting the global edit tab opens its pane. */
        tabs().getSelectionModel().selectedItemProperty().addListener((obs, was, tab) -> {
            // Entering the groups tab reloads groups from the server every time; entering global
            // edit refreshes the scope choices and may restore the stored queue.
            if (tab == groups.tab()) refreshGroupsList();
            else if (tab == globalEdit.tab()) openGlobalEditPane();
        });
    }

    private ListDetailSplit buildListAndDetail() {
        // The "list-serves-detail" style class marks the list as the master of the detail pane
        // beside it.
        ListPane searchPane = buildSearchPane();
        searchPane.getStyleClass().add("list-serves-detail");
        ListDetailSplit split = new ListDetailSplit("articles.split.list", searchPane);
        split.setEmptyText("Избери артикул от списъка отляво\nили натисни „+ Нов артикул“ горе вдясно.");
        // Closing the detail clears the banner and resets the form to a blank new article.
        split.setOnClose(() -> { banner().clear(); clearForm(); });
        return split;
    }

    /** Shows the given content in the detail panel; the close button is hidden for the article form. */
    private void showDetail(Node content) {
        // Switches to the articles section first, so the detail is visible even when this is
        // called from another tab, e.g. after double-clicking in the global edit queue.
        select("articles");
        // Only the article form hides the close button; any other content shown here keeps it.
        listAndDetail.setCloseVisible(content != formPane);
        listAndDetail.show(content);
    }

    /**
     * Used after loading an article or starting a new one.
     */
    private void showForm() { showDetail(formPane); }

    /**
     * Other articles of the same product in another variant, filled by loadStack.
     */
    private final TableView<NameDtos.StackArticle> stackTable = new TableView<>();
    /**
     * Sentence built by stackSentence about how many stack articles exist and how many sell at a
     * different price.
     */
    private final Label stackHint = new Label();
    /**
     * Null until buildStackPane runs inside buildFormPane; loadStack returns early while it is
     * null.
     */
    private VBox stackBox;

    /**
     * Set while populateGroupsList replaces the list items, so the selection listener ignores the
     * selection changes caused by setAll and by reselecting the open group.
     */
    private boolean repopulatingGroups;
    /**
     * Optional hook from setOnSaved; run after a successful update of an existing article only,
     * not after creating or restoring one.
     */
    private Runnable onSaved;
    /**
     * Total attempts of loadGroups, counting the first one.
     */
    private static final int LOAD_GROUPS_MAX_ATTEMPTS = 5;

    private ListPane buildSearchPane() {
        searchField.setPromptText("Пиши буква/дума от името... (напр. \"кис\")");

        Label emptyStateHint = new Label("Пиши буква или дума от името горе\nили избери група от менюто над списъка.");
        emptyStateHint.setWrapText(true);
        emptyStateHint.getStyleClass().add("text-muted");
        // Shown only until the first search answer; runSearch later replaces it with a message
        // naming the term and the group.
        searchResults.setPlaceholder(emptyStateHint);

        searchResults.setCellFactory(list -> new ListCell<>() {
            @Override protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                // Each row shows name and sale price rounded half up to two decimals, plus a
                // marker for articles awaiting completion. setScale is called on salePrice
                // directly, so every listed article is expected to carry one.
                setText(empty || item == null ? null :
                        item.name() + "  (" + item.salePrice().setScale(2, RoundingMode.HALF_UP) + " €)"
                                + (item.awaitingCompletion() ? "   · чака корекция" : ""));
                /* Articles awaiting completion are shown in bold amber. */
                setStyle(empty || item == null || !item.awaitingCompletion()
                        ? "" : "-fx-text-fill: #B45309; -fx-font-weight: bold;");
            }
        });
        // Any non-null selection loads the article and shows the form. clearForm clears this
        // selection, which lets the same row be clicked again to reopen it.
        searchResults.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> {
            if (selected != null) { loadArticle(selected.id()); showForm(); }
        });

        searchField.textProperty().addListener((obs, old, term) -> {
            // Stored at once so load-more and the opening retry see the new term even before the
            // debounced search runs.
            lastSearchTerm = term;
            searchPage = 0;
            searchDebounce.stop();
            // A blank term searches immediately with no debounce, so clearing the field lists
            // everything at once; this branch is what the clear in listGroup and showAllArticles
            // relies on.
            if (term.isBlank()) { runSearch("", 0, true); return; }
            // setOnFinished is replaced on each keystroke and the pause restarts, so only the last
            // term typed within 300 ms is searched.
            searchDebounce.setOnFinished(e -> runSearch(term, 0, true));
            searchDebounce.playFromStart();
        });

        loadMoreButton.setVisible(false);
        // Binding managed to visible takes the hidden button out of the layout instead of leaving
        // an empty gap.
        loadMoreButton.managedProperty().bind(loadMoreButton.visibleProperty());
        loadMoreButton.setMaxWidth(Double.MAX_VALUE);
        // Pre-increments the page and appends, reusing lastSearchTerm rather than the current
        // field text.
        loadMoreButton.setOnAction(e -> runSearch(lastSearchTerm, ++searchPage, false));

        /* Group filter bar: the group label and a button that clears the filter. */
        groupFilterLabel.getStyleClass().add("text-muted");
        // A long group name is shortened in the middle with an ellipsis; showGroupFilter puts the
        // full name in a tooltip.
        groupFilterLabel.setTextOverrun(OverrunStyle.CENTER_WORD_ELLIPSIS);
        // Minimum width 0 lets the label shrink below its text width instead of pushing the clear
        // button out of the header.
        groupFilterLabel.setMinWidth(0);
        HBox.setHgrow(groupFilterLabel, Priority.ALWAYS);
        groupFilterLabel.setMaxWidth(Double.MAX_VALUE);
        // The clear button keeps its full caption width however narrow the header becomes.
        clearGroupFilterButton.setMinWidth(Region.USE_PREF_SIZE);
        clearGroupFilterButton.setOnAction(e -> showAllArticles());
        groupFilterBar.setAlignment(Pos.CENTER_LEFT);
        groupFilterBar.setVisible(false);
        // Hidden together with its space while no group filter is active.
        groupFilterBar.managedProperty().bind(groupFilterBar.visibleProperty());
        /* The menu button shows the group name, so only the clear button stays in the bar. */
        groupFilterBar.getChildren().remove(groupFilterLabel);

        listViewMenu.setMaxWidth(Double.MAX_VALUE);
        // Mnemonic parsing is off so underscores in group names are shown as typed.
        listViewMenu.setMnemonicParsing(false);
        HBox.setHgrow(listViewMenu, Priority.ALWAYS);
        listViewMenu.setTooltip(new Tooltip("Покажи всички артикули или само тези от една група"));
        // Rebuilt every time the menu opens, so groups created, renamed or deleted since are
        // listed.
        listViewMenu.setOnShowing(e -> fillListViewMenu());
        // The first fill fetches the groups itself when none are known yet.
        fillListViewMenu();
        HBox listHeader = new HBox(6, listViewMenu, groupFilterBar);
        listHeader.setAlignment(Pos.CENTER_LEFT);
        // The search field sits above the list and the load-more button below it; the header holds
        // the menu and the filter bar.
        return ListPane.of(searchField, searchResults, loadMoreButton).header(listHeader);
    }

    /** Updates the list header and the filter bar for the current group filter. */
    private void showGroupFilter() {
        // The bar holds only the clear button, so it is visible exactly while a filter is active.
        groupFilterBar.setVisible(currentGroupFilter != null);
        // e.g. a filter on group "Мляко" shows its name in quotes after the word for group;
        // without a filter the menu shows the all-articles caption.
        listViewMenu.setText(currentGroupFilter == null ? "Всички артикули"
                : "Група „" + currentGroupFilter.name() + "“");
        /* A narrow label truncates its text; the full name goes into a tooltip. */
        groupFilterLabel.setText(currentGroupFilter == null ? "" : "Група „" + currentGroupFilter.name() + "“");
        // A new tooltip is made for each change; with no filter the tooltip is removed.
        Tooltip tip = currentGroupFilter == null ? null : new Tooltip(groupFilterLabel.getText());
        groupFilterLabel.setTooltip(tip);
    }

    private Button buildNewArticleButton() {
        Button newArticleButton = new Button("+ Нов артикул");
        newArticleButton.getStyleClass().add("accent");
        // Clears the banner and the form before showing it, so any half-edited article is dropped
        // without a prompt.
        newArticleButton.setOnAction(e -> {
            banner().clear();
            clearForm();
            showForm();
        });
        return newArticleButton;
    }

    private ListDetailSplit buildGroupsSplit() {
        // Starts with only the All articles row until the groups arrive.
        groupsList.getItems().setAll(ALL_ARTICLES_ROW);
        groupsList.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(ArticleGroupResponse item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.name());
                // Subgroups are indented by a larger left padding.
                setStyle(empty || item == null || !item.isSubgroup()
                        ? "" : "-fx-padding: 2 4 2 24;");
            }
        });
        groupsList.setPlaceholder(new Label("Няма групи"));
        groupsList.getSelectionModel().selectedItemProperty().addListener((obs, old, picked) -> {
            // Selection changes caused by populateGroupsList replacing the items are not operator
            // choices and are ignored.
            if (repopulatingGroups) {
                return;
            }
            if (picked == ALL_ARTICLES_ROW) {
                // The All row works as a button: the list is switched to all articles and this
                // row's selection is cleared on a later pulse through runLater, rather than from
                // inside its own change listener.
                Platform.runLater(() -> groupsList.getSelectionModel().clearSelection());
                showAllArticles();
            } else if (picked != null) {
                // Any real group opens its membership pane; a null pick, from clearSelection, does
                // nothing.
                openGroupMembershipPane(picked);
            }
        });

        newGroupButton.getStyleClass().add("accent");
        newGroupButton.setMaxWidth(Double.MAX_VALUE);
        newGroupButton.setOnAction(e -> promptCreateGroup());
        // The window is supplied lazily, since the page may not be in a scene yet when the tools
        // are built.
        groupTools = new ArticleGroupTools(api, () -> getScene() == null ? null : getScene().getWindow(),
                this::refreshGroupsList, this::showStatus);
        // Creates a subgroup of the open group; the new group is appended to allGroups, the list
        // reloaded from the server and the subgroup opened at once.
        newSubgroupButton.setOnAction(e -> groupTools.promptSubgroup(openGroup, allGroups, made -> {
            allGroups = Stream.concat(allGroups.stream(), Stream.of(made)).toList();
            refreshGroupsList();
            openGroupMembershipPane(made);
        }));
        HBox newButtons = new HBox(6, newGroupButton, newSubgroupButton);
        HBox.setHgrow(newGroupButton, Priority.ALWAYS);
        // null: the groups list has no search field.
        ListPane pane = ListPane.of(null, groupsList)
                .header(new VBox(6, newButtons, groupTools.bar()));
        pane.getStyleClass().add("list-serves-detail");
        ListDetailSplit split = new ListDetailSplit("articles.split.groups", pane);
        split.setEmptyText("Избери група от списъка отляво\nили натисни „+ Нова група“ над него.");
        // Closing the detail clears the banner and forgets the open group.
        split.setOnClose(() -> {
            banner().clear();
            closeOpenGroup();
        });
        return split;
    }

    private void closeOpenGroup() {
        // Cleared before the list selection, so nothing that reacts to the cleared selection still
        // sees the old group.
        openGroup = null;
        groupsList.getSelectionModel().clearSelection();
        // Shows the groups split's empty hint instead of the membership pane.
        groupsSplit.showEmpty();
    }

    private void populateGroupsList() {
        List<ArticleGroupResponse> rows = new ArrayList<>();
        rows.add(ALL_ARTICLES_ROW);
        rows.addAll(allGroups);
        // Remembered before setAll, because replacing the items drops the current selection.
        ArticleGroupResponse keep = openGroup;
        // Raised for the duration of the replace, so the selection listener does not open panes or
        // switch tabs while rows change.
        repopulatingGroups = true;
        try {
            groupsList.getItems().setAll(rows);
            // Reselects by id, because allGroups holds fresh instances after a reload and the old
            // object is no longer in the list.
            if (keep != null) {
                // Fresh instance of the same group - equals/selects by id.
                allGroups.stream().filter(g -> g.id().equals(keep.id()))
                        .findFirst().ifPresent(g -> groupsList.getSelectionModel().select(g));
            }
        } finally {
            // Reset in finally, so an exception during setAll cannot leave the listener switched
            // off.
            repopulatingGroups = false;
        }
        // If the open group was not found, nothing is selected and the group is treated as
        // deleted.
        if (keep != null && groupsList.getSelectionModel().getSelectedItem() == null) {
            closeOpenGroup(); // its group was deleted
        }
    }

    private void refreshGroupsList() {
        // Reloads groups from the server; the raw List cast matches the collection type built for
        // ArticleGroupResponse.
        runAsync(() -> (List<ArticleGroupResponse>) api.get("/api/article-groups", api.objectMapper().getTypeFactory()
                        .constructCollectionType(List.class, ArticleGroupResponse.class)),
                groups -> {
                    // Updates every holder of the group list in one place: allGroups, the form's
                    // group fields and the groups list. The list-view menu rebuilds itself from
                    // allGroups the next time it opens.
                    allGroups = groups;
                    groupFields.setGroups(groups);
                    populateGroupsList();
                },
                error -> showStatus("Групите не се заредиха - " + error, true));
    }

    private void fillListViewMenu() {
        // Rebuilt from scratch: the All item, a separator, then one item per group in allGroups
        // order.
        javafx.scene.control.MenuItem all = new javafx.scene.control.MenuItem("Всички артикули");
        all.setOnAction(e -> showAllArticles());
        listViewMenu.getItems().setAll(all, new javafx.scene.control.SeparatorMenuItem());
        for (ArticleGroupResponse group : allGroups) {
            javafx.scene.control.MenuItem item =
                    new javafx.scene.control.MenuItem((group.isSubgroup() ? "      " : "") + group.name());
            item.setMnemonicParsing(false);
            item.setOnAction(e -> listGroup(group));
            listViewMenu.getItems().add(item);
        }
        // A disabled item replaces an otherwise empty group section of the menu.
        if (allGroups.isEmpty()) {
            javafx.scene.control.MenuItem none = new javafx.scene.control.MenuItem("Няма групи");
            none.setDisable(true);
            listViewMenu.getItems().add(none);
        }
        // No groups loaded yet: fetch once and rebuild.
        if (!listViewMenu.isShowing() && allGroups.isEmpty()) {
            // Runs only when the menu is not open and no groups are known; errors are silent
            // because the menu still works with its All item.
            runAsync(() -> (List<ArticleGroupResponse>) api.get("/api/article-groups", api.objectMapper().getTypeFactory()
                            .constructCollectionType(List.class, ArticleGroupResponse.class)),
                    groups -> {
                        // Applies the answer only when it has groups and allGroups is still empty,
                        // so groups loaded by loadGroups meanwhile are not overwritten, and an
                        // empty answer does not start another fetch through the rebuild.
                        if (!groups.isEmpty() && allGroups.isEmpty()) {
                            allGroups = groups;
                            fillListViewMenu();
                        }
                    }, error -> { /* silent */ });
        }
    }

    /** Lists all articles of one group (the "List View" menu). */
    private void listGroup(ArticleGroupResponse group) {
        // The filter is set before the field is cleared: if the field had text, the clear fires
        // the listener's immediate blank search with the new filter, and the explicit runSearch
        // below then supersedes it through the generation counter.
        currentGroupFilter = group;
        showGroupFilter();
        // Switches to the articles section so the filtered list is visible.
        select("articles");
        searchField.clear();
        lastSearchTerm = "";
        searchPage = 0;
        runSearch("", 0, true);
    }

    /** Opens the open group's articles in Search. */
    private void showGroupInArticles() {
        // Does nothing while no group is open.
        if (openGroup == null) {
            return;
        }
        // The same sequence as listGroup, using the group open in the membership pane.
        currentGroupFilter = openGroup;
        showGroupFilter();
        select("articles");
        searchField.clear();
        lastSearchTerm = "";
        searchPage = 0;
        runSearch("", 0, true);
    }

    private void showAllArticles() {
        select("articles");
        // The filter is cleared before either search path below, so both query all articles.
        currentGroupFilter = null;
        showGroupFilter();
        lastSearchTerm = "";
        searchPage = 0;
        // Clearing a non-empty field starts the search itself; an empty one
        // needs an explicit search.
        if (searchField.getText().isEmpty()) {
            runSearch("", 0, true);
        } else {
            searchField.clear();
        }
    }

    /**
     * Lists every article when the module opens. A failed attempt retries a
     * few times, with a growing pause, as long as nothing else has been
     * searched or listed meanwhile; only the last failure is shown.
     */
    private void listEveryArticleAtOpen(int attempt) {
        // Uses the overload with an error callback, so a failure is not shown straight away.
        runSearch("", 0, true, error -> {
            // Gives up quietly once the operator has filtered, typed a term or the list already
            // has rows, since a retry would overwrite that view.
            if (currentGroupFilter != null || !lastSearchTerm.isBlank()
                    || !searchResults.getItems().isEmpty()) {
                return;
            }
            // attempt counts from 0, so the fifth failure (attempt 4) is the one reported and
            // there are no further retries.
            if (attempt + 1 >= 5) {
                showStatus(error, true);
                return;
            }
            javafx.animation.PauseTransition retry =
                    new javafx.animation.PauseTransition(javafx.util.Duration.seconds(1 + attempt));
            retry.setOnFinished(ev -> {
                // Checked again after the pause, because the operator may have searched or
                // filtered while it ran.
                if (currentGroupFilter == null && lastSearchTerm.isBlank()
                        && searchResults.getItems().isEmpty()) {
                    listEveryArticleAtOpen(attempt + 1);
                }
            });
            retry.play();
        });
    }

    private void runSearch(String term, int page, boolean replace) {
        // The default error path shows the message on the banner.
        runSearch(term, page, replace, error -> showStatus(error, true));
    }

    /** The error goes to the caller - the opening load retries instead. */
    private void runSearch(String term, int page, boolean replace, Consumer<String> onError) {
        // Taken before the request starts; compared with the counter when the answer arrives.
        int myGeneration = searchGeneration.incrementAndGet();
        // With a group filter the search runs inside that group, otherwise across all articles.
        // The term is URL-encoded and the page size is fixed at 20; an empty term is how the
        // opening load and the clears list every article.
        String path = currentGroupFilter != null
                ? "/api/products/by-group/" + currentGroupFilter.id() + "/search?q=" + encode(term) + "&page=" + page + "&size=20"
                : "/api/products/search/paged?q=" + encode(term) + "&page=" + page + "&size=20";
        // The raw PagedResponse cast matches the parametric type built for ArticleResponse pages.
        runAsync(() -> (PagedResponse<ArticleResponse>) api.get(path, api.objectMapper().getTypeFactory()
                        .constructParametricType(PagedResponse.class, ArticleResponse.class)),
                result -> {
                    // A newer search was started meanwhile - drop this stale page.
                    if (myGeneration != searchGeneration.get()) {
                        return;
                    }
                    // The filtered empty state says who has no articles.
                    if (result.items().isEmpty() && replace) {
                        // The placeholder is reworded only on a replacing search, so a load-more
                        // page that comes back empty keeps the earlier text. The four messages
                        // cover group or no group, with or without a term.
                        String emptyMessage = currentGroupFilter != null
                                ? (term.isBlank()
                                ? "Групата „" + currentGroupFilter.name() + "“ няма артикули."
                                : "Няма артикули, съдържащи „" + term
                                  + "“ в групата „" + currentGroupFilter.name() + "“.")
                                : (term.isBlank()
                                ? "Все още няма артикули в базата."
                                : "Няма артикули, съдържащи „" + term + "“ в името.");
                        searchResults.setPlaceholder(new Label(emptyMessage));
                    }
                    if (replace) {
                        // A first page replaces the list, a load-more page is appended.
                        searchResults.getItems().setAll(result.items());
                    } else {
                        searchResults.getItems().addAll(result.items());
                    }
                    // The server's hasMore flag alone decides whether another page is offered.
                    loadMoreButton.setVisible(result.hasMore());
                }, onError);
    }

    private javafx.scene.Node buildGlobalEditPane() {
        Label hint = new Label("Зареди всички артикули или една група. Отваряй ги един по един, "
                + "оправяй и запазвай - запазеният изчезва от списъка, а списъкът те чака "
                + "и след като излезеш.");
        hint.getStyleClass().add("text-muted");
        hint.setWrapText(true);
        hint.setMaxWidth(620);

        globalEditScope.setPrefWidth(280);
        // The scope combo mixes a plain string for all articles with ArticleGroupResponse entries;
        // groups are shown with a group prefix, the string as itself. fromString returns null
        // because the combo is not edited by typing.
        globalEditScope.setConverter(new StringConverter<>() {
            @Override
            public String toString(Object scope) {
                if (scope instanceof ArticleGroupResponse group) {
                    return "Група: " + group.name();
                }
                return scope == null ? "" : String.valueOf(scope);
            }

            @Override
            public Object fromString(String text) {
                return null;
            }
        });
        Button load = new Button("Зареди");
        load.getStyleClass().add("accent");
        load.setOnAction(e -> loadGlobalEditQueue());
        HBox scopeRow = new HBox(8, new Label("Кои артикули:"), globalEditScope, load);
        scopeRow.setAlignment(Pos.CENTER_LEFT);

        TableColumn<ArticleResponse, String> pluCol = new TableColumn<>("ПЛУ");
        // Every column turns a null field into an empty cell.
        pluCol.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().pluCode() == null ? "" : String.valueOf(d.getValue().pluCode())));
        pluCol.setPrefWidth(60);
        TableColumn<ArticleResponse, String> nameCol = new TableColumn<>("Артикул");
        nameCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().name()));
        nameCol.setPrefWidth(260);
        TableColumn<ArticleResponse, String> brandCol = new TableColumn<>("Марка");
        brandCol.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().brand() == null ? "" : d.getValue().brand()));
        brandCol.setPrefWidth(110);
        TableColumn<ArticleResponse, String> groupsCol = new TableColumn<>("Групи");
        // All groups of the article, joined with commas.
        groupsCol.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().groupNames() == null ? "" : String.join(", ", d.getValue().groupNames())));
        groupsCol.setPrefWidth(150);
        TableColumn<ArticleResponse, String> priceCol = new TableColumn<>("Цена");
        // Prices are shown rounded half up to two decimals with the euro sign.
        priceCol.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().salePrice() == null
                        ? "" : d.getValue().salePrice().setScale(2, java.math.RoundingMode.HALF_UP)
                        .toPlainString() + " €"));
        priceCol.setPrefWidth(80);
        TableColumn<ArticleResponse, String> barcodeCol = new TableColumn<>("Баркод");
        // Only the first barcode is shown.
        barcodeCol.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().barcodes() == null || d.getValue().barcodes().isEmpty()
                        ? "" : d.getValue().barcodes().get(0)));
        barcodeCol.setPrefWidth(130);
        globalEditQueue.getColumns().setAll(List.of(
                pluCol, nameCol, brandCol, groupsCol, priceCol, barcodeCol));
        // The last column takes any width the others leave over.
        globalEditQueue.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        globalEditQueue.setItems(globalEditItems);
        globalEditQueue.setPlaceholder(new Label("Няма артикули в списъка - зареди ги отгоре."));
        globalEditQueue.setRowFactory(tv -> {
            javafx.scene.control.TableRow<ArticleResponse> row =
                    new javafx.scene.control.TableRow<>();
            row.setOnMouseClicked(e -> {
                // A double click on a filled row opens that article; clicks on empty rows below
                // the data are ignored.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    editFromGlobalQueue(row.getItem());
                }
            });
            return row;
        });

        Button edit = new Button("Редактирай");
        edit.getStyleClass().add("accent");
        edit.setOnAction(e -> {
            ArticleResponse picked = globalEditQueue.getSelectionModel().getSelectedItem();
            // With nothing selected, Edit takes the first queued article, so the operator can keep
            // pressing it to walk down the queue.
            if (picked == null && !globalEditItems.isEmpty()) {
                picked = globalEditItems.get(0);
            }
            if (picked == null) {
                // Warns only when the queue is empty.
                banner().warn("Списъкът е празен - зареди артикули с „Зареди“.");
                return;
            }
            editFromGlobalQueue(picked);
        });
        Button skip = new Button("Пропусни");
        skip.setTooltip(new javafx.scene.control.Tooltip(
                "Маха избрания от списъка, без да го променя - вече е нареден."));
        skip.setOnAction(e -> {
            // Skip needs a selection; with none it does nothing.
            ArticleResponse picked = globalEditQueue.getSelectionModel().getSelectedItem();
            if (picked != null) {
                // The index is taken before removal, so the same index then points at the row that
                // moved up into its place.
                int at = globalEditItems.indexOf(picked);
                globalEditItems.remove(picked);
                rememberGlobalEditQueue();
                // selectInGlobalQueue clamps the index, so skipping the last row selects the new
                // last row.
                selectInGlobalQueue(at);
                globalEditStatus.setText(waitingText());
            }
        });
        Button clear = new Button("Изчисти списъка");
        clear.setOnAction(e -> {
            // Clears the queue and the stored id list; the articles themselves are untouched.
            globalEditItems.clear();
            rememberGlobalEditQueue();
            globalEditStatus.setText("Списъкът е изчистен.");
        });
        HBox actions = new HBox(8, edit, skip, clear);

        globalEditStatus.getStyleClass().add("text-muted");
        globalEditStatus.setWrapText(true);

        BorderPane pane = new BorderPane();
        pane.setTop(new VBox(8, hint, scopeRow, globalEditStatus));
        pane.setCenter(globalEditQueue);
        pane.setBottom(actions);
        // Vertical space separates the table from the top and bottom bars.
        BorderPane.setMargin(globalEditQueue, new Insets(8, 0, 8, 0));
        return pane;
    }

    /**
     * Opens the global edit pane: refreshes the scope choices and, when the queue is
     * empty, restores the list from the previous session.
     */
    private void openGlobalEditPane() {
        // Областта се пълни наново при всеки вход; избраната група се запазва, ако още съществува.
        var chosen = globalEditScope.getValue();
        // Groups are fetched fresh on every visit. The previously chosen group is found again by
        // id, because the new list holds new instances; if it is gone the scope falls back to all
        // articles. On error only the all-articles choice is offered.
        runAsync(
                () -> (List<ArticleGroupResponse>) api.get("/api/article-groups", api.objectMapper().getTypeFactory()
                        .constructCollectionType(List.class, ArticleGroupResponse.class)),
                groups -> {
                    List<Object> scopes = new ArrayList<>();
                    scopes.add("Всички артикули");
                    scopes.addAll(groups);
                    globalEditScope.getItems().setAll(scopes);
                    globalEditScope.setValue(chosen instanceof ArticleGroupResponse g
                            ? groups.stream().filter(x -> x.id().equals(g.id())).findFirst()
                                    .map(Object.class::cast).orElse("Всички артикули")
                            : "Всички артикули");
                },
                error -> globalEditScope.getItems().setAll("Всички артикули"));
        // The stored queue is restored only while the in-memory queue is empty, i.e. on the first
        // visit after start or after everything was reviewed; a queue still in progress is kept as
        // it is.
        if (globalEditItems.isEmpty()) {
            restoreGlobalEditQueue();
        } else {
            globalEditStatus.setText(waitingText());
        }
    }

    private void loadGlobalEditQueue() {
        Object scope = globalEditScope.getValue();
        // A group scope loads that group's articles; the all-articles scope uses the
        // /api/products/active list.
        String path = scope instanceof ArticleGroupResponse g
                ? "/api/products/by-group/" + g.id()
                : "/api/products/active";
        // Human-readable scope label, used in the status line and stored for the restore message.
        String label = scope instanceof ArticleGroupResponse g2
                ? "група " + g2.name() : "всички артикули";
        globalEditStatus.setText("Зареждам " + label + " …");
        runAsync(
                () -> (List<ArticleResponse>) api.get(path, api.objectMapper().getTypeFactory()
                        .constructCollectionType(List.class, ArticleResponse.class)),
                articles -> {
                    List<ArticleResponse> sorted = new ArrayList<>(articles);
                    // Sorted on the client case-insensitively by name, so the review order is the
                    // same on every load.
                    sorted.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
                    banner().clear();
                    globalEditItems.setAll(sorted);
                    // Stores the label so a later restore can say which scope the queue came from.
                    OperatorMemory.remember("articles.globalEdit.scope", label);
                    // Overwrites the stored id list with the new queue.
                    rememberGlobalEditQueue();
                    // Selects the first row so Edit and double-click start at the top.
                    selectInGlobalQueue(0);
                    globalEditStatus.setText(sorted.isEmpty()
                            ? "Няма артикули за " + label + "."
                            : waitingText());
                },
                error -> {
                    // On failure the queue already shown stays as it was; only the status line and
                    // banner change.
                    globalEditStatus.setText(queueLine());
                    banner().error("Списъкът не се зареди: " + error);
                });
    }

    /**
     * Връща списъка от предишния път в същия ред. Артикулите, които междувременно вече не
     * са активни, тихо отпадат; ако не остане нито един, това се казва в статуса.
     */
    private void restoreGlobalEditQueue() {
        // Reads the comma-joined ids written by rememberGlobalEditQueue; nothing stored means
        // nothing to restore.
        String ids = OperatorMemory.recall("articles.globalEdit.ids", "");
        if (ids.isBlank()) {
            globalEditStatus.setText(queueLine());
            return;
        }
        // Ids are kept in stored order; each is trimmed before lookup, so spaces around commas do
        // no harm.
        List<String> wanted = Arrays.asList(ids.split(","));
        globalEditStatus.setText("Връщам списъка от предишния път …");
        runAsync(
                () -> (List<ArticleResponse>) api.get("/api/products/active", api.objectMapper().getTypeFactory()
                        .constructCollectionType(List.class, ArticleResponse.class)),
                articles -> {
                    // Indexes the active articles by id text so the stored ids can be looked up in
                    // one pass.
                    Map<String, ArticleResponse> byId = new HashMap<>();
                    for (ArticleResponse a : articles) {
                        byId.put(a.id().toString(), a);
                    }
                    List<ArticleResponse> kept = new ArrayList<>();
                    for (String id : wanted) {
                        // Ids with no active article behind them find no match and are dropped;
                        // the rest keep the stored order.
                        ArticleResponse a = byId.get(id.trim());
                        if (a != null) {
                            kept.add(a);
                        }
                    }
                    banner().clear();
                    globalEditItems.setAll(kept);
                    // Stores the list again, so dropped ids leave the memory too.
                    rememberGlobalEditQueue();
                    selectInGlobalQueue(0);
                    globalEditStatus.setText(kept.isEmpty()
                            ? "Списъкът от предишния път е празен - зареди наново."
                            : waitingText() + " (" + OperatorMemory.recall("articles.globalEdit.scope", "")
                                    + ", от предишния път)");
                },
                error -> {
                    globalEditStatus.setText(queueLine());
                    banner().error("Списъкът от предишния път не се върна: " + error);
                });
    }

    /**
     * Запазва самия списък - идентификаторите на артикулите, а не заявката, която ги е заредила.
     */
    private void rememberGlobalEditQueue() {
        // Stored as ids joined by commas; UUID text has no commas, so restoreGlobalEditQueue can
        // split it back.
        OperatorMemory.remember("articles.globalEdit.ids",
                globalEditItems.stream().map(a -> a.id().toString())
                        .collect(Collectors.joining(",")));
    }

    private String waitingText() {
        // e.g. 12 queued articles give a line saying 12 articles wait for editing.
        return globalEditItems.isEmpty()
                ? "Всичко е прегледано - списъкът е празен."
                : "Чакат за редакция: " + globalEditItems.size() + " артикула.";
    }

    private String queueLine() {
        // With an empty queue the line invites loading; otherwise it is the waiting count.
        return globalEditItems.isEmpty()
                ? "Избери какво да се зареди и натисни „Зареди“."
                : waitingText();
    }

    private void selectInGlobalQueue(int at) {
        // An empty queue has nothing to select.
        if (globalEditItems.isEmpty()) {
            return;
        }
        // Clamps into range: at 5 with 5 rows selects row 4; at -1 selects row 0.
        int index = Math.max(0, Math.min(at, globalEditItems.size() - 1));
        globalEditQueue.getSelectionModel().select(index);
        // Scrolls so the selected row is visible in long queues.
        globalEditQueue.scrollTo(index);
    }

    private void editFromGlobalQueue(ArticleResponse article) {
        // Recorded so leaveGlobalQueueAfterSave can recognise the save of this article.
        globalEditCurrent = article.id();
        loadArticle(article.id());
        showForm();
        globalEditStatus.setText("Редактираш „" + article.name() + "“ - след „Запази“ изчезва от списъка.");
    }

    /**
     * След запис: ако записаният артикул е бил взет от опашката, той се маха от списъка,
     * показва се опашката и се избира артикулът на неговото място.
     */
    private void leaveGlobalQueueAfterSave(UUID savedId) {
        // Only a save of the article taken from the queue advances it; a null id or any other
        // article leaves everything unchanged.
        if (globalEditCurrent == null || savedId == null || !globalEditCurrent.equals(savedId)) {
            return;
        }
        // Cleared first, so a second save of the same article does not remove anything more.
        globalEditCurrent = null;
        int at = -1;
        // Finds the saved article's row by id; the queue holds the instances loaded earlier, not
        // the saved response.
        for (int i = 0; i < globalEditItems.size(); i++) {
            if (globalEditItems.get(i).id().equals(savedId)) {
                at = i;
                break;
            }
        }
        // If the article already left the queue, e.g. it was skipped, nothing is removed and the
        // name in the message is empty.
        String name = at >= 0 ? globalEditItems.get(at).name() : "";
        if (at >= 0) {
            globalEditItems.remove(at);
        }
        rememberGlobalEditQueue();
        // Brings the operator back to the queue after saving.
        select("globalEdit");
        selectInGlobalQueue(at); // същата позиция - следващият след махнатия
        globalEditStatus.setText("„" + name + "“ е записан и вече не чака. " + waitingText());
    }

    /**
     * Ново-по-образец: изчиства формата и я попълва с данните на избрания артикул.
     * Първият баркод се копира като отправна точка; цени и количества не се копират.
     */
    private void prefillNewArticleFrom(ArticleResponse source) {
        clearForm();
        // Only the first barcode is copied, and only into the editor text, not into the barcodes
        // list; it becomes part of the article when commitTypedBarcode runs, which save does
        // first.
        if (!source.barcodes().isEmpty()) {
            barcodeCombo.getEditor().setText(source.barcodes().get(0));
            barcodeCombo.getEditor().selectAll();
        }
        formTitle.setText("Нов артикул по образец: " + source.name());
        // The name field takes the source's product value, as loadArticleInto does, not its full
        // name.
        nameField.setText(source.product());
        // The display name is copied as a suggestion: the flag is reset afterwards, so edits to
        // name, brand and the other parts go on rebuilding it.
        setDisplayNameFieldWithoutMarkingUserEdit(source.displayName() == null ? "" : source.displayName());
        displayNameEditedByUser = false; // показното име остава предложение
        brandField.setText(source.brand() == null ? "" : source.brand());
        percentField.setText(percentText(source.percent()));
        specificationArea.setText(source.specification() == null ? "" : source.specification());
        descriptionArea.setText(source.description() == null ? "" : source.description());
        // Unit of measure falls back to PIECE when the source has none.
        unitOfMeasureCombo.setValue(source.unitOfMeasure() == null ? "PIECE" : source.unitOfMeasure());
        weightField.setText(source.weight() == null ? "" : source.weight().toPlainString());
        weightUnitCombo.setValue(source.weightUnit());
        decompositionCoefficientField.setText(source.decompositionCoefficient() == null ? ""
                : source.decompositionCoefficient().toPlainString());
        storageTemperatureCombo.setValue(source.storageTemperatureRegime());
        allergenPicker.setCodes(source.allergens());
        compositionArea.setText(source.composition() == null ? "" : source.composition());
        // The scale format is copied and the menu caption follows it.
        scaleBarcodeFormat = source.scaleBarcodeFormat();
        scaleFormatMenu.setText(scaleBarcodeFormat == null
                ? "Теглови формат ▾" : scaleBarcodeFormatLabel(scaleBarcodeFormat));
        manufacturerField.setText(source.manufacturerName() == null ? "" : source.manufacturerName());
        countryField.setText(source.countryOfOrigin() == null ? "" : source.countryOfOrigin());
        // The tax group is matched by name against the loaded combo items; with no match the
        // selection clearForm made stays.
        taxGroupCombo.getItems().stream()
                .filter(tg -> tg.name().equals(source.taxGroupName()))
                .findFirst()
                .ifPresent(taxGroupCombo.getSelectionModel()::select);
        // Shows the source's groups by name in the group fields.
        groupFields.show(source.groupNames());
        showForm();
        // Purchase price, markup, quantities, batch and expiry are not copied and stay as
        // clearForm left them.
        showStatus("Данните са заредени от библиотеката. Баркодът е копиран като отправна точка - "
                + "смени го преди запис, старият принадлежи на другия артикул. "
                + "Цена и количества не се копират.", false);
    }

    /** Group membership pane. Left -> a search by name over the whole assortment
     * + a checkbox list + "Добави в групата (N)".
     * Right -> articles already in the group + a search; the checked
     * ones are removed with "Извади от групата". The group settings column sits beside them. */
    private Node buildGroupMembershipPane() {
        // The title names the open group and is trimmed with an ellipsis when long.
        groupMembershipTitle.getStyleClass().add("detail-title");

        // left column: a debounced live search by name over the whole assortment + checkbox list.
        groupAddSearchField.setPromptText("Пиши буква/дума от името... (напр. \"кис\")");
        groupAddSearchField.getStyleClass().add("search-field");
        groupAddSearchField.setPrefWidth(220);
        groupAddSearchField.setMaxWidth(220);
        // Every change, blank included, waits for the 300 ms debounce before searching.
        groupAddSearchField.textProperty().addListener((obs, old, term) -> {
            lastGroupAddSearchTerm = term;
            groupAddSearchPage = 0;
            groupAddSearchDebounce.stop();
            // Replacing the finish handler on each keystroke means only the last term is searched.
            groupAddSearchDebounce.setOnFinished(e -> runGroupAddSearch(term, 0, true));
            groupAddSearchDebounce.playFromStart();
        });

        groupAddResults.setCellFactory(list -> new ListCell<>()
        {
            // One checkbox per cell, reused as the cell is recycled; updateItem reads its ticked
            // state from checkedForGroupAdd, so ticks follow the article, not the row position.
            private final CheckBox checkBox = new CheckBox();

            {
                // Not focus-traversable, so arrow keys and Space stay with the list.
                checkBox.setFocusTraversable(false);
                checkBox.setOnAction(e ->

                {
                    ArticleResponse item = getItem();
                    // A recycled empty cell has no item; its checkbox clicks are ignored.
                    if (item == null) return;
                    if (checkBox.isSelected()) checkedForGroupAdd.add(item.id());
                    else checkedForGroupAdd.remove(item.id());
                    updateAddToGroupButtonText();
                    // move the list focus to the clicked row so Space/Enter continue from there
                    if (getIndex() >= 0) {
                        groupAddResults.getFocusModel().focus(getIndex());
                        groupAddResults.requestFocus();
                    }
                });
            }

            @Override
            protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    checkBox.setSelected(checkedForGroupAdd.contains(item.id()));
                    // The checkbox caption shows name and price rounded half up to two decimals.
                    checkBox.setText(item.name() + "  (" + item.salePrice().setScale(2, RoundingMode.HALF_UP) + " €)");
                    // The checkbox carries the caption, so the cell's own text stays empty.
                    setGraphic(checkBox);
                    setText(null);
                }
            }
        });
        groupAddResults.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.ENTER) {
                // Space or Enter act on the focused row, which may differ from the selected one
                // after a checkbox click.
                ArticleResponse item = groupAddResults.getFocusModel().getFocusedItem();
                if (item != null) {
                    // toggle: add, or remove if it was already checked
                    if (!checkedForGroupAdd.add(item.id())) checkedForGroupAdd.remove(item.id());
                    updateAddToGroupButtonText();
                    // Redraws the cells, because the set is not observed by the list and a tick
                    // made by key would not show otherwise.
                    groupAddResults.refresh();
                }
                // Consumed so the list's default key handling does not also act on Space or Enter.
                event.consume();
            }
        });

        // Not bound to managed, so the hidden button keeps its space and the two bottom rows stay
        // aligned.
        loadMoreGroupAddButton.setVisible(false);
        loadMoreGroupAddButton.setOnAction(e ->
                runGroupAddSearch(lastGroupAddSearchTerm, ++groupAddSearchPage, false));

        addToGroupButton.getStyleClass().add("accent");
        // Disabled until something is ticked; updateAddToGroupButtonText keeps it in step.
        addToGroupButton.setDisable(true);
        addToGroupButton.setOnAction(e -> addCheckedArticlesToGroup());

        // The left and right columns share the same fixed width.
        loadMoreGroupAddButton.setPrefWidth(220);
        // Same fixed 220 px width as the list above it.
        loadMoreGroupAddButton.setMaxWidth(220);
        addToGroupButton.setPrefWidth(220);
        addToGroupButton.setMaxWidth(220);
        groupAddResults.setPrefWidth(220);
        groupAddResults.setMaxWidth(220);
        VBox.setVgrow(groupAddResults, Priority.ALWAYS);

        // Right column — members of the group, same width as the add column.
        groupMembersResults.setPrefWidth(220);
        // Fixed at 220 px like the add column.
        groupMembersResults.setMaxWidth(220);
        VBox.setVgrow(groupMembersResults, Priority.ALWAYS);
        groupMembersResults.setCellFactory(list -> new ListCell<>()

        {
            // Same recycled-checkbox cell as the add column, tied to checkedForGroupRemove.
            private final CheckBox checkBox = new CheckBox();

            {
                checkBox.setFocusTraversable(false);
                checkBox.setOnAction(e ->

                {
                    ArticleResponse item = getItem();
                    if (item == null) return;
                    // Ticks are stored by id so they survive paging and new member searches.
                    if (checkBox.isSelected()) checkedForGroupRemove.add(item.id());
                    else checkedForGroupRemove.remove(item.id());
                    updateRemoveFromGroupButtonText();
                    if (getIndex() >= 0) {
                        groupMembersResults.getFocusModel().focus(getIndex());
                        groupMembersResults.requestFocus();
                    }
                });
            }

            @Override
            protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    checkBox.setSelected(checkedForGroupRemove.contains(item.id()));
                    // Caption with name and price rounded to two decimals.
                    checkBox.setText(item.name() + "  (" + item.salePrice().setScale(2, RoundingMode.HALF_UP) + " €)");
                    setGraphic(checkBox);
                    setText(null);
                }
            }
        });
        groupMembersResults.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.ENTER) {
                ArticleResponse item = groupMembersResults.getFocusModel().getFocusedItem();
                if (item != null) {
                    // Toggle by key: a failed add means the id was ticked, so it is removed.
                    if (!checkedForGroupRemove.add(item.id())) checkedForGroupRemove.remove(item.id());
                    updateRemoveFromGroupButtonText();
                    // Redraws the cells so the key toggle shows.
                    groupMembersResults.refresh();
                }
                event.consume();
            }
        });

        // Disabled until a member is ticked.
        removeFromGroupButton.setDisable(true);
        removeFromGroupButton.setPrefWidth(220);
        removeFromGroupButton.setMaxWidth(220);
        removeFromGroupButton.setOnAction(e -> removeCheckedArticlesFromGroup());

        // Right column search mirrors the left one: a debounced live search.
        groupMembersSearchField.setPromptText("Пиши буква/дума от името... (напр. \"кис\")");
        groupMembersSearchField.getStyleClass().add("search-field");
        groupMembersSearchField.setPrefWidth(220);
        groupMembersSearchField.setMaxWidth(220);
        groupMembersSearchField.textProperty().addListener((obs, old, term) -> {
            lastGroupMembersSearchTerm = term;
            groupMembersSearchPage = 0;
            groupMembersSearchDebounce.stop();
            // Replacing the handler on each keystroke keeps only the last term.
            groupMembersSearchDebounce.setOnFinished(e -> runGroupMembersSearch(term, 0, true));
            groupMembersSearchDebounce.playFromStart();
        });
        // Hidden until an answer reports more members.
        loadMoreGroupMembersButton.setVisible(false);

        // Same fixed width as the left column.
        loadMoreGroupMembersButton.setPrefWidth(220);
        // Same fixed width as the left load-more button.
        loadMoreGroupMembersButton.setMaxWidth(220);
        loadMoreGroupMembersButton.setOnAction(e ->
                runGroupMembersSearch(lastGroupMembersSearchTerm, ++groupMembersSearchPage, false));

        // Rows above and below the columns pair the left and right controls.
        HBox searchFieldsRow = new HBox(24, groupAddSearchField, groupMembersSearchField);
        // Pairs add and remove across the two columns with the same 24 px gap.
        HBox actionButtonsRow = new HBox(24, addToGroupButton, removeFromGroupButton);
        HBox loadMoreButtonsRow = new HBox(24, loadMoreGroupAddButton, loadMoreGroupMembersButton);

        // The settings column sits to the right of the two lists.
        VBox groupSettingsColumn = buildGroupSettingsColumn();

        // Only the two lists have fixed widths; the settings column takes the rest.
        HBox centerRow = new HBox(24, groupAddResults, groupMembersResults, groupSettingsColumn);

        // Group title + show-in-all-articles button in a line above the search fields.
        // minWidth=NEGATIVE_INFINITY (USE_PREF_SIZE) keeps the button at its label size.
        showGroupInArticlesButton.setMinWidth(Double.NEGATIVE_INFINITY);
        // Opens the group as the filter of the main articles list.
        showGroupInArticlesButton.setOnAction(e -> showGroupInArticles());
        // minWidth 0 lets a long group name shrink and be trimmed with a center ellipsis
        // instead of widening the row.
        groupMembershipTitle.setMinWidth(0);
        groupMembershipTitle.setTextOverrun(OverrunStyle.CENTER_WORD_ELLIPSIS);
        HBox titleRow = new HBox(12, groupMembershipTitle, showGroupInArticlesButton);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        // Top = the title + search fields; bottom = the action buttons
        // and the "Зареди още" of both columns.
        VBox topBox = new VBox(8, titleRow, searchFieldsRow);
        // Action buttons first, load-more buttons below them.
        VBox bottomBox = new VBox(8, actionButtonsRow, loadMoreButtonsRow);
        BorderPane pane = new BorderPane();
        pane.setTop(topBox);
        pane.setCenter(centerRow);
        pane.setBottom(bottomBox);

        // Some space around the center row, and a horizontal padding from the window edges.
        BorderPane.setMargin(centerRow, new Insets(8, 0, 8, 0));
        // Preferred width of the whole membership pane inside the split.
        pane.setPrefWidth(1000);
        pane.setPadding(new Insets(0, 12, 0, 12));
        return pane;
    }

    private void updateAddToGroupButtonText() {
        // e.g. 3 ticked articles give a caption ending in "(3)"; none give the plain caption.
        int n = checkedForGroupAdd.size();
        addToGroupButton.setText(n == 0 ? "Добави в групата" : "Добави в групата (" + n + ")");
        // Enabled only while at least one article is ticked.
        addToGroupButton.setDisable(n == 0);
    }

    private void updateRemoveFromGroupButtonText() {
        // Same caption rule as the add button, for members ticked for removal.
        int n = checkedForGroupRemove.size();
        removeFromGroupButton.setText(n == 0 ? "Извади от групата" : "Извади от групата (" + n + ")");
        removeFromGroupButton.setDisable(n == 0);
    }

    /** Searches the members of the open group by the term; replaces or appends the page like the left one. */
    private void runGroupMembersSearch(String term, int page, boolean replace) {
        // With no open group there is nothing to list.
        if (openGroup == null) return;
        // This is now the newest query; its response is checked against it below.
        final int myGeneration = groupMembersSearchGeneration.incrementAndGet();
        // Searches only within the open group, 20 per page.
        String path = "/api/products/by-group/" + openGroup.id() + "/search?q=" + encode(term) + "&page=" + page + "&size=20";
        // Uses the two-argument runAsync, so errors go to the banner.
        runAsync(
                () -> (PagedResponse<ArticleResponse>) api.get(path, api.objectMapper().getTypeFactory().constructParametricType(
                        PagedResponse.class, ArticleResponse.class)),
                result -> {
                    // A newer query was launched meanwhile - drop this stale response.
                    if (myGeneration != groupMembersSearchGeneration.get()) return;
                    // A first page replaces the members, a load-more page is appended.
                    if (replace) groupMembersResults.getItems().setAll(result.items());
                    else groupMembersResults.getItems().addAll(result.items());
                    loadMoreGroupMembersButton.setVisible(result.hasMore());
                });
    }

    /** Removes the checked articles from the open group one by one, reporting each failure,
     * and then refreshes the group views. */
    private void removeCheckedArticlesFromGroup() {
        // Nothing happens without an open group or without ticks.
        if (openGroup == null || checkedForGroupRemove.isEmpty()) return;
        // The group id is captured, so the chain keeps working on this group even if another is
        // opened meanwhile.
        UUID groupId = openGroup.id();
        // Snapshot of the ticked ids; the chain walks this fixed list even if ticks change while
        // it runs.
        List<UUID> queue = new ArrayList<>(checkedForGroupRemove);
        int total = queue.size();
        // Disabled for the run; at the end the ticks are cleared, so it stays disabled until the
        // next tick.
        removeFromGroupButton.setDisable(true);
        banner().progress("Изваждане на " + total + " артикул(а)…");
        // Starts at index 0 with an empty failure list.
        removeNextCheckedArticle(queue, 0, total, groupId, new ArrayList<>());
    }

    /** One element from the removal queue; when it runs out - a report and a refresh of the group views. */
    private void removeNextCheckedArticle(List<UUID> queue, int index, int total, UUID groupId, List<String> failures) {
        // Past the last id the run is finished.
        if (index >= queue.size()) {
            checkedForGroupRemove.clear();
            updateRemoveFromGroupButtonText();
            // e.g. 5 queued with 1 failure gives "removed 4 of 5" followed by the failed article's
            // id.
            String message = failures.isEmpty()
                    ? "Извадени " + total + " от " + total + " артикула от групата \"" + groupName(groupId) + "\"."
                    : "Извадени " + (total - failures.size()) + " от " + total + " - неуспешно за: " + String.join(", ", failures);
            showStatus(message, !failures.isEmpty());
            // Re-runs the searches only where this group is still shown.
            refreshGroupViewsIfStillActive(groupId);
            return;
        }
        UUID articleId = queue.get(index);
        runAsync(
                () -> {
                    // One DELETE per article of the membership link; the article itself is not
                    // deleted.
                    api.delete("/api/products/" + articleId + "/groups/" + groupId);
                    return null;
                },
                v -> removeNextCheckedArticle(queue, index + 1, total, groupId, failures),
                error -> {
                    // A failure is recorded by article id and the chain goes on, so one failed
                    // removal does not stop the rest.
                    failures.add(articleId.toString());
                    removeNextCheckedArticle(queue, index + 1, total, groupId, failures);
                });
    }

    /** The group settings column: name + rename, bulk markup,
     * bulk tax group, loyalty exclusion and deletion of the group. */
    private VBox buildGroupSettingsColumn() {
        groupNameField.setPromptText("Име на групата");
        VBox nameSection = new VBox(4, new Label("Име на групата:"), groupNameField, renameGroupButton);
        // Renames the open group after a confirmation.
        renameGroupButton.setOnAction(e -> renameCurrentGroup());

        groupBulkMarkupField.setPromptText("Напр. 20");
        // The percent suffix is drawn inside the field.
        VBox markupSection = new VBox(4, new Label("Надценка (всички):"), fieldWithSuffix(groupBulkMarkupField, "%"), applyBulkMarkupButton);
        applyBulkMarkupButton.setOnAction(e -> applyBulkMarkupToGroup());

        groupTaxGroupCombo.setPromptText("Избери данъчна група");
        // shares the item list of the article tax group combo
        groupTaxGroupCombo.setItems(taxGroupCombo.getItems());
        // Shows the fiscal group letter and the VAT rate, e.g. a group letter with "(20%)".
        groupTaxGroupCombo.setConverter(comboConverter(tg -> "Група " + tg.fiscalTaxGroupLabel() + " (" + tg.vatPercent() + "%)"));
        VBox taxGroupSection = new VBox(4, new Label("Данъчна група (всички):"), groupTaxGroupCombo, applyGroupTaxGroupButton);
        applyGroupTaxGroupButton.setOnAction(e -> applyBulkTaxGroupToGroup());

        // Toggling asks for confirmation at once and saves the group.
        groupLoyaltyExcludedCheck.setOnAction(e -> toggleGroupLoyaltyExclusion());

        // The three sections side by side; their inputs and buttons get a fixed width.
        for (Control c : List.of(groupNameField, renameGroupButton, groupBulkMarkupField,
                applyBulkMarkupButton, groupTaxGroupCombo, applyGroupTaxGroupButton)) {
            // Gives the six name, markup and tax controls the same fixed 150 px width.
            c.setPrefWidth(150);
            c.setMaxWidth(150);
        }
        HBox topRow = new HBox(16, nameSection, markupSection, taxGroupSection);
        deleteGroupButton.getStyleClass().add("danger");
        // Deletes the open group after confirmation; its articles stay.
        deleteGroupButton.setOnAction(e -> deleteCurrentGroup());

        // The delete button sits alone on its own row, aligned to the right.
        HBox deleteRow = new HBox(deleteGroupButton);
        deleteRow.setAlignment(Pos.CENTER_RIGHT);

        // A growing spacer pushes the delete row to the bottom of the column.
        Region groupSettingsSpacer = new Region();
        // The spacer grows to fill the column, pushing the delete row to the bottom.
        VBox.setVgrow(groupSettingsSpacer, Priority.ALWAYS);

        return new VBox(16, topRow, groupLoyaltyExcludedCheck, groupSettingsSpacer, deleteRow);
    }

    /** Asks a YES/NO confirmation; true only when YES is chosen. */
    private boolean confirmChange(String message) {
        // YES and NO replace the default buttons.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        alert.setTitle("Потвърждение");
        alert.setHeaderText(null);
        // Owned by the page's window when there is one, so it is modal to it.
        if (getScene() != null) alert.initOwner(getScene().getWindow());
        // showAndWait blocks until the dialog closes; closing it without a choice counts as NO.
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    /** Renames the open group after confirmation. Only the name changes - the other
     * parameters are sent as they were. */
    private void renameCurrentGroup() {
        // Does nothing while no group is open.
        if (openGroup == null) return;
        String newName = groupNameField.getText().trim();
        // A blank or unchanged name does nothing and asks nothing.
        if (newName.isEmpty() || newName.equals(openGroup.name())) return;
        if (!confirmChange("Ще преименуваш групата от \"" + openGroup.name() + "\" на \"" + newName + "\". Продължаваш ли?")) {
            // Declining puts the current name back in the field.
            groupNameField.setText(openGroup.name());
            return;
        }
        // The update carries the whole group definition, so every setting other than the name is
        // copied from openGroup unchanged.
        ArticleGroupCreateRequest request = new ArticleGroupCreateRequest(
                newName, openGroup.description(), openGroup.excludedFromLoyaltyCardDiscount(),
                openGroup.defaultMarkupPercent(), openGroup.fixedMarkup(), openGroup.maxMarkupPercent()
        );
        runAsync(
                () -> api.put("/api/article-groups/" + openGroup.id(), request, ArticleGroupResponse.class),
                updated -> {
                    // Spreads the renamed group to the list, the filter and the title.
                    applyUpdatedGroup(updated);
                    showStatus("Групата е преименувана на „" + updated.name() + "“.", false);
                });
    }

    private void applyBulkMarkupToGroup() {
        // Does nothing while no group is open.
        if (openGroup == null) {
            return;
        }
        // Accepts a comma or a point as decimal separator; blank or non-numeric text stops with a
        // message.
        var markup = parseOrNull(groupBulkMarkupField.getText());
        if (markup == null) {
            showStatus("Въведи валидна надценка %.", true);
            return;
        }
        // The confirmation repeats the group name and the markup that will be applied to every
        // member.
        if (!confirmChange("Ще смениш надценката на ВСИЧКИ артикули в групата \""
                + openGroup.name() + "\" на " + markup + "%. Продължаваш ли?")) {
            return;
        }
        // Captured so the chain keeps changing this group even if another is opened meanwhile.
        var groupId = openGroup.id();
        banner().progress("Прилагане…");
        // Fetches all of the group's articles, then changes them one by one.
        runAsync(
                () -> (List<ArticleResponse>) api.get("/api/products/by-group/" + groupId,
                        api.objectMapper().getTypeFactory().constructCollectionType(
                                List.class, ArticleResponse.class)),
                articles -> applyMarkupToNext(articles, 0, markup, groupId, new java.util.ArrayList<>()));
    }

    private void applyMarkupToNext(List<ArticleResponse> articles, int index,
                                   java.math.BigDecimal markup, java.util.UUID groupId,
                                   List<String> failures) {
        // Past the last article the run is finished and reported.
        if (index >= articles.size()) {
            // e.g. 10 articles with 2 failures give "changed for 8 of 10" followed by the two
            // failed names.
            String msg = failures.isEmpty()
                    ? "Надценката е сменена на " + markup + "% за всички "
                            + articles.size() + " артикула."
                    : "Сменена за " + (articles.size() - failures.size()) + " от "
                            + articles.size() + " - неуспешно за: " + String.join(", ", failures);
            showStatus(msg, !failures.isEmpty());
            // Refreshes the lists that still show this group, so the new prices appear.
            refreshGroupViewsIfStillActive(groupId);
            return;
        }
        ArticleResponse a = articles.get(index);
        // The note in the price history names the group by the captured groupId, so closing or
        // switching the open group during the chain does not change or break it.
        var request = new ArticlePriceUpdateRequest(markup, null, session.fullName(),
                "Групова промяна на надценка - група \"" + groupName(groupId) + "\"");
        // PATCH with the markup set and the sale price null, the reverse of the stack and dialog
        // price changes, which send only a sale price.
        runAsync(
                () -> api.patch("/api/products/" + a.id() + "/price", request,
                        ArticleResponse.class),
                updated -> applyMarkupToNext(articles, index + 1, markup, groupId, failures),
                msg -> {
                    // Failures are named by article and do not stop the chain.
                    failures.add(a.name());
                    applyMarkupToNext(articles, index + 1, markup, groupId, failures);
                });
    }

    private void applyBulkTaxGroupToGroup() {
        // Does nothing while no group is open.
        if (openGroup == null) {
            return;
        }
        var taxGroup = groupTaxGroupCombo.getValue();
        // A tax group must be picked in the combo first.
        if (taxGroup == null) {
            showStatus("Избери данъчна група.", true);
            return;
        }
        // The confirmation repeats the group and the target tax group's name.
        if (!confirmChange("Ще смениш данъчната група на ВСИЧКИ артикули в групата \""
                + openGroup.name() + "\" на \"" + taxGroup.name() + "\". Продължаваш ли?")) {
            return;
        }
        // Captured for the whole chain, like the markup run.
        var groupId = openGroup.id();
        banner().progress("Прилагане…");
        // Fetches all of the group's articles, then goes through them from index 0.
        runAsync(
                () -> (List<ArticleResponse>) api.get("/api/products/by-group/" + groupId,
                        api.objectMapper().getTypeFactory().constructCollectionType(
                                List.class, ArticleResponse.class)),
                articles -> applyTaxGroupToNext(articles, 0, taxGroup, groupId, new java.util.ArrayList<>()));
    }

    private void applyTaxGroupToNext(List<ArticleResponse> articles, int from,
                                     TaxGroupResponse taxGroup, java.util.UUID groupId,
                                     List<String> failures) {
        // ArticleTaxGroupChange.nextToChange picks the next index from "from" onward, given the
        // target group's name; an index at or past the end finishes the run.
        int index = ArticleTaxGroupChange.nextToChange(articles, from, taxGroup.name());
        if (index >= articles.size()) {
            // The counts use the full article list size, e.g. 10 articles with 1 failure report 9
            // of 10.
            String msg = failures.isEmpty()
                    ? "Данъчната група е сменена на \"" + taxGroup.name()
                            + "\" за всички " + articles.size() + " артикула."
                    : "Сменена за " + (articles.size() - failures.size()) + " от "
                            + articles.size() + " - неуспешно за: " + String.join(", ", failures);
            showStatus(msg, !failures.isEmpty());
            refreshGroupViewsIfStillActive(groupId);
            return;
        }
        ArticleResponse a = articles.get(index);
        // ArticleTaxGroupChange.put sends the change for one article; the chain continues from
        // index + 1.
        runAsync(
                () -> ArticleTaxGroupChange.put(api, a, taxGroup),
                updated -> applyTaxGroupToNext(articles, index + 1, taxGroup, groupId, failures),
                msg -> {
                    // Failures are named by article and do not stop the chain.
                    failures.add(a.name());
                    applyTaxGroupToNext(articles, index + 1, taxGroup, groupId, failures);
                });
    }

    private void toggleGroupLoyaltyExclusion() {
        // Does nothing while no group is open.
        if (openGroup == null) {
            return;
        }
        // The checkbox has already flipped when onAction fires, so isSelected is the wanted new
        // value.
        boolean newValue = groupLoyaltyExcludedCheck.isSelected();
        // The verb in the question follows the wanted value: switch on or switch off.
        String action = newValue ? "включиш" : "изключиш";
        if (!confirmChange("Ще " + action + " \"Без отстъпка по клиентска карта\" "
                + "за групата \"" + openGroup.name() + "\". Продължаваш ли?")) {
            // Declining flips the box back to the stored value.
            groupLoyaltyExcludedCheck.setSelected(!newValue);
            return;
        }
        // The full group definition with only the loyalty flag changed.
        var request = new ArticleGroupCreateRequest(
                openGroup.name(), openGroup.description(), newValue,
                openGroup.defaultMarkupPercent(), openGroup.fixedMarkup(),
                openGroup.maxMarkupPercent());
        runAsync(
                () -> api.put("/api/article-groups/" + openGroup.id(), request,
                        ArticleGroupResponse.class),
                updated -> {
                    // Spreads the updated group to the list, filter and title.
                    applyUpdatedGroup(updated);
                    showStatus("Обновено.", false);
                },
                msg -> {
                    // A failed update flips the box back, so it keeps showing the stored value.
                    groupLoyaltyExcludedCheck.setSelected(!newValue);
                    showStatus(msg, true);
                });
    }

    private void deleteCurrentGroup() {
        // Does nothing while no group is open.
        if (openGroup == null) {
            return;
        }
        // Captured so the callbacks name and filter out the deleted group even after openGroup is
        // cleared.
        var group = openGroup;
        if (!confirmChange("Ще изтриеш групата \"" + group.name() + "\". Артикулите "
                + "в нея НЕ се изтриват - само губят връзката си с тази група. Продължаваш ли?")) {
            return;
        }
        runAsync(
                () -> {
                    api.delete("/api/article-groups/" + group.id());
                    return null;
                },
                done -> {
                    // Removed locally by id instead of reloading the groups from the server.
                    allGroups = allGroups.stream()
                            .filter(g -> !g.id().equals(group.id()))
                            .collect(Collectors.toList());
                    // If the main list was filtered to this group, it falls back to all articles
                    // with a cleared term.
                    if (currentGroupFilter != null && currentGroupFilter.id().equals(group.id())) {
                        currentGroupFilter = null;
                        showGroupFilter();
                        searchField.clear();
                        lastSearchTerm = "";
                        searchPage = 0;
                        runSearch("", 0, true);
                    }
                    // Clears openGroup first, so populateGroupsList below has nothing to reselect.
                    closeOpenGroup();
                    // Rebuilds the list without the deleted group.
                    populateGroupsList();
                    showStatus("Групата „" + group.name() + "“ е изтрита. Артикулите в нея "
                            + "остават непокътнати.", false);
                });
    }

    private void promptCreateGroup() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Нова група");
        dialog.setHeaderText(null);
        dialog.setContentText("Име на групата:");
        // Owned by the page's window when there is one.
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        // Cancel gives an empty name, which createGroup ignores; the name is trimmed either way.
        createGroup(dialog.showAndWait().map(String::trim).orElse(""));
    }

    void createGroup(String name) {
        // Null or blank names are ignored.
        if (name == null || name.isBlank()) {
            return;
        }
        // A new group starts with no description, no default or maximum markup and no loyalty
        // exclusion.
        var request = new ArticleGroupCreateRequest(name.trim(), null, false, null, false, null);
        runAsync(
                () -> api.post("/api/article-groups", request, ArticleGroupResponse.class),
                created -> {
                    // Appended locally rather than reloaded from the server.
                    allGroups = Stream.concat(allGroups.stream(), Stream.of(created))
                            .collect(Collectors.toList());
                    // Set before populateGroupsList, so the new group is reselected in the list,
                    // then its pane is opened explicitly because the listener ignores that
                    // reselection.
                    openGroup = created;
                    populateGroupsList();
                    openGroupMembershipPane(created);
                    showStatus("Групата „" + created.name() + "“ е създадена.", false);
                });
    }

    private void applyUpdatedGroup(ArticleGroupResponse updated) {
        // Replaces every stale copy of the group: openGroup, the list filter, the title and
        // allGroups.
        openGroup = updated;
        // The filter copy is replaced only when it is this same group, compared by id.
        if (currentGroupFilter != null && currentGroupFilter.id().equals(updated.id())) {
            currentGroupFilter = updated;
            showGroupFilter();
        }
        groupMembershipTitle.setText("Група \"" + updated.name() + "\"");
        allGroups = allGroups.stream()
                .map(g -> g.id().equals(updated.id()) ? updated : g)
                .collect(Collectors.toList());
        // Rebuilds the list so the row shows the new name and stays selected.
        populateGroupsList();
    }

    /** The name of the group with this id, or the id itself when the group is gone. */
    private String groupName(UUID groupId) {
        // Falls back to the id text, e.g. when the group was deleted while a bulk chain ran.
        return allGroups.stream().filter(g -> g.id().equals(groupId))
                .map(ArticleGroupResponse::name).findFirst().orElse(String.valueOf(groupId));
    }

    /** Re-runs whichever of the current search panels is showing the changed group. */
    private void refreshGroupViewsIfStillActive(java.util.UUID groupId) {
        // Reloads both membership columns from page 0 only if this group is still the open one.
        if (openGroup != null && openGroup.id().equals(groupId)) {
            runGroupAddSearch(lastGroupAddSearchTerm, 0, true);
            runGroupMembersSearch(lastGroupMembersSearchTerm, 0, true);
        }
        // Reloads the main list from page 0 only if it is still filtered to this group.
        if (currentGroupFilter != null && currentGroupFilter.id().equals(groupId)) {
            searchPage = 0;
            runSearch(lastSearchTerm, 0, true);
        }
    }

    private void openGroupMembershipPane(ArticleGroupResponse group) {
        // Set first, because the searches below read openGroup.
        openGroup = group;
        groupMembershipTitle.setText("Група \"" + group.name() + "\"");
        banner().clear();
        // Ticks from the previous group are dropped, so they cannot be applied to this one.
        checkedForGroupAdd.clear();
        updateAddToGroupButtonText();
        // If the field had text, clearing it also starts a debounced blank search that later
        // supersedes the one below with the same result.
        groupAddSearchField.clear();
        lastGroupAddSearchTerm = "";
        groupAddSearchPage = 0;
        // Lists the assortment minus current members at once, without waiting for the debounce.
        runGroupAddSearch("", 0, true);
        checkedForGroupRemove.clear();
        updateRemoveFromGroupButtonText();
        groupMembersSearchField.clear();
        lastGroupMembersSearchTerm = "";
        groupMembersSearchPage = 0;
        // Lists the group's members at once.
        runGroupMembersSearch("", 0, true);
        groupNameField.setText(group.name());
        groupBulkMarkupField.clear();
        // The tax group combo starts with no choice for each opened group.
        groupTaxGroupCombo.getSelectionModel().clearSelection();
        // The loyalty checkbox shows the group's stored flag.
        groupLoyaltyExcludedCheck.setSelected(group.excludedFromLoyaltyCardDiscount());
        // Switches to the groups section before showing the pane.
        select("groups");
        groupsSplit.show(groupMembershipPane);
    }

    private void runGroupAddSearch(String term, int page, boolean replace) {
        int myGeneration = groupAddSearchGeneration.incrementAndGet();
        // Searches the whole assortment, not the group, 20 per page.
        String path = "/api/products/search/paged?q=" + encode(term) + "&page=" + page + "&size=20";
        runAsync(
                () -> (PagedResponse<ArticleResponse>) api.get(path,
                        api.objectMapper().getTypeFactory().constructParametricType(
                                PagedResponse.class, ArticleResponse.class)),
                result -> {
                    // A newer search was started meanwhile; drop these stale results.
                    if (myGeneration != groupAddSearchGeneration.get()) {
                        return;
                    }
                    // Taken from openGroup when the answer arrives, so it matches the group shown
                    // at that moment.
                    String groupName = openGroup == null ? null : openGroup.name();
                    // Drops articles whose groupNames already contain the open group's name, so
                    // the column offers only non-members. Because filtering happens after paging,
                    // a page can show fewer than 20 rows while more pages remain.
                    List<ArticleResponse> notYetInGroup = result.items().stream()
                            .filter(a -> groupName == null || !a.groupNames().contains(groupName))
                            .collect(Collectors.toList());
                    if (replace) {
                        groupAddResults.getItems().setAll(notYetInGroup);
                    } else {
                        groupAddResults.getItems().addAll(notYetInGroup);
                    }
                    // More pages are offered whenever the server reports more, even if this page
                    // filtered down to nothing.
                    loadMoreGroupAddButton.setVisible(result.hasMore());
                });
    }

    private void addCheckedArticlesToGroup() {
        // Nothing happens without an open group or without ticks.
        if (openGroup == null || checkedForGroupAdd.isEmpty()) {
            return;
        }
        // Captured for the whole chain, so switching groups does not redirect it.
        var groupId = openGroup.id();
        // Snapshot of the ticked ids in a fixed order.
        List<UUID> queue = new ArrayList<>(checkedForGroupAdd);
        int total = queue.size();
        // Disabled for the run; cleared ticks at the end keep it disabled until the next tick.
        addToGroupButton.setDisable(true);
        banner().progress("Добавяне на " + total + " артикул(а)…");
        // Starts at index 0 with an empty failure list.
        addNextCheckedArticle(queue, 0, total, groupId, new ArrayList<>());
    }

    private void addNextCheckedArticle(List<UUID> queue, int index, int total, UUID groupId,
                                       List<String> failures) {
        // Past the last id the run is finished.
        if (index >= queue.size()) {
            checkedForGroupAdd.clear();
            updateAddToGroupButtonText();
            // Names the group by the captured groupId, so closing or switching the open group
            // during the chain does not change or break the summary.
            String msg = failures.isEmpty()
                    ? "Добавени " + total + " от " + total + " артикула към групата \""
                            + groupName(groupId) + "\"."
                    : "Добавени " + (total - failures.size()) + " от " + total
                            + " - неуспешно за: " + String.join(", ", failures);
            // Reported as an error when any add failed.
            showStatus(msg, !failures.isEmpty());
            // Refreshes the lists still showing this group, so added articles move from left to
            // right.
            refreshGroupViewsIfStillActive(groupId);
            return;
        }
        UUID articleId = queue.get(index);
        // POST with no body creates the membership link for one article.
        runAsync(
                () -> api.post("/api/products/" + articleId + "/groups/" + groupId, null,
                        ArticleResponse.class),
                updated -> addNextCheckedArticle(queue, index + 1, total, groupId, failures),
                msg -> {
                    // Failures are named by article id and do not stop the chain.
                    failures.add(articleId.toString());
                    addNextCheckedArticle(queue, index + 1, total, groupId, failures);
                });
    }

    /**
     * Builds the pane that lists the other articles of the same product in a
     * different kind - the "stack". The pane starts hidden; loadStack shows it
     * when the stack is not empty.
     */
    private Node buildStackPane() {
        Label title = new Label("Подобни артикули (същият продукт, друг вид)");
        title.getStyleClass().add("title-4");
        stackHint.getStyleClass().add("text-muted");
        stackHint.setWrapText(true);
        // Name, the way this variant differs, purchase and sale price, then an inline repricing
        // column.
        stackTable.getColumns().setAll(List.of(
                stackColumn("Артикул", 240, NameDtos.StackArticle::name),
                stackColumn("Разлика", 90, a -> a.difference() == null ? "" : a.difference()),
                stackNumber("Доставна", 80, a -> a.purchasePrice() == null ? "-"
                        : a.purchasePrice().setScale(2, RoundingMode.HALF_UP).toPlainString()),
                stackNumber("Продажна", 80, a -> a.salePrice() == null ? "-"
                        : a.salePrice().setScale(2, RoundingMode.HALF_UP).toPlainString()),
                stackPriceColumn()));
        // Shown only if the box is made visible while the table is empty, which loadStack avoids.
        stackTable.setPlaceholder(new Label("Няма подобни артикули."));
        stackTable.setPrefHeight(150);
        // The last column takes the remaining width.
        stackTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        VBox box = new VBox(6, title, stackHint, stackTable);
        box.getStyleClass().add("card");
        box.setPadding(new Insets(10));
        // Hidden and unmanaged until loadStack finds at least one stack article.
        box.setVisible(false);
        box.setManaged(false);
        // Stored so loadStack can show or hide the whole box.
        this.stackBox = box;
        return box;
    }

    private static TableColumn<NameDtos.StackArticle, String> stackColumn(String title, double width,
                                                                          java.util.function.Function<NameDtos.StackArticle, String> value) {
        TableColumn<NameDtos.StackArticle, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        // Builds a read-only text cell from the row item through the given function.
        column.setCellValueFactory(cell -> new javafx.beans.property.SimpleStringProperty(value.apply(cell.getValue())));
        return column;
    }

    private static TableColumn<NameDtos.StackArticle, String> stackNumber(String title, double width,
                                                                          java.util.function.Function<NameDtos.StackArticle, String> value) {
        TableColumn<NameDtos.StackArticle, String> column = stackColumn(title, width, value);
        // Right-aligns numeric columns.
        column.setStyle("-fx-alignment: CENTER-RIGHT;");
        return column;
    }

    /**
     * The last column prices a stack article in place: a price field and an
     * apply button in each row.
     */
    private TableColumn<NameDtos.StackArticle, Void> stackPriceColumn() {
        TableColumn<NameDtos.StackArticle, Void> column = new TableColumn<>("Нова продажна");
        column.setPrefWidth(170);
        // Not sortable, since it holds editors rather than values.
        column.setSortable(false);
        // Each cell owns its own field and button; the row item is read at click time through
        // getTableRow, so a recycled cell prices the row it currently shows.
        column.setCellFactory(col -> new TableCell<>() {
            private final TextField price = new TextField();
            private final Button apply = new Button("Приложи");
            private final HBox row = new HBox(4, price, apply);

            {
                price.setPromptText("нова цена");
                price.setPrefWidth(90);
                // Enter prices the row without reaching for the button.
                price.setOnAction(e -> apply.fire());
                // Enter in the price field fires this same handler.
                apply.setOnAction(e -> {
                    NameDtos.StackArticle target = getTableRow() == null ? null : getTableRow().getItem();
                    // A click in a cell without a row item does nothing.
                    if (target == null) {
                        return;
                    }
                    java.math.BigDecimal newPrice = parseDecimalOrNull(price.getText());
                    // Zero, negative and unparsable entries are refused before any request.
                    if (newPrice == null || newPrice.signum() <= 0) {
                        showStatus("Въведи продажна цена (положително число).", true);
                        return;
                    }
                    applyStackPrice(target, newPrice);
                });
                row.setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows show no editor.
                setGraphic(empty || getTableRow() == null || getTableRow().getItem() == null ? null : row);
            }
        });
        return column;
    }

    private void applyStackPrice(NameDtos.StackArticle target, java.math.BigDecimal newPrice) {
        // Sends only a new sale price (markup null) with a fixed reason recorded in the price
        // history.
        bg.market.desktop.dto.ArticlePriceUpdateRequest request =
                new bg.market.desktop.dto.ArticlePriceUpdateRequest(null, newPrice, session.fullName(),
                        "Обща цена за подобните артикули (стек)");
        runAsync(() -> api.patch("/api/products/" + target.id() + "/price", request, ArticleResponse.class),
                updated -> {
                    // Confirms with the article's name and its new price rounded to two decimals.
                    showStatus("„" + updated.name() + "“ вече се продава по " +
                            updated.salePrice().setScale(2, RoundingMode.HALF_UP).toPlainString() + ".", false);
                    // Re-read the stack so the row shows its new price and the
                    // hint is recounted.
                    if (currentArticleId != null) {
                        // Reloads the stack of the open article, so the row and the hint reflect
                        // the new price.
                        loadStack(currentArticleId);
                    }
                });
    }

    /**
     * Loads the stack table for an article by its identifier. The pane stays
     * hidden when the stack is empty or the request fails.
     */
    private void loadStack(java.util.UUID articleId) {
        // Calls that come before the form, and with it the stack pane, exist do nothing.
        if (stackBox == null) {
            return;
        }
        runAsync(() -> (List<NameDtos.StackArticle>) api.get("/api/products/" + articleId + "/stack",
                        api.objectMapper().getTypeFactory().constructCollectionType(java.util.List.class,
                                NameDtos.StackArticle.class)),
                stack -> {
                    // The table is filled even when empty; the box is then hidden.
                    stackTable.getItems().setAll(stack);
                    boolean any = !stack.isEmpty();
                    stackBox.setVisible(any);
                    stackBox.setManaged(any);
                    if (any) {
                        // The form's sale price, comma accepted; with a blank or unparsable field
                        // it is null and no stack article counts as different.
                        java.math.BigDecimal mine = parseDecimalOrNull(salePriceValue.getText());
                        // Counts stack articles whose price differs numerically; compareTo treats
                        // 2.5 and 2.50 as equal.
                        long differentPrice = stack.stream()
                                .filter(a -> a.salePrice() != null && mine != null
                                        && a.salePrice().compareTo(mine) != 0)
                                .count();
                        // e.g. 3 stack articles with 1 differing price give the sentence saying
                        // one of them sells at another price.
                        stackHint.setText(stackSentence(stack.size(), differentPrice));
                    }
                },
                error -> {
                    // A failed request hides the box instead of showing stale rows.
                    stackBox.setVisible(false);
                    stackBox.setManaged(false);
                });
    }

    /**
     * Looks the typed or selected barcode up in the server's common article
     * library first and, when the library does not know it, in the external
     * catalogues.
     */
    private void lookUpBarcodeOnline(Button button) {
        // A null editor text is treated as empty.
        String typed = barcodeCombo.getEditor().getText() == null ? "" : barcodeCombo.getEditor().getText().trim();
        // Typed editor text wins over the selected value, so a freshly scanned code is looked up
        // before it is committed.
        String code = typed.isBlank() ? barcodeCombo.getValue() : typed;
        // Without any code the lookup asks the operator to enter or scan one.
        if (code == null || code.isBlank()) {
            showStatus("Въведи или сканирай баркод в полето, за да го потърся в общата библиотека и в интернет.", true);
            return;
        }
        // Disabled while searching; the library hit or the catalogue lookup enables it again.
        button.setDisable(true);
        banner().progress("Търся „" + code.trim() + "“ в общата библиотека…");
        // The common library is asked first; on a miss or an error the catalogues are tried with
        // the same code.
        fillFromCommonLibrary(code.trim(),
                () -> button.setDisable(false),
                () -> lookUpBarcodeInCatalogues(button, code.trim()));
    }

    /**
     * Asks the server's common library for the barcode and, when it knows the
     * code, fills the form's empty fields and runs {@code found}. On a miss or
     * an error it runs {@code otherwise}.
     */
    private void fillFromCommonLibrary(String code, Runnable found, Runnable otherwise) {
        // A GET through the agent channel with the URL-encoded barcode.
        runAsync(() -> api.agent("GET", "/agent/articles/lookup?barcode=" + encode(code), null, 10),
                response -> {
                    // Counts as a hit only when "found" is true and "article" is a JSON object.
                    JsonNode article = response != null && response.path("found").asBoolean(false)
                            ? response.path("article") : null;
                    if (article == null || !article.isObject()) {
                        // A miss runs the fallback, if one was given.
                        if (otherwise != null) {
                            otherwise.run();
                        }
                        return;
                    }
                    // Copies library values into empty form fields and returns the captions of the
                    // filled fields.
                    List<String> filled = fillEmpty(article);
                    String name = article.path("name").asText("");
                    // With nothing filled the message says the fields were already filled and
                    // nothing was touched.
                    String remark = filled.isEmpty()
                            ? " - полетата вече са попълнени, не съм пипал нищо."
                            : " - попълних " + String.join(", ", filled) + ". Провери ги и запази.";
                    showStatus("Общата библиотека: „" + name + "“" + remark, false);
                    if (found != null) {
                        // The hit callback runs after the status message.
                        found.run();
                    }
                },
                error -> {
                    // A library that does not answer falls through to the
                    // catalogues quietly.
                    if (otherwise != null) {
                        // The fallback also runs when the library request fails.
                        otherwise.run();
                    }
                });
    }

    /**
     * Copies the library card's fields into the form where they are still empty
     * and returns the names of the filled fields. The display name is also
     * replaced while the operator has not edited it.
     */
    private java.util.List<String> fillEmpty(JsonNode article) {
        java.util.List<String> filled = new java.util.ArrayList<>();
        // libraryText turns missing, null and blank values into null, so every check below is a
        // null test.
        String brand = libraryText(article, "brand");
        String percent = libraryText(article, "percent");
        String specification = libraryText(article, "specification");
        String weight = libraryText(article, "weight");
        String weightUnit = libraryText(article, "weightUnit");
        // The pack size text, built from weight and unit, used to strip the size from the library
        // name.
        String sizeText = NewArticleDialog.sizeText(weight, weightUnit);
        // The name is filled only when blank.
        if (blank(nameField.getText())) {
            // The library name may carry brand, specification and size; only
            // the bare name goes into the name field.
            String bare = NewArticleDialog.bareName(libraryText(article, "name"),
                    brand, specification, sizeText);
            // bareName strips brand, specification and size from the library name, since those
            // have their own fields; a null result leaves the name blank.
            if (bare != null) {
                nameField.setText(bare);
                filled.add("име");
            }
        }
        // Brand is filled only when the form has none.
        if (brand != null && blank(brandField.getText())) {
            brandField.setText(brand);
            filled.add("марка");
        }
        if (weight != null && blank(weightField.getText())) {
            // The form shows a decimal comma.
            weightField.setText(weight.replace('.', ','));
            // The unit is set only when the combo has none and the library code is one it offers.
            if (weightUnit != null && weightUnitCombo.getValue() == null
                    && weightUnitCombo.getItems().contains(weightUnit)) {
                weightUnitCombo.setValue(weightUnit);
            }
            filled.add("тегло");
        }
        // Percent is filled only when blank, with a decimal comma.
        if (percent != null && blank(percentField.getText())) {
            percentField.setText(percent.replace('.', ','));
            filled.add("процент");
        }
        // Specification is filled only when blank.
        if (specification != null && blank(specificationArea.getText())) {
            specificationArea.setText(specification);
            filled.add("спецификация");
        }
        String display = libraryText(article, "displayName");
        // Replaced while still a suggestion, even if it already has text, because until the
        // operator edits it by hand it is generated anyway.
        if (display != null && (blank(displayNameField.getText()) || !displayNameEditedByUser)) {
            // Set directly, not through setDisplayNameFieldWithoutMarkingUserEdit, so the field
            // listener marks it as the operator's own and later name edits no longer replace it.
            displayNameField.setText(display);
            filled.add("екранно име");
        }
        String storage = libraryText(article, "storageTemperature");
        // Set only when no regime is chosen and the library code is one the combo offers.
        if (storage != null && storageTemperatureCombo.getValue() == null
                && storageTemperatureCombo.getItems().contains(storage)) {
            storageTemperatureCombo.setValue(storage);
            filled.add("температура на съхранение");
        }
        String codes = libraryText(article, "allergens");
        // Allergens are set only when none are ticked yet.
        if (codes != null && allergenPicker.getCodes().isEmpty()) {
            allergenPicker.setCodes(codes);
            filled.add("алергени");
        }
        String composition = libraryText(article, "composition");
        // Composition is filled only when blank.
        if (composition != null && blank(compositionArea.getText())) {
            compositionArea.setText(composition);
            filled.add("състав");
        }
        return filled;
    }

    private static String libraryText(JsonNode node, String field) {
        // A missing or null field gives an empty string, which then becomes null.
        String value = node.hasNonNull(field) ? node.path(field).asText().trim() : "";
        return value.isEmpty() ? null : value;
    }

    private static boolean blank(String value) {
        // Null counts as blank.
        return value == null || value.isBlank();
    }

    private void lookUpBarcodeInCatalogues(Button button, String code) {
        // Disabled while the catalogue request runs.
        button.setDisable(true);
        banner().progress("Търся „" + code + "“ в отворените каталози…");
        // The code is URL-encoded into the path.
        runAsync(() -> api.get("/api/products/barcode-lookup/"
                        + java.net.URLEncoder.encode(code, StandardCharsets.UTF_8), NameDtos.BarcodeLookup.class),
                response -> {
                    // Re-enabled as soon as any answer arrives.
                    button.setDisable(false);
                    if (response != null && response.found()) {
                        List<String> touched = new java.util.ArrayList<>();
                        // Only blank fields are filled; typed values are never overwritten.
                        if (nameField.getText() == null || nameField.getText().isBlank()) {
                            nameField.setText(response.name());
                            touched.add("име");
                        }
                        if (response.brand() != null && (brandField.getText() == null || brandField.getText().isBlank())) {
                            brandField.setText(response.brand());
                            touched.add("марка");
                        }
                        if (response.packAmount() != null && (weightField.getText() == null || weightField.getText().isBlank())) {
                            // Trailing zeros are dropped, e.g. 500.000 becomes "500".
                            weightField.setText(response.packAmount().stripTrailingZeros().toPlainString());
                            // The unit is set only when the combo has none.
                            if (response.packUnit() != null && weightUnitCombo.getValue() == null) {
                                weightUnitCombo.setValue(response.packUnit());
                            }
                            touched.add("тегло");
                        }
                        // Names the catalogue that answered, then the product name, brand and
                        // quantity when present.
                        StringBuilder status = new StringBuilder(response.source())
                                .append(": „").append(response.name()).append("“");
                        if (response.brand() != null) {
                            status.append(" · ").append(response.brand());
                        }
                        if (response.quantity() != null) {
                            status.append(" · ").append(response.quantity());
                        }
                        status.append(touched.isEmpty()
                                ? " - полетата вече са попълнени, не съм пипал нищо."
                                : " - попълних " + String.join(", ", touched) + ".");
                        // The catalogue's attribution text is appended to every hit message.
                        status.append(" ").append(response.attribution());
                        showStatus(status.toString(), false);
                    } else {
                        // A miss shows the server's note if it sent one, otherwise a default
                        // message.
                        showStatus(response != null && response.note() != null
                                ? response.note() : "Каталозите не познават този баркод.", true);
                    }
                },
                error -> {
                    // A failed request re-enables the button and reports the error.
                    button.setDisable(false);
                    showStatus("Търсенето не се получи: " + error, true);
                });
    }

    /**
     * The hint under the stack pane. {@code differentPrice} counts the stack
     * articles whose sale price differs from this article's sale price field.
     */
    static String stackSentence(int stackSize, long differentPrice) {
        // e.g. size 1 gives the singular "one more article is the same product in another
        // variant"; size 3 gives the plural with the count.
        String stack = stackSize == 1
                ? "Още 1 артикул е същият продукт в друг вид"
                : "Още " + stackSize + " артикула са същият продукт в друг вид";
        if (differentPrice == 0) {
            // All at the same price: the verb gets its plural ending when more than one article is
            // listed.
            return stack + " и се продава" + (stackSize == 1 ? "" : "т") + " по същата цена.";
        }
        // One differing price reads differently for a stack of one than for a larger stack; e.g.
        // size 3 with 2 differing gives "and 2 of them sell at another price".
        String difference = differentPrice == 1
                ? (stackSize == 1 ? ", но се продава по друга цена"
                : ", а един от тях се продава по друга цена")
                : ", а " + differentPrice + " от тях се продават по друга цена";
        // Every differing case ends with a reminder that such articles usually share one price.
        return stack + difference + ". Обикновено цената им е една и съща.";
    }

    /** Forces a field to upper case as the operator types. */
    static void upperCase(TextField field) {
        field.setTextFormatter(new TextFormatter<>(change -> {
            // Only inserted text is upper-cased; deletions pass unchanged.
            if (change.getText() != null && !change.getText().isEmpty()) {
                // Locale.ROOT keeps the case mapping the same whatever the system locale is.
                change.setText(change.getText().toUpperCase(java.util.Locale.ROOT));
            }
            return change;
        }));
    }

    /** A decimal for a field: no trailing zeros, decimal comma; null gives an empty text. */
    static String percentText(java.math.BigDecimal percent) {
        // e.g. 3.60 gives "3,6" and 20.00 gives "20"; toPlainString avoids the exponent form
        // stripTrailingZeros can produce.
        return percent == null ? "" : percent.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** Accepts the comma as the decimal separator; blank or unparsable text gives null. */
    static java.math.BigDecimal parseDecimalOrNull(String text) {
        // Null, empty and whitespace-only text give null.
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            // Accepts "12,50" as well as "12.50".
            return new java.math.BigDecimal(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            // Non-numeric text gives null instead of an exception.
            return null;
        }
    }

    private ScrollPane buildFormPane() {
        // Label column has a minimum width; the field column takes the rest.
        formTitle.getStyleClass().add("detail-title");

        // Every row of the form spans both columns; the column constraints mainly shape the grid's
        // overall width.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.setPadding(new Insets(0, 12, 0, 12));
        ColumnConstraints labelCol = new ColumnConstraints();
        // The first column is at least 150 px wide.
        labelCol.setMinWidth(150);
        ColumnConstraints fieldCol = new ColumnConstraints();
        // The second column takes all remaining width.
        fieldCol.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelCol, fieldCol);

        // Running row index; each section below is added at it and then advances it.
        int r = 0;
        grid.add(formTitle, 0, r, 2, 1);
        r++;
        grid.add(new Separator(), 0, r, 2, 1);
        r++;

        // Barcode: an editable dropdown holding every barcode of this product.
        barcodeCombo.setEditable(true);
        // Enter commits the typed code; opening the list shows every barcode of the article.
        barcodeCombo.setPromptText("Баркод + Enter, или отвори за преглед/премахване");
        barcodeCombo.setPrefWidth(150);
        // Minimum width keeps a long barcode readable.
        barcodeCombo.setMinWidth(150);
        // Enter in the editor commits the typed code.
        barcodeCombo.setOnAction(e -> commitTypedBarcode());

        // A typed barcode is also committed when the editor loses focus.
        barcodeCombo.getEditor().focusedProperty().addListener((obs, was, is) -> {
            // Fires only on the transition from focused to unfocused.
            if (was && !is) commitTypedBarcode();
        });

        Button removeBarcodeBtn = new Button("-");
        removeBarcodeBtn.setTooltip(new Tooltip("Премахни избрания в падащото меню баркод"));
        removeBarcodeBtn.setOnAction(e -> {
            // Removes the value selected in the dropdown, not the editor text.
            String toRemove = barcodeCombo.getValue();
            if (toRemove != null) removeBarcode(toRemove);
        });

        Button barcodeLookupBtn = new Button("Търси");
        barcodeLookupBtn.setTooltip(new Tooltip("Потърси този баркод в отворените каталози в интернет "
                + "(Open Food Facts) и попълни празните полета"));
        // Passes the button in, so the lookup can disable it while searching.
        barcodeLookupBtn.setOnAction(e -> lookUpBarcodeOnline(barcodeLookupBtn));

        VBox barcodeGroup = new VBox(4,
                new Label("Баркодове:"), new HBox(16, barcodeCombo, removeBarcodeBtn, barcodeLookupBtn));

        // PLU group: plu field + dropdown (first free/after entered/last free/show occupied).
        pluField.setPromptText("По избор");
        pluField.setPrefWidth(80);

        MenuItem firstFreeItem = new MenuItem("Първи свободен");
        // Fills the PLU field with the first free code from the server.
        firstFreeItem.setOnAction(e -> fetchPluInto("/api/products/plu/first-free"));

        MenuItem firstFreeAfterItem = new MenuItem("Първи свободен след въведения");
        firstFreeAfterItem.setOnAction(e -> {
            // Needs a value in the field to search after.
            if (pluField.getText().isBlank()) {
                showStatus("Въведи стойност, след която да търсим свободен код.", true);
                return;
            }
            // The trimmed field text is put into the path as typed.
            fetchPluInto("/api/products/plu/first-free-after/" + pluField.getText().trim());
        });

        MenuItem lastFreeItem = new MenuItem("Последен свободен");
        // Fills the PLU field with the last free code from the server.
        lastFreeItem.setOnAction(e -> fetchPluInto("/api/products/plu/last-free"));

        MenuItem occupiedItem = new MenuItem("Покажи заети");
        // Lists every occupied code in a dialog.
        occupiedItem.setOnAction(e -> showOccupiedPlus());

        pluMenu.getItems().addAll(firstFreeItem, firstFreeAfterItem, lastFreeItem, occupiedItem);

        // One item per known scale format, then a separate item for "no format".
        for (String format : SCALE_BARCODE_FORMATS) {
            // One item per known scale format, each with an explanation tooltip.
            scaleFormatMenu.getItems().add(explainedMenuItem(
                    scaleBarcodeFormatLabel(format),
                    scaleBarcodeFormatExplanation(format),
                    () -> applyScaleBarcodeFormat(format)));
        }
        scaleFormatMenu.getItems().add(new SeparatorMenuItem());
        // A final item clears the format.
        scaleFormatMenu.getItems().add(explainedMenuItem(
                scaleBarcodeFormatLabel(null),
                scaleBarcodeFormatExplanation(null),
                () -> applyScaleBarcodeFormat(null)));

        VBox pluGroup = new VBox(4,
                new Label("PLU код:"), new HBox(16, pluField, pluMenu, scaleFormatMenu));

        // Unit of measure codes shown with Bulgarian labels.
        unitOfMeasureCombo.setValue("PIECE");
        // Shows short Bulgarian labels for unit codes; unknown codes are shown as they are.
        unitOfMeasureCombo.setConverter(new StringConverter<>() {
            @Override public String toString(String code) {
                if (code == null) return "";
                return switch (code) {
                    case "PIECE"    -> "бр.";
                    case "LITER"    -> "л.";
                    case "KILOGRAM" -> "кг.";
                    case "METER"    -> "м.";
                    case "PACK"     -> "стек";
                    default         -> code;
                };
            }
            // Returns the current value, so typed text never changes the code.
            @Override public String fromString(String s) { return unitOfMeasureCombo.getValue(); }
        });
        VBox unitGroup = new VBox(4, new Label("Мярка:"), unitOfMeasureCombo);

        descriptionArea.setPromptText("По избор - вътрешна информация, не се показва на клиента");
        // One preferred row; its height is pinned by the listener below.
        descriptionArea.setPrefRowCount(1);
        descriptionArea.setWrapText(true);
        descriptionArea.setPrefWidth(220);
        // The description area keeps the height of a single-line field.
        pluField.heightProperty().addListener((obs, was, h) -> {
            // Whenever the PLU field's height changes, the height from LookApplier.codeSize is
            // pinned on the description area as preferred, minimum and maximum; zero or less
            // leaves the area as it is.
            double line = LookApplier.codeSize(pluField, false, h.doubleValue());
            if (line > 0) {
                descriptionArea.setPrefHeight(line);
                descriptionArea.setMinHeight(line);
                descriptionArea.setMaxHeight(line);
            }
        });
        VBox descriptionGroup = new VBox(4, new Label("Описание:"), descriptionArea);
        // The description group takes the row's leftover width.
        HBox.setHgrow(descriptionGroup, Priority.ALWAYS);

        HBox barcodeRow = new HBox(16, barcodeGroup, pluGroup, unitGroup, descriptionGroup);
        // Aligns the groups on their bottom edge, so fields line up under labels of any height.
        barcodeRow.setAlignment(Pos.BOTTOM_LEFT);
        grid.add(barcodeRow, 0, r, 2, 1);
        r++;

        brandField.setPromptText("По избор");
        brandField.setPrefWidth(150);
        // Minimum width keeps the brand readable in a narrow window.
        brandField.setMinWidth(150);
        VBox brandGroup = new VBox(4, new Label("Марка:"), brandField);

        nameField.setPromptText("Пълното име на артикула - КИСЕЛО МЛЯКО ДОМЛЯН");
        // Name, brand and display name are forced to upper case as typed.
        upperCase(nameField); upperCase(brandField); upperCase(displayNameField);
        nameField.setPrefWidth(240);
        VBox nameGroup = new VBox(4, new Label("Име:"), nameField);
        // The name group takes the row's leftover width.
        HBox.setHgrow(nameGroup, Priority.ALWAYS);

        weightField.setPromptText("Колко");
        weightField.setPrefWidth(70);
        weightUnitCombo.setPromptText("-");
        weightUnitCombo.setPrefWidth(80);
        // Shares the converter with the packaging type combo; a null unit shows as a dash.
        weightUnitCombo.setConverter(unitOfMeasureConverter());

        VBox weightGroup = new VBox(4, new Label("Тегло:"),
                new HBox(16, weightField, weightUnitCombo));

        percentField.setPromptText("напр. 3,6");
        percentField.setPrefWidth(80);
        // The field keeps its preferred width when the row gets narrow.
        percentField.setMinWidth(Region.USE_PREF_SIZE);
        VBox percentGroup = new VBox(4, new Label("Процент:"), percentField);

        specificationArea.setPromptText("По избор - технически детайли/състав");
        specificationArea.setPrefRowCount(1);
        specificationArea.setWrapText(true);
        specificationArea.setPrefWidth(200);
        // The specification area keeps the height of the name field.
        nameField.heightProperty().addListener((obs, was, h) -> {
            // Pins the specification area to a height derived from the name field's, as for the
            // description area.
            double line = LookApplier.codeSize(nameField, false, h.doubleValue());
            if (line > 0) {
                specificationArea.setPrefHeight(line);
                specificationArea.setMinHeight(line);
                specificationArea.setMaxHeight(line);
            }
        });
        VBox specGroup = new VBox(4, new Label("Спецификация:"), specificationArea);
        // The specification group also grows with the row.
        HBox.setHgrow(specGroup, Priority.ALWAYS);

        HBox nameRow = new HBox(16, nameGroup, brandGroup, weightGroup, percentGroup, specGroup);
        nameRow.setAlignment(Pos.BOTTOM_LEFT);
        grid.add(nameRow, 0, r, 2, 1);
        // Brand, name, weight, percent and specification feed the suggested display name.
        brandField.textProperty().addListener((obs, o, n) -> updateSuggestedDisplayName());
        // Each of these changes recomputes the suggested display name; that is a no-op once the
        // operator has edited the display name.
        nameField.textProperty().addListener((obs, o, n) -> updateSuggestedDisplayName());
        weightField.textProperty().addListener((obs, o, n) -> updateSuggestedDisplayName());
        // The unit combo feeds the suggestion too, through its label.
        weightUnitCombo.valueProperty().addListener((obs, o, n) -> updateSuggestedDisplayName());
        percentField.textProperty().addListener((obs, o, n) -> updateSuggestedDisplayName());
        specificationArea.textProperty().addListener((obs, o, n) -> updateSuggestedDisplayName());
        r++;

        VBox groupGroup = groupFields.groupSection();
        VBox subgroupGroup = groupFields.subgroupSection();
        // The group fields are told of every name change.
        nameField.textProperty().addListener((obs, o, n) -> groupFields.nameChanged(n));

        displayNameField.setPromptText("По-кратко име за касовия екран (по избор)");
        displayNameField.setPrefWidth(240);
        // Any edit not made by the program marks the display name as the user's own.
        displayNameField.textProperty().addListener((obs, o, n) -> {
            // Any change made while the suppress flag is down counts as the operator's own edit
            // and stops the auto-suggestion.
            if (!suppressDisplayNameListener) displayNameEditedByUser = true;
        });
        VBox displayNameGroup = new VBox(4, new Label("Екранно име:"), displayNameField);
        // The display name group takes leftover width.
        HBox.setHgrow(displayNameGroup, Priority.ALWAYS);

        markupField.setPromptText("Колко % отгоре на доставната цена (напр. 20)");
        markupField.setPrefWidth(100);
        // Markup and purchase price reprice the sale price; margin derives sale price and markup;
        // sale price derives margin and markup. setDerivedPriceFields raises suppressPriceRecalc
        // while writing, so its writes do not set these listeners off again.
        markupField.textProperty().addListener((obs, o, n) -> recalculateFromMarkup());
        marginValue.textProperty().addListener((obs, o, n) -> recalculateFromMargin());
        salePriceValue.textProperty().addListener((obs, o, n) -> recalculateFromSalePrice());
        // A purchase price change keeps the markup and reprices the sale price.
        purchasePriceField.textProperty().addListener((obs, o, n) -> recalculateFromMarkup());
        // The derived fields are synced when a price field loses focus.
        markupField.focusedProperty().addListener((obs, was, is) -> { if (!is) syncDerivedFromSalePrice(); });
        // Leaving the markup or margin field re-derives both from the sale price, so they agree
        // after rounding.
        marginValue.focusedProperty().addListener((obs, was, is) -> { if (!is) syncDerivedFromSalePrice(); });
        salePriceValue.focusedProperty().addListener((obs, was, is) -> {
            // Leaving the sale price rounds it with the chosen mode first, then re-derives margin
            // and markup from the rounded value.
            if (!is) { applyRoundingToSalePrice(); syncDerivedFromSalePrice(); }
        });
        markupGroupHint.getStyleClass().add("text-muted");
        markupGroupHint.setWrapText(true);
        markupGroupHint.setMaxWidth(260);
        // Hidden until loadArticleInto finds the article in a markup group.
        markupGroupHint.setVisible(false);
        markupGroupHint.setManaged(false);
        VBox markupGroup = new VBox(4, new Label("Надценка %:"), fieldWithSuffix(markupField, "%"), markupGroupHint);
        taxGroupCombo.setPromptText("Избери ставка ДДС (напр. 20%)");
        taxGroupCombo.setPrefWidth(200);
        // The closed combo shows the fiscal letter and rate.
        taxGroupCombo.setConverter(comboConverter(tg ->
                "Група " + tg.fiscalTaxGroupLabel() + " (" + tg.vatPercent() + "%)"));
        taxGroupCombo.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(TaxGroupResponse tg, boolean empty) {
                super.updateItem(tg, empty);
                if (empty || tg == null) { setText(null); setTooltip(null); }
                else {
                    // Dropdown rows add the tax group's name and repeat it as a tooltip.
                    setText("Група " + tg.fiscalTaxGroupLabel() + " (" + tg.vatPercent() + "%) - " + tg.name());
                    setTooltip(new Tooltip(tg.name()));
                }
            }
        });
        VBox taxGroupBox = new VBox(4, new Label("Данъчна група:"), taxGroupCombo);
        HBox groupsRow = new HBox(16, groupGroup, subgroupGroup, displayNameGroup, taxGroupBox);
        groupsRow.setAlignment(Pos.BOTTOM_LEFT);
        grid.add(groupsRow, 0, r, 2, 1);
        r++;

        purchasePriceField.setPromptText("Цена, на която купуваш от доставчика, без ДДС (напр. 1.80)");
        purchasePriceField.setPrefWidth(150);
        purchasePriceField.setMinWidth(150);
        VBox purchasePriceSection = new VBox(4, new Label("Доставна цена:"),
                fieldWithSuffix(purchasePriceField, "€"));
        // Minimum width keeps the purchase price section readable.
        purchasePriceSection.setMinWidth(150);
        markupField.setMaxWidth(Double.MAX_VALUE);
        salePriceValue.setMaxWidth(Double.MAX_VALUE);
        VBox salePriceGroup = new VBox(4, new Label("Продажна цена:"),
                fieldWithSuffix(salePriceValue, "€"));
        marginValue.setMaxWidth(Double.MAX_VALUE);
        VBox marginGroup = new VBox(4, new Label("Марж:"), fieldWithSuffix(marginValue, "€"));
        // A new form starts without rounding.
        roundingCombo.setValue(PriceRounding.NONE);
        roundingCombo.setMaxWidth(Double.MAX_VALUE);

        // Changing the rounding mode reprices from purchase price and markup.
        roundingCombo.valueProperty().addListener((obs, o, n) -> recalculateFromMarkup());
        VBox roundingGroup = new VBox(4, new Label("Закръгляне:"), roundingCombo);

        // For a saved article the sale price is changed through the price dialog.
        salePriceValue.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // Consumed in the filter phase, before the field handles the press, and only for the
            // primary button and only once an article is loaded.
            if (currentArticleId != null && e.getButton() == MouseButton.PRIMARY) {
                e.consume();
                openChangePriceDialog();
            }
        });
        salePriceValue.setOnKeyPressed(e -> {
            // Enter and Space also open the dialog for a loaded article; other keys do nothing
            // because the field is read-only then.
            if (currentArticleId != null
                    && (e.getCode() == KeyCode.ENTER || e.getCode() == KeyCode.SPACE)) {
                e.consume();
                openChangePriceDialog();
            }
        });

        // The four boxes that share the row's free width evenly.
        List<Region> equalPriceBoxes = List.of(markupGroup, marginGroup, roundingGroup, salePriceGroup);
        // Maps each shared box to its field, so a look applied to the field can be checked.
        Map<Region, Region> priceBoxFields = Map.of(
                markupGroup, markupField, marginGroup, marginValue, roundingGroup, roundingCombo,
                salePriceGroup, salePriceValue);
        HBox priceRow = new HBox(16, purchasePriceSection, markupGroup, marginGroup, roundingGroup, salePriceGroup);
        priceRow.setAlignment(Pos.BOTTOM_LEFT);
        // Shares the row's free width evenly among the price boxes whose width is
        // not held by a look; held boxes count toward the reserved width.
        Runnable redistribute = () -> {
            // Boxes that get an equal share, the width held back from sharing, and the widest
            // minimum among the sharing boxes.
            List<Region> sharing = new ArrayList<>();
            double reserved = 0;
            double largestMin = 0;
            boolean fixedGrowth = false;
            // Release widths left over from an earlier share on boxes whose field is now held.
            for (Region box : equalPriceBoxes) {
                // Boxes whose field a look now holds drop the width set by an earlier share and go
                // back to computed size.
                if (LookApplier.holds(priceBoxFields.get(box), true)
                        && !LookApplier.holds(box, true)) {
                    box.setPrefWidth(Region.USE_COMPUTED_SIZE);
                    box.setMaxWidth(Region.USE_COMPUTED_SIZE);
                }
            }
            // Only managed children take part in the layout.
            List<Node> childrenInFlow = priceRow.getChildren().stream()
                    .filter(Node::isManaged).toList();
            for (Node node : childrenInFlow) {
                // A look held on the box's field, or null.
                var held = equalPriceBoxes.contains(node)
                        ? LookApplier.hold(priceBoxFields.get(node), true) : null;
                // A free box with no held field and no look of its own joins the share.
                if (equalPriceBoxes.contains(node) && held == null
                        && !LookApplier.holds(node, true)) {
                    sharing.add((Region) node);
                    largestMin = Math.max(largestMin, node.minWidth(-1));
                } else {
                    // Every other child is counted at its preferred width.
                    reserved += node.prefWidth(-1);
                    if (held != null && !LookApplier.holds(node, true)) {
                        // A held field that wants more than its preferred width reserves the extra
                        // as well.
                        reserved += Math.max(0,
                                held.want() - priceBoxFields.get(node).prefWidth(-1));
                        fixedGrowth = true;
                    }
                }
            }
            // e.g. a row 900 px wide with 5 children and 16 px spacing has 64 px of gaps; with the
            // 150 px purchase section reserved, four sharing boxes get (900 - 64 - 150) / 4 =
            // 171.5 px each.
            double n = childrenInFlow.size();
            double spaces = priceRow.getSpacing() * (n - 1);
            double share = sharing.isEmpty() ? 0
                    : (priceRow.getWidth() - spaces - reserved) / sharing.size();
            // With a held field growing, the share is floored and never below the widest minimum
            // of the sharing boxes.
            if (fixedGrowth) share = Math.max(Math.floor(share), largestMin);
            // Shares of 20 px or less, e.g. before the first layout when the width is 0, are not
            // applied.
            if (share > 20) {
                for (Region box : sharing) {
                    box.setPrefWidth(share);
                    box.setMaxWidth(share);
                }
            }
        };
        // Recomputed when the row resizes or any field's maximum width changes, which is how a
        // look's hold reaches this code.
        priceRow.widthProperty().addListener((obs, was, w) -> redistribute.run());
        for (Region field : priceBoxFields.values()) {
            field.maxWidthProperty().addListener((obs, was, now) -> redistribute.run());
        }
        // Every input control takes the height of the tax-group combo.
        taxGroupCombo.heightProperty().addListener((obs, was, h) -> {
            // Every input of the form takes the tax combo's height as preferred, minimum and
            // maximum, so the rows line up.
            double y = h.doubleValue();
            // A height of 0 or less before the first layout is ignored.
            if (y <= 0) return;
            for (Control c : List.of(purchasePriceField, markupField, salePriceValue, marginValue,
                    removeBarcodeBtn, pluField, nameField, displayNameField, brandField, weightField,
                    percentField, decompositionCoefficientField, batchNumberField,
                    minQuantityField, maxQuantityField, currentQuantityField,
                    packagingDisplayNameField, packagingBarcodeField, packagingQuantityField,
                    groupFields.groupCombo(), groupFields.subgroupCombo(), roundingCombo,
                    barcodeCombo, pluMenu, scaleFormatMenu,
                    unitOfMeasureCombo, weightUnitCombo, expiryDatePicker, packagingTypeCombo, storageTemperatureCombo,
                    allergenPicker)) {
                c.setPrefHeight(y); c.setMinHeight(y); c.setMaxHeight(y);
            }
        });
        grid.add(priceRow, 0, r, 2, 1);
        r++;

        batchNumberField.setPromptText("Номер на партида");
        batchNumberField.setPrefWidth(150);
        // The "L" prefix is drawn inside the field's left edge.
        StackPane batchNumberGroup = fieldWithPrefix(batchNumberField, "L");
        VBox purchaseBatchSection = new VBox(4, new Label("Партида:"), batchNumberGroup);
        // Minimum width keeps the batch section readable.
        purchaseBatchSection.setMinWidth(150);
        expiryDatePicker.setPromptText("Изберете дата");
        expiryDatePicker.setPrefWidth(140);
        // Accepts dates typed as bare digits as well as in the displayed form.
        expiryDatePicker.setConverter(LENIENT_DATE_CONVERTER);
        VBox expiryGroup = new VBox(4, new Label("Годно до:"), expiryDatePicker);
        decompositionCoefficientField.setPromptText("Коеф. на разпад");
        decompositionCoefficientField.setPrefWidth(110);
        VBox cookingCoeffGroup = new VBox(4, new Label("Коеф. на разпад:"),
                decompositionCoefficientField);
        minQuantityField.setPromptText("Напр. 10");
        minQuantityField.setPrefWidth(110);

        // The badge beside the label is set through AutoMinimumNote.show.
        HBox minLabelRow = new HBox(6, new Label("Минимално количество:"), minQuantityAutoBadge);
        minLabelRow.setAlignment(Pos.CENTER_LEFT);
        VBox minGroup = new VBox(4, minLabelRow, minQuantityField);
        maxQuantityField.setPromptText("Напр. 100");
        maxQuantityField.setPrefWidth(110);
        VBox maxGroup = new VBox(4, new Label("Максимално количество:"), maxQuantityField);
        currentQuantityField.setPromptText("-");
        currentQuantityField.setPrefWidth(110);
        // The stock quantity is read-only and skipped by focus traversal.
        currentQuantityField.setEditable(false);
        currentQuantityField.setFocusTraversable(false);
        VBox currentQtyGroup = new VBox(4, new Label("Моментно количество:"), currentQuantityField);

        Region shelfRowSpacer = new Region();
        // The spacer pushes the quantity groups to the right end of the row.
        HBox.setHgrow(shelfRowSpacer, Priority.ALWAYS);
        HBox shelfRow = new HBox(16, purchaseBatchSection, expiryGroup, cookingCoeffGroup, shelfRowSpacer,
                minGroup, maxGroup, currentQtyGroup);
        shelfRow.setAlignment(Pos.BOTTOM_LEFT);
        grid.add(shelfRow, 0, r, 2, 1);
        r++;

        // Packaging fields, shown only while the packaging checkbox is ticked.
        packagingTypeCombo.setValue("PACK");
        // Shows pack types with the same labels as the weight unit combo.
        packagingTypeCombo.setConverter(unitOfMeasureConverter());
        // A type change updates the suggested packaging name.
        packagingTypeCombo.valueProperty().addListener((obs, o, n) -> updateSuggestedPackagingDisplayName());
        packagingDisplayNameField.setPromptText("Зарежда се автоматично");
        packagingDisplayNameField.setPrefWidth(150);
        packagingDisplayNameField.setMinWidth(150);
        packagingDisplayNameField.textProperty().addListener((obs, o, n) -> {
            // Changes while the suppress flag is down mark the packaging name as the operator's
            // own.
            if (!suppressPackagingDisplayNameListener) packagingDisplayNameEditedByUser = true;
        });
        VBox packDisplayNameGroup = new VBox(4, new Label("Екранно име (опаковка):"), packagingDisplayNameField);
        packagingBarcodeField.setPromptText("Баркод на опаковката");
        VBox packBarcodeGroup = new VBox(4, new Label("Баркод (опаковка):"), packagingBarcodeField);
        VBox packTypeGroup = new VBox(4, new Label("Вид опаковка:"), packagingTypeCombo);
        packagingQuantityField.setPromptText("Напр. 6");
        packagingQuantityField.setPrefWidth(80);
        VBox packQuantityGroup = new VBox(4, new Label("Брой в опаковката:"), packagingQuantityField);
        HBox packagingQuickRow = new HBox(16, packDisplayNameGroup, packBarcodeGroup, packTypeGroup, packQuantityGroup);
        packagingQuickRow.setAlignment(Pos.BOTTOM_LEFT);
        // Hidden and unmanaged until the packaging box is ticked.
        packagingQuickRow.setVisible(false);
        packagingQuickRow.setManaged(false);

        packagingCheck.selectedProperty().addListener((obs, was, is) -> {
            // Unticking only hides the row: its values stay, and the next save then deletes the
            // bundle.
            packagingQuickRow.setVisible(is);
            packagingQuickRow.setManaged(is);
            if (is) updateSuggestedPackagingDisplayName();
        });
        // The suggested packaging name follows both the display name and the name.
        displayNameField.textProperty().addListener((obs, o, n) -> updateSuggestedPackagingDisplayName());
        nameField.textProperty().addListener((obs, o, n) -> updateSuggestedPackagingDisplayName());

        grid.add(packagingCheck, 0, r, 2, 1);
        r++;
        grid.add(packagingQuickRow, 0, r, 2, 1);
        r++;

        // Recipe rows, shown only while the composite checkbox is ticked.
        Button addRecipeRowBtn = new Button("+ Съставка");
        // Adds an empty ingredient row.
        addRecipeRowBtn.setOnAction(e -> addRecipeRow(null, null, null));
        Label recipeHint = new Label("Количествата са за ЕДНА единица от артикула "
                + "(напр. за 1 кг салата: 0,5 моркови, 0,025 целина).");
        recipeHint.setWrapText(true);
        recipeTotalLabel.setStyle("-fx-font-weight: bold;");
        // Rows above the total, the add button below.
        VBox recipeBox = new VBox(6, recipeHint, recipeRowsBox, recipeTotalLabel, addRecipeRowBtn);
        recipeBox.setPadding(new Insets(0, 0, 0, 20));
        // Hidden until the composite box is ticked.
        recipeBox.setVisible(false);
        recipeBox.setManaged(false);
        compositeCheck.selectedProperty().addListener((obs, was, is) -> {
            recipeBox.setVisible(is);
            recipeBox.setManaged(is);
            if (is) {
                // A composite's purchase price comes from its ingredients.
                purchasePriceField.setDisable(true);
                // The prompt explains why the purchase price is disabled.
                purchasePriceField.setPromptText("Изчислява се от съставките по рецептата");
                // Loads the ingredient catalogue, so costs can be shown.
                loadRecipeCatalogue(null);
                // A freshly ticked box with no rows gets one empty row to start with.
                if (recipeRows.isEmpty()) addRecipeRow(null, null, null);
            } else {
                purchasePriceField.setPromptText(
                        "Цена, на която купуваш от доставчика, без ДДС (напр. 1.80)");
                // Re-enabled only for a new article; a loaded article keeps it disabled as
                // loadArticleInto set it.
                if (currentArticleId == null) purchasePriceField.setDisable(false);
            }
        });

        grid.add(compositeCheck, 0, r, 2, 1);
        r++;
        grid.add(recipeBox, 0, r, 2, 1);
        r++;

        // A new article starts active; clearForm ticks this box.
        grid.add(activeCheck, 0, r);
        r++;
        Button saveBtn = new Button("Запази");
        saveBtn.getStyleClass().add("accent");
        // Runs the whole save chain.
        saveBtn.setOnAction(e -> save());
        Button printLabelBtn = new Button("Разпечатай етикет");
        // Prints from the stored article, not from unsaved edits.
        printLabelBtn.setOnAction(e -> printLabel());
        Button historyBtn = new Button("История");
        // Opens the price, delivery and traceability history dialog.
        historyBtn.setOnAction(e -> openHistoryDialog());
        Button deleteArticleBtn = new Button("Изтрий артикула");
        deleteArticleBtn.getStyleClass().add("danger");
        // Never narrower than its own caption, and at least as wide as the history button.
        double deleteOwnWidth = new Text(deleteArticleBtn.getText())
                .getLayoutBounds().getWidth() + 24;
        // The width is the larger of the history button's width and the caption width plus 24 px,
        // e.g. a 100 px caption gives at least 124 px.
        deleteArticleBtn.prefWidthProperty().bind(
                Bindings.max(historyBtn.widthProperty(), deleteOwnWidth));
        // Same height as the history button.
        deleteArticleBtn.prefHeightProperty().bind(historyBtn.heightProperty());
        // Deletes only after a zero-stock check and a confirmation.
        deleteArticleBtn.setOnAction(e -> deleteCurrentArticle());

        storageTemperatureCombo.setPromptText("-");
        storageTemperatureCombo.setPrefWidth(180);
        // Shows the regime codes as temperature ranges.
        storageTemperatureCombo.setConverter(storageTemperatureRegimeConverter());
        VBox storageTempGroup = new VBox(4,
                new Label("Температурен режим на съхранение:"), storageTemperatureCombo);

        spellingsMenu.setMinWidth(Region.USE_PREF_SIZE);
        spellingsMenu.setPrefWidth(180);
        spellingsMenu.setTooltip(new Tooltip("Как всяка фирма изписва този артикул в документите си - научено от "
                + "разпознатите фактури. Избери запис, за да го забравиш."));
        // The section shows and takes space only while the menu is visible.
        VBox spellingsGroup = new VBox(4, new Label("Изписвания по фирми:"), spellingsMenu);
        // The group's visibility and layout space follow the menu's visibility, so loadSpellings
        // only toggles the menu.
        spellingsGroup.visibleProperty().bind(spellingsMenu.visibleProperty());
        spellingsGroup.managedProperty().bind(spellingsMenu.visibleProperty());
        spellingsMenu.setVisible(false);
        spellingsMenu.setManaged(true);

        // Spellings, photo, storage regime and expiry kind stacked in one column in the action
        // bar.
        VBox rightColumn = new VBox(8, spellingsGroup, photoBox,
                storageTempGroup, expiryKindBox.section());
        rightColumn.setAlignment(Pos.TOP_LEFT);

        Region actionsSpacer = new Region();
        HBox.setHgrow(actionsSpacer, Priority.ALWAYS);
        Button closeCardBtn = new Button("✕ Затвори");
        // Closing goes through the split, whose close handler clears the form.
        closeCardBtn.setOnAction(e -> listAndDetail.close());
        HBox hostBar = new HBox(10, saveBtn, printLabelBtn, historyBtn, actionsSpacer, rightColumn,
                deleteArticleBtn, closeCardBtn);
        hostBar.setAlignment(Pos.TOP_LEFT);

        compositionArea.setPromptText("Съставът, както е на етикета: мляко, захар, пшенично брашно...");
        compositionArea.setPrefRowCount(2);
        compositionArea.setWrapText(true);

        // Typing the composition ticks the allergens it mentions; nothing is unticked.
        compositionArea.textProperty().addListener((o, was, now) -> {
            // Only react to typing, not to programmatic changes.
            if (!compositionArea.isFocused()) return;
            // tickFrom returns the allergens it newly ticked; nothing is reported when it added
            // none.
            List<String> added = allergenPicker.tickFrom(now);
            if (!added.isEmpty()) {
                showStatus("Отметнах алергени от състава: " + String.join(", ", added)
                        + ". Провери ги.", false);
            }
        });
        // Fixed preferred width for the allergen picker beside the composition.
        allergenPicker.setPrefWidth(260);

        VBox etiketaCol = new VBox(4, new Label("Състав:"), compositionArea);
        VBox allergensCol = new VBox(4, new Label("Алергени:"), allergenPicker);
        // The composition column takes the leftover width.
        HBox.setHgrow(etiketaCol, Priority.ALWAYS);
        HBox factsRow = new HBox(10, etiketaCol, allergensCol);
        factsRow.setAlignment(Pos.TOP_LEFT);
        grid.add(factsRow, 0, r, 2, 1);
        r++;

        grid.add(hostBar, 0, r, 2, 1);
        r++;
        // The stack pane sits under the action bar and starts hidden.
        grid.add(buildStackPane(), 0, r, 2, 1);

        r++;

        // Arrow-key traversal order through the form.
        formFocusOrder.addAll(List.of(
                barcodeCombo, pluField, pluMenu, scaleFormatMenu,
                unitOfMeasureCombo, descriptionArea, nameField, brandField, weightField, weightUnitCombo,
                percentField, specificationArea,
                groupFields.groupCombo(), groupFields.subgroupCombo(), displayNameField, taxGroupCombo,
                purchasePriceField, markupField, marginValue, roundingCombo, salePriceValue,
                batchNumberField, expiryDatePicker, decompositionCoefficientField,
                minQuantityField, maxQuantityField,
                packagingCheck, packagingDisplayNameField, packagingBarcodeField,
                packagingTypeCombo, packagingQuantityField, activeCheck, storageTemperatureCombo,
                compositionArea, allergenPicker));
        // Arrow keys move focus through the nodes in formFocusOrder.
        ArrowKeyNavigation.install(grid, formFocusOrder);

        // The saved look of the articles module, if any, rearranges the form.
        ModuleLookRepository lookRepo = ModuleLookRepository.shared();
        // Without a shared repository look is null; it is passed to the grid hook either way.
        ModuleLookDoc look = lookRepo == null ? null : lookRepo.look("ARTICLES");
        // Maps every movable group of the form to its layout key.
        Map<LookKey, Node> nodesByKey = ArticleFormFields.mapNodes(List.of(
                barcodeGroup, pluGroup, unitGroup, descriptionGroup,
                nameGroup, brandGroup, weightGroup, percentGroup, specGroup,
                groupGroup, subgroupGroup, displayNameGroup, taxGroupBox,
                purchasePriceSection, markupGroup, marginGroup, roundingGroup, salePriceGroup,
                purchaseBatchSection, expiryGroup, cookingCoeffGroup, minGroup, maxGroup, currentQtyGroup,
                packagingCheck, packDisplayNameGroup, packBarcodeGroup,
                packTypeGroup, packQuantityGroup,
                compositeCheck, recipeBox, activeCheck,
                etiketaCol, allergensCol, spellingsGroup, photoBox, storageTempGroup,
                expiryKindBox.section()));
        // Tags each node with its key.
        nodesByKey.forEach((key, node) -> ArticleFormFields.mark(node, key));
        // The grid hook receives the grid, the known fields, the nodes by key and the action
        // buttons; it returns the pane that is placed in the scroll pane.
        Pane formPane = ArticleFormGridHook.install(grid, ArticleFormFields.fields(),
                nodesByKey, List.of(saveBtn, printLabelBtn, historyBtn, deleteArticleBtn, closeCardBtn),
                ArticleFormFields.DEFAULT_GAP, look);
        ScrollPane sp = new ScrollPane(formPane);
        // The form fills the scroll pane's width; only vertical scrolling is needed.
        sp.setFitToWidth(true);
        return sp;
    }

    /**
     * Commits text typed in the barcode editor that is not yet in the list: it replaces the only barcode, otherwise it is
     * added.
     */
    private void commitTypedBarcode() {
        // Reads the editor text, trimmed.
        String typed = barcodeCombo.getEditor().getText().trim();
        // Empty or already listed codes are ignored; this also makes repeated commits harmless,
        // e.g. Enter followed by focus loss, or the last code that showLastBarcodeInEditor put
        // back.
        if (typed.isEmpty() || barcodes.contains(typed)) {
            return;
        }
        // With exactly one barcode the typed code replaces it; with none or several it is added.
        if (barcodes.size() == 1) {
            replaceBarcode(barcodes.get(0), typed);
        } else {
            addBarcode(typed);
        }
    }

    private void addBarcode(String code) {
        // For an unsaved article the list is kept locally and sent with the create request.
        if (currentArticleId == null) { // not persisted yet - keep it locally
            barcodes.add(code);
            showLastBarcodeInEditor();
            // Also asks whether the code already belongs to an article or the library knows it.
            offerLibraryDataForBarcode(code);
            return;
        }
        // For a saved article the server adds the code and the local list is replaced by the
        // server's barcodes.
        runAsync(() -> api.post("/api/products/" + currentArticleId + "/barcodes", new AddBarcodeBody(code), ArticleResponse.class), response -> {
            barcodes.setAll(response.barcodes());
            showLastBarcodeInEditor();
        });
    }

    private record AddBarcodeBody(String code) {
    }

    /**
     * Replace an existing barcode with another in one action. Locally also offers common-library data for the new code.
     */
    private void replaceBarcode(String oldCode, String newCode) {
        if (currentArticleId == null) {
            // Replaced in place; if the old code is missing the new one is appended instead.
            int index = barcodes.indexOf(oldCode);
            if (index >= 0) {
                barcodes.set(index, newCode);
            } else {
                barcodes.add(newCode);
            }
            showLastBarcodeInEditor();
            // Offers library data for the new code, as for an added one.
            offerLibraryDataForBarcode(newCode);
            return;
        }
        // PUT to the old code's path with the new code in the body; the list then takes the
        // server's answer.
        runAsync(() -> api.put("/api/products/" + currentArticleId + "/barcodes/" + encode(oldCode), new AddBarcodeBody(newCode), ArticleResponse.class), response -> {
            barcodes.setAll(response.barcodes());
            showLastBarcodeInEditor();
        });
    }

    /**
     * Looks up whether the barcode already belongs to an article and, if so, offers to load its data into the new
     * article, to open it, or to restore it when it was deleted.
     */
    private void offerLibraryDataForBarcode(String code) {
        runAsync(() -> api.get("/api/products/by-barcode/" + encode(code), ArticleResponse.class), match -> {
            // A null result, like a failed look-up below, means no article owns this barcode, so the
            // common library is searched instead.
            if (match == null) {
                // Not found - try the common library.
                fillFromCommonLibrary(code, null, null);
                return;
            }
            // Three choices: load the data, open or restore the owner, or cancel.
            ButtonType loadData = new ButtonType("Зареди данните", ButtonBar.ButtonData.OK_DONE);
            // The second button opens an active owner or restores a deleted one.
            ButtonType openExisting = new ButtonType(match.active() ? "Отвори съществуващия" : "Възстанови изтрития", ButtonBar.ButtonData.OTHER);
            ButtonType cancel = new ButtonType("Отказ", ButtonBar.ButtonData.CANCEL_CLOSE);
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                    "Баркод " + code + " вече принадлежи на артикул \"" + match.name() + "\"" + (match.active() ? " (активен)." : " (изтрит).")
                            + "\n\nМогат да се заредят данните му в новия артикул - име, екранно име, марка, спецификация, описание, мерна единица, тегло, данъчна "
                            + "група, групи, температурен режим и теглови формат."
                            + "\nЦената, сроковете и количествата НЕ се копират - те се въвеждат наново." + "\n\nБаркодът обаче е уникален и остава при стария артикул, затова новият"
                            + " ще изисква свой собствен баркод.", loadData, openExisting, cancel);
            alert.setTitle("Намерен артикул в библиотеката");
            alert.setHeaderText(null);
            alert.getDialogPane().setMinWidth(580);
            if (getScene() != null) {
                alert.initOwner(getScene().getWindow());
            }
            // Closing the dialog counts as cancel.
            ButtonType choice = alert.showAndWait().orElse(cancel);
            if (choice == loadData) {
                // Copies the owner's data into a new article form.
                prefillNewArticleFrom(match);
            } else if (choice == openExisting) {
                if (match.active()) {
                    // Leaves the new article and opens the existing one.
                    loadArticle(match.id());
                    showForm();
                } else {
                    // A deleted owner is reactivated first, then opened.
                    reactivateAndOpen(match);
                }
            }
        }, error -> fillFromCommonLibrary(code, null, null));
    }

    /** Restore a deleted article and open it for editing. */
    private void reactivateAndOpen(ArticleResponse match) {
        // The reason is recorded with the operator's name.
        ArticleStatusChangeRequest request = new ArticleStatusChangeRequest(session.fullName(), "Възстановен от библиотеката при въвеждане на баркод");
        runAsync(() -> api.post("/api/products/" + match.id() + "/reactivate", request, ArticleResponse.class), response -> {
            // The form shows the reactivated article as returned by the server.
            loadArticleInto(response);
            showForm();
            showStatus("Артикул „" + response.name() + "“ е възстановен от библиотеката.", false);
            // Refreshes the list, since the restored article is listed again.
            refreshArticleList();
        });
    }

    /** Reload the article list keeping the current search term (e.g. after a status change). */
    private void refreshArticleList() {
        // Resets paging so the refresh starts from page 0.
        searchPage = 0;
        // Keeps the current term and group filter.
        runSearch(lastSearchTerm, 0, true);
    }

    private void removeBarcode(String code) {
        // For an unsaved article the code is removed locally.
        if (currentArticleId == null) {
            barcodes.remove(code);
            showLastBarcodeInEditor();
            return;
        }
        runAsync(() -> {
            // For a saved article the code is removed on the server; the local list changes only
            // after success.
            api.delete("/api/products/" + currentArticleId + "/barcodes/" + encode(code));
            return null;
        }, v -> {
            barcodes.remove(code);
            showLastBarcodeInEditor();
        });
    }

    /** Keep the editor showing only the most recently used barcode - the rest live in the dropdown. */
    private void showLastBarcodeInEditor() {
        if (barcodes.isEmpty()) {
            // With no barcodes the editor is cleared.
            barcodeCombo.getEditor().clear();
        } else {
            // Shows the last code and selects it, so typing replaces it.
            barcodeCombo.getEditor().setText(barcodes.get(barcodes.size() - 1));
            barcodeCombo.getEditor().selectAll();
        }
    }

    private void recalculateFromMarkup() {
        // Writes made by setDerivedPriceFields and clearDerivedPriceFields do not trigger a
        // recalculation.
        if (suppressPriceRecalc) {
            return;
        }
        try {
            // A blank or non-numeric entry throws NumberFormatException, which clears the derived
            // fields below.
            BigDecimal purchasePrice = parseDecimalLenient(purchasePriceField.getText());
            BigDecimal markup = parseDecimalLenient(markupField.getText());
            // sale = round(purchase × (1 + markup / 100)), kept at scale 4 before rounding. e.g.
            // purchase 2,00 with markup 20: 2,00 × 1,2 = 2,4000; FOUR_SIX_NINE makes 2,44 and the
            // margin is 0,44.
            BigDecimal salePrice = roundingCombo.getValue()
                    .apply(purchasePrice.multiply(BigDecimal.ONE.add(markup.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)))
                            .setScale(4, RoundingMode.HALF_UP));
            BigDecimal margin = salePrice.subtract(purchasePrice);
            // Only sale price and margin are written; the markup field being typed stays
            // untouched.
            setDerivedPriceFields(salePrice, margin, null);
        } catch (NumberFormatException | ArithmeticException ignored) {
            clearDerivedPriceFields(salePriceValue, marginValue); // invalid or in-progress input
        }
    }

    private void recalculateFromMargin() {
        if (suppressPriceRecalc) {
            return;
        }
        try {
            // The margin is in currency, not percent.
            BigDecimal purchasePrice = parseDecimalLenient(purchasePriceField.getText());
            BigDecimal margin = parseDecimalLenient(marginValue.getText());
            // sale = round(purchase + margin). e.g. purchase 2,00 with margin 0,50 gives 2,50, and
            // markup = 0,50 / 2,00 × 100 = 25.
            BigDecimal salePrice = roundingCombo.getValue().apply(purchasePrice.add(margin).setScale(4, RoundingMode.HALF_UP));
            // Markup is taken from the rounded sale price, so it matches the price actually shown.
            BigDecimal markup = markupPercentOf(salePrice.subtract(purchasePrice), purchasePrice);
            // Only sale price and markup are written; the margin field being typed stays
            // untouched.
            setDerivedPriceFields(salePrice, null, markup);
        } catch (NumberFormatException | ArithmeticException ignored) {
            // Invalid input clears sale price and markup.
            clearDerivedPriceFields(salePriceValue, markupField); // invalid or in-progress input
        }
    }

    private void recalculateFromSalePrice() {
        if (suppressPriceRecalc) {
            return;
        }
        try {
            BigDecimal purchasePrice = parseDecimalLenient(purchasePriceField.getText());
            BigDecimal salePrice = parseDecimalLenient(salePriceValue.getText());
            // e.g. purchase 2,00 with sale 2,50 gives margin 0,50 and markup 25.
            BigDecimal margin = salePrice.subtract(purchasePrice);
            BigDecimal markup = markupPercentOf(margin, purchasePrice);
            setDerivedPriceFields(null, margin, markup); // only margin and markup change; the entered sale price stays
        } catch (NumberFormatException | ArithmeticException ignored) {
            // Invalid input clears margin and markup.
            clearDerivedPriceFields(marginValue, markupField); // invalid or in-progress input
        }
    }

    /** Apply the current rounding mode to the (typed) sale price. */
    private void applyRoundingToSalePrice() {
        try {
            // Rounds the typed sale price with the chosen mode; NONE leaves it as typed, then it
            // is trimmed to two decimals.
            BigDecimal rounded = roundingCombo.getValue().apply(parseDecimalLenient(salePriceValue.getText()));
            // Writing the sale price here does not re-trigger its listener, because
            // setDerivedPriceFields suppresses it.
            setDerivedPriceFields(rounded, null, null);
        } catch (NumberFormatException | ArithmeticException ignored) {
            // invalid or in-progress input; ignore
        }
    }

    /** Refresh margin and markup from the current (typed) sale price without changing the sale price itself. */
    private void syncDerivedFromSalePrice() {
        try {
            BigDecimal purchasePrice = parseDecimalLenient(purchasePriceField.getText());
            BigDecimal salePrice = parseDecimalLenient(salePriceValue.getText());
            // Re-derives margin and markup from the sale price without changing the sale price.
            BigDecimal margin = salePrice.subtract(purchasePrice);
            // Invalid entries leave the fields as they are.
            setDerivedPriceFields(null, margin, markupPercentOf(margin, purchasePrice));
        } catch (NumberFormatException | ArithmeticException ignored) {
            // invalid or in-progress input; ignore
        }
    }

    /**
     * Parses a user-typed decimal, accepting a comma as the decimal separator ("12,50") as well as a point.
     */
    private static BigDecimal parseDecimalLenient(String text) {
        // Blank or non-numeric text throws NumberFormatException, which callers catch.
        return new BigDecimal(text.trim().replace(',', '.'));
    }

    /** Markup = margin / purchase price × 100; zero when the purchase price is zero. */
    private static BigDecimal markupPercentOf(BigDecimal margin, BigDecimal purchasePrice) {
        // A zero purchase price gives markup 0 instead of a division by zero.
        if (purchasePrice.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Divides at scale 10 before multiplying, e.g. 0,44 / 2,00 = 0,22, times 100 = 22.
        return margin.divide(purchasePrice, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
    }

    /** Fill the sale-price / margin / markup fields; a null value leaves that field untouched. */
    private void setDerivedPriceFields(BigDecimal salePrice, BigDecimal margin, BigDecimal markup) {
        // Raised for the writes, so the text listeners that call the recalculation methods return
        // at once.
        suppressPriceRecalc = true;
        try {
            if (salePrice != null) {
                // Each value is written with two decimals, rounded half up.
                salePriceValue.setText(salePrice.setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
            if (margin != null) {
                marginValue.setText(margin.setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
            if (markup != null) {
                markupField.setText(markup.setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
        } finally {
            // Lowered in finally, so an exception cannot leave recalculation switched off.
            suppressPriceRecalc = false;
        }
    }

    private void clearDerivedPriceFields(TextField... fields) {
        // Clearing also happens with the suppress flag up, so it does not trigger a recalculation.
        suppressPriceRecalc = true;
        try {
            for (TextField field : fields) {
                field.setText("");
            }
        } finally {
            suppressPriceRecalc = false;
        }
    }

    /** Fills the PLU field with the number returned by the given endpoint. */
    private void fetchPluInto(String path) {
        // The value is shown as the server returned it; errors go to the banner.
        runAsync(() -> api.get(path, Integer.class), value -> pluField.setText(String.valueOf(value)));
    }

    /** Shows the occupied PLU codes in a simple alert. */
    private void showOccupiedPlus() {
        // Lists the occupied codes in an information dialog; an empty list says none are occupied.
        runAsync(() -> (List<Integer>) api.get("/api/products/plu/occupied", api.objectMapper().getTypeFactory().constructCollectionType(List.class, Integer.class)), occupied -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            if (getScene() != null) {
                alert.initOwner(getScene().getWindow());
            }
            alert.setTitle("Заети PLU кодове");
            // The header gives the count of occupied codes.
            alert.setHeaderText(occupied.size() + " заети кода");
            alert.setContentText(occupied.isEmpty() ? "Няма заети кодове." : occupied.toString());
            alert.showAndWait();
        });
    }

    /** Последно записаният артикул, подаван на {@link ArticleSaveVersion} при обновяване. */
    private ArticleResponse savedArticle;

    /** Записва артикула (създаване или обновяване) през API-то. */
    private void save() {
        // Re-derives margin and markup from the typed sale price first, so a sale price still
        // being edited is reflected before the fields are read.
        syncDerivedFromSalePrice();
        String name = nameField.getText().trim();
        // A save needs a name, a display name, or a non-blank local suggestion built from the
        // other name parts.
        if (name.isEmpty() && (displayNameField.getText() == null || displayNameField.getText().isBlank())
                && localDisplayNameSuggestion().isBlank()) {
            showStatus("Попълни името или екранното име.", true);
            return;
        }
        TaxGroupResponse taxGroup = taxGroupCombo.getValue();
        // A tax group is required for every save.
        if (taxGroup == null) {
            showStatus("Избери данъчна група.", true);
            return;
        }
        // The allergen picker reports an over-long list itself; the save stops.
        if (allergenPicker.tooLong(this::showStatus)) {
            return;
        }
        // Ids of the groups chosen in the group fields.
        final java.util.List<UUID> selectedGroupIdList = groupFields.ids();

        final boolean weighted = weightedCheck.isSelected();
        final java.math.BigDecimal pricePerKg = parseOrNull(pricePerKgField.getText());
        // Non-numeric PLU text stops the save with a message. The shelf-life field below is not
        // guarded.
        final Integer pluCode = parseIntOrNull(pluField.getText());
        // Non-numeric PLU text stops the save, while a blank field saves no PLU.
        if (pluCode == null && !pluField.getText().isBlank()) {
            showStatus("PLU кодът трябва да е цяло число.", true);
            return;
        }
        // The unit code from the combo, e.g. PIECE.
        final String unitOfMeasure = unitOfMeasureCombo.getValue();
        final String description = blankToNull(descriptionArea.getText());
        // An empty display name is filled with the local suggestion, without marking it as an
        // operator edit, and that text is sent.
        if (displayNameField.getText() == null || displayNameField.getText().isBlank()) {
            setDisplayNameFieldWithoutMarkingUserEdit(localDisplayNameSuggestion());
        }
        final String displayName = blankToNull(displayNameField.getText());
        final String brand = blankToNull(brandField.getText());
        final String specification = blankToNull(specificationArea.getText());
        // Blank or non-numeric percent and weight are sent as null.
        final java.math.BigDecimal percent = parseOrNull(percentField.getText());
        final java.math.BigDecimal weight = parseOrNull(weightField.getText());
        final Integer shelfLifeDays = shelfLifeDaysField.getText().isBlank() ? null
                : Integer.valueOf(shelfLifeDaysField.getText().trim());
        final java.math.BigDecimal decompositionCoefficient = parseOrNull(decompositionCoefficientField.getText());
        final String batchNumber = blankToNull(batchNumberField.getText());
        final java.time.LocalDate expiryDate = expiryDatePicker.getValue();
        // Null when no regime is chosen.
        final String storageTemperatureRegime = storageTemperatureCombo.getValue();
        // Проверява за сблъсък на баркодовете, опаковъчния баркод и ПЛУ с етикетните стикери преди запис.
        ArticleStickerClash.check(api, barcodes, barcodeCombo.getEditor().getText(),
                packagingBarcodeField.getText(), pluCode, scaleBarcodeFormat, this::showStatus);
        // Built before branching, because restoring a deleted article on the create path also
        // sends it. ArticleSaveVersion.loaded derives its last argument from savedArticle and
        // currentArticleId.
        final ArticleUpdateRequest update = new ArticleUpdateRequest(name, taxGroup.id(), null,
                selectedGroupIdList, null, pluCode,
                weighted, pricePerKg, manufacturerField.getText(), countryField.getText(),
                unitOfMeasure, description, displayName, brand, specification, percent,
                weight, shelfLifeDays, decompositionCoefficient, weightUnitCombo.getValue(),
                batchNumber, expiryDate, storageTemperatureRegime, scaleBarcodeFormat,
                allergenPicker.getCodes(), compositionArea.getText().trim(), false,
                ArticleSaveVersion.loaded(savedArticle, currentArticleId));

        // Captured now, since savedArticle may change before the answer arrives.
        final ArticleResponse loaded = savedArticle;
        // No article id means a create.
        if (currentArticleId == null) {
            final java.math.BigDecimal purchasePrice = parseOrNull(purchasePriceField.getText());
            final java.math.BigDecimal markup = parseOrNull(markupField.getText());
            // Purchase price and markup are required for a new article and are only sent on
            // create.
            if (purchasePrice == null || markup == null) {
                showStatus("Доставна цена и надценка са задължителни за нов артикул.", true);
                return;
            }
            // Flush a typed-but-unconfirmed barcode into the editable list first
            // so it is part of the create payload below.
            commitTypedBarcode();
            // An immutable snapshot, so later list changes do not alter what is sent.
            final java.util.List<String> newBarcodes = java.util.List.copyOf(barcodes);
            // Before creating, the first barcode is checked against inactive articles; a match is
            // restored instead of creating a duplicate.
            findDeletedArticleMatch(newBarcodes, deletedMatch -> {
                if (deletedMatch != null) {
                    resurrectExistingArticle(deletedMatch, newBarcodes, update);
                    return;
                }
                final ArticleCreateRequest request = new ArticleCreateRequest(name, taxGroup.id(),
                        null, selectedGroupIdList, null, pluCode, purchasePrice,
                        markup, weighted, pricePerKg, manufacturerField.getText(), countryField.getText(),
                        newBarcodes, session.fullName(),
                        unitOfMeasure, description, displayName, brand, specification, percent,
                        weight, shelfLifeDays, decompositionCoefficient, weightUnitCombo.getValue(),
                        batchNumber, expiryDate, storageTemperatureRegime, scaleBarcodeFormat,
                        allergenPicker.getCodes(), compositionArea.getText().trim());
                // Creates the article with everything typed, including barcodes and the operator's
                // name.
                runAsync(() -> api.post("/api/products", request, ArticleResponse.class), response -> {
                    // Set first, so the follow-up steps and any later save address the new
                    // article.
                    currentArticleId = response.id();
                    // Packaging bundle, then recipe and stock settings, each started only after
                    // the previous one succeeds; the confirmation, form reload and list refresh
                    // come last.
                    syncPackagingBundle(response.id(),
                            () -> syncStockSettings(response.id(), () -> {
                                javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                                        javafx.scene.control.Alert.AlertType.INFORMATION);
                                if (getScene() != null) {
                                    alert.initOwner(getScene().getWindow());
                                }
                                alert.setTitle("Артикулът е създаден");
                                alert.setHeaderText(null);
                                alert.setContentText("Артикул \"" + response.name() + "\" е създаден успешно.");
                                alert.showAndWait();
                                // Reloads the form from the create answer, which switches it into
                                // edit mode.
                                loadArticleInto(response);
                                refreshArticleList();
                            }));
                });
            });
        } else {
            // Updates through ArticleSaveVersion.put with the copy captured when the article was
            // loaded.
            runAsync(() -> ArticleSaveVersion.put(api, currentArticleId, update, loaded),
                    response -> {
                // Stored before the follow-up steps, so a later save sends the newer copy.
                savedArticle = response;
                syncPackagingBundle(currentArticleId,
                        () -> syncStockSettings(currentArticleId, () -> {
                            showStatus("Промените са запазени успешно.", false);
                            loadArticleInto(response);
                            refreshArticleList();
                            // The external hook runs only after an update, never after a create.
                            if (onSaved != null) {
                                onSaved.run();
                            }
                            // Removes the article from the global edit queue if it was opened from
                            // there.
                            leaveGlobalQueueAfterSave(response.id());
                        }));
                    },
                    error -> ArticleSaveVersion.refused(error,
                            () -> loadArticle(currentArticleId),
                            this::showStatus));
        }
    }

    /**
     * Checks whether the first entered barcode belongs to an inactive article. Invokes the
     * callback with that {@link ArticleResponse} when one exists, with {@code null} otherwise
     * (also when the lookup fails). This way a save restores the deleted article instead of
     * creating a duplicate with the same barcode.
     */
    private void findDeletedArticleMatch(java.util.List<String> codes, java.util.function.Consumer<ArticleResponse> callback) {
        // Without barcodes there is nothing to match, so creation goes on.
        if (codes.isEmpty()) {
            callback.accept(null);
            return;
        }
        // Looks up the first code only; an active owner and a failed lookup both give null, and
        // the normal create goes on.
        runAsync(() -> api.get("/api/products/by-barcode/" + encode(codes.get(0)), ArticleResponse.class),
                match -> callback.accept(match.active() ? null : match),
                error -> callback.accept(null));
    }

    /**
     * Restores an inactive article (reactivate + update carrying the user's freshly typed
     * fields) and then continues with the remaining barcodes, the packaging bundle and the
     * stock settings.
     */
    private void resurrectExistingArticle(ArticleResponse existing, java.util.List<String> typedBarcodes,
                                          ArticleUpdateRequest update) {
        // The reactivation records the operator and the reason.
        final bg.market.desktop.dto.ArticleStatusChangeRequest reactivateRequest = new bg.market.desktop.dto.ArticleStatusChangeRequest(
                session.fullName(), "Възстановен при създаване с вече използван баркод");
        runAsync(() -> api.post("/api/products/" + existing.id() + "/reactivate", reactivateRequest, ArticleResponse.class),
                reactivated -> {
                    // Set once the article is reactivated, so later steps and saves address it.
                    currentArticleId = reactivated.id();
                    // Sends the freshly typed fields. Purchase price and markup are not part of
                    // the update, so the restored article keeps its old price, as the final dialog
                    // tells.
                    runAsync(() -> api.put("/api/products/" + reactivated.id(), update, ArticleResponse.class),
                            updated -> addExtraBarcodesThenFinishResurrect(updated, typedBarcodes));
                });
    }

    /**
     * Adds the resurrected article's remaining typed barcodes ({@code typedBarcodes.get(0)} was
     * already the lookup key the deleted article matched on), one {@code POST .../barcodes} at a
     * time, then hands off to the standard packaging-bundle + stock-settings sync.
     */
    private void addExtraBarcodesThenFinishResurrect(ArticleResponse updated, java.util.List<String> typedBarcodes) {
        // All typed codes but the first, e.g. [A, B, C] gives [B, C]; the first already belongs to
        // the restored article.
        final java.util.List<String> extra = typedBarcodes.size() > 1
                ? typedBarcodes.subList(1, typedBarcodes.size())
                : java.util.List.of();
        // Extra barcodes first, then packaging bundle, recipe and stock settings.
        addExtraBarcodesSequentially(updated.id(), extra, 0, () ->
                syncPackagingBundle(updated.id(), () -> syncStockSettings(updated.id(), () -> {
                    javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                            javafx.scene.control.Alert.AlertType.INFORMATION);
                    if (getScene() != null) {
                        alert.initOwner(getScene().getWindow());
                    }
                    alert.setTitle("Артикулът е възстановен");
                    alert.setHeaderText(null);
                    // The dialog quotes the kept purchase price and markup.
                    alert.setContentText("Артикул \"" + updated.name() + "\" вече съществуваше (изтрит) с този баркод и "
                            + "беше възстановен вместо да се създаде дубликат.\n\n"
                            + "Цената НЕ е променена - остава доставна "
                            + updated.purchasePrice() + " €, надценка "
                            + updated.markupPercent() + "%. Смени я през \"Промени цена\", ако е нужно.");
                    alert.showAndWait();
                    // Reloads the form from the restored article.
                    loadArticleInto(updated);
                    refreshArticleList();
                })));
    }

    /** Recursively adds {@code codes.get(index)} then moves to {@code index + 1}; failures are skipped silently. */
    private void addExtraBarcodesSequentially(UUID articleId, java.util.List<String> codes, int index, Runnable onDone) {
        // All codes done: the remaining steps run.
        if (index >= codes.size()) {
            onDone.run();
            return;
        }
        // One POST per code; success and failure both move to the next index.
        runAsync(() -> api.post("/api/products/" + articleId + "/barcodes",
                        new AddBarcodeBody(codes.get(index)), ArticleResponse.class),
                response -> addExtraBarcodesSequentially(articleId, codes, index + 1, onDone),
                error -> addExtraBarcodesSequentially(articleId, codes, index + 1, onDone));
    }

    /** Пази продуктовата рецепта, после въведените минимален/максимален остатък. */
    private void syncStockSettings(UUID articleId, Runnable onSynced) {
        // Recipe first; the stock settings run only after the recipe was accepted, so a recipe
        // error stops the chain before the final callback.
        syncRecipe(articleId, () -> {
            // Blank or non-numeric entries become null.
            final java.math.BigDecimal minQuantity = parseOrNull(minQuantityField.getText());
            final java.math.BigDecimal maxQuantity = parseOrNull(maxQuantityField.getText());
            // Записва само ако минимумът/максимумът се различават от последно показаните.
            if (!AutoMinimumNote.touched(shownMinQuantity, shownMaxQuantity, minQuantity, maxQuantity)) {
                // Unchanged values skip the request and go straight to the final callback.
                onSynced.run();
                return;
            }
            final bg.market.desktop.dto.UpdateArticleStockSettingsRequest request =
                    new bg.market.desktop.dto.UpdateArticleStockSettingsRequest(minQuantity, maxQuantity);
            // Sends both values even when only one changed.
            runAsync(() -> api.put("/api/inventory/articles/" + articleId + "/stock-settings", request,
                    bg.market.desktop.dto.ArticleStockSettingsResponse.class), settings -> {
                // The server's answer becomes the new baseline for the next comparison.
                shownMinQuantity = settings.shownMin();
                shownMaxQuantity = settings.shownMax();
                // Updates the auto-minimum badge from the answer.
                AutoMinimumNote.show(minQuantityAutoBadge, settings);
                onSynced.run();
            });
        });
    }

    /** Добавя празен (или зареден от запис) ред към продуктовата рецепта. */
    private void addRecipeRow(java.util.UUID ingredientId, String ingredientName, java.math.BigDecimal quantity) {
        // A loaded quantity is shown in plain notation, without an exponent.
        TextField quantityField = new TextField(quantity == null ? "" : quantity.toPlainString());
        quantityField.setPromptText("кол.");
        quantityField.setPrefWidth(90);
        javafx.scene.control.Button pickButton = new javafx.scene.control.Button(
                ingredientName == null ? "избери съставка..." : ingredientName);
        pickButton.setMaxWidth(Double.MAX_VALUE);
        javafx.scene.layout.HBox.setHgrow(pickButton, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.control.Label costLabel = new javafx.scene.control.Label();
        // The cost label never shrinks below its text.
        costLabel.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        costLabel.setPrefWidth(110);
        costLabel.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        javafx.scene.control.Button removeButton = new javafx.scene.control.Button("✕");
        javafx.scene.layout.HBox node = new javafx.scene.layout.HBox(6, quantityField, pickButton, costLabel, removeButton);
        node.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        RecipeRow row = new RecipeRow(node, quantityField, pickButton, costLabel);
        // Any quantity change recomputes every row's cost and the total.
        quantityField.textProperty().addListener((obs, was, now) -> refreshRecipeCosts());
        // Ingredient id and name come from a loaded recipe line, or stay null for an empty row.
        row.ingredientId = ingredientId;
        row.ingredientName = ingredientName;
        // Loads the catalogue once if needed, then opens the picker for this row.
        pickButton.setOnAction(e -> loadRecipeCatalogue(() -> pickIngredient(row)));
        removeButton.setOnAction(e -> {
            // Removes the row from both the model list and the layout, then recomputes the total.
            recipeRows.remove(row);
            recipeRowsBox.getChildren().remove(node);
            refreshRecipeCosts();
        });
        // Added to the model list and the layout together, so their order matches.
        recipeRows.add(row);
        recipeRowsBox.getChildren().add(node);
        refreshRecipeCosts();
    }

    /**
     * Преизчислява себестойността на всеки ред (количество × доставна цена на
     * съставката) и общата под рецептата. Работи само с {@code recipeCatalogue}
     * и полетата на редовете, без обръщение към backend-а.
     */
    private void refreshRecipeCosts() {
        // Purchase prices by article id from the catalogue; articles without a price are absent
        // from the map.
        java.util.Map<java.util.UUID, java.math.BigDecimal> prices = new java.util.HashMap<>();
        for (ArticleResponse a : recipeCatalogue) {
            if (a.purchasePrice() != null) {
                prices.put(a.id(), a.purchasePrice());
            }
        }
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        boolean unknown = false;
        for (RecipeRow row : recipeRows) {
            java.math.BigDecimal quantity = parseDecimalOrNull(row.quantityField.getText());
            java.math.BigDecimal price = row.ingredientId == null ? null : prices.get(row.ingredientId);
            // Rows without a quantity or an ingredient show no cost and are not counted.
            if (quantity == null || row.ingredientId == null) {
                row.costLabel.setText("");
                continue;
            }
            // An ingredient without a known price is marked and left out of the total.
            if (price == null) {
                row.costLabel.setText("цена ?");
                row.costLabel.setTooltip(new javafx.scene.control.Tooltip("Доставната цена на съставката още не е известна."));
                unknown = true;
                continue;
            }
            // e.g. 0,5 × 1,20 = 0,60; each row is rounded to two decimals before summing.
            java.math.BigDecimal cost = quantity.multiply(price).setScale(2, java.math.RoundingMode.HALF_UP);
            row.costLabel.setText(cost.toPlainString() + " €");
            row.costLabel.setTooltip(new javafx.scene.control.Tooltip(
                    quantity.stripTrailingZeros().toPlainString() + " x "
                            + price.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + " € доставна"));
            total = total.add(cost);
        }
        // No rows, no total. With unknown prices the total notes that those ingredients are left
        // out.
        recipeTotalLabel.setText(recipeRows.isEmpty() ? ""
                : "Доставна цена на единица: "
                        + total.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + " €"
                        + (unknown ? " (без съставките с неизвестна цена)" : ""));
    }

    /** Зарежда каталога от артикули за подбор на съставки (веднъж). */
    private void loadRecipeCatalogue(Runnable onReady) {
        // Once filled the catalogue is reused; an empty answer leaves it empty, so the next call
        // fetches again.
        if (!recipeCatalogue.isEmpty()) {
            if (onReady != null) {
                onReady.run();
            }
            return;
        }
        // Asks the name-or-barcode search with an empty query for the articles offered as
        // ingredients.
        runAsync(() -> (java.util.List<ArticleResponse>) api.get("/api/products/search-by-name-or-barcode?q=",
                        api.objectMapper().getTypeFactory().constructCollectionType(java.util.List.class, ArticleResponse.class)),
                articles -> {
            // Stored before the callback, which reads it.
            recipeCatalogue = articles;
            if (onReady != null) {
                onReady.run();
            }
        }, error -> showStatus("Артикулите за съставки не се заредиха: " + error, true));
    }
    /**
     * Static, so it is set before the instance field that uses it, despite being declared further
     * down.
     */
    private static final Duration DISPLAY_NAME_DEBOUNCE = Duration.millis(350);

    private void pickIngredient(RecipeRow row) {
        TextField search = new TextField();
        search.setPromptText("търсене: име / баркод / PLU");
        ListView<ArticleResponse> list = new ListView<>();
        // Room for about a dozen rows.
        list.setPrefHeight(300);
        list.setPlaceholder(new Label("Няма съвпадение."));
        list.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(ArticleResponse item, boolean empty) {
                super.updateItem(item, empty);
                // Composite articles are marked; the filter below already leaves them out.
                setText(empty || item == null ? null
                        : item.name() + (item.composite() ? "   (съставен - не може да е съставка)" : ""));
            }
        });
        Runnable refilter = () -> {
            // The query is trimmed and lower-cased.
            String q = search.getText() == null ? "" : search.getText().trim().toLowerCase();
            // Only active, non-composite articles other than the one being edited are offered; the
            // query matches the name, any barcode or the PLU as a substring, and at most 300
            // matches are listed.
            list.getItems().setAll(recipeCatalogue.stream()
                    .filter(a -> a.active() && !a.composite() && !a.id().equals(currentArticleId))
                    .filter(a -> q.isEmpty()
                            || a.name().toLowerCase().contains(q)
                            || (a.barcodes() != null && a.barcodes().stream()
                                    .anyMatch(b -> b != null && b.contains(q)))
                            || (a.pluCode() != null && String.valueOf(a.pluCode()).contains(q)))
                    .limit(300)
                    .collect(Collectors.toList()));
        };
        // Refilters on every keystroke, locally, without requests.
        search.textProperty().addListener((obs, was, now) -> refilter.run());
        refilter.run();

        Dialog<ButtonType> dialog = new Dialog<>();
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.setTitle("Избор на съставка");
        dialog.setHeaderText("Съставен артикул не може да е съставка, и артикулът не може да съдържа себе си.");
        // Search box above the list.
        dialog.getDialogPane().setContent(new VBox(8, new Node[]{search, list}));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefWidth(520);
        // Anything but OK leaves the row unchanged.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        ArticleResponse chosen = list.getSelectionModel().getSelectedItem();
        // OK with nothing selected also changes nothing.
        if (chosen == null) {
            return;
        }
        // The row takes the chosen ingredient; costs are recomputed at once.
        row.ingredientId = chosen.id();
        row.ingredientName = chosen.name();
        row.pickButton.setText(chosen.name());
        refreshRecipeCosts();
    }

    /**
     * Rebuilds the recipe rows from the server. The composite box is cleared first and only ticked
     * again when at least one line comes back, so an article with an empty recipe shows as
     * non-composite. A load error is reported and marked, so a save leaves the stored recipe alone.
     */
    private void loadRecipe(UUID articleId) {
        // Reset for the new article before the request.
        recipeLoadFailed = false;
        // Cleared synchronously, so rows of the previous article never mix with the new ones.
        recipeRows.clear();
        recipeRowsBox.getChildren().clear();
        // Unticking also re-enables or keeps the purchase price according to currentArticleId,
        // which loadArticleInto has set.
        compositeCheck.setSelected(false);
        runAsync(() -> (List<RecipeLineResponse>) api.get("/api/products/" + articleId + "/recipe",
                api.objectMapper().getTypeFactory().constructCollectionType(List.class, RecipeLineResponse.class)),
                lines -> {
                    // An empty recipe leaves the box unticked.
                    if (lines.isEmpty()) {
                        return;
                    }
                    for (RecipeLineResponse line : lines) {
                        // One row per stored line, with the stored ingredient name and quantity.
                        addRecipeRow(line.ingredientArticleId(), line.ingredientName(), line.quantity());
                    }
                    // Loads the catalogue if needed and then computes costs.
                    loadRecipeCatalogue(this::refreshRecipeCosts);
                    // Ticked after the rows exist, so the checkbox listener finds rows and does
                    // not append an empty one.
                    compositeCheck.setSelected(true);
                }, error -> {
                    // Marked so syncRecipe does not clear the stored recipe just because none was
                    // shown.
                    recipeLoadFailed = true;
                    showStatus("Рецептата не се зареди: " + error, true);
                });
    }

    /**
     * Sends the recipe for articleId and runs onSynced only after the server accepts it. When the
     * composite box is unticked, an empty list is sent, which clears the stored recipe, unless the
     * recipe could not be loaded; then nothing is sent.
     */
    private void syncRecipe(UUID articleId, Runnable onSynced) {
        // Unticked after a failed load: nothing is sent, so the stored recipe is kept.
        if (!compositeCheck.isSelected() && recipeLoadFailed) {
            onSynced.run();
            return;
        }
        List<RecipeLineRequest> lines = new ArrayList<>();
        // Ticked: only rows with an ingredient and a positive quantity are sent.
        if (compositeCheck.isSelected()) {
            for (RecipeRow row : recipeRows) {
                // Comma accepted; blank or non-numeric quantities are left out.
                BigDecimal quantity = parseOrNull(row.quantityField.getText());
                if (row.ingredientId != null && quantity != null && quantity.signum() > 0) {
                    lines.add(new RecipeLineRequest(row.ingredientId, quantity));
                }
            }
            // A ticked composite with no valid row stops the save chain here: onSynced does not
            // run.
            if (lines.isEmpty()) {
                showStatus("Отметнат е съставен артикул, но няма попълнена нито една съставка.", true);
                return;
            }
        }
        // An unticked box sends an empty list, which clears the stored recipe.
        runAsync(() -> api.put("/api/products/" + articleId + "/recipe",
                new SaveRecipeRequest(lines), Void.class),
                saved -> onSynced.run(),
                error -> showStatus("Рецептата не беше записана: " + error, true));
    }

    private void openChangePriceDialog() {
        // Only a saved article can have its price changed here.
        if (currentArticleId == null) {
            showStatus("Запази артикула, преди да променяш цената.", true);
            return;
        }
        Dialog<Void> dialog = new Dialog<>();
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.setTitle("Промяна на цена");
        TextField valueField = new TextField();
        valueField.setPromptText("Нова продажна цена");
        TextField reasonField = new TextField();
        reasonField.setPromptText("Причина (по избор)");
        // A new sale price and an optional reason.
        VBox content = new VBox(8, new Label("Ръчна продажна цена:"), valueField, reasonField);
        content.setPadding(new Insets(12));
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Focus goes to the value field on a later pulse, after the dialog has been shown.
        Platform.runLater(valueField::requestFocus);
        // The request starts from the result converter when OK is pressed; an unparsable value
        // closes the dialog with no change and no message.
        dialog.setResultConverter(bt -> {
            if (bt == ButtonType.OK) {
                BigDecimal value = parseOrNull(valueField.getText());
                if (value != null) {
                    // Sends only the sale price (markup null) with the operator and the reason.
                    ArticlePriceUpdateRequest request = new ArticlePriceUpdateRequest(
                            null, value, session.fullName(), reasonField.getText());
                    runAsync(() -> api.patch("/api/products/" + currentArticleId + "/price",
                            request, ArticleResponse.class), response -> {
                        showStatus("Цената е променена успешно.", false);
                        // Reloads the form and the first page of price history from the answer.
                        loadArticleInto(response);
                        loadPriceHistory(0, true);
                    });
                }
            }
            return null;
        });
        dialog.showAndWait();
    }

    private void printLabel() {
        // Printing needs a saved article.
        if (currentArticleId == null) {
            showStatus("Запази артикула, преди да разпечаташ етикет.", true);
            return;
        }
        // Fetches the article fresh, so the label uses stored data, not unsaved edits.
        runAsync(() -> api.get("/api/products/" + currentArticleId, ArticleResponse.class), article -> {
            try {
                // LabelsToPrint.printedLater runs only when the print was confirmed; its problem
                // callback is wrapped in runLater before touching the banner.
                if (labelPrinter.printConfirmed(LabelData.of(article), getScene().getWindow())) {
                    LabelsToPrint.printedLater(api, List.of(article),
                            problem -> Platform.runLater(() -> showStatus(problem, true)));
                }
            } catch (Exception e) {
                // Exceptions from printing are reported on the banner.
                showStatus("Грешка при печат: " + e.getMessage(), true);
            }
        });
    }

    private void updateSuggestedDisplayName() {
        // Once the operator has edited the display name, nothing is suggested.
        if (displayNameEditedByUser) {
            return;
        }
        List<String> words = new ArrayList<>();
        List<Boolean> abbreviatable = new ArrayList<>();
        // Words in order with a flag per word saying whether it may be abbreviated.
        suggestedWords(words, abbreviatable);
        String full = String.join(" ", words).trim();
        // Sets the local abbreviated suggestion at once, without marking it as an operator edit.
        setDisplayNameFieldWithoutMarkingUserEdit(abbreviateToFit(words, abbreviatable));
        // With no words there is nothing to ask the server about.
        if (full.isBlank()) {
            return;
        }
        // Ask the server for its shortened form once typing has paused.
        displayNameDebounce.stop();
        // After the pause, asks the server for its shortened form of the full, unabbreviated text.
        displayNameDebounce.setOnFinished(e -> runAsync(
                () -> api.get("/api/name-abbreviations/apply?name=" + encode(full),
                        NameDtos.ShortenedName.class),
                shortened -> {
                    // Dropped if the operator edited the name meanwhile or the answer is empty.
                    if (displayNameEditedByUser || shortened == null || shortened.shortened() == null
                            || shortened.shortened().isBlank()) {
                        return;
                    }
                    // The server's form is upper-cased like the rest of the name fields.
                    setDisplayNameFieldWithoutMarkingUserEdit(shortened.shortened().toUpperCase(Locale.ROOT));
                },
                error -> { }));
        // Every change restarts the 350 ms pause.
        displayNameDebounce.playFromStart();
    }

    private void suggestedWords(List<String> words, List<Boolean> abbreviatable) {
        // Order: name (the only part that may be abbreviated), brand, percent, specification,
        // weight. e.g. name КИСЕЛО МЛЯКО, percent 3.6 and 400 GRAM give КИСЕЛО, МЛЯКО, 3,6, %,
        // 400, гр.
        appendWords(words, abbreviatable, nameField.getText(), true);
        appendWords(words, abbreviatable, brandField.getText(), false);
        appendWords(words, abbreviatable, percentWithSignText(), false);
        appendWords(words, abbreviatable, specificationArea.getText(), false);
        appendWords(words, abbreviatable, weightWithUnitText(), false);
    }

    private String localDisplayNameSuggestion() {
        List<String> words = new ArrayList<>();
        List<Boolean> abbreviatable = new ArrayList<>();
        suggestedWords(words, abbreviatable);
        // The local suggestion without a server call; save uses it for an empty display name.
        return abbreviateToFit(words, abbreviatable);
    }

    private String percentWithSignText() {
        String percent = percentField.getText();
        // e.g. "3.6" gives "3,6 %", which then splits into two words.
        return percent == null || percent.isBlank() ? "" : percent.trim().replace('.', ',') + " %";
    }

    private String weightWithUnitText() {
        String weight = weightField.getText();
        boolean hasWeight = weight != null && !weight.isBlank();
        String unit = weightUnitCombo.getValue();
        if (!hasWeight) {
            // With a unit but no weight, only the unit label is used; with neither, nothing.
            return unit == null ? "" : unitOfMeasureConverter().toString(unit);
        }
        // e.g. 400 with GRAM gives "400 гр.".
        return unit == null
                ? weight.trim()
                : weight.trim() + " " + unitOfMeasureConverter().toString(unit);
    }

    private static void appendWords(List<String> words, List<Boolean> abbreviatable,
                                    String fieldText, boolean fieldIsAbbreviatable) {
        // Blank parts add no words.
        if (fieldText == null || fieldText.isBlank()) {
            return;
        }
        // Splits on runs of whitespace; every word gets the part's flag.
        for (String word : fieldText.trim().split("\\s+")) {
            words.add(word);
            abbreviatable.add(fieldIsAbbreviatable);
        }
    }

    private String abbreviateToFit(List<String> wordList, List<Boolean> abbreviatableList) {
        // The abbreviation is left to DisplayNames.
        return DisplayNames.abbreviateToFit(wordList, abbreviatableList);
    }

    private void setDisplayNameFieldWithoutMarkingUserEdit(String text) {
        // Raised for the write, so the listener does not mark it as an operator edit.
        suppressDisplayNameListener = true;
        displayNameField.setText(text);
        suppressDisplayNameListener = false;
    }


    @Override
    protected void dropSimulated() {
        // Reloads the open article from the server, or clears the form when no article is open.
        if (currentArticleId != null) {
            loadArticle(currentArticleId);
        } else {
            clearForm();
        }
    }

    private void clearForm() {
        // Resets every field to the new-article state.
        formTitle.setText("Създаване на нов артикул");
        // Without an id the form is in create mode: save posts instead of puts and the sale price
        // is editable.
        currentArticleId = null;
        savedArticle = null;
        // Hides the spellings menu.
        loadSpellings(null);
        photoBox.clear();
        barcodes.clear();
        // Clears the barcode editor, since the list is empty.
        showLastBarcodeInEditor();
        nameField.clear();
        taxGroupCombo.getSelectionModel().clearSelection();
        pluField.clear();
        purchasePriceField.clear();
        // The purchase price is editable again for a new article.
        purchasePriceField.setDisable(false);
        markupField.clear();
        markupField.setDisable(false);
        markupGroupHint.setVisible(false);
        markupGroupHint.setManaged(false);
        salePriceValue.clear();
        // The sale price becomes editable again and loses the hand cursor and tooltip of a loaded
        // article.
        salePriceValue.setEditable(true);
        salePriceValue.setCursor(null);
        salePriceValue.setTooltip(null);
        marginValue.clear();
        weightedCheck.setSelected(false);
        pricePerKgField.clear();
        manufacturerField.clear();
        countryField.clear();
        unitOfMeasureCombo.setValue("PIECE");
        descriptionArea.clear();
        // Reset before the field is cleared, so the auto-suggestion works again.
        displayNameEditedByUser = false;
        setDisplayNameFieldWithoutMarkingUserEdit("");
        brandField.clear();
        specificationArea.clear();
        percentField.clear();
        weightField.clear();
        weightUnitCombo.setValue(null);
        shelfLifeDaysField.clear();
        decompositionCoefficientField.clear();
        batchNumberField.clear();
        expiryDatePicker.setValue(null);
        storageTemperatureCombo.setValue(null);
        expiryKindBox.clear();
        allergenPicker.setCodes(null);
        // Cleared while the area is not focused, so no allergens are ticked from it.
        compositionArea.clear();
        scaleBarcodeFormat = null;
        scaleFormatMenu.setText("Теглови формат ▾");
        minQuantityField.clear();
        maxQuantityField.clear();
        shownMinQuantity = null;
        shownMaxQuantity = null;
        // A null setting resets the auto-minimum badge.
        AutoMinimumNote.show(minQuantityAutoBadge, null);
        currentQuantityField.clear();
        currentPackagingBundleId = null;
        packagingDisplayNameEditedByUser = false;
        // The packaging name is cleared without counting as an operator edit.
        suppressPackagingDisplayNameListener = true;
        packagingDisplayNameField.clear();
        suppressPackagingDisplayNameListener = false;
        packagingBarcodeField.clear();
        // The pack type goes back to PACK.
        packagingTypeCombo.setValue("PACK");
        packagingQuantityField.clear();
        packagingCheck.setSelected(false);
        recipeRows.clear();
        recipeRowsBox.getChildren().clear();
        // A new article has no failed recipe load.
        recipeLoadFailed = false;
        // Unticking keeps the purchase price enabled, since the id is already null.
        compositeCheck.setSelected(false);
        activeCheck.setSelected(true);
        groupFields.clear();
        // Selects the 20% tax group if the tax groups are loaded.
        selectDefaultTaxGroup();
        priceHistoryTable.getItems().clear();
        deliveryHistoryTable.getItems().clear();
        // Clearing the list selection lets the same row be clicked again to reopen it.
        searchResults.getSelectionModel().clearSelection();
    }

    public void openArticle(UUID id) {
        // Other tabs open an article through this.
        loadArticle(id);
        showForm();
    }

    public void setOnSaved(Runnable onSaved) {
        // A single hook; setting it again replaces the previous one.
        this.onSaved = onSaved;
    }

    private void loadArticle(UUID id) {
        // Clears the banner before the request.
        banner().clear();
        // The form is filled when the answer arrives; errors go to the banner.
        runAsync(() -> api.get("/api/products/" + id, ArticleResponse.class), this::loadArticleInto);
    }

    private void loadArticleInto(ArticleResponse a) {
        // Both auto-suggestions are off while fields are filled, so the name listeners do not
        // overwrite the stored display and packaging names.
        displayNameEditedByUser = true;
        packagingDisplayNameEditedByUser = true;
        savedArticle = a;
        formTitle.setText("Редакция на артикул: " + a.name());

        // Set early, so the loads started below address this article.
        currentArticleId = a.id();
        // Spellings, stack and photo are loaded concurrently.
        loadSpellings(a.id());
        loadStack(a.id());
        photoBox.load(a.id(), a.hasImage());

        // The server's barcodes replace the list; the editor shows the last one.
        barcodes.setAll(a.barcodes());
        showLastBarcodeInEditor();

        // The name field shows the product value.
        nameField.setText(a.product());
        // The tax group is matched by name; with no match the current selection stays.
        taxGroupCombo.getItems().stream()
                .filter(tg -> tg.name().equals(a.taxGroupName()))
                .findFirst()
                .ifPresent(taxGroupCombo.getSelectionModel()::select);
        pluField.setText(a.pluCode() == null ? "" : String.valueOf(a.pluCode()));
        // Recalculation is off while stored prices are written, so the stored margin and markup
        // are shown as stored.
        suppressPriceRecalc = true;
        purchasePriceField.setText(a.purchasePrice() == null ? "" : a.purchasePrice().toPlainString());
        markupField.setText(a.markupPercent() == null ? "" : a.markupPercent().toPlainString());
        // salePrice is set with two decimals without a null check.
        salePriceValue.setText(a.salePrice().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        // The sale price is read-only for a loaded article; the hand cursor and tooltip point to
        // the price dialog.
        salePriceValue.setEditable(false);
        salePriceValue.setCursor(javafx.scene.Cursor.HAND);
        salePriceValue.setTooltip(new javafx.scene.control.Tooltip(
                "Натисни, за да промениш продажната цена"));
        java.math.BigDecimal m = a.marginAmount();
        // A missing margin shows a dash.
        marginValue.setText(m == null ? "-" : m.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        suppressPriceRecalc = false;

        // The purchase price is not editable for a saved article.
        purchasePriceField.setDisable(true);
        boolean inGroup = a.markupGroupName() != null;
        // Markup is locked only when the article is in an exact markup group; in a bounded group
        // it stays editable.
        markupField.setDisable(inGroup && a.markupGroupExact());
        markupGroupHint.setVisible(inGroup);
        markupGroupHint.setManaged(inGroup);
        // e.g. an exact group "X" with rule "20%" and a pending 22.50 gives "determined by the
        // group „X“ (20%) - from the next delivery: 22,5 %."
        markupGroupHint.setText(!inGroup ? ""
                : (a.markupGroupExact()
                        ? "Определя се от процентната група „"
                        : "В границите на процентната група „")
                + a.markupGroupName() + "“ (" + a.markupGroupRule() + ")"
                + (a.pendingMarkupPercent() == null ? "."
                   : " - от следващата доставка: "
                     + a.pendingMarkupPercent().stripTrailingZeros().toPlainString().replace('.', ',')
                     + " %."));
        weightedCheck.setSelected(a.weighted());
        pricePerKgField.setText(a.pricePerKg() == null ? "" : a.pricePerKg().toPlainString());
        // The price per kg is editable only for a weighted article.
        pricePerKgField.setDisable(!a.weighted());
        manufacturerField.setText(a.manufacturerName() == null ? "" : a.manufacturerName());
        countryField.setText(a.countryOfOrigin() == null ? "" : a.countryOfOrigin());
        unitOfMeasureCombo.setValue(a.unitOfMeasure() == null ? "PIECE" : a.unitOfMeasure());
        descriptionArea.setText(a.description() == null ? "" : a.description());
        brandField.setText(a.brand() == null ? "" : a.brand());

        specificationArea.setText(a.specification() == null ? "" : a.specification());
        percentField.setText(percentText(a.percent()));
        weightField.setText(a.weight() == null ? "" : a.weight().toPlainString());
        weightUnitCombo.setValue(a.weightUnit());

        String loadedDisplayName = a.displayName() == null ? "" : a.displayName();
        // Written without marking an edit; the flag is then lowered, so later changes to the name
        // parts rebuild the display name.
        setDisplayNameFieldWithoutMarkingUserEdit(loadedDisplayName);
        displayNameEditedByUser = false;
        shelfLifeDaysField.setText(a.shelfLifeDays() == null ? "" : String.valueOf(a.shelfLifeDays()));
        decompositionCoefficientField.setText(a.decompositionCoefficient() == null
                ? "" : a.decompositionCoefficient().toPlainString());
        batchNumberField.setText(a.batchNumber() == null ? "" : a.batchNumber());
        expiryDatePicker.setValue(a.expiryDate());
        storageTemperatureCombo.setValue(a.storageTemperatureRegime());
        // The expiry kind box loads for this article.
        expiryKindBox.show(a.id(), a.name());
        allergenPicker.setCodes(a.allergens());
        compositionArea.setText(a.composition() == null ? "" : a.composition());
        scaleBarcodeFormat = a.scaleBarcodeFormat();
        scaleFormatMenu.setText(scaleBarcodeFormat == null ? "Теглови формат ▾"
                : scaleBarcodeFormatLabel(scaleBarcodeFormat));
        activeCheck.setSelected(a.active());
        groupFields.show(a.groupNames());

        // Loads the first page of price history and resets the delivery history paging.
        loadPriceHistory(0, true);
        deliveryHistoryPage = 0;
        loadDeliveryHistory(0, true);

        // Packaging bundle, stock quantities and recipe load concurrently.
        loadPackagingBundle(a.id());
        loadStockQuantities(a.id());
        loadRecipe(a.id());
    }

    private void loadStockQuantities(java.util.UUID articleId) {
        // Stock settings and stock level are two independent requests.
        runAsync(() -> api.get("/api/inventory/articles/" + articleId + "/stock-settings",
                        bg.market.desktop.dto.ArticleStockSettingsResponse.class),
                settings -> {
                    // The loaded values become the baseline for syncStockSettings.
                    this.shownMinQuantity = settings.shownMin();
                    this.shownMaxQuantity = settings.shownMax();
                    minQuantityField.setText(shownMinQuantity == null ? "" : shownMinQuantity.toPlainString());
                    maxQuantityField.setText(shownMaxQuantity == null ? "" : shownMaxQuantity.toPlainString());
                    // Shows the auto-minimum badge from the settings.
                    AutoMinimumNote.show(minQuantityAutoBadge, settings);
                });
        // A null total shows an empty field.
        runAsync(() -> api.get("/api/inventory/articles/" + articleId + "/stock",
                        bg.market.desktop.dto.StockLevelResponse.class),
                stock -> currentQuantityField
                        .setText(stock.totalQuantity() == null ? "" : stock.totalQuantity().toPlainString()));
    }

    private void loadPackagingBundle(java.util.UUID articleId) {
        this.<List<ArticleBundleResponse>>runAsync(() -> api.get("/api/products/" + articleId + "/bundles",
                api.objectMapper().getTypeFactory().constructCollectionType(
                        java.util.List.class,
                        bg.market.desktop.dto.ArticleBundleResponse.class)),
                bundles -> {
                    // No bundle: the packaging box is unticked and nothing will be deleted on
                    // save.
                    if (bundles.isEmpty()) {
                        currentPackagingBundleId = null;
                        packagingCheck.setSelected(false);
                        return;
                    }
                    // Only the first bundle is edited by this form.
                    bg.market.desktop.dto.ArticleBundleResponse bundle = bundles.get(0);
                    currentPackagingBundleId = bundle.id();
                    // The stored name counts as the operator's own, so it is not replaced by a
                    // suggestion.
                    packagingDisplayNameEditedByUser = true;
                    // The name is written with the listener suppressed.
                    suppressPackagingDisplayNameListener = true;
                    packagingDisplayNameField.setText(bundle.name());
                    suppressPackagingDisplayNameListener = false;
                    packagingBarcodeField.setText(bundle.barcode());
                    packagingTypeCombo.setValue(bundle.unitOfMeasure());
                    packagingQuantityField.setText(String.valueOf(bundle.quantityPerBundle()));
                    // Ticking shows the row; the suggestion is skipped because the name is marked
                    // as edited.
                    packagingCheck.setSelected(true);
                });
    }

    private void loadTaxGroups() {
        this.<List<TaxGroupResponse>>runAsync(() -> api.get("/api/tax-groups", api.objectMapper().getTypeFactory()
                        .constructCollectionType(java.util.List.class, TaxGroupResponse.class)),
                groups -> {
                    // The group settings combo shares this items list, so it is filled as well.
                    taxGroupCombo.getItems().setAll(groups);
                    // Picks the default only when nothing is chosen yet.
                    if (taxGroupCombo.getValue() == null) {
                        selectDefaultTaxGroup();
                    }
                });
    }

    private void selectDefaultTaxGroup() {
        // Finds the group whose VAT rate equals 20 numerically, so 20.00 matches as well; with
        // none, the selection stays.
        taxGroupCombo.getItems().stream()
                .filter(tg -> tg.vatPercent() != null && tg.vatPercent().compareTo(new BigDecimal("20")) == 0)
                .findFirst()
                .ifPresent(taxGroupCombo.getSelectionModel()::select);
    }

    private void loadGroups() {
        // The first attempt is numbered 0.
        loadGroups(0);
    }

    private void loadGroups(int attempt) {
        this.<List<ArticleGroupResponse>>runAsync(() -> api.get("/api/article-groups", api.objectMapper().getTypeFactory()
                        .constructCollectionType(java.util.List.class, ArticleGroupResponse.class)),
                groups -> {
                    // Same updates as refreshGroupsList.
                    allGroups = groups;
                    groupFields.setGroups(groups);
                    populateGroupsList();
                }, err -> {
                    // retry up to 5 attempts in total, waiting a second longer each time
                    if (attempt + 1 < LOAD_GROUPS_MAX_ATTEMPTS) {
                        // Waits 1 + attempt seconds: 1, 2, 3, 4; after the fifth failure it stops
                        // silently.
                        PauseTransition p = new PauseTransition(Duration.seconds(1 + attempt));
                        p.setOnFinished(ev -> loadGroups(attempt + 1));
                        p.play();
                    }
                });
    }


    /**
     * Date format of the history tables and of the spellings menu.
     */
    private static final java.time.format.DateTimeFormatter LENIENT_DATE_DISPLAY_FORMAT =
            java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * The columns and buttons are set up once, on the first opening of the history dialog.
     */
    private boolean historyTablesInitialized = false;

    private void setupHistoryTablesOnce() {
        if (historyTablesInitialized) return;
        // Set first, so repeated dialogs reuse the configured tables.
        historyTablesInitialized = true;

        // When, old and new price, percent change, who and why.
        priceHistoryTable.getColumns().setAll(java.util.List.of(
                historyColumn("Кога", 130, h -> formatHistoryTime(h.changedAt())),
                historyNumber("Стара цена", 90, h -> formatHistoryMoney(h.oldPrice())),
                historyNumber("Нова цена", 90, h -> formatHistoryMoney(h.newPrice())),
                historyNumber("Промяна", 80, h -> historyChange(h.oldPrice(), h.newPrice())),
                historyColumn("Кой", 120, h -> h.changedBy() == null || h.changedBy().isBlank() ? "-" : h.changedBy()),
                historyColumn("Причина", 320, h -> h.reason() == null ? "" : h.reason())
        ));
        // The last column, the reason, takes the remaining width.
        priceHistoryTable.setColumnResizePolicy(javafx.scene.control.TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        priceHistoryTable.setPrefHeight(300);
        // Asks for the page after the one recorded by loadPriceHistory and appends it.
        priceHistoryLoadMore.setOnAction(e -> loadPriceHistory(priceHistoryPage + 1, false));
        priceHistoryLoadMore.setVisible(false);

        // The invoice date is shown when known, otherwise the entry time.
        deliveryHistoryTable.getColumns().setAll(java.util.List.of(
                historyColumn("Дата", 90, d -> d.invoiceDate() != null
                        ? d.invoiceDate().format(LENIENT_DATE_DISPLAY_FORMAT) : formatHistoryTime(d.addedAt())),
                historyColumn("Документ №", 112, d -> d.invoiceNumber() != null && !d.invoiceNumber().isBlank()
                        ? d.invoiceNumber() : "-"),
                historyColumn("Доставчик", 140, d -> d.supplierName() != null && !d.supplierName().isBlank()
                        ? d.supplierName() : "-"),
                historyNumber("Количество", 95, d -> d.quantity() == null ? ""
                        : d.quantity().stripTrailingZeros().toPlainString().replace('.', ',')),
                historyNumber("Цена без ДДС", 110, d -> formatHistoryCost(d.unitPriceExclVat())),
                historyNumber("Цена с ДДС", 100, d -> formatHistoryMoney(d.unitPriceInclVat())),
                historyColumn("Партида", 90, d -> d.batchNumber() != null && !d.batchNumber().isBlank()
                        ? d.batchNumber() : "-"),
                historyColumn("Годен до", 90, d -> d.expiryDate() == null ? "-"
                        : d.expiryDate().format(LENIENT_DATE_DISPLAY_FORMAT)),
                historyColumn("Въведена", 130, d -> formatHistoryTime(d.addedAt()))
        ));
        deliveryHistoryTable.setColumnResizePolicy(javafx.scene.control.TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        deliveryHistoryTable.setPrefHeight(300);
        // Pre-increments the page counter before loading, then appends.
        deliveryHistoryLoadMore.setOnAction(e -> loadDeliveryHistory(++deliveryHistoryPage, false));
        deliveryHistoryLoadMore.setVisible(false);
    }

    /**
     * History times are shown in this fixed zone, whatever the machine's zone is.
     */
    private static final java.time.ZoneId HISTORY_ZONE = java.time.ZoneId.of("Europe/Sofia");
    /**
     * e.g. an instant is shown as day.month.year hours:minutes in that zone.
     */
    private static final java.time.format.DateTimeFormatter HISTORY_TIME =
            java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(HISTORY_ZONE);

    private static <S> javafx.scene.control.TableColumn<S, String> historyColumn(
            String title, double width, java.util.function.Function<S, String> text) {
        javafx.scene.control.TableColumn<S, String> col = new javafx.scene.control.TableColumn<>(title);
        // A null row item gives an empty cell.
        col.setCellValueFactory(cell -> new javafx.beans.property.SimpleStringProperty(
                cell.getValue() == null ? "" : text.apply(cell.getValue())));
        col.setPrefWidth(width);
        return col;
    }

    private static <S> javafx.scene.control.TableColumn<S, String> historyNumber(
            String title, double width, java.util.function.Function<S, String> text) {
        javafx.scene.control.TableColumn<S, String> col = historyColumn(title, width, text);
        // Right-aligns numeric columns.
        col.setStyle("-fx-alignment: CENTER-RIGHT;");
        return col;
    }

    static String formatHistoryTime(java.time.Instant at) {
        // A null instant gives an empty string.
        return at == null ? "" : HISTORY_TIME.format(at);
    }

    static String currentPriceLine(java.math.BigDecimal sale, java.math.BigDecimal purchase, java.math.BigDecimal markup) {
        // e.g. sale 2.44, purchase 2, markup 22.00 gives "Сега: продажна 2,44 € · доставна 2,00 €
        // · надценка 22 %"; missing parts are left out.
        StringBuilder sb = new StringBuilder("Сега: продажна ")
                .append(sale == null ? "-" : formatHistoryMoney(sale));
        if (purchase != null) sb.append(" · доставна ").append(formatHistoryCost(purchase));
        if (markup != null) sb.append(" · надценка ")
                .append(markup.stripTrailingZeros().toPlainString().replace('.', ',')).append(" %");
        return sb.toString();
    }

    static String formatHistoryMoney(java.math.BigDecimal amount) {
        // e.g. 2.5 gives "2,50 €"; null gives an empty string.
        return amount == null ? ""
                : amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " €";
    }

    static String formatHistoryCost(java.math.BigDecimal amount) {
        if (amount == null) return "";
        // Between two and four decimals: 1.5 gives "1,50 €", 1.234 stays "1,234 €", 1.23456 gives
        // "1,2346 €".
        java.math.BigDecimal p = amount.stripTrailingZeros();
        if (p.scale() < 2) p = p.setScale(2, java.math.RoundingMode.HALF_UP);
        else if (p.scale() > 4) p = p.setScale(4, java.math.RoundingMode.HALF_UP);
        return p.toPlainString().replace('.', ',') + " €";
    }

    static String historyChange(java.math.BigDecimal oldPrice, java.math.BigDecimal newPrice) {
        // Missing prices or an old price of zero give an empty cell instead of a division by zero.
        if (oldPrice == null || newPrice == null || oldPrice.signum() == 0) return "";
        // Percent change to one decimal: old 2.00 and new 2.50 give 25.0, shown as "+25 %"; 2.00
        // to 1.90 gives "-5 %".
        java.math.BigDecimal pct = newPrice.subtract(oldPrice)
                .multiply(java.math.BigDecimal.valueOf(100))
                .divide(oldPrice, 1, java.math.RoundingMode.HALF_UP);
        String s = pct.stripTrailingZeros().toPlainString().replace('.', ',');
        // A positive change gets a plus sign; zero is shown as "0 %".
        return (pct.signum() > 0 ? "+" : "") + (pct.signum() == 0 ? "0" : s) + " %";
    }

    private void deleteCurrentArticle() {
        // Nothing loaded, nothing to delete.
        if (currentArticleId == null) {
            showStatus("Няма зареден артикул за изтриване.", true);
            return;
        }
        UUID articleId = currentArticleId;
        // The name in the messages comes from the form field.
        String articleName = nameField.getText().trim();
        // Check the total stock first - the rule is that an article can only be
        // deleted when the total quantity is exactly zero.
        runAsync(() -> api.get("/api/inventory/articles/" + articleId + "/stock", StockLevelResponse.class),
                stock -> {
                    // A missing total counts as zero.
                    java.math.BigDecimal total = stock.totalQuantity() == null ? java.math.BigDecimal.ZERO : stock.totalQuantity();
                    // Any non-zero total, negative included, refuses the delete.
                    if (total.compareTo(java.math.BigDecimal.ZERO) != 0) {
                        showStatus("Артикул „" + articleName + "“ не може да се изтрие - наличното количество е "
                                + total.stripTrailingZeros().toPlainString()
                                + ", а трябва да е 0.", true);
                        return;
                    }
                    // The confirmation runs only after the stock check passed.
                    confirmAndDeleteArticle(articleId, articleName);
                });
    }

    /**
     * Second step of {@link #deleteCurrentArticle()} once the zero-stock check has
     * passed: confirm with the user, then soft-delete on the backend and refresh the
     * search panel.
     */
    private void confirmAndDeleteArticle(UUID articleId, String articleName) {
        // The question explains that the article is deactivated and its history kept.
        if (!confirmChange("Ще изтриеш артикул \"" + articleName + "\".\n\n"
                + "Артикулът се деактивира - спира да се вижда в търсене и на касата, но остава в базата "
                + "заедно с историята си (продажби, цени), защото стари документи сочат към него. "
                + "Продължаваш ли?")) {
            return;
        }
        // The status change records the operator and a reason.
        ArticleStatusChangeRequest request = new ArticleStatusChangeRequest(session.fullName(),
                "Изтрит от екрана за редакция на артикул");

        // DELETE with a body; the answer is the deactivated article.
        runAsync(() -> api.delete("/api/products/" + articleId, request, ArticleResponse.class), response -> {
            clearForm();
            // The deleted article has no detail panel to refresh - go back to the
            // "select an article" empty state before the result list repopulates.
            listAndDetail.showEmpty();
            // Reloads the list with the current term.
            runSearch(lastSearchTerm, 0, true);
            showStatus("Артикул „" + response.name() + "“ е изтрит (деактивиран).", false);
        });
    }

    /**
     * Shows the price + delivery history and the traceability tree in a separate,
     * resizable dialog.
     */
    private void openHistoryDialog() {
        if (currentArticleId == null) {
            // Only a saved article has history.
            showStatus("Запази артикула, за да има история.", true);
            return;
        }
        // Sets up the tables on the first opening.
        setupHistoryTablesOnce();
        // The current-price line appears only when savedArticle is the article open in the form.
        String now = (savedArticle != null && savedArticle.id().equals(currentArticleId))
                ? currentPriceLine(savedArticle.salePrice(), savedArticle.purchasePrice(), savedArticle.markupPercent())
                : "";
        // Old rows are cleared, so a previous article's history never shows while loading.
        priceHistoryTable.getItems().clear();
        deliveryHistoryTable.getItems().clear();
        priceHistoryTable.setPlaceholder(new Label("Зарежда се…"));
        deliveryHistoryTable.setPlaceholder(new Label("Зарежда се…"));
        // Delivery paging restarts at page 0.
        deliveryHistoryPage = 0;
        loadPriceHistory(0, true);
        loadDeliveryHistory(0, true);

        // Price tab: the grid, the current price line below it, then "Зареди още".
        Label nowLabel = new Label(now);
        nowLabel.getStyleClass().add("text-muted");
        nowLabel.setVisible(!now.isEmpty());
        nowLabel.setManaged(!now.isEmpty());
        VBox priceTab = new VBox(6, priceHistoryTable, nowLabel, priceHistoryLoadMore);
        VBox deliveryTab = new VBox(6, deliveryHistoryTable, deliveryHistoryLoadMore);
        // The tables take all height the tabs leave.
        VBox.setVgrow(priceHistoryTable, Priority.ALWAYS);
        VBox.setVgrow(deliveryHistoryTable, Priority.ALWAYS);

        // Traceability tab = lots, origins and usage of the article.
        ArticleTraceabilityPane tracePane = new ArticleTraceabilityPane(api);
        tracePane.setNewestFirst(false); // oldest lots first
        Tab traceTab = new Tab("Проследимост", tracePane);

        TabPane tabs = new TabPane(
                new Tab("История на цените", priceTab),
                new Tab("История на доставките", deliveryTab),
                traceTab);
        // None of the three tabs can be closed.
        tabs.getTabs().forEach(t -> t.setClosable(false));
        tabs.getStyleClass().add("sub-tabs");

        // The dialog is resized when the user switches to or from the traceability tab.
        UUID traceArticle = currentArticleId;
        // Captured above, so the traceability tab keeps showing this article even if the form
        // changes.
        Dialog<Void> dialog = new Dialog<>();
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.setTitle("История на артикула: " + nameField.getText().trim());
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(tabs);
        // Preferred size of the dialog content.
        dialog.getDialogPane().setPrefSize(980, 460); // ~1000x500 default
        ButtonType close = new ButtonType("Затвори", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(close);

        // Shown without waiting, so its size and position can be set afterwards.
        dialog.show(); // show() (not showAndWait) so size and position can be set afterwards

        // Initial smaller size, then grow/shrink on tab switch and keep it centered on
        // the owner window.
        dialog.setWidth(1000);
        // Starts at 1000 × 500.
        dialog.setHeight(500);
        if (getScene() != null && getScene().getWindow() != null) {
            Window owner = getScene().getWindow();
            // Centres on the owner window and never goes left of or above it: e.g. an owner 1600
            // px wide at x 0 places the dialog at x 300.
            dialog.setX(owner.getX() + Math.max(0, (owner.getWidth() - 1000) / 2));
            dialog.setY(owner.getY() + Math.max(0, (owner.getHeight() - 500) / 2));
        }

        // The traceability tab grows the dialog to 1240 × 640; the other tabs return it to 1000 ×
        // 500, re-centred each time.
        traceTab.setOnSelectionChanged(e -> {
            boolean lots = traceTab.isSelected();
            // The tree is loaded each time the tab is selected.
            if (lots) tracePane.showArticle(traceArticle); // load the tree when the tab is selected
            double width = lots ? 1240 : 1000;
            double height = lots ? 640 : 500;
            dialog.setWidth(width);
            dialog.setHeight(height);
            if (getScene() != null && getScene().getWindow() != null) {
                dialog.setX(getScene().getWindow().getX() + Math.max(0, (getScene().getWindow().getWidth() - width) / 2));
                dialog.setY(getScene().getWindow().getY() + Math.max(0, (getScene().getWindow().getHeight() - height) / 2));
            }
        });
    }
    /**
     * When the user has not manually edited the packaging display-name field yet
     * (and the packaging section is enabled), keep suggesting
     * "&lt;main display name&gt; &lt;packaging type&gt;" as they type / change fields.
     */
    private void updateSuggestedPackagingDisplayName() {
        // No suggestion once the operator edited the packaging name, or while packaging is off.
        if (packagingDisplayNameEditedByUser || !packagingCheck.isSelected()) {
            return;
        }
        // Base is the display name, or the plain name when the display name is blank.
        String base = !displayNameField.getText().isBlank() ? displayNameField.getText().trim() : nameField.getText().trim();
        // With no base, the field is left as it is.
        if (base.isBlank()) {
            return;
        }
        // The type's label from the converter: PACK gives "стек", CARTON gives "кашон".
        String typeLabel = unitOfMeasureConverter().toString(packagingTypeCombo.getValue());
        // Programmatic set: suppress the listener so it isn't counted as a user edit.
        suppressPackagingDisplayNameListener = true;
        // e.g. display name "КИСЕЛО МЛЯКО" with CARTON gives "КИСЕЛО МЛЯКО кашон".
        packagingDisplayNameField.setText(base + " " + typeLabel);
        suppressPackagingDisplayNameListener = false;
    }

    /**
     * Persists the packaging panel state for the given article:
     * - checkbox checked   -> create or update the bundle
     * - checkbox unchecked -> delete the bundle (if one existed)
     * The callback runs once the bundle sync is complete.
     */
    private void syncPackagingBundle(UUID parentArticleId, Runnable onSynced) {
        // Unticked with no bundle: nothing to do, the chain continues.
        if (!packagingCheck.isSelected()) {
            if (currentPackagingBundleId == null) {
                onSynced.run();
                return;
            }
            // Unticked with a bundle: the bundle is deleted, then the chain continues.
            UUID bundleToRemove = currentPackagingBundleId;
            runAsync(() -> {
                api.delete("/api/products/bundles/" + bundleToRemove);
                return null;
            }, v -> {
                // Forgotten only after the server confirmed the delete.
                currentPackagingBundleId = null;
                onSynced.run();
            });
            return;
        }

        String barcode = packagingBarcodeField.getText().trim();
        String name = packagingDisplayNameField.getText().trim();
        Integer quantity = parseIntOrNull(packagingQuantityField.getText());
        // Ticked: barcode, name and a quantity of at least 2 are required; otherwise the save
        // chain stops here with a message.
        if (barcode.isEmpty() || name.isEmpty() || quantity == null || quantity < 2) {
            showStatus("Настройката на опаковка изисква екранно име, баркод и брой (поне 2).", true);
            return;
        }
        ArticleBundleRequest request = new ArticleBundleRequest(
                barcode,
                name,
                packagingTypeCombo.getValue(),
                quantity);

        // No known bundle: created under the article.
        if (currentPackagingBundleId == null) {
            runAsync(() -> api.post("/api/products/" + parentArticleId + "/bundles",
                    request, ArticleBundleResponse.class), response -> {
                        // The new id is kept so the next save updates instead of creating again.
                        currentPackagingBundleId = response.id();
                        onSynced.run();
                    });
        } else {
            // A known bundle is updated in place.
            runAsync(() -> api.put("/api/products/bundles/" + currentPackagingBundleId,
                    request, ArticleBundleResponse.class), response -> {
                        currentPackagingBundleId = response.id();
                        onSynced.run();
                    });
        }
    }

    private static StackPane fieldWithSuffix(TextField field, String suffix) {
        Label suffixLabel = new Label(suffix);
        // Mouse-transparent, so clicks on the suffix reach the field.
        suffixLabel.setMouseTransparent(true);
        suffixLabel.setStyle("-fx-text-fill: #6b7280;");
        StackPane.setAlignment(suffixLabel, Pos.CENTER_RIGHT);
        StackPane.setMargin(suffixLabel, new Insets(0, 8, 0, 0));
        // Extra right padding keeps typed text clear of the suffix.
        field.setStyle("-fx-padding: 4 26 4 8;");
        StackPane stack = new StackPane(field, suffixLabel);
        stack.setPrefWidth(Region.USE_COMPUTED_SIZE);
        return stack;
    }

    /** Mirrors {@link #fieldWithSuffix} but puts the hint inside the left edge. */
    private static StackPane fieldWithPrefix(TextField field, String prefix) {
        Label prefixLabel = new Label(prefix);
        prefixLabel.setMouseTransparent(true);
        prefixLabel.setStyle("-fx-text-fill: #6b7280;");
        StackPane.setAlignment(prefixLabel, Pos.CENTER_LEFT);
        StackPane.setMargin(prefixLabel, new Insets(0, 0, 0, 8));
        // Extra left padding keeps typed text clear of the prefix.
        field.setStyle("-fx-padding: 4 8 4 22;");
        StackPane stack = new StackPane(field, prefixLabel);
        stack.setPrefWidth(Region.USE_COMPUTED_SIZE);
        return stack;
    }

    private static StringConverter<String> unitOfMeasureConverter() {
        return new StringConverter<String>() {
            @Override
            public String toString(String code) {
                if (code == null) {
                    // A null unit is shown as a dash.
                    return "-";
                }
                // Codes without a label, e.g. METER, are shown as they are.
                return switch (code) {
                    case "PIECE" -> "бр.";
                    case "PACK" -> "стек";
                    case "CARTON" -> "кашон";
                    case "LITER" -> "л.";
                    case "MILLILITER" -> "мл.";
                    case "GRAM" -> "гр.";
                    case "KILOGRAM" -> "кг.";
                    default -> code;
                };
            }

            @Override
            public String fromString(String string) {
                // Returns the text unchanged; these combos are not typed into.
                return string;
            }
        };
    }

    private static StringConverter<String> storageTemperatureRegimeConverter() {
        return new StringConverter<String>() {
            @Override
            public String toString(String code) {
                // A null regime is shown as a dash.
                if (code == null) {
                    return "-";
                }
                // Regime codes are shown as temperature ranges; unknown codes as they are.
                return switch (code) {
                    case "ROOM_TEMPERATURE" -> "Стайна температура";
                    case "PLUS_2_8" -> "+2 -- +8";
                    case "PLUS_8_15" -> "+8 -- +15";
                    case "BELOW_MINUS_18" -> "под -18";
                    case "ZERO_4" -> "0 -- +4";
                    default -> code;
                };
            }

            @Override
            public String fromString(String string) {
                return string;
            }
        };
    }

    private void applyScaleBarcodeFormat(String format) {
        // Null clears the format and restores the default menu caption.
        scaleBarcodeFormat = format;
        scaleFormatMenu.setText(format == null ? SCALE_FORMAT_MENU_DEFAULT_LABEL : scaleBarcodeFormatLabel(format));
    }

    /** The menu text of a scale format: its kind and its code layout, e.g. "Тегло: 2 PLU6 W5"; null = none. */
    static String scaleBarcodeFormatLabel(String format) {
        if (format == null) {
            // The caption of the no-format item.
            return "Без теглови формат";
        }
        // The kind comes from the code's prefix: WEIGHT, PRICE, or anything else counted as a
        // count.
        String kind = format.startsWith("WEIGHT") ? "Тегло" : format.startsWith("PRICE") ? "Цена" : "Брой";
        // The rest after the first underscore, with underscores as spaces, e.g. "WEIGHT_2_PLU6_W5"
        // gives "Тегло: 2 PLU6 W5".
        return kind + ": " + format.substring(format.indexOf('_') + 1).replace('_', ' ');
    }

    /** The 13 digits of a scale label barcode in the format, read from its code name. */
    static String scaleBarcodeFormatExplanation(String format) {
        if (format == null) {
            // The no-format item explains that the article then sells by its barcodes or PLU.
            return "Артикулът няма етикет от везна: продава се с баркодовете си или с PLU на касата.";
        }
        // What the five value digits hold: grams, the price with two decimals, or a count.
        String value = format.startsWith("WEIGHT") ? "теглото в грамове"
                : format.startsWith("PRICE") ? "цената (последните две след запетаята)" : "броя";
        // Built from markers in the code: "_2X_" for a 2 plus a free digit, "PLU6" or PLU5, "_CD_"
        // for a value check digit; e.g. "PRICE_2X_PLU5_P5" has a free digit, a 5-digit PLU and no
        // value check digit.
        return "EAN-13 от везната: " + (format.contains("_2X_") ? "2 и цифра по избор на везната" : "цифрата 2")
                + ", PLU от " + (format.contains("PLU6") ? 6 : 5) + " цифри"
                + (format.contains("_CD_") ? ", контролна цифра на стойността" : "")
                + ", 5 цифри за " + value + " и контролна цифра на баркода.";
    }

    /**
     * A menu item whose label shows a longer explanation as a wrapping tooltip on hover.
     */
    private static MenuItem explainedMenuItem(String text, String explanation, Runnable action) {
        Label label = new Label(text);
        // The label fills the menu width, so the tooltip triggers anywhere on the item.
        label.setMaxWidth(Double.MAX_VALUE);

        Tooltip tooltip = new Tooltip(explanation);
        tooltip.setWrapText(true);
        // A wrapping tooltip up to 430 px wide, shown after 250 ms and kept for up to 60 seconds.
        tooltip.setMaxWidth(430);
        tooltip.setShowDelay(Duration.millis(250));
        tooltip.setShowDuration(Duration.seconds(60));
        Tooltip.install(label, tooltip);

        CustomMenuItem item = new CustomMenuItem(label);
        // Clicking the item runs the action and closes the menu.
        item.setHideOnClick(true);
        item.setOnAction(e -> action.run());
        return item;
    }

    private void loadPriceHistory(int page, boolean replace) {
        // Nothing loaded, no history.
        if (currentArticleId == null) {
            return;
        }
        // Recorded before the request, so load-more asks for the following page.
        priceHistoryPage = page;
        runAsync(
                () -> api.get("/api/products/price-history/by-article/" + currentArticleId + "?page=" + page + "&size=20",
                        api.objectMapper().getTypeFactory().constructParametricType(PagedResponse.class, PriceHistoryResponse.class)),
                (PagedResponse<PriceHistoryResponse> result) -> {
                    if (replace) {
                        // A first page replaces the rows, a load-more page is appended.
                        priceHistoryTable.getItems().setAll(result.items());
                    } else {
                        priceHistoryTable.getItems().addAll(result.items());
                    }
                    // Shown only when the table is empty.
                    priceHistoryTable.setPlaceholder(new Label("Цената на този артикул още не е променяна."));
                    priceHistoryLoadMore.setVisible(result.hasMore());
                },
                error -> priceHistoryTable.setPlaceholder(new Label("Историята на цените не се зареди: " + error)));
    }

    private void loadDeliveryHistory(int page, boolean replace) {
        // Nothing loaded, no history.
        if (currentArticleId == null) {
            return;
        }
        runAsync(
                () -> api.get("/api/purchase-invoices/by-article/" + currentArticleId + "?page=" + page + "&size=20",
                        api.objectMapper().getTypeFactory().constructParametricType(PagedResponse.class, ArticleDeliveryHistoryEntryResponse.class)),
                (PagedResponse<ArticleDeliveryHistoryEntryResponse> result) -> {
                    if (replace) {
                        // A first page replaces the rows, a load-more page is appended.
                        deliveryHistoryTable.getItems().setAll(result.items());
                    } else {
                        deliveryHistoryTable.getItems().addAll(result.items());
                    }
                    // Shown only when the table is empty.
                    deliveryHistoryTable.setPlaceholder(new Label("Този артикул още не е доставян."));
                    deliveryHistoryLoadMore.setVisible(result.hasMore());
                },
                error -> deliveryHistoryTable.setPlaceholder(new Label("Историята на доставките не се зареди: " + error)));
    }

    private String blankToNull(String text) {
        // Whitespace-only text is also sent as null; other text is kept untrimmed.
        return text == null || text.isBlank() ? null : text;
    }

    // Shows the known supplier spellings for this article on its form.
    private void loadSpellings(java.util.UUID articleId) {
        // Reset and hidden first, so the previous article's spellings never show.
        spellingsMenu.getItems().clear();
        spellingsMenu.setText("Изписвания");
        spellingsMenu.setVisible(false);
        if (articleId == null) {
            return;
        }
        runAsync(
                () -> api.get("/api/products/" + articleId + "/supplier-names",
                        com.fasterxml.jackson.databind.type.TypeFactory.defaultInstance()
                                .constructCollectionType(List.class, NameDtos.SupplierName.class)),
                (List<NameDtos.SupplierName> names) -> {
                    // Dropped if another article was opened while loading, or when there are no
                    // spellings.
                    if (!articleId.equals(currentArticleId) || names == null || names.isEmpty()) {
                        return;
                    }
                    for (NameDtos.SupplierName name : names) {
                        // A spelling without a firm is shown under a placeholder.
                        String firm = name.supplierName() == null || name.supplierName().isBlank()
                                ? "(без фирма)" : name.supplierName();
                        // The last-seen time is shown as a date in the system zone.
                        String when = name.lastSeenAt() == null ? ""
                                : "  ·  " + LENIENT_DATE_DISPLAY_FORMAT.format(name.lastSeenAt().atZone(java.time.ZoneId.systemDefault()));
                        MenuItem item = new MenuItem(firm + ":  „" + name.documentName() + "“  ·  "
                                + name.timesSeen() + (name.timesSeen() == 1 ? " път" : " пъти") + when);
                        // Picking an entry forgets only that spelling, then reloads the list.
                        item.setOnAction(e -> forgetSpelling(articleId, name));
                        // Each entry forgets only its own spelling, then the list is reloaded.
                        spellingsMenu.getItems().add(item);
                    }
                    // Footer hint: how to remove just one of many spellings.
                    MenuItem hint = new MenuItem("(избери запис, за да го забравиш)");
                    hint.setDisable(true);
                    spellingsMenu.getItems().add(new SeparatorMenuItem());
                    spellingsMenu.getItems().add(hint);
                    // The caption gives the count, e.g. "3 записа".
                    spellingsMenu.setText(names.size() + (names.size() == 1 ? " запис" : " записа"));
                    // The menu and its group become visible together.
                    spellingsMenu.setVisible(true);
                },
                ignored -> {
                });
    }

    // Asks for confirmation, then forgets one spelling and reloads the list.
    private void forgetSpelling(java.util.UUID articleId, NameDtos.SupplierName name) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "„" + name.documentName() + "“ от " + (name.supplierName() == null ? "(без фирма)" : name.supplierName())
                        + " вече няма да се предлага като този артикул при разпознаване.\n\nДа се забрави ли това изписване?",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Забравяне на изписване");
        confirm.setHeaderText(null);
        ((Button) confirm.getDialogPane().lookupButton(ButtonType.YES)).setText("Забрави");
        ((Button) confirm.getDialogPane().lookupButton(ButtonType.NO)).setText("Остави");
        if (getScene() != null) {
            confirm.initOwner(getScene().getWindow());
        }
        // Anything but YES keeps the spelling.
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        runAsync(
                () -> api.delete("/api/products/supplier-names/" + name.id(), null, Void.class),
                done -> loadSpellings(articleId),
                error -> showStatus("Изписването не се забрави: " + error, true));
    }

    // Shows dd.MM.yyyy but also accepts digits typed without separators —
    // 8 digits (ddMMyyyy), 6 digits (ddMMyy) or the displayed dd.MM.yyyy.
    private static final StringConverter<LocalDate> LENIENT_DATE_CONVERTER = new StringConverter<>() {
        @Override
        public String toString(LocalDate date) {
            // A null date shows as an empty text.
            return date == null ? "" : LENIENT_DATE_DISPLAY_FORMAT.format(date);
        }

        @Override
        public LocalDate fromString(String text) {
            // Blank text clears the date.
            if (text == null || text.isBlank()) {
                return null;
            }
            // Separators are dropped before counting digits.
            String digitsOnly = text.replaceAll("[^0-9]", "");
            try {
                // Eight digits are read as ddMMyyyy.
                if (digitsOnly.length() == 8) {
                    return LocalDate.parse(digitsOnly, DateTimeFormatter.ofPattern("ddMMyyyy"));
                }
                // Six digits are read as ddMMyy, with the two-digit year in the 2000s.
                if (digitsOnly.length() == 6) {
                    return LocalDate.parse(digitsOnly, DateTimeFormatter.ofPattern("ddMMyy"));
                }
                // Anything else must match the displayed dd.MM.yyyy form.
                return LocalDate.parse(text.trim(), LENIENT_DATE_DISPLAY_FORMAT);
            } catch (DateTimeParseException ex) {
                // Unparsable text gives null instead of an exception.
                return null;
            }
        }
    };

    private BigDecimal parseOrNull(String text) {
        // Blank text gives null.
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            // Comma or point as decimal separator.
            return parseDecimalLenient(text);
        } catch (NumberFormatException e) {
            // Non-numeric text gives null.
            return null;
        }
    }

    private Integer parseIntOrNull(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            // Only whole numbers; "12,5" gives null.
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String encode(String value) {
        // Form-style UTF-8 encoding, so a space becomes "+".
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private <T> javafx.util.StringConverter<T> comboConverter(java.util.function.Function<T, String> toString) {
        return new javafx.util.StringConverter<>() {
            @Override
            public String toString(T object) {
                // A null item shows as an empty text.
                return object == null ? "" : toString.apply(object);
            }

            @Override
            public T fromString(String string) {
                // Not editable by typing, so text is never turned back into an item.
                return null;
            }
        };
    }

    // Looks up where a saved article group sits by its name; failures are ignored.
    private void lookupGroupPlace(String name, Consumer<NameDtos.GroupPlace> done) {
        // The name is URL-encoded; the answer goes to the caller, errors are dropped.
        runAsync(
                () -> api.get("/api/article-groups/place?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8),
                        NameDtos.GroupPlace.class),
                done,
                error -> {
                });
    }

    private <T> void runAsync(Supplier<T> backendCall, Consumer<T> onSuccess) {
        // The default error handling shows the message on the banner.
        runAsync(backendCall, onSuccess, error -> showStatus(error, true));
    }

    // Host for the shared photo popup. The window is resolved lazily because the page may not
    // be inside a scene yet when the host is created.
    private ArticlePhotoBox.Host photoHost() {
        return new ArticlePhotoBox.Host() {
            // Reads the open article's id at call time, not at creation.
            @Override public java.util.UUID articleId() { return currentArticleId; }
            @Override public javafx.stage.Window window() {
                // The window is looked up when needed.
                return getScene() == null ? null : getScene().getWindow();
            }
            @Override public void say(String message, boolean error) { showStatus(message, error); }
            @Override public boolean confirm(String question) { return confirmChange(question); }
            @Override public <T> void call(Supplier<T> backend, Consumer<T> done, Consumer<String> failed) {
                // Photo requests use the page's own runAsync.
                runAsync(backend, done, failed);
            }
        };
    }

    private <T> void runAsync(Supplier<T> backendCall, Consumer<T> onSuccess, Consumer<String> onError) {
        // A new thread per call; no ordering between calls is kept, which is why searches carry
        // generation counters.
        Thread worker = new Thread(() -> {
            try {
                T result = backendCall.get();
                // The success callback always runs on the FX thread.
                javafx.application.Platform.runLater(() -> {
                    try {
                        onSuccess.accept(result);
                    } catch (Exception callbackFailure) {
                        callbackFailure.printStackTrace();
                        showStatus("Грешка при обработка на отговора: " + callbackFailure, true);
                    }
                });
            } catch (ApiException error) {
                // An ApiException hands its message to the error callback unchanged.
                javafx.application.Platform.runLater(() -> onError.accept(error.getMessage()));
            } catch (Exception error) {
                error.printStackTrace();
                // Any other exception is prefixed and handed to the error callback on the FX
                // thread.
                javafx.application.Platform.runLater(() -> onError.accept("Неочаквана грешка: " + error));
            }
        }, "api-call");
        // A daemon thread does not keep the application alive on exit.
        worker.setDaemon(true);
        worker.start();
    }

    // Shows a message on the shared banner.
    private void showStatus(String message, boolean isError) {
        // Every status message goes to the page's banner.
        banner().show(message, isError);
    }
}
