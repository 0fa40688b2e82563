/*
 * Builds the Operations module page from six views it is given, registering each one under a fixed
 * key with the title and tooltip listed in SECTIONS. The warehouse and stock-take views also get
 * their own refresh as a hook that runs when they are shown. When such a view is a ModuleSection,
 * ownRefresh returns null for that hook instead.
 */
package bg.market.desktop.ui;

import java.util.List;

import javafx.scene.Node;

/**
 * Раздел „Операции": доставчици, доставки, склад, задачи, съобщения и инвентаризация.
 */
public final class OperationsView extends ModulePage {

  /**
   * Each key is used for the lookup in SECTIONS, as the section id passed to addSection and for
   * select.
   */
  public static final String SUPPLIERS = "suppliers";
  public static final String PURCHASES = "purchases";
  public static final String WAREHOUSE = "warehouse";
  public static final String TASKS = "tasks";
  public static final String MESSAGES = "messages";
  public static final String STOCKTAKE = "stocktake";

  /** Ключ, заглавие и подсказка на под-секция. */
  public record SectionInfo(String id, String title, String tooltip) {}

  /** Под-секциите в реда, в който се показват. */
  public static final List<SectionInfo> SECTIONS =
      List.of(
          new SectionInfo(
              SUPPLIERS,
              "Доставчици",
              "Фирмите, от които магазинът купува: данни за фактурите, контакти и условия на плащане."),
          new SectionInfo(
              PURCHASES,
              "Доставки",
              "Доставките и фактурите: платеното от касата, стоките по фактурата и цените им."),
          new SectionInfo(
              WAREHOUSE,
              "Склад",
              "Наличност и стойност, оборотна ведомост, карта на артикул, прехвърляния, заявки, връщания и производство."),
          new SectionInfo(
              TASKS,
              "Задачи",
              "Задачите за смяната - касата ги показва и ги отмята."),
          new SectionInfo(
              MESSAGES,
              "Съобщения",
              "Бележки до касите - излизат в техните „Съобщения“."),
          new SectionInfo(
              STOCKTAKE,
              "Инвентаризация",
              "Броенето на стоката, прегледът на разликите и описът."));

  /** Параметърът {@code journals} не се използва. */
  public OperationsView(
      Node suppliers, Node purchases, WarehouseView warehouse, Node journals, Node tasks,
      Node messages, StockTakeView stockTake) {
    // Keeps the older seven-view signature working by dropping journals and delegating to the
    // six-view constructor.
    this(suppliers, purchases, warehouse, tasks, messages, stockTake);
  }

  public OperationsView(
      Node suppliers, Node purchases, WarehouseView warehouse, Node tasks, Node messages,
      StockTakeView stockTake) {
    super("operations");
    // Each add looks up its key in SECTIONS, so a key missing from the list fails construction
    // with IllegalArgumentException.
    add(SUPPLIERS, suppliers);
    add(PURCHASES, purchases);
    // The refresh hook is attached only to the warehouse and stock-take sections.
    add(WAREHOUSE, warehouse).onShown(ownRefresh(warehouse, warehouse::refresh));
    add(TASKS, tasks);
    add(MESSAGES, messages);
    add(STOCKTAKE, stockTake)
        .onShown(ownRefresh(stockTake, stockTake::refresh));
  }

  /** Показва склада. */
  public void showWarehouse() {
    // Selects the section by the same key it was registered under.
    select(WAREHOUSE);
  }

  /** Добавя под-секция със заглавието и подсказката ѝ от {@link #SECTIONS}. */
  private ModulePage.Section add(String id, Node view) {
    SectionInfo info = info(id);
    // The title and tooltip come from the single SECTIONS entry, so a label is changed in that
    // list alone.
    return addSection(id, info.title(), view).tooltip(info.tooltip());
  }

  /** Описанието на под-секцията с ключ {@code id}. */
  static SectionInfo info(String id) {
    // Linear scan over the six entries; the first entry whose id matches is returned.
    for (SectionInfo info : SECTIONS) {
      if (info.id().equals(id)) {
        return info;
      }
    }
    throw new IllegalArgumentException("no Операции section '" + id + "'");
  }

  /** {@code refresh} при показване, освен ако изгледът е {@link ModuleSection}. */
  static Runnable ownRefresh(Node view, Runnable refresh) {
    // For example, a StockTakeView that is a ModuleSection yields null here, while any other view
    // yields its refresh.
    return view instanceof ModuleSection ? null : refresh;
  }
}
