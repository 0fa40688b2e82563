package bg.market.desktop.wms;

import bg.market.desktop.api.ApiClient;
import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.WindowScenes;
import bg.market.desktop.ui.layout.ModuleLooksPage;
import bg.market.desktop.ui.looks.LookSpace;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Входът към WMS: {@link #open} слага сцената му в прозореца, а
 * {@link #close} освобождава екраните и връзките им.
 *
 * <p>Сцената се създава веднъж; следващите {@link #open} само я слагат отново.
 */
public final class WmsEntry {

    private final Supplier<String> shopName;
    private final Supplier<String> userName;
    private final List<String> stylesheets;
    private final Runnable goHome;
    private final Supplier<Node> aiViewFactory;
    private Scene scene;
    /** Създава се при първото показване и после се преизползва. */
    private Node aiView;
    private final WmsLooks looks;
    /** {@code null}, когато бутонът горе връща към началния екран вместо изход. */
    private final Runnable signOut;
    private ModuleLooksPage izgled;
    private WmsModuleHost izgledHost;
    private final WmsScreens screens;
    static final String STYLESHEET = "/wms.css";

    public WmsEntry(Supplier<String> shopName, Supplier<String> userName,
                    List<String> stylesheets, Runnable goHome, Supplier<Node> aiViewFactory) {
        // Without a context there are no WMS screens, so the side bar holds only AI and "Изглед".
        this(shopName, userName, stylesheets, goHome, aiViewFactory, null);
    }

    public WmsEntry(Supplier<String> shopName, Supplier<String> userName,
                    List<String> stylesheets, Runnable goHome, Supplier<Node> aiViewFactory,
                    WmsLooks looks) {
        this(shopName, userName, stylesheets, goHome, aiViewFactory, looks, null);
    }

    public WmsEntry(Supplier<String> shopName, Supplier<String> userName,
                    List<String> stylesheets, Runnable goHome, Supplier<Node> aiViewFactory,
                    WmsLooks looks, Runnable signOut) {
        this(shopName, userName, stylesheets, goHome, aiViewFactory, looks, signOut, null);
    }

    /**
     * Пълният вариант: освен AI и изгледите носи и екраните на WMS,
     * построени върху клиента от {@code context}.
     */
    public WmsEntry(Supplier<String> shopName, Supplier<String> userName,
                    List<String> stylesheets, Runnable goHome, WmsContext context, Runnable signOut) {
        // Each screen later gets its own retirable client derived from context.api().
        this(shopName, userName, stylesheets, goHome, context.ai(), context.looks(), signOut,
                new WmsScreens(context.api()));
    }

    private WmsEntry(Supplier<String> shopName, Supplier<String> userName,
                     List<String> stylesheets, Runnable goHome, Supplier<Node> aiViewFactory,
                     WmsLooks looks, Runnable signOut, WmsScreens screens) {
        this.shopName = shopName;
        this.userName = userName;
        this.stylesheets = stylesheets;
        this.goHome = goHome;
        this.aiViewFactory = aiViewFactory;
        this.looks = looks;
        this.signOut = signOut;
        this.screens = screens;
    }

    /**
     * Бутоните на страничната лента: заглавие на модула към екрана му.
     */
    private Map<String, Supplier<Node>> navigation() {
        Map<String, Supplier<Node>> out = new LinkedHashMap<>();
        if (screens == null) {
            return out;
        }
        for (String module : screens.modules()) {
            // Keys are display titles; two modules with the same title would keep only the last
            // one.
            out.put(LookSpace.title(module), () -> screen(module));
        }
        return out;
    }

    private ModulePage screen(String module) {
        ModulePage page = screens.page(module);
        // attached.add runs first so a module is attached to looks at most once until renew or
        // close clears it.
        if (page != null && attached.add(module) && looks != null && looks.on()) {
            looks.looks().attach(module, page);
        }
        return page;
    }

    /**
     * Modules whose pages are already attached to looks; cleared on renew and close so a rebuilt
     * page is attached again.
     */
    private final Set<String> attached = new HashSet<>();

    /**
     * Връща заетия от редактора на изгледи екран, затваря екраните и
     * освобождава клиента на AI изгледа.
     */
    public void close() {
        // The borrowed page is given back first, while screens still exist for renew to act on.
        if (izgledHost != null) {
            izgledHost.giveBack();
        }
        if (screens != null) {
            screens.close();
        }
        attached.clear();
        // The AI view's client is found through the same ApiClient.class property key that
        // WmsScreens uses.
        if (aiView != null && aiView.getProperties().get(ApiClient.class) instanceof ApiClient client) {
            client.retire();
        }
        aiView = null;
    }

    /** За теста. */
    WmsScreens screens() {
        return screens;
    }

    public void open(Stage stage) {
        // Later opens reuse the scene, so name suppliers and navigation are read only on the first
        // open.
        if (scene == null) {
            // Когато има signOut, бутонът горе излиза вместо да връща към началния екран.
            Runnable button = signOut == null ? goHome : () -> {
                // Leaving maximized before signing out so the next scene does not inherit the
                // maximized state.
                stage.setMaximized(false);
                signOut.run();
            };
            // The "Изглед" button appears only when looks is on; izgled dereferences looks without
            // a null check.
            scene = new Scene(new WmsShell(shopName.get(), userName.get(), button,
                    this::ai, looks != null && looks.on() ? this::izgled : null, signOut != null,
                    navigation()));
            scene.getStylesheets().addAll(stylesheets);
            // Собственият лист идва след подадените.
            URL own = WmsEntry.class.getResource("/wms.css");
            if (own != null) {
                scene.getStylesheets().add(own.toExternalForm());
            }
        }
        WindowScenes.swap(stage, scene);
        // Only the sign-out variant maximizes; the home variant keeps the window size as it was.
        if (signOut != null) {
            stage.setMaximized(true);
        }
    }

    private Node ai() {
        if (aiView == null) {
            aiView = aiViewFactory.get();
            // Attached only when first created; renew nulls aiView so a rebuilt view is attached
            // again.
            if (looks != null && looks.on() && aiView instanceof ModulePage page) {
                looks.looks().attach("WMS_AI", page);
            }
        }
        return aiView;
    }

    /**
     * Страницата за изгледи, създадена при първото поискване.
     */
    private Node izgled() {
        if (izgled == null) {
            Map<String, Supplier<? extends ModulePage>> pages = new HashMap<>();
            // Calls ai() on each borrow, so a renewed AI view is rebuilt lazily here.
            pages.put("WMS_AI", () -> {
                Node current = ai();
                return current instanceof ModulePage page ? page : null;
            });
            if (screens != null) {
                screens.modules().forEach(module -> pages.put(module,
                        () -> screen(module)));
            }
            // renew is passed so a simulated page is thrown away instead of reused.
            izgledHost = new WmsModuleHost(looks.looks(), looks.watch(), pages, this::renew);
            izgled = new ModuleLooksPage(izgledHost, looks.drafts());
        }
        return izgled;
    }

    /**
     * Изхвърля екрана на {@code module}, за да бъде построен наново при
     * следващото показване.
     */
    private void renew(String module) {
        // Screen modules are checked first; "WMS_AI" is not among them, so it falls to the second
        // branch.
        if (screens != null && screens.modules().contains(module)) {
            screens.renew(module);
            attached.remove(module);
            return;
        }
        if ("WMS_AI".equals(module) && aiView != null) {
            if (aiView.getProperties().get(ApiClient.class) instanceof ApiClient client) {
                client.retire();
            }
            aiView = null;
        }
    }

    /** За теста. */
    ModuleLooksPage izgledPage() {
        return izgled;
    }

    WmsModuleHost izgledHost() {
        return izgledHost;
    }

    /** За теста. */
    Scene currentScene() {
        return scene;
    }
}
