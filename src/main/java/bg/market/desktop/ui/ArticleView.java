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

/**
 * The article screen: search, groups, group membership, the article form with its price
 * and recipe controls, and the history tables.
 */
public final class ArticleView extends ModulePage {

    /** Spacing used in the article form. */
    static final int FORM_GAP = 16;
    /**
     * Number of rows asked for per page by the paged lists behind the "Зареди още" buttons.
     */
    private static final int PAGE_SIZE = 20;

    private final ApiClient api;
    private final LabelPrinter labelPrinter;
    private final AuthSession session;

    /** How a computed sale price is rounded. */
    enum PriceRounding {
        /**
         * This label is what toString returns, so it is the text roundingCombo shows for this
         * option.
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
            if (this == NONE || price == null) {
                return price;
            }
            // Converts to whole stotinki first, rounding half up, so 12.345 becomes 1235.
            // longValueExact throws ArithmeticException if the value does not fit in a long, so
            // very large prices fail here and are not silently truncated.
            long s = price.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
            // Only FOUR_SIX_NINE and ZERO_FIVE get this far, because NONE returned earlier. Any
            // value other than FOUR_SIX_NINE takes the multiple-of-five path.
            long r = this == FOUR_SIX_NINE ? upToFourSixNine(s) : upToMultipleOfFive(s);
            // Moves back to leva with two decimals. For example, 124 stotinki becomes 1.24.
            return BigDecimal.valueOf(r).movePointLeft(2);
        }

        /** Raises the last digit to 4, 6 or 9. */
        private static long upToFourSixNine(long cents) {
            // floorMod keeps the digit in 0..9 even for negative amounts, where % would give a
            // negative remainder. For example, -3 gives 7.
            long lastDigit = Math.floorMod(cents, 10);
            // The result never goes down. For example, 120 becomes 124, 125 becomes 126 and 127
            // becomes 129. A price already ending in 4, 6 or 9 is unchanged.
            long target = lastDigit <= 4 ? 4 : lastDigit <= 6 ? 6 : 9;
            // This only replaces the last digit, so the result stays in the same ten. A price
            // ending in 7 or 8 goes to 9, never into the next ten.
            return cents - lastDigit + target;
        }

        /** {@code ceil(price / 0,05) * 0,05} — up to a whole number of multiples of five. */
        private static long upToMultipleOfFive(long cents) {
            // Adding 4 before the floor division turns it into a ceiling. For example, 123 + 4 =
            // 127 and 127 / 5 = 25, so 25 * 5 = 125. An exact multiple such as 125 stays at 125.
            return Math.floorDiv(cents + 4, 5) * 5;
        }

        @Override
        public String toString() {
            // Returning the label lets the combo display the Bulgarian text with no cell factory.
            return label;
        }
    }

    // search
    private final TextField searchField = new TextField();
    private final ListView<ArticleResponse> searchResults = new ListView<>();
    private final Button loadMoreButton = new Button("Зареди още");
    // a selected group narrows the list; the label names it and the ✕ button clears it
    private ArticleGroupResponse currentGroupFilter;
    private final Label groupFilterLabel = new Label();
    private final Button clearGroupFilterButton = new Button("✕ Всички артикули");
    private final HBox groupFilterBar =
            new HBox(6, groupFilterLabel, clearGroupFilterButton);
    // picks which list is shown
    private final MenuButton listViewMenu = new MenuButton("Всички артикули");
    /**
     * Zero-based page index. Pages hold PAGE_SIZE rows each.
     */
    private int searchPage = 0;
    private String lastSearchTerm = "";
    /**
     * Waits 300 ms after the last restart before it fires, so fast typing does not run one search
     * per keystroke.
     */
    private final PauseTransition searchDebounce = new PauseTransition(Duration.millis(300));
    /**
     * Starts at 0. An AtomicInteger allows the counter to be read and bumped from outside the
     * JavaFX thread.
     */
    private final AtomicInteger searchGeneration = new AtomicInteger(0);

