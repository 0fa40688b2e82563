/*
 * Runs the till sign-in form: a user name, a password, and a register that is either the one this
 * device is bound to or one of the unbound registers. The constructor starts two background reads.
 * One reads the register info and sets registersKnown. The other reads the user list, whose PIN
 * lengths drive the caption and automatic sign-in. signIn checks the shared lock table, the
 * register state and the chosen register. It then posts the login on a daemon thread, retrying
 * while LoginPassword.retriesGate allows, sets the bearer token, fetches permissions and
 * locations, and hands the result to onLogin on the FX thread. resume takes an already issued
 * session through the same location and hand-off steps.
 */
package bg.market.desktop.ui;

import bg.market.desktop.ModulePermissions;
import bg.market.desktop.TillContext;
import bg.market.desktop.api.ApiClient;
import bg.market.desktop.api.ApiException;
import bg.market.desktop.api.AuthSession;
import bg.market.desktop.api.TillSession;
import bg.market.desktop.dto.ClusterDtos;
import bg.market.desktop.dto.LocationDtos.LocationResponse;
import bg.market.desktop.dto.LoginRequest;
import bg.market.desktop.dto.LoginResponse;
import bg.market.desktop.dto.RegisterResponse;
import bg.market.desktop.dto.UserDtos;

import atlantafx.base.controls.PasswordTextField;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Входът: потребителско име, парола и касата на това устройство (или една от свободните каси).
 * Влизането минава през услугите; отказът се казва с думите на {@link LoginPassword}.
 */
public final class LoginView extends VBox {

    /** Заключванията, видени от този клиент – в цялата програма. */
    private static final LoginPassword.Locks LOCKS = new LoginPassword.Locks(System::nanoTime);

    private final ApiClient api;
    private final AuthSession session;
    private final BiConsumer<LoginResponse, TillSession> onLogin;
    private final TextField username = new TextField();
    private final PasswordTextField password = new PasswordTextField();
    private final LoginAutoCaption caption = new LoginAutoCaption();
    /** Whether sign-in may go ahead: the register information arrived, or a read asked at sign-in failed too. */
    private boolean registersKnown;
    /** The users the services offer for sign-in, with the length of a PIN where they have one. */
    private volatile List<ClusterDtos.LoginUser> users = List.of();
    private final ComboBox<ClusterDtos.RegisterChoice> register = new ComboBox<>();
    private final Button signIn = new Button("Вход");
    private final Label message = new Label();

    public LoginView(ApiClient api, AuthSession session, BiConsumer<LoginResponse, TillSession> onLogin) {
        super(10);
        this.api = api;
        this.session = session;
        this.onLogin = onLogin;
        Label title = new Label("Вход в касата");
        title.getStyleClass().add("title-3");
        username.setPromptText("Потребителско име");
        password.setPromptText("Парола");
        register.setPromptText("Каса");
        register.setMaxWidth(Double.MAX_VALUE);
        // The register box is hidden and unmanaged until showRegisters has choices, so a device
        // with no till to offer leaves no empty space in the layout.
        register.setVisible(false);
        register.setManaged(false);
        signIn.getStyleClass().add("accent");
        signIn.setDefaultButton(true);
        signIn.setMaxWidth(Double.MAX_VALUE);
        signIn.setOnAction(e -> signIn());
        message.getStyleClass().add("danger");
        message.setWrapText(true);
        message.setMaxWidth(300);
        // Automatic sign-in is given the PIN length, a check of whether the button is disabled,
        // and signIn itself. Because busy() disables the button, it cannot fire a second request
        // while one is running.
        LoginAutoSignIn auto = new LoginAutoSignIn(this::pinLength, signIn::isDisabled, this::signIn,
                LoginAutoSignIn.onScreen());
        // Each password change is passed on as its old and new value, so automatic sign-in can
        // react to what was typed.
        password.passwordProperty().addListener((o, was, now) -> auto.typed(was, now));
        // A new user name may have a different PIN length, so any pending automatic sign-in is
        // cancelled and the caption is redrawn.
        username.textProperty().addListener((o, was, now) -> {
            auto.cancel();
            caption.show(pinLength());
        });
        getChildren().addAll(title, username, password, caption, register, signIn, message);
        setAlignment(Pos.CENTER);
        setPadding(new Insets(32));
        setPrefWidth(360);
        // With false, a failed read only asks the user to try again, and registersKnown stays
        // false.
        loadRegisters(false);
        // A failed user list is ignored: users stays empty, pinLength then returns null, and the
        // caption shows no length.
        Background.run(() -> List.of(api.get("/api/cluster/login-users", ClusterDtos.LoginUser[].class)), known -> {
            users = known;
            caption.show(pinLength());
        }, error -> {});
    }

