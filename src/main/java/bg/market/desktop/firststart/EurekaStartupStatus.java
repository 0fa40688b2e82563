package bg.market.desktop.firststart;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Състоянието на стартиращите услуги според регистъра на Eureka, отговора на услугите и базата данни.
 */
public final class EurekaStartupStatus implements StartupStatus {

    /** Идентификаторът на базата данни сред частите. */
    public static final String DATABASE = "database";

    static final String DISCOVERY = "discovery-server";
    static final String GATEWAY = "api-gateway";

    /** Услугите и надписите им, в реда на показване. */
    static final List<String[]> SERVICES = List.of(
            new String[] {DISCOVERY, "Регистър на услугите"},
            new String[] {GATEWAY, "Връзка на касата с услугите"},
            new String[] {"inventory-service", "Наличности"},
            new String[] {"product-service", "Артикули"},
            new String[] {"user-service", "Потребители"},
            new String[] {"sales-service", "Продажби"},
            new String[] {"partner-service", "Фирми и клиенти"},
            new String[] {"purchase-service", "Доставки"},
            new String[] {"notification-service", "Известия"},
            new String[] {"statistics-service", "Статистика"});

    /**
     * Услугите, без които касата не може да продава.
     */
    static final List<String> SALE_PATH = List.of(
            "inventory-service", "product-service", "user-service", "sales-service");

    /**
     * От толкова GB памет нагоре услугите се показват като стартиращи заедно.
     */
    static final int PARALLEL_START_MIN_GB = 8;

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Портът на Eureka спрямо порта на gateway-а. */
    private static final int REGISTRY_FROM_GATEWAY = 681;

    /** Портът на базата данни спрямо порта на gateway-а. */
    private static final int DATABASE_FROM_GATEWAY = -2647;

    /** Дали машината има памет за едновременно стартиране. */
    static boolean together(long totalRamGb) {
        return totalRamGb >= PARALLEL_START_MIN_GB;
    }

    private final Supplier<String> registry; // тялото на /eureka/apps или null

    /** Дали услугите вече отговарят. */
    private final BooleanSupplier servicesAnswer;

    /** Дали базата данни приема връзки. */
    private final BooleanSupplier databaseUp;

    /** Дали услугите стартират едновременно. */
    private final boolean together;

    EurekaStartupStatus(Supplier<String> registry, BooleanSupplier servicesAnswer,
            BooleanSupplier databaseUp, boolean together) {
        this.registry = registry;
        this.servicesAnswer = servicesAnswer;
        this.databaseUp = databaseUp;
        this.together = together;
    }

