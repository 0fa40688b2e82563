/*
 * Checks that looks from a ModuleLookDoc, applied through a ModuleLookBinding to a ModulePage,
 * change nodes and can be taken back. Most tests build a small one-section screen and apply a
 * draft that sets text, hides, sizes or moves a node. They assert the effect, then reapply the
 * saved look or dispose the binding and assert the code's own state has returned. Everything
 * touching nodes runs on the FX thread through onFx, and the last test works on documents alone.
 */
package bg.market.desktop.ui.looks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.desktop.ui.ModulePage;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LookApplierTest {

    @BeforeAll
    static void fx() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException started) {
            // The toolkit is already running.
        }
    }

    /**
     * Throwable is caught so a failed assertion, which is an Error, reaches the test through get
     * as an ExecutionException instead of ending in the 10-second timeout.
     */
    static void onFx(Runnable work) throws Exception {
        var done = new CompletableFuture<Void>();
        Platform.runLater(() -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(10, TimeUnit.SECONDS);
    }

    /** A module with one section: a row holding a caption and a field, and a button under it. */
    record Screen(ModuleLookBinding binding, TextField field, Button save, VBox column, HBox row) {
        /**
         * Makes the key through LookKeys.key. The place test also makes a LookKeys.structural key
         * for the same node.
         */
        LookKey key(Object target) {
            return LookKeys.key(target);
        }

        /**
         * The edit is applied to an empty ARTICLES document, and the result is shown as a draft.
         */
        void show(UnaryOperator<ModuleLookDoc> edit) {
            binding.applyDraft(edit.apply(ModuleLookDoc.empty("ARTICLES")));
        }
    }

    static Screen screen() {
        TextField field = new TextField();
        Button save = new Button("Запази");
        // The row holds the caption first and the field second, so a node placed after the field
        // lands at index 2.
        HBox row = new HBox(new Label("Име:"), field);
        VBox column = new VBox(row, save);
        ModulePage page = new ModulePage("ARTICLES");
        page.addSection("main", "Основни", column);
        page.select("main");
        // The binding's saved look is an empty document, and Runnable::run runs the work it is
        // handed at once on the calling thread. In these tests, reapplySaved thus brings each node
        // back to how the code made it.
        ModuleLookBinding binding = new ModuleLookBinding("ARTICLES", page,
                () -> ModuleLookDoc.empty("ARTICLES"), Runnable::run);
        binding.attach();
        return new Screen(binding, field, save, column, row);
    }

    @Test
    void aTextShowsOnTheNodeAndTheCodeTextStaysKnown() throws Exception {
        onFx(() -> {
            Screen s = screen();
            LookKey key = s.key(s.save);
            // A draft text replaces the shown one while codeText still reports the code's
            // "Запази". Applying an empty draft restores it.
            s.show(doc -> doc.withNode(key, n -> n.put("text", "Съхрани")));
            assertEquals("Съхрани", s.save.getText());
            assertEquals("Запази", LookApplier.codeText(s.save));
            s.binding.applyDraft(ModuleLookDoc.empty("ARTICLES"));
            assertEquals("Запази", s.save.getText());
        });
    }

    @Test
    void aHiddenNodeLeavesTheLayoutAndComesBack() throws Exception {
        onFx(() -> {
            Screen s = screen();
            LookKey key = s.key(s.save);
            // Hidden means both invisible and unmanaged, so the button gives up its room in the
            // column.
            s.show(doc -> doc.withNode(key, n -> n.put("hidden", true)));
            assertTrue(LookApplier.hiddenHere(s.save));
            assertFalse(s.save.isVisible() || s.save.isManaged());
            s.binding.reapplySaved();
            assertTrue(s.save.isVisible() && s.save.isManaged());
            assertFalse(LookApplier.hidden(s.save));
        });
    }

    @Test
    void aButtonIsNeverSizedBelowTouchSize() throws Exception {
        onFx(() -> {
            Screen s = screen();
            LookKey key = s.key(s.save);
            // Width 10 is below the touch size, so 26 is used for the preferred width. Height 40
            // goes in as the maximum height.
            s.show(doc -> doc.withNode(key, n -> n.put("w", 10).put("h", 40)));
            assertEquals(26, LookApplier.hold(s.save, true).want());
            assertEquals(26, s.save.getPrefWidth());
            assertEquals(40, s.save.getMaxHeight());
            assertTrue(LookApplier.holds(s.save, false));
            s.binding.reapplySaved();
            assertFalse(LookApplier.holds(s.save, true));
            // After the saved look, the preferred width is back to -1, the computed size.
            assertEquals(-1, s.save.getPrefWidth());
        });
    }

    @Test
    void aMovedNodeGoesToItsNewPlaceAndBack() throws Exception {
        onFx(() -> {
            Screen s = screen();
            LookKey save = s.key(s.save);
            LookKey row = s.key(s.row);
            LookKey field = s.key(s.field);
            s.show(doc -> doc.withNode(save, n -> {
                // into and after put the button in the row after the field. With the caption and
                // the field before it, that is index 2.
                n.set("into", row.toJson());
                n.set("after", field.toJson());
                return n.put("step", 0);
            }));
            assertEquals(s.row, s.save.getParent());
            assertEquals(2, s.row.getChildren().indexOf(s.save));
            s.binding.reapplySaved();
            assertEquals(s.column, s.save.getParent());
        });
    }

    @Test
    void aLookForThisPlaceGoesOverTheLookForAllOfTheName() throws Exception {
        onFx(() -> {
            Screen s = screen();
            LookKey all = s.key(s.save);
            // The structural key names this node's place, while the key from LookKeys.key covers
            // every node of the name.
            LookKey place = LookKeys.structural(s.save);
            ModuleLookDoc doc = ModuleLookDoc.empty("ARTICLES")
                    .withNode(all, n -> n.put("text", "За всички").put("tip", "общо"))
                    .withNode(place, n -> n.put("text", "Само тук"));
            ModuleLookDoc.NodeLook look = s.binding.lookOf(doc, s.save);
            // For text the place's look wins. The tip, set only in the name look, still comes
            // through.
            assertEquals("Само тук", look.text());
            assertEquals("общо", look.tip());
        });
    }

    @Test
    void aHiddenSectionLeavesTheStripAndTheTabsFollowTheLooksOrder() throws Exception {
        onFx(() -> {
            ModulePage page = new ModulePage("ARTICLES");
            for (String id : List.of("a", "b", "c")) page.addSection(id, id.toUpperCase(), new VBox());
            ModuleLookBinding binding = new ModuleLookBinding("ARTICLES", page,
                    () -> ModuleLookDoc.empty("ARTICLES"), Runnable::run);
            binding.attach();
            LookKey a = LookKeys.key(page.section("a").get().tab());
            LookKey b = LookKeys.key(page.section("b").get().tab());
            LookKey c = LookKeys.key(page.section("c").get().tab());
            binding.applyDraft(ModuleLookDoc.empty("ARTICLES")
                    .withNode(ModuleLookBinding.SECTIONS, n -> {
                        // The section order lists C, then A, and B is hidden, so only those two
                        // tabs remain.
                        n.putArray("order").add(c.toJson()).add(a.toJson());
                        return n;
                    })
                    .withNode(b, n -> n.put("hidden", true)));
            assertEquals(List.of("C", "A"), page.tabs().getTabs().stream().map(Tab::getText).toList());
            // Disposing the binding puts the tabs back in the order they were added.
            binding.dispose();
            assertEquals(List.of("A", "B", "C"), page.tabs().getTabs().stream().map(Tab::getText).toList());
        });
    }

    @Test
    void aFieldStandingInTheClassicFormShowsInTheGrid() throws Exception {
        onFx(() -> {
            GridPane classic = new GridPane();
            CheckBox active = new CheckBox("Активен");
            classic.add(active, 0, 0);
            LookKey key = LookKey.of("main", "_", "CheckBox", "Активен");
            ModuleLookDoc grid = ModuleLookDoc.empty("ARTICLES").withFormGrid(new ModuleLookDoc.FormGrid(8));
            // The look first hides the field, so it stays in the classic form; then it is shown again.
            ArticleFormGridHook.install(classic, List.of(new ArticleFormGrid.Field(key, false, 0)),
                    java.util.Map.of(key, active), List.of(), 16, grid.withNode(key, n -> n.put("hidden", true)));
            // applyIfPresent with the plain grid document, which has no hidden mark, shows the box
            // and moves it out of the classic GridPane.
            ArticleFormGridHook.applyIfPresent(classic, grid, true, null);
            assertTrue(active.isVisible() && active.getParent() != classic);
        });
    }

    @Test
    void aBoxRemovedOnOneScreenSizeIsGone() {
        // Runs off the FX thread, since only documents are touched.
        LookKey into = LookKey.of("main", "_", "VBox", "form");
        ModuleLookDoc whole = ModuleLookDoc.empty("ARTICLES")
                .withBox(new ModuleLookDoc.Box("b1", "row", into, null, null, null));
        // Removing box b1 through the 1920x1080 size leaves no boxes at all in the returned
        // document.
        ModuleLookDoc next = ModuleLookSizes.edited(whole, "1920x1080", doc -> doc.withoutBox("b1"));
        assertEquals(List.of(), next.boxes());
    }
}