    /** The PIN length of the user typed, or null when none is known. */
    private Integer pinLength() {
        // The typed name is trimmed and matched case-insensitively. If two entries match, the
        // first in the list wins, and a user whose passwordLength is null also yields null.
        String typed = username.getText().strip();
        return users.stream().filter(u -> u.username().equalsIgnoreCase(typed)).findFirst()
                .map(ClusterDtos.LoginUser::passwordLength).orElse(null);
    }

    /** Reads the registers; when the {@code last} read fails too, sign-in goes ahead without a till. */
    private void loadRegisters(boolean last) {
        Background.run(() -> api.get("/api/cluster/login-info", ClusterDtos.LoginInfo.class),
                this::showRegisters, error -> {
                    // Only a read started from signIn (last true) lets sign-in go ahead after a
                    // failure. Because of |=, a value that is already true is never reset.
                    registersKnown |= last;
                    message.setText(last ? "Касите не се заредиха; „Вход“ влиза без каса."
                            : "Касите не се заредиха; опитай пак.");
                });
    }

    /** Касата на устройството, а ако няма – свободните каси за избор. */
    private void showRegisters(ClusterDtos.LoginInfo info) {
        registersKnown = true;
        // A bound register becomes the single fixed choice. Otherwise the unbound registers are
        // offered, and a null list counts as empty.
        List<ClusterDtos.RegisterChoice> choices = info.registerId() != null
                ? List.of(new ClusterDtos.RegisterChoice(info.registerId(), info.registerName()))
                : info.unboundRegisters() == null ? List.of() : info.unboundRegisters();
        register.getItems().setAll(choices);
        // A bound register is shown but locked, so it cannot be swapped for another.
        register.setDisable(info.registerId() != null);
        // A single choice is preselected. With several, the box starts empty and signIn refuses
        // until one is picked.
        if (choices.size() == 1) {
            register.getSelectionModel().selectFirst();
        }
        // With no choices the box stays hidden, and signIn then sends no till.
        register.setVisible(!choices.isEmpty());
        register.setManaged(!choices.isEmpty());
    }

    private void signIn() {
        String user = username.getText().strip();
        // A lock message is checked first, so it takes priority over the empty-field message.
        String locked = LOCKS.beforeSending(user);
        if (locked != null || user.isEmpty() || password.getPassword().isEmpty()) {
            message.setText(locked != null ? locked : "Въведи потребителско име и парола.");
            return;
        }
        // The first press while the registers are unknown starts a last read. The next press goes
        // ahead even if that read failed.
        if (!registersKnown) {
            message.setText("Касите още се зареждат…");
            loadRegisters(true);
            return;
        }
        if (register.isVisible() && register.getValue() == null) {
            message.setText("Избери каса.");
            return;
        }
        ClusterDtos.RegisterChoice till = register.isVisible() ? register.getValue() : null;
        LoginRequest request = new LoginRequest(user, password.getPassword());
        // The fields and the button stay disabled after a successful login; only the failure path
        // re-enables them.
        busy(true);
        inBackground("login", () -> {
            try {
                LoginResponse login = login(request);
                // The token is set first, so the permission and location calls that follow go out
                // with it.
                api.setBearerToken(login.token());
                ModulePermissions.fetchAtLogin(api, login.userId());
                locate(api, till == null ? null : till.id());
                Platform.runLater(() -> {
                    session.set(login);
                    onLogin.accept(login, till == null ? null : new TillSession(till.id(), till.name()));
                });
            } catch (RuntimeException e) {
                // Any runtime failure, not only a refused request, becomes an ApiException, is
                // recorded against this user in LOCKS, and clears the password.
                ApiException refused = refusal(e);
                LOCKS.note(user, refused);
                Platform.runLater(() -> {
                    busy(false);
                    password.clear();
                    message.setText(LoginPassword.refusal(refused));
                });
            }
        });
    }