    // assigning articles to the open group
    private final Label groupMembershipTitle = new Label();
    private final TextField groupAddSearchField = new TextField();
    private final ListView<ArticleResponse> groupAddResults = new ListView<>();
    private final Button loadMoreGroupAddButton = new Button("Зареди още");
    private final Button addToGroupButton = new Button("Добави в групата");
    /**
     * A set, so checking the same article twice keeps one entry.
     */
    private final Set<UUID> checkedForGroupAdd = new HashSet<>();
    private int groupAddSearchPage = 0;
    private String lastGroupAddSearchTerm = "";
    /**
     * Same 300 ms delay as the main search, kept separate so the two searches do not cancel each
     * other's timers.
     */
    private final PauseTransition groupAddSearchDebounce = new PauseTransition(Duration.millis(300));
    /**
     * Kept apart from searchGeneration so the add-to-group search counts on its own.
     */
    private final AtomicInteger groupAddSearchGeneration = new AtomicInteger(0);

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
    private final Button newGroupButton = new Button("+ Нова група");
    /** Creates a subgroup under the open group. */
    private final Button newSubgroupButton = new Button("+ Подгрупа");
    /**
     * Not final and not set in the constructor. It stays null until assigned elsewhere.
     */
    private ArticleGroupTools groupTools;
    /** Shows the open group as the filter of the articles list. */
    private final Button showGroupInArticlesButton = new Button(SHOW_IN_ARTICLES_TEXT);
    private ArticleGroupResponse openGroup;
    private final ListDetailSplit groupsSplit;

    // global edit page
    private final TableView<ArticleResponse> globalEditQueue = new TableView<>();
    private final ObservableList<ArticleResponse> globalEditItems = FXCollections.observableArrayList();
    private final Label globalEditStatus = new Label();
    /** Scope picker: all articles or one group. */
    private final ComboBox<Object> globalEditScope = new ComboBox<>();
    /**
     * The article now shown in global edit, or null.
     */
    private UUID globalEditCurrent;
    /**
     * Preference keys for the global edit queue and its scope. They must stay stable so saved
     * values still load.
     */
    private static final String GLOBAL_EDIT_IDS = "articles.globalEdit.ids";
    private static final String GLOBAL_EDIT_SCOPE = "articles.globalEdit.scope";
    private static final String GLOBAL_EDIT_ALL = "Всички артикули";

    private final TextField groupMembersSearchField = new TextField();
    private final ListView<ArticleResponse> groupMembersResults = new ListView<>();
    private final Button removeFromGroupButton = new Button("Извади от групата");
    private final Button loadMoreGroupMembersButton = new Button("Зареди още");
    // ✔-checked ids in the open group, acted on as a set
    private final Set<UUID> checkedForGroupRemove = new HashSet<>();
    private int groupMembersSearchPage = 0;
    private String lastGroupMembersSearchTerm = "";
    private final PauseTransition groupMembersSearchDebounce = new PauseTransition(Duration.millis(300));
    /**
     * A third counter, separate from the other two searches.
     */
    private final AtomicInteger groupMembersSearchGeneration = new AtomicInteger(0);
    // controls acting on the open group
    private final TextField groupNameField = new TextField();
    private final Button renameGroupButton = new Button("Преименувай");
    private final TextField groupBulkMarkupField = new TextField();
    private final Button applyBulkMarkupButton = new Button("Приложи");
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
    private final ComboBox<String> barcodeCombo = new ComboBox<>(barcodes);
    private final TextField nameField = new TextField();
    // alternative spellings of the article name
    private final MenuButton spellingsMenu =
            new MenuButton("Изписвания");
    private final ComboBox<TaxGroupResponse> taxGroupCombo = new ComboBox<>();
    private final TextField pluField = new TextField();
    private final MenuButton pluMenu = new MenuButton("PLU ▾");
    // scale barcode formats offered in the format menu
    private static final List<String> SCALE_BARCODE_FORMATS =
            List.of("WEIGHT_2_PLU6_W5", "WEIGHT_2_PLU5_CD_W5", "WEIGHT_2X_PLU5_W5",
                    "PRICE_2_PLU6_P5", "PRICE_2_PLU5_CD_P5", "PRICE_2X_PLU5_P5",
                    "COUNT_2_PLU6_Q5");
    private static final String SCALE_FORMAT_MENU_DEFAULT_LABEL = "Теглови формат ▾";
    private final MenuButton scaleFormatMenu =
            new MenuButton(SCALE_FORMAT_MENU_DEFAULT_LABEL);
    /** The ticked weight-label format, null = none. */
    private String scaleBarcodeFormat;

    // section: price
    private final TextField purchasePriceField = new TextField();
    private final TextField markupField = new TextField();
    /** Hint beside the markup field. */
    private final Label markupGroupHint = new Label();
    private final TextField salePriceValue = new TextField();
    private final TextField marginValue = new TextField();
    /** Guard against listener feedback while sale price, markup and margin recompute each other. */
    private boolean suppressPriceRecalc = false;
    private final ComboBox<PriceRounding> roundingCombo =
            new ComboBox<>(FXCollections.observableArrayList(PriceRounding.values()));

    // section: weight
    private final CheckBox weightedCheck = new CheckBox("Тегловен артикул");
    private final TextField pricePerKgField = new TextField();