    /** Eureka и базата данни на същата машина, на портове спрямо този на gateway-а. */
    public static EurekaStartupStatus beside(String gatewayUrl, BooleanSupplier servicesAnswer) {
        URI gateway = URI.create(gatewayUrl);
        // A URL without a port is treated as port 8080, whatever its scheme.
        int gatewayPort = gateway.getPort() > 0 ? gateway.getPort() : 8080;
        URI apps = URI.create("http://127.0.0.1:" + (gatewayPort + REGISTRY_FROM_GATEWAY)
                + "/eureka/apps");
        int databasePort = gatewayPort + DATABASE_FROM_GATEWAY;

        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(1)).build();
        // A plain TCP connect with a 1 s limit; it only shows that the port accepts connections.
        BooleanSupplier knock = () -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", databasePort), 1000);
                return true;
            } catch (IOException notYet) {
                return false;
            }
        };
        return new EurekaStartupStatus(() -> {
            try {
                HttpResponse<String> answer = client.send(HttpRequest.newBuilder(apps)
                        .timeout(Duration.ofSeconds(2))
                        .header("Accept", "application/json").GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                // Any status other than 200 counts the same as no answer.
                return answer.statusCode() == 200 ? answer.body() : null;
            } catch (IOException e) {
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }, servicesAnswer, knock, together(machineGb()));
    }

    /** Паметта на машината в цели GB, или 0, ако не се знае. */
    private static long machineGb() {
        try {
            if (!(ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os)) {
                return 0;
            }
            // Integer division rounds down, so 7.8 GB counts as 7 and the services are shown
            // starting one at a time.
            return os.getTotalMemorySize() / (1024L * 1024 * 1024);
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /**
     * Пита услугите, регистъра и базата данни и връща текущото състояние.
     */
    @Override
    public StartupSnapshot read() {
        // The services are asked first; if they or the registry answer, the database connect is
        // skipped.
        boolean answer = ask(servicesAnswer);
        String apps;
        try {
            apps = registry.get();
        } catch (RuntimeException e) {
            apps = null;
        }
        // The database is counted as up whenever the services or the registry answer.
        boolean database = answer || apps != null || ask(databaseUp); // базата се проверява само ако нищо друго не отговаря
        return snapshot(apps, answer, database, together);
    }

    /** Отговорът на въпроса, или false при грешка. */
    private static boolean ask(BooleanSupplier question) {
        try {
            return question.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Състоянието на всяка част според събраните отговори.
     *
     * @param apps           тялото от /eureka/apps; {@code null}, ако Eureka не е отговорила
     * @param servicesAnswer дали услугите отговарят
     * @param databaseUp     дали базата данни приема връзки
     * @param together       дали услугите стартират едновременно
     */
    static StartupSnapshot snapshot(String apps, boolean servicesAnswer, boolean databaseUp,
            boolean together) {
        // null means the registry did not answer, while an empty set means it answered with
        // nothing UP; the branches below treat these two cases differently.
        Set<String> up = apps == null ? null : registered(apps);
        // Готово е, когато услугите отговарят и Eureka няма липсващи услуги за продажба.
        boolean ready = servicesAnswer && (up == null || up.containsAll(SALE_PATH));
        List<StartupPart> parts = new ArrayList<>();

        // When ready, every part is reported READY, even services that are not registered.
        if (ready) {
            parts.add(new StartupPart(DATABASE, "База данни", StartupState.READY));
            SERVICES.forEach(s -> parts.add(new StartupPart(s[0], s[1], StartupState.READY)));
            return new StartupSnapshot(parts, true);
        }

        // Щом нещо друго отговаря, базата данни е готова.
        boolean database = databaseUp || servicesAnswer || up != null;
        parts.add(new StartupPart(DATABASE, "База данни",
                database ? StartupState.READY : StartupState.STARTING));

        // При последователно стартиране само първата липсваща услуга се показва като стартираща.
        boolean nextShown = false;
        for (String[] service : SERVICES) {
            StartupState state;
            // The registry is READY once it answers, STARTING while the database is up, and
            // WAITING before that.
            if (service[0].equals(DISCOVERY)) {
                state = up != null ? StartupState.READY
                        : database ? StartupState.STARTING : StartupState.WAITING;
            } else if (up == null) {
                state = service[0].equals(GATEWAY) && servicesAnswer
                        ? StartupState.READY : StartupState.WAITING;
            } else if (!up.contains(service[0]) && !(service[0].equals(GATEWAY) && servicesAnswer)) {
                // nextShown is set by the first missing service; with together, every missing
                // service is STARTING.
                if (together || !nextShown) {
                    state = StartupState.STARTING;
                    nextShown = true;
                } else {
                    state = StartupState.WAITING;
                }
            } else {
                state = StartupState.READY;
            }
            parts.add(new StartupPart(service[0], service[1], state));
        }
        return new StartupSnapshot(parts, false);
    }

    /**
     * Имената на приложенията в Eureka с поне една инстанция в състояние UP.
     */
    static Set<String> registered(String apps) {
        // Names are lowercased with Locale.ROOT so that, for example, "SALES-SERVICE" matches
        // "sales-service" in any locale.
        Set<String> up = new HashSet<>();
        try {
            // path never returns null, so a missing "applications" key gives an empty set instead
            // of an exception.
            JsonNode applications = JSON.readTree(apps).path("applications").path("application");
            for (JsonNode application : each(applications)) {
                for (JsonNode instance : each(application.path("instance"))) {
                    if ("UP".equalsIgnoreCase(instance.path("status").asText())) {
                        // Имената се сравняват с малки букви.
                        up.add(application.path("name").asText().toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Нечетим отговор дава празен списък.
        }
        return up;
    }

    /** Елементите на масив, или самият обект, когато елементът е един. */
    private static List<JsonNode> each(JsonNode node) {
        List<JsonNode> all = new ArrayList<>();
        if (node.isArray()) {
            node.forEach(all::add);
        } else if (node.isObject()) {
            all.add(node);
        }
        return all;
    }
}
