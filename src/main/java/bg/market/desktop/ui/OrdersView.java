/*
 * Builds the orders section as eight sub-panes that share one order planning API, one banner and
 * the same location and date suppliers. The session constructor works out admin rights from the
 * role, while the four-argument constructor always passes admin as true. The accuracy and ad-hoc
 * panes get callbacks that switch the selected sub-pane and open the chosen item in the forecast
 * or "За утре" pane. Package-level accessors expose six of the sections.
 */
package bg.market.desktop.ui;

import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.AuthSession;

import java.time.LocalDate;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Section "Поръчки" with eight sub-panes. The ad-hoc proposal card and the
 * accuracy list hand off to "За утре" and "Прогноза и минимуми": they switch
 * to that sub-tab and open the chosen item there.
 */
public class OrdersView extends ModulePage {

    /**
     * Keys given to addSection and select; the hand-off callbacks switch panes by the TOMORROW and
     * FORECAST keys.
     */
    public static final String TOMORROW = "tomorrow";
    public static final String AD_HOC = "adhoc";
    public static final String SCHEDULE = "schedule";
    public static final String FORECAST = "forecast";
    public static final String CALENDAR = "calendar";
    public static final String ACCURACY = "accuracy";
    public static final String LOG = "log";
    public static final String SETTINGS = "settings";

    private final OrdersTomorrowSection tomorrow;
    private final OrdersAdHocSection adHoc;
    private final OrdersScheduleSection schedule;
    private final OrdersForecastSection forecast;
    private final OrdersCalendarSection calendar;
    private final OrdersAccuracySection accuracy;
    private final OrdersLogSection log;
    private final OrdersSettingsSection settings;

    /** Whether the session may edit order policies. */
    static boolean isAdmin(AuthSession session) {
        // Without a known session or role the user does not count as admin.
        return session != null && session.role() != null && "ADMIN".equalsIgnoreCase(session.role());
    }

    /**
     * Admin is fixed once, here: a role of "admin" in any letter case counts, and a null session
     * or role does not. Location comes from TillContext and the date from the system clock, each
     * read whenever a section calls its supplier.
     */
    public OrdersView(ApiClient api, AuthSession session) {
        this(OrdersApi.over(api), api, TillContext::locationId, LocalDate::now, isAdmin(session));
    }

    /**
     * @param api the order planning API the sections use
     * @param apiForMinMax the raw API client handed to "За утре"
     * @param location the store minimums are held for
     * @param today local date that supplies "tomorrow"
     */
    public OrdersView(OrdersApi api, ApiClient apiForMinMax,
                      java.util.function.Supplier<UUID> location,
                      java.util.function.Supplier<LocalDate> today) {
        // Passes admin as true, so the forecast, calendar and settings sections are built with
        // admin rights.
        this(api, apiForMinMax, location, today, true);
    }

    public OrdersView(OrdersApi api, ApiClient apiForMinMax,
                      java.util.function.Supplier<UUID> location,
                      java.util.function.Supplier<LocalDate> today, boolean admin) {
        // ModulePage gets the "orders" key first, and every section below receives the same
        // banner().
        super("orders");
        tomorrow = new OrdersTomorrowSection(api, apiForMinMax, banner(), location, today);
        schedule = new OrdersScheduleSection(api, banner(), today);
        forecast = new OrdersForecastSection(api, banner(), location, admin);
        calendar = new OrdersCalendarSection(api, banner(), today, admin, location);
        // The callback takes an article id, selects the forecast sub-pane and opens that article
        // there. It reads the forecast field only when it runs, and that field is already set at
        // this point.
        accuracy = new OrdersAccuracySection(api, banner(), articleId -> {
            select(FORECAST);
            forecast.open(articleId);
        });
        log = new OrdersLogSection(api, banner(), today);
        settings = new OrdersSettingsSection(api, banner(), admin, location);
        // The callback takes the chosen proposal, switches to "За утре" and opens it in the
        // tomorrow section, which is built earlier in this constructor.
        adHoc = new OrdersAdHocSection(api, banner(), location, today, proposal -> {
            select(TOMORROW);
            tomorrow.open(proposal);
        });

        // Sections are added in the order they are given to ModulePage, each with a tooltip saying
        // what the pane covers.
        addSection(TOMORROW, "За утре", tomorrow).tooltip(
                "Заявките за деня на доставка - по артикули, по групи, по фирми "
                        + "и без фирма.");
        addSection(AD_HOC, "Извън график", adHoc).tooltip(
                "Заявка за доставчик и ден по твоя избор.");
        addSection(SCHEDULE, "Доставчици (график)", schedule).tooltip(
                "В кои дни доставя всеки доставчик: по картата, по доставките "
                        + "или зададено ръчно.");
        addSection(FORECAST, "Прогноза и минимуми", forecast).tooltip(
                "Автоматичният минимум до ръчния, защо е такъв, и профилът на "
                        + "артикула по продажбите.");
        addSection(CALENDAR, "Календар", calendar).tooltip(
                "Празниците, почивните дни по закона и по решения на Министерския "
                        + "съвет, предпразничните дни; заплатите, пенсиите, "
                        + "ваканциите и собствените правила.");
        addSection(ACCURACY, "Точност", accuracy).tooltip(
                "Как се представят прогнозите през последните 8 седмици - "
                        + "грешка, изместване, покритие; най-лошите артикули.");
        addSection(LOG, "Дневник", log).tooltip(
                "Какво се промени: минимуми, правила, календар, включвания, проверки.");
        addSection(SETTINGS, "Настройки", settings).tooltip(
                "Коя каса подготвя заявките, сигурност, часове.");
    }

    /**
     * The ad-hoc and settings sections have no accessor.
     */
    OrdersTomorrowSection tomorrow() {
        return tomorrow;
    }

    OrdersScheduleSection schedule() {
        return schedule;
    }

    OrdersForecastSection forecast() {
        return forecast;
    }

    OrdersCalendarSection calendar() {
        return calendar;
    }

    OrdersAccuracySection accuracy() {
        return accuracy;
    }

    OrdersLogSection log() {
        return log;
    }
}