    /** Изпраща входа; докато услугите още тръгват (503), опитва пак. */
    private LoginResponse login(LoginRequest request) {
        // Elapsed time is measured from the first attempt, so retriesGate sees total seconds.
        // After four retries, for example, it receives about 8.
        long from = System.nanoTime();
        while (true) {
            try {
                return api.post("/api/auth/login", request, LoginResponse.class);
            } catch (ApiException e) {
                if (!LoginPassword.retriesGate(e.statusCode(),
                        TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - from))) {
                    throw e;
                }
                // Between attempts the user sees that the services are still starting, and the
                // thread waits 2 seconds.
                Platform.runLater(() -> message.setText("Услугите още тръгват…"));
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException interrupted) {
                    // An interrupt restores the thread's interrupt flag and ends the retries with
                    // the last refusal.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private void busy(boolean busy) {
        signIn.setDisable(busy);
        username.setDisable(busy);
        password.setDisable(busy);
        if (busy) {
            message.setText("");
        }
    }

    /**
     * Продължава предадена от старата програма сесия: ако услугите още я приемат, тя влиза,
     * иначе {@code failure} получава отказа (статус 0 – без отговор).
     */
    public static void resume(ApiClient api, AuthSession session, LoginResponse login, UUID registerId,
                              BiConsumer<LoginResponse, TillSession> onLogin,
                              Consumer<ApiException> failure) {
        // The token is set on the caller's thread before the worker starts, so every read in the
        // worker carries it.
        api.setBearerToken(login.token());
        inBackground("login-resume", () -> {
            try {
                // Reading the user's own record tests whether the session is still accepted. Any
                // failure here goes to failure instead of signing in.
                api.get("/api/users/" + login.userId(), UserDtos.UserResponse.class);
                ClusterDtos.LoginInfo info = api.get("/api/cluster/login-info", ClusterDtos.LoginInfo.class);
                // The register name is known only when the passed register is the one this device
                // is bound to. Otherwise the TillSession gets a null name.
                String name = registerId != null && registerId.equals(info.registerId()) ? info.registerName() : null;
                locate(api, registerId);
                Platform.runLater(() -> {
                    session.set(login);
                    onLogin.accept(login, registerId == null ? null : new TillSession(registerId, name));
                });
            } catch (RuntimeException e) {
                Platform.runLater(() -> failure.accept(refusal(e)));
            }
        });
    }

    /** Обектите и обектът на касата – в {@link TillContext}; без отговор остават непознати. */
    private static void locate(ApiClient api, UUID registerId) {
        // If either read fails, both values are dropped: TillContext gets no location and an empty
        // list, so no half-read result remains.
        try {
            List<LocationResponse> known = List.of(api.get("/api/inventory/locations", LocationResponse[].class));
            TillContext.set(registerId == null ? null
                    : api.get("/api/registers/" + registerId, RegisterResponse.class).locationId(), known);
        } catch (RuntimeException unknown) {
            TillContext.set(null, List.of());
        }
    }

    private static ApiException refusal(RuntimeException e) {
        // A non-API exception becomes status 0 with its message. A null message turns into the
        // text "null" through String.valueOf.
        return e instanceof ApiException refused ? refused : new ApiException(String.valueOf(e.getMessage()), 0);
    }

    /**
     * The worker is a daemon thread, so a pending login does not keep the JVM alive on exit.
     */
    private static void inBackground(String name, Runnable work) {
        Thread worker = new Thread(work, name);
        worker.setDaemon(true);
        worker.start();
    }
}
