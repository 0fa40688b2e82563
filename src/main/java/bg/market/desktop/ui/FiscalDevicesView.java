/*
 * Builds the fiscal device page on top of the shared FiscalPrinterService: a device list on the
 * left and, on the right, either an overview pane or one device's detail pane, held in a
 * ListDetailSplit. Scans run on a daemon thread and hand their results back through
 * Platform.runLater. Three listeners on the service's status, active device and setup state keep
 * the banner, the list check marks, the overview and the setup section in step. Every rebuild of
 * the overview creates new sections but reuses the same text fields, which are refilled from the
 * settings each time. Actions that change state first ask simulatedInLayout and stop when it
 * returns true.
 */
package bg.market.desktop.ui;

import bg.market.desktop.SimulationGuard;
import bg.market.desktop.fiscal.DeviceSetup;
import bg.market.desktop.fiscal.FiscalDeviceInfo;
import bg.market.desktop.fiscal.FiscalPrinterService;
import bg.market.desktop.fiscal.FiscalResult;
import bg.market.desktop.fiscal.FiscalSettings;
import bg.market.desktop.fiscal.FiscalTraceSwitch;
import bg.market.desktop.fiscal.SerialTransport;
import bg.market.desktop.fiscal.SimulationDriver;
import bg.market.desktop.fiscal.UsbDevice;
import bg.market.desktop.ui.looks.UiKey;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The fiscal devices page: scan for devices, pick the active fiscal printer,
 * configure it, and run test prints and X / Z reports.
 *
 * The page is a list/detail split: the left pane lists the found devices, and
 * each selected device opens in its own detail pane; with nothing selected the
 * detail side shows the overview.
 */
public final class FiscalDevicesView extends ModulePage {

    /**
     * Module key passed to ModulePage; it identifies this page to the base class.
     */
    static final String MODULE_KEY = "fiscal";

    /** Key under which the list/detail split stores its divider. */
    static final String SPLIT_KEY = "fiscal.split.list";

    /** What the scan placeholder says before anyone pressed the button. */
    static final String NOT_SEARCHED_TEXT = "Натисни „🔍 Търси устройства“ горе вдясно.";

    /** How a status line is shown in the page banner. */
    enum StatusKind { OK, WARN, PROGRESS }

    /**
     * The service is a shared instance from FiscalPrinterService.get(), so its state and listeners
     * outlive this page.
     */
    private final FiscalPrinterService service = FiscalPrinterService.get();

    // The service outlives this page, so the listeners registered on it below
    // are weak. Field-held so the references stay alive as long as the page does.
    private ChangeListener<String> statusFollower;
    /**
     * Rebuilds the overview and may close the open device pane whenever the active device changes.
     */
    private ChangeListener<FiscalDeviceInfo> deviceFollower;
    /**
     * Rebuilds the setup section whenever the setup state changes.
     */
    private ChangeListener<FiscalPrinterService.SetupState> setupFollower;
    /**
     * Points at the setup container of the most recently built overview; each buildOverviewPane
     * call replaces it, so only that latest overview's setup section is refreshed live.
     */
    private VBox setupHolder;
    /**
     * Field initializers run in textual order, so this must stay below the service field it reads
     * from.
     */
    private final FiscalSettings settings = service.settings();

    private final ListView<FiscalDeviceInfo> deviceList = new ListView<>();
    private final ListDetailSplit split;

    /**
     * These fields are created once and re-parented into each rebuilt settings section; a JavaFX
     * node has one parent, so adding it to the new section takes it out of the old one.
     */
    private final TextField operatorCodeField = new TextField();
    private final TextField operatorPasswordField = new TextField();
    private final TextField tillNumberField = new TextField();
    private final TextField vatGroupField = new TextField();

    /**
     * Like the settings fields, these are refilled from the settings on every overview rebuild,
     * which drops any unsaved typing.
     */
    private final TextField networkHostField = new TextField();
    private final TextField networkPortField = new TextField();