    // section: further details
    private final TextField manufacturerField = new TextField();
    private final TextField countryField = new TextField();
    private final CheckBox activeCheck = new CheckBox("Активен");
    private final ComboBox<String> unitOfMeasureCombo =
            new ComboBox<>(FXCollections.observableArrayList(
                    "PIECE", "LITER", "KILOGRAM", "METER", "PACK"));
    private final TextArea descriptionArea = new TextArea();

    /** The display/print name, defaulting to the article name until the operator overrides it. */
    private final TextField displayNameField = new TextField();
    /** Brand — free text. */
    private final TextField brandField = new TextField();
    /** Delays mirroring the article name into the display name while typing. */
    private final PauseTransition displayNameDebounce = new PauseTransition(Duration.millis(350));
    private final TextField percentField = new TextField();
    /** Specification — free text. */
    private final TextArea specificationArea = new TextArea();
    /** Quantity and its unit; the unit combo's null first row means no unit. */
    private final TextField weightField = new TextField();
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
    private final TextField decompositionCoefficientField = new TextField();
    private final TextField batchNumberField = new TextField();
    private final DatePicker expiryDatePicker = new DatePicker();
    private final TextField minQuantityField = new TextField();
    private final TextField maxQuantityField = new TextField();
    private final TextField currentQuantityField = new TextField(); // stock
    /** The quantity values shown on form fill. */
    private BigDecimal shownMinQuantity;
    private BigDecimal shownMaxQuantity;
    /** The auto-minimum badge next to the minimum quantity. */
    private final Label minQuantityAutoBadge = AutoMinimumNote.badge();

    // section: allergens
    private final AllergenPicker allergenPicker = new AllergenPicker();

    // section: composition and storage temperature
    private final TextArea compositionArea = new TextArea();
    private final ComboBox<String> storageTemperatureCombo =
            new ComboBox<>(FXCollections.observableArrayList(null, // (—) not set
                    "ROOM_TEMPERATURE", "PLUS_8_15", "PLUS_2_8", "ZERO_4", "BELOW_MINUS_18"));

    // section: packaging
    private final CheckBox packagingCheck = new CheckBox("Настройка на опаковка");
    private final TextField packagingDisplayNameField = new TextField();
    private final TextField packagingBarcodeField = new TextField();
    private final ComboBox<String> packagingTypeCombo =
            new ComboBox<>(FXCollections.observableArrayList("PACK", "CARTON"));
    private final TextField packagingQuantityField = new TextField();
    private final CheckBox compositeCheck = new CheckBox("Съставен артикул (рецепта)");
    /** Holds the recipe rows. */
    private final VBox recipeRowsBox = new VBox(4);
    /** Articles offered in the recipe ingredient pickers. */
    private List<ArticleResponse> recipeCatalogue = List.of();
    /**
     * This list mirrors the rows in recipeRowsBox. Add and remove them together.
     */
    private final List<RecipeRow> recipeRows = new ArrayList<>();
    private final Label recipeTotalLabel = new Label();
    /**
     * Null when the article has no packaging bundle.
     */
    private UUID currentPackagingBundleId;

    /** One ingredient row of the recipe editor. */
    private static final class RecipeRow {
        private final HBox node;
        private final TextField quantityField;
        /**
         * Null until an ingredient is picked.
         */
        private UUID ingredientId;
        private String ingredientName;
        private final Button pickButton;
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
    private final Button priceHistoryLoadMore = new Button("Зареди още");
    private final TableView<ArticleDeliveryHistoryEntryResponse> deliveryHistoryTable =
            new TableView<>();
    private final Button deliveryHistoryLoadMore = new Button("Зареди още");
    private int deliveryHistoryPage = 0;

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

    private final ListDetailSplit listAndDetail;
    private final ScrollPane formPane;

    public ArticleView(ApiClient api, LabelPrinter labelPrinter, AuthSession session) {
        super(ARTICLES);
        this.api = api;
        this.labelPrinter = labelPrinter;
        this.session = session;
        // photoBox and expiryKindBox are final and assigned before buildFormPane. So they are
        // already set if the form builder places them.
        photoBox = new ArticlePhotoBox(api, photoHost());
        expiryKindBox = new ArticleExpiryKindBox(api, this::showStatus);
        // The form pane and the membership pane are built before buildListAndDetail and
        // buildGroupsSplit, which come later and can use them.
        formPane = buildFormPane();
        groupMembershipPane = buildGroupMembershipPane();
        listAndDetail = buildListAndDetail();
        groupsSplit = buildGroupsSplit();

        // The header action is set before the sections are built.
        setActions(buildNewArticleButton());
        buildSections();
        // These loads run after every control exists, so their results always have fields to fill.
        loadTaxGroups();
        loadGroups();
        // Starts the article list at page 0 when the screen opens.
        listEveryArticleAtOpen(0);
    }

}