    public FiscalDevicesView() {
        super(MODULE_KEY);
        // Actions are built first; the split is final and is assigned next, and the lambdas that
        // use it only run after the constructor has finished.
        buildActions();
        split = new ListDetailSplit(SPLIT_KEY, buildListPane());
        // The first overview is built before the listeners below are registered, so setupHolder is
        // already set when setupFollower can first fire.
        split.setEmptyContent(buildOverviewPane());
        // Closing the detail pane clears the selection and rebuilds the overview.
        split.setOnClose(() -> {
            deviceList.getSelectionModel().clearSelection();
            // A fresh overview is built rather than the old one reshown, so it reflects the
            // current active device and setup state.
            split.setEmptyContent(buildOverviewPane());
        });
        setBody(split);

        // Service status goes in the page banner: finished lines as ok,
        // simulation fallbacks and service notes as warnings.
        statusFollower = (obs, old, text) -> {
            switch (statusKind(text)) {
                case OK -> banner().ok(text);
                case WARN -> banner().warn(text);
                // Blank and in-progress lines leave the banner as it is, so a long-running step
                // does not wipe a result that is already shown.
                case PROGRESS -> { }
            }
        };
        service.statusTextProperty().addListener(new WeakChangeListener<>(statusFollower));

        deviceFollower = (obs, old, active) -> {
            deviceList.refresh();
            // The overview shows the active device, so it is rebuilt; an open
            // device pane is closed only when the active device's port differs.
            split.setEmptyContent(buildOverviewPane());
            // When the split is empty the overview is showing, so there is no device pane to
            // close.
            FiscalDeviceInfo open = split.isEmpty()
                    ? null : deviceList.getSelectionModel().getSelectedItem();
            // Devices are matched by port, not by object identity. Switching to simulation (active
            // null) closes any open pane, and adopting a device on another port closes the pane of
            // the old one.
            if (open != null && (active == null || !active.port().equals(open.port()))) {
                deviceList.getSelectionModel().clearSelection();
                split.showEmpty();
            }
        };
        // Each registration wraps the field-held listener in a WeakChangeListener, so the service
        // does not keep this page reachable.
        service.activeDeviceProperty().addListener(new WeakChangeListener<>(deviceFollower));

        // The setup section follows the service's setup state live.
        setupFollower = (obs, old, state) -> {
            // Once setup is running, the banner is cleared so it does not
            // contradict the setup headline.
            if (state != FiscalPrinterService.SetupState.IDLE) {
                banner().clear();
            }
            if (setupHolder != null) {
                // Only the setup section is replaced; the rest of the overview and anything typed
                // into its fields stay untouched.
                setupHolder.getChildren().setAll(buildSetupSection());
            }
        };
        service.setupStateProperty().addListener(new WeakChangeListener<>(setupFollower));
    }

    /**
     * Classifies a status line for its banner tone. A manually chosen
     * simulation is ok, a simulation fallback or service note is a warning,
     * and a line ending in an ellipsis (or a blank one) is still in progress.
     */
    static StatusKind statusKind(String text) {
        // Null or blank counts as in progress, so such a line never reaches the banner.
        if (text == null || text.isBlank()) {
            return StatusKind.PROGRESS;
        }
        String t = text.strip();
        // Checked first, so a manual-simulation line counts as OK even if it would also match the
        // warning endings below.
        if (t.startsWith("Ръчно избрана симулация")) {
            return StatusKind.OK;
        }
        // Example: a line ending "работи се в симулация." that does not start with the manual
        // prefix is a WARN; a line containing "в сервиз" anywhere is also a WARN.
        if (t.endsWith("работи се в симулация.") || t.contains("в сервиз")) {
            return StatusKind.WARN;
        }
        // Both the three-dot form and the single ellipsis character count, so "Търсене по всички
        // портове…" is PROGRESS.
        if (t.endsWith("...") || t.endsWith("…")) {
            return StatusKind.PROGRESS;
        }
        // Anything not matched above, such as "Намерени устройства: 3.", is shown as OK.
        return StatusKind.OK;
    }

    // ---- Page actions ---------------------------------------------------

    private void buildActions() {
        Button scanButton = new Button("🔍 Търси устройства");
        scanButton.setOnAction(e -> runScan(scanButton));
        Button simulationButton = new Button("Работи в симулация");
        simulationButton.setOnAction(e -> {
            // The guard is checked before anything is switched, so a refused click changes neither
            // the service nor the selection.
            if (simulatedInLayout()) {
                return;
            }
            service.useSimulation();
            // Selection is cleared before the overview is shown. A null selection does not open a
            // pane, because the selection listener only acts on non-null items.
            deviceList.getSelectionModel().clearSelection();
            split.setEmptyContent(buildOverviewPane());
            split.showEmpty();
            // Said on the next frame so that a banner raised by the switch
            // itself does not replace this confirmation.
            Platform.runLater(() -> showStatus("Превключено на симулация - боновете се записват "
                            + "във файл.", false));
        });
        setActions(scanButton, simulationButton);
    }

    // ---- The left pane: the device list --------------------------------

    private ListPane buildListPane() {
        deviceList.setPlaceholder(EmptyState.of(NOT_SEARCHED_TEXT));
        // The cell text depends on the service's active device as well as on the item, which is
        // why the list is refreshed whenever the active device changes.
        deviceList.setCellFactory(list -> new OneLineCell<>(item -> {
            FiscalDeviceInfo active = service.activeDevice();
            // Matching by port means a rescanned entry with the same port still gets the "✓
            // активно" mark.
            boolean isActive = active != null && active.port().equals(item.port());
            return item.displayName() + (isActive ? "   ✓ активно" : "");
        }));
        deviceList.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> {
            if (selected != null) {
                // A new detail pane is built on each selection, so it always shows the device's
                // current data and the current setup state.
                split.show(buildDevicePane(selected));
            }
        });
        return ListPane.of(null, deviceList);
    }

    /**
     * Scans off the FX thread so the window stays responsive while the ports
     * are probed.
     */
    private void runScan(Button scanButton) {
        // Disabling the button first keeps a second scan from starting while one is still running.
        scanButton.setDisable(true);
        deviceList.setPlaceholder(EmptyState.of("Търсене по всички портове…"));
        Thread worker = new Thread(() -> {
            // scanBlocking runs on the worker thread. All control updates that follow are posted
            // back to the FX thread, because JavaFX controls must only be touched there.
            List<FiscalDeviceInfo> found = service.scanBlocking();
            Platform.runLater(() -> {
                deviceList.setItems(FXCollections.observableArrayList(found));
                // With devices found the placeholder is set to an empty text, since the list items
                // are shown in its place anyway.
                deviceList.setPlaceholder(EmptyState.of(found.isEmpty()
                        ? "Няма намерено фискално устройство.\n"
                        + "Провери кабела и дали устройството е включено."
                        : ""));
                scanButton.setDisable(false);
                if (!found.isEmpty()) {
                    showStatus("Намерени устройства: " + found.size() + ".", false);
                }
            });
        }, "fiscal-scan");
        // As a daemon thread the scan does not keep the JVM running if the window is closed
        // mid-scan.
        worker.setDaemon(true);
        worker.start();
    }

    // ---- The detail panes -----------------------------------------------

    /** What the detail pane shows before a device is selected. */
    private ScrollPane buildOverviewPane() {
        VBox box = new VBox(12);
        box.setPadding(ListDetailSplit.DETAIL_PADDING);

        Label title = new Label("Състояние");
        title.getStyleClass().add("detail-title");
        // The service status sits right under the title, as one heading.
        Label serviceStatus = new Label();
        // Bound rather than copied, so the status line follows the service live without a rebuild.
        serviceStatus.textProperty().bind(service.statusTextProperty());
        serviceStatus.setWrapText(true);
        serviceStatus.getStyleClass().add("text-muted");
        VBox heading = new VBox(4, title, serviceStatus);
        box.getChildren().add(heading);

        FiscalDeviceInfo active = service.activeDevice();
        // The setup notice only appears when there is no active device; its own binding then hides
        // it while setup is idle.
        if (active == null) {
            VBox working = setupWorkingBox();
            VBox.setMargin(working, new Insets(6, 0, 0, 0));
            heading.getChildren().add(working);
        }
        if (active == null) {
            Label simulating = new Label("Няма свързано фискално устройство "
                    + "- работи се в СИМУЛАЦИЯ.");
            // Bound to the IDLE state, so this warning and the setup notice above are never shown
            // together.
            simulating.setStyle("-fx-font-weight: bold; -fx-text-fill: #b45309;");
            simulating.setWrapText(true);
            // Hidden while device setup is running.
            simulating.visibleProperty().bind(
                    service.setupStateProperty().isEqualTo(FiscalPrinterService.SetupState.IDLE));
            // Binding managed to visible takes the label out of layout while it is hidden, so it
            // leaves no gap.
            simulating.managedProperty().bind(simulating.visibleProperty());
            // Where the simulated receipts are written.
            Label where = new Label("Боновете се записват като текст в:\n"
                    + SimulationDriver.receiptsDirectory()
                    + "\n\nТези бонове НЕ СА фискални документи - всеки е маркиран "
                    + "като симулация.");
            where.setWrapText(true);
            where.getStyleClass().add("text-muted");
            UiKey.mark(where, "fiscal.receipts-folder");
            box.getChildren().add(new VBox(12, simulating, where));
        } else {
            box.getChildren().add(activeDeviceSummary(active));
        }
        box.getChildren().add(new Separator());
        // Recorded in setupHolder so setupFollower can swap the section in place.
        setupHolder = new VBox(buildSetupSection());
        box.getChildren().add(setupHolder);
        box.getChildren().add(new Separator());
        box.getChildren().add(buildNetworkSection());
        box.getChildren().add(new Separator());
        box.getChildren().add(buildSettingsSection());
        box.getChildren().add(new Separator());
        // ReceiptOptionsSection and FiscalTraceSection receive the page's showStatus and
        // simulation guard as callbacks, so they report and refuse the same way the page does.
        box.getChildren().add(ReceiptOptionsSection.build(service, this::showStatus, this::simulatedInLayout));
        box.getChildren().add(new Separator());
        box.getChildren().add(FiscalTraceSection.build(
                FiscalTraceSwitch.forThisComputer(), this::showStatus, this::simulatedInLayout));
        box.getChildren().add(new Separator());
        box.getChildren().add(buildActionsRow(active));

        // The port names are read once when the overview is built and shown as a comma-separated
        // list; an empty list leaves nothing after the colon.
        Label ports = new Label("Портове на машината: " + String.join(", ", SerialTransport.listPortNames()));
        UiKey.mark(ports, "fiscal.ports");
        ports.setWrapText(true);
        ports.getStyleClass().add("text-muted");
        box.getChildren().addAll(new Separator(), ports);
        return detailScroll(box);
    }

    /**
     * The notice shown while device setup is not idle: a spinner and headline
     * while setup is working, otherwise a note that it retries on its own.
     */
    private VBox setupWorkingBox() {
        // WORKING is one of the non-IDLE states; the box is visible in all of them but shows the
        // spinner and the first headline only while this binding is true.
        BooleanBinding working = service.setupStateProperty().isEqualTo(
                FiscalPrinterService.SetupState.WORKING);
        javafx.scene.control.ProgressIndicator spinner =
                new javafx.scene.control.ProgressIndicator();
        spinner.setPrefSize(18, 18);
        spinner.setMaxSize(18, 18);
        Label headline = new Label();
        headline.textProperty().bind(Bindings.when(working)
                .then("Касата подготвя фискалното устройство сама. Не е нужно да правите нищо.")
                .otherwise("Касата следи фискалното устройство и опитва отново сама на всеки "
                        + "2 минути. Не е нужно да правите нищо."));
        // The spinner is shown only while setup is working.
        headline.graphicProperty().bind(Bindings.when(working).then((Node) spinner)
                .otherwise((Node) null));
        headline.setGraphicTextGap(8);
        headline.setWrapText(true);
        headline.setStyle("-fx-font-weight: bold; -fx-text-fill: #1e3a8a;");
        Label meanwhile = new Label("Докато устройството не е готово, боновете се записват "
                + "в симулация - не са фискални.");
        meanwhile.setWrapText(true);
        meanwhile.setStyle("-fx-text-fill: #1e3a8a;");
        VBox box = new VBox(4, headline, meanwhile);
        box.setStyle("-fx-background-color: #e8f0fe; -fx-background-radius: 6px; "
                + "-fx-padding: 10px 12px 10px 12px;");
        // Visible in every state except IDLE; the managed binding collapses the box when hidden.
        box.visibleProperty().bind(service.setupStateProperty()
                .isNotEqualTo(FiscalPrinterService.SetupState.IDLE));
        box.managedProperty().bind(box.visibleProperty());
        UiKey.mark(headline, "fiscal.setup-working");
        return box;
    }

    private static ScrollPane detailScroll(VBox box) {
        ScrollPane scroll = new ScrollPane(box);
        // Fit-to-width makes the content track the viewport width, so the wrapped labels wrap at
        // the pane edge instead of scrolling sideways.
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("detail-scroll");
        return scroll;
    }

    /**
     * Used both for the active device in the overview and for any selected device in its detail
     * pane, so it must not assume the device is the active one.
     */
    private VBox activeDeviceSummary(FiscalDeviceInfo device) {
        VBox box = new VBox(4);
        Label connected = new Label("Свързано: " + device.displayName());
        connected.setStyle("-fx-font-weight: bold; -fx-text-fill: #0f5132;");
        box.getChildren().add(connected);
        box.getChildren().add(new Label("Протокол: " + device.protocol().displayName()));
        box.getChildren().add(new Label("Скорост: " + device.baudRate() + " bps"));
        // Serial number, fiscal memory number and firmware may be null and are shown only when
        // present; the serial-dependent rows need the serial number as their key.
        if (device.serialNumber() != null) {
            box.getChildren().add(new Label("Сериен номер: " + device.serialNumber()));
            // The stored UNP status for this serial number, if any.
            String unp = UnpFloors.shared() == null
                    ? null : UnpFloors.shared().statusFor(device.serialNumber());
            if (unp != null) {
                Label kept = new Label(unp);
                kept.setWrapText(true);
                box.getChildren().add(kept);
            }
            // The extra row is added only when the service says this device needs it, and it saves
            // through the service's settings.
            if (service.requiresUnp(device)) {
                box.getChildren().add(OldProgramUnpRow.build(
                        device.serialNumber(), service.settings(), this::showStatus));
            }
        }
        if (device.fiscalMemoryNumber() != null) {
            box.getChildren().add(new Label("Фискална памет: " + device.fiscalMemoryNumber()));
        }
        if (device.firmware() != null) {
            box.getChildren().add(new Label("Версия: " + device.firmware()));
        }
        return box;
    }

    private ScrollPane buildDevicePane(FiscalDeviceInfo device) {
        VBox box = new VBox(12);
        box.setPadding(ListDetailSplit.DETAIL_PADDING);
        Label title = new Label(device.displayName());
        title.getStyleClass().add("detail-title");
        box.getChildren().add(title);

        box.getChildren().add(activeDeviceSummary(device));

        // describePort is looked up by the device's port each time the pane is built.
        box.getChildren().add(new Label("Описание от Windows: "
                + SerialTransport.describePort(device.port())));

        Button useButton = new Button("Използвай това устройство");
        useButton.getStyleClass().add("accent");
        useButton.setOnAction(e -> {
            if (simulatedInLayout()) {
                return;
            }
            // The second argument to adopt is true; the confirmation text below says the choice is
            // remembered across restarts.
            service.adopt(device, true);
            // Refreshing the list redraws the "✓ активно" mark; the overview rebuild and any pane
            // closing come from deviceFollower.
            deviceList.refresh();
            // Deferred to the next frame, like the simulation switch, so a banner raised during
            // the adoption does not overwrite this confirmation.
            Platform.runLater(() -> showStatus("Устройството е избрано и запомнено "
                    + "- ще се използва и след рестарт.", false));
        });
        box.getChildren().addAll(new Separator(), useButton);
        box.getChildren().addAll(new Separator(), buildActionsRow(device));

        return detailScroll(box);
    }

    // ---- Sections -------------------------------------------------------

    /**
     * Automatic device setup: the USB devices found, the last setup outcome
     * with its details, and the button that starts the setup.
     */
    private VBox buildSetupSection() {
        // The section is a snapshot of the DeviceSetup at build time; setupFollower rebuilds it
        // whenever the setup state changes.
        DeviceSetup setup = service.deviceSetup();

        Label heading = new Label("Автоматична подготовка на устройство");
        heading.getStyleClass().add("title-4");
        Label hint = new Label(
                "Включено устройство без драйвер, с необичайна скорост или от непозната марка "
                        + "се подготвя само: драйвер (от програмата или от Windows Update), "
                        + "проба на всички протоколи и скорости, а при нужда - разпознаване "
                        + "от AI. Касата се свързва само ако устройството наистина отговори.");
        hint.setWrapText(true);
        hint.getStyleClass().add("text-muted");

        VBox found = new VBox(2);
        List<UsbDevice> devices = setup.devices();
        if (devices.isEmpty()) {
            // With no devices, a null lastOutcome means no check has run yet, while a present
            // outcome means a check ran and found nothing that looks fiscal.
            Label none = new Label(setup.lastOutcome() == null
                    ? "Устройствата още не са проверени."
                    : "Няма USB или серийно устройство, което да прилича на фискално.");
            none.getStyleClass().add("text-muted");
            found.getChildren().add(none);
        }
        for (UsbDevice device : devices) {
            Label line = new Label("• " + device.describe());
            line.setWrapText(true);
            found.getChildren().add(line);
        }

        VBox result = new VBox(2);
        DeviceSetup.Outcome last = setup.lastOutcome();
        if (last != null) {
            Label message = new Label(last.message());
            message.setWrapText(true);
            // A paired outcome is shown in bold green; any other outcome is muted.
            if (last.paired()) {
                message.setStyle("-fx-font-weight: bold; -fx-text-fill: #0f5132;");
            } else {
                message.getStyleClass().add("text-muted");
            }
            result.getChildren().add(message);
            // The details sit in a collapsed pane.
            if (!last.details().isEmpty()) {
                VBox notes = new VBox(2);
                for (String detail : last.details()) {
                    Label line = new Label(detail);
                    line.setWrapText(true);
                    line.getStyleClass().add("text-muted");
                    notes.getChildren().add(line);
                }
                TitledPane more = new TitledPane("Подробности", notes);
                more.setExpanded(false);
                more.setAnimated(false);
                result.getChildren().add(more);
            }
        }

        Button prepareButton = new Button("Подготви автоматично");
        // Off while setup is working or the setup helper is unavailable.
        prepareButton.disableProperty().bind(service.setupStateProperty().isEqualTo(
                        FiscalPrinterService.SetupState.WORKING)
                .or(Bindings.createBooleanBinding(() -> !setup.available())));
        prepareButton.setOnAction(e -> {
            if (simulatedInLayout()) {
                return;
            }
            // Raised before the request so the user sees progress at once; the callback then
            // replaces or clears it.
            banner().progress("Подготовка на устройството - драйвер, проба, "
                    + "при нужда AI…");
            service.prepareDevices(outcome -> {
                if (outcome.paired()) {
                    banner().ok(outcome.message());
                } else {
                    // The outcome is shown in the section itself.
                    banner().clear();
                }
            });
        });

        VBox section = new VBox(6, heading, hint, found, result, prepareButton);
        // The note is added only when the setup helper is missing, matching the disabled button
        // above.
        if (!setup.available()) {
            Label missing = new Label("Липсва помощникът за устройства на CTRL36 - "
                    + "автоматичната подготовка идва с инсталираната програма.");
            missing.setWrapText(true);
            missing.getStyleClass().add("text-muted");
            section.getChildren().add(missing);
        }
        // offeredFor may return null, in which case no help pane is added.
        HelpRequestPane help = HelpRequestPane.offeredFor(
                setup, service.activeDevice(), this::simulatedInLayout);
        if (help != null) {
            section.getChildren().add(help);
        }
        return section;
    }

    private VBox buildNetworkSection() {
        Label heading = new Label("Мрежово устройство (LAN/WiFi модул)");
        heading.getStyleClass().add("title-4");
        Label hint = new Label("Устройство с мрежов модул говори същия протокол по TCP. "
                + "Bluetooth устройствата не се въвеждат тук - Windows ги показва като "
                + "обикновен COM порт и се намират сами от търсенето.");
        hint.setWrapText(true);
        hint.getStyleClass().add("text-muted");

        networkHostField.setText(settings.networkHost());
        networkHostField.setPromptText("напр. 192.168.1.50");
        networkHostField.setPrefWidth(160);
        networkPortField.setText(String.valueOf(settings.networkPort()));
        networkPortField.setPrefWidth(80);

        Button connectButton = new Button("Свържи");
        connectButton.setOnAction(e -> {
            // The host is trimmed; an empty host stops here with an error line before any port
            // parsing.
            String host = networkHostField.getText().trim();
            if (host.isEmpty()) {
                showStatus("Въведи IP адрес на устройството.", true);
                return;
            }
            int tcpPort;
            try {
                // Non-numeric text stops here with an error line; the parsed number is passed on
                // as it is.
                tcpPort = Integer.parseInt(networkPortField.getText().trim());
            } catch (NumberFormatException ex) {
                showStatus("Портът трябва да е число (обикновено 8000 или 9100).", true);
                return;
            }
            // The button stays off until the service reports back.
            connectButton.setDisable(true);
            banner().progress("Свързване към " + host + ":" + tcpPort + "…");
            // The callback re-enables the button, reports the result and rebuilds the overview so
            // it shows the newly active device or its absence.
            service.connectNetwork(host, tcpPort, result -> {
                connectButton.setDisable(false);
                report(result);
                split.setEmptyContent(buildOverviewPane());
            });
        });

        HBox row = new HBox(8, new Label("IP адрес:"), networkHostField,
                new Label("порт:"), networkPortField, connectButton);
        row.setAlignment(Pos.CENTER_LEFT);
        return new VBox(6, heading, hint, row);
    }

    private VBox buildSettingsSection() {
        Label heading = new Label("Настройки на устройството");
        heading.getStyleClass().add("title-4");

        operatorCodeField.setText(settings.operatorCode());
        operatorCodeField.setPrefWidth(100);
        operatorPasswordField.setText(settings.operatorPassword());
        operatorPasswordField.setPrefWidth(100);
        tillNumberField.setText(settings.tillNumber());
        tillNumberField.setPrefWidth(100);
        vatGroupField.setText(String.valueOf(settings.defaultVatGroup()));
        vatGroupField.setPrefWidth(60);

        CheckBox autoDetectCheck = new CheckBox("Автоматично намиране при включване на устройството");
        autoDetectCheck.setSelected(settings.autoDetect());
        // The check boxes write to the settings as soon as they are toggled, unlike the text
        // fields, which are stored only by the Save button.
        autoDetectCheck.selectedProperty().addListener((obs, old, value) -> settings.setAutoDetect(value));

        CheckBox printOnSaleCheck = new CheckBox("Печатай бон при всяка приключена продажба");
        printOnSaleCheck.setSelected(settings.printOnSale());
        printOnSaleCheck.selectedProperty().addListener((obs, old, value) -> settings.setPrintOnSale(value));

        Button saveButton = new Button("Запази");
        saveButton.getStyleClass().add("accent");
        saveButton.setOnAction(e -> {
            if (simulatedInLayout()) {
                return;
            }
            // Each value is trimmed before it is stored, so stray spaces do not reach the device
            // settings.
            settings.setOperatorCode(operatorCodeField.getText().trim());
            settings.setOperatorPassword(operatorPasswordField.getText().trim());
            settings.setTillNumber(tillNumberField.getText().trim());
            String vat = vatGroupField.getText().trim();
            // Only the first character is kept, and an empty field falls back to 'B': "A" and "AB"
            // both give 'A', and "" gives 'B'.
            settings.setDefaultVatGroup(vat.isEmpty() ? 'B' : vat.charAt(0));
            showStatus("Настройките са запазени в " + FiscalSettings.file(), false);
        });

        return new VBox(6, heading,
                labelled("Оператор (код в устройството):", operatorCodeField),
                labelled("Парола на оператора:", operatorPasswordField),
                labelled("Номер на каса в устройството:", tillNumberField),
                labelled("Данъчна група по подразбиране:", vatGroupField),
                autoDetectCheck, printOnSaleCheck, saveButton);
    }

    private HBox labelled(String text, TextField field) {
        Label label = new Label(text);
        // A fixed label width lines up the fields of all four rows in one column.
        label.setPrefWidth(230);
        HBox row = new HBox(8, label, field);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private VBox buildActionsRow(FiscalDeviceInfo device) {
        Label heading = new Label("Действия");
        heading.getStyleClass().add("title-4");

        Button testButton = new Button("Тест печат");
        // The test slip, status and X report buttons go straight to the service; only the Z report
        // below passes through the simulation guard.
        testButton.setOnAction(e -> service.printTestSlip(
                "МАРКЕТ ПОС\nТестов печат\nВръзката с устройството работи.", this::report));

        Button statusButton = new Button("Статус");
        statusButton.setOnAction(e -> service.readStatus(this::report));

        Button xButton = new Button("X отчет");
        xButton.setOnAction(e -> service.printXReport(this::report));

        Button zButton = new Button("Z отчет (затваря деня)");
        // The Z report closes the fiscal day, so it passes the simulation guard and asks for
        // confirmation first.
        zButton.setOnAction(e -> {
            if (simulatedInLayout()) {
                return;
            }
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                    "Z отчетът затваря фискалния ден. Продължаване?",
                    ButtonType.OK, ButtonType.CANCEL);
            // Closing the dialog without choosing yields an empty result, which orElse turns into
            // CANCEL, so only an explicit OK prints the Z report.
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                return;
            }
            service.printZReport(this::report);
        });

        HBox row = new HBox(8, testButton, statusButton, xButton, zButton);
        return new VBox(6, heading, row);
    }

    // ---- Results ---------------------------------------------------------

    private void report(FiscalResult result) {
        // The document number is appended only when present, e.g. message "Готово" with number 42
        // becomes "Готово (документ 42)"; a result that is not ok is shown as an error.
        showStatus(result.message()
                + (result.documentNumber() == null ? "" : " (документ " + result.documentNumber() + ")"),
                !result.ok());
    }

    /**
     * Returns true, and says so in the banner, when the simulation guard
     * refuses changes; callers then skip their action.
     */
    private boolean simulatedInLayout() {
        // When the guard allows changes nothing is shown and false is returned, so callers carry
        // on silently.
        if (!SimulationGuard.refuses()) {
            return false;
        }
        showStatus("Симулация в „Изглед“ - нищо не се записва.", true);
        return true;
    }

    private void showStatus(String message, boolean isError) {
        // Every status line of the page ends up in the shared banner; isError selects its error
        // styling.
        banner().show(message, isError);
    }
}
