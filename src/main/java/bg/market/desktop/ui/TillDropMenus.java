package bg.market.desktop.ui;

import bg.market.desktop.ui.till.IconSet;
import bg.market.desktop.ui.till.TillLayout;
import bg.market.desktop.ui.till.TillSideEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.Region;
import javafx.stage.Popup;

/**
 * The drop-down and invoices menus of the till: a slot's drop-down parts
 * ({@code pressDropDown}), a native {@code MenuButton}'s items shown as a
 * {@link DropMenu} ({@code openDrop}), and the invoices menu under the
 * {@code doc.invoice} key ({@code showInvoicesMenu}). Option looks and icons
 * are resolved per entry ({@code withOptionLooks}), and a held menu reopens
 * itself after a redraw ({@code reopenHeldMenu}).
 *
 * <p>Only one {@link DropMenu} is open at a time; pressing an opener while a
 * menu is open closes it instead. The menus read the pad through the
 * {@link Host}.
 */
final class TillDropMenus {

    /**
     * The pad surfaces the drop-down machinery reads back: the layout, the
     * live slot nodes, the shared paints and the preview and layout hooks.
     */
    interface Host {

        /** The layout the menus read their parts (and the panel animation) from. */
        TillLayout layout();

        /** The slots' live face nodes, keyed by slot id. */
        Map<String, Node> slotNodes();

        /** Lets the slot's look paint a region. */
        void paintSlot(Region region, String lookName);

        /** Shows or hides a face's text per the look, at the given own size. */
        void turnPartWords(Button button, String mode, String lookName, Integer fontSize);

        /** A slot's glyph resolved against its look. */
        Node iconFor(String algId, TillLayout.Slot key, String look);

        /** The look's buttons as the slots read them. */
        TillLayout.ButtonStyle slotStyle(String lookName);

        /** The invoices, as the menu's entries. */
        List<InvoiceMenu.Entry> invoiceEntries();

        /** Guards the preview-only menu calls. */
        void requirePreview();

        /** Applies the pad's CSS now. */
        void applyCss();

        /** Runs the pad's layout pass. */
        void layoutTill();

        /** The actions a dropDown part can run. */
        Map<String, PosAction> posActions();

        /** Runs an action from its id. */
        void runPart(String algId);

        /** Paints a dropDown part's face. */
        void paintPart(Region node, String look, TillLayout.Part part);
    }

    private final Host host;
    /** Gates the popups: a menu refused there does not open. */
    private final TillSideEffects effects;

    /** The open drop-down (slot pop-up or native MenuButton face), or none. */
    private DropMenu openMenu;

    /**
     * True while a held menu is rebuilt after a redraw: the menu opens
     * unanimated (animation "none") and the side effects do not gate it.
     */
    private boolean reopeningMenu;

    /**
     * The slot id whose menu is held open, or {@code null}: tracked so a held
     * menu can be reopened against its slot after the pad is rebuilt.
     */
    private String heldMenuSlot;

    /**
     * The pick handler of the held menu, or {@code null} when no menu is held:
     * re-attached to the reopened menu.
     */
    private Consumer<String> heldMenuPick;

    /** The open invoices popup, or none. */
    private Popup invoicesPopup;

    TillDropMenus(final Host host, final TillSideEffects effects) {
        this.host = host;
        this.effects = effects;
    }

    /**
     * The slot id whose menu is held open right now, or {@code null}.
     */
    String heldMenuSlot() {
        return this.heldMenuSlot;
    }

    private void paintSlot(final Region node, final String lookName) {
        this.host.paintSlot(node, lookName);
    }

    private void turnPartWords(final Button button, final String mode, final String lookName, final Integer fontSize) {
        this.host.turnPartWords(button, mode, lookName, fontSize);
    }

    private Node iconFor(final String algId, final TillLayout.Slot key, final String look) {
        return this.host.iconFor(algId, key, look);
    }

    private TillLayout.ButtonStyle slotStyle(final String lookName) {
        return this.host.slotStyle(lookName);
    }

    private List<InvoiceMenu.Entry> invoiceEntries() {
        return this.host.invoiceEntries();
    }

    private Map<String, PosAction> posActions() {
        return this.host.posActions();
    }

    private void runPart(final String algId) {
        this.host.runPart(algId);
    }

    private void paintPart(final Region node, final String look, final TillLayout.Part part) {
        this.host.paintPart(node, look, part);
    }

    private void requirePreview() {
        this.host.requirePreview();
    }

    private void applyCss() {
        this.host.applyCss();
    }

    private void layout() {
        this.host.layoutTill();
    }

    /** Dismisses the open drop menu over the pad. */
    void hideDropMenu() {
        if (this.openMenu != null) {
            this.openMenu.dismiss();
            this.openMenu = null;
        }
    }

    /**
     * Opens a native MenuButton's items as a {@link DropMenu} on its face, or
     * closes the open menu if there is one.
     */
    void openDrop(final MenuButton menu) {
        // A second press on any opener while a menu is open only closes it; the field is cleared
        // before close so nothing done while closing sees the old menu as open.
        if (this.openMenu != null && this.openMenu.isOpen()) {
            final DropMenu was = this.openMenu;
            this.openMenu = null;
            was.close(null);
            return;
        }
        if (menu.getOnShowing() != null) {
            // The menu's own showing handler runs first so items it fills in lazily are present
            // before they are mapped into entries.
            menu.getOnShowing().handle(new javafx.event.Event(MenuButton.ON_SHOWING));
        }
        final String style = menu.getStyle();
        final Consumer<Button> paint = b -> b.setStyle(style);
        // A reopen after a redraw passes animation "none" so the restored menu appears in place
        // instead of playing its entrance again.
        this.openMenu = DropMenu.open(menu, withOptionLooks(menu, dropEntries(menu.getItems()), paint), paint, false, this.reopeningMenu ? "none" : dropAnimation(menu), dropSpeed(menu), this.host.layout().panel());
    }

    /** The animation a drop panel uses: its slot's own, else the layout's menusAnimation. */
    private String dropAnimation(final Node key) {
        final TillLayout.Slot own = key != null && key.getProperties().get("salesview.dropSlot") instanceof TillLayout.Slot s ? s : null;
        return own != null && own.animation() != null ? own.animation() : this.host.layout().panel().menusAnimation();
    }

    /** The speed a drop panel runs at: its slot's own, else the layout's menusSpeed. */
    private Double dropSpeed(final Node key) {
        final TillLayout.Slot own = key != null && key.getProperties().get("salesview.dropSlot") instanceof TillLayout.Slot s ? s : null;
        return own != null && own.animationSpeed() != null ? own.animationSpeed() : this.host.layout().panel().menusSpeed();
    }

    /** The option names of a slot's menu, sub-menus included, without duplicates. */
    public List<String> menuOptions(final String slotId) {
        final Node node = this.host.slotNodes().get(slotId);
        final List<String> names = new ArrayList<>();
        if (node instanceof MenuButton menu) {
            // The showing handler is run only when the menu has no items yet, so a menu that is
            // already filled is read as it stands.
            if (menu.getItems().isEmpty() && menu.getOnShowing() != null) {
                try {
                    menu.getOnShowing().handle(new javafx.event.Event(MenuButton.ON_SHOWING));
                } catch (final RuntimeException ignored) {
                    // A failing populate leaves the items as they are.
                }
            }
            optionNames(menu.getItems(), names);
        } else if (node != null && node.getProperties().get("salesview.dropSlot") instanceof TillLayout.Slot slot && "doc.invoice".equals(slot.action())) {
            // The invoices menu: its entries are read from the invoices provider.
            for (final InvoiceMenu.Entry entry : invoiceEntries()) {
                names.add(entry.label());
            }
        }
        return names;
    }

    private static void optionNames(final List<MenuItem> items, final List<String> into) {
        for (final MenuItem item : items) {
            // Hidden items, separators and items with null or blank text add no name; a sub-menu's
            // own title is listed before its children.
            if (item.isVisible() && !(item instanceof SeparatorMenuItem) && item.getText() != null
                    && !item.getText().isBlank()) {
                // A label met twice, at any depth, is kept once, at the place where it first
                // appears.
                if (!into.contains(item.getText())) {
                    into.add(item.getText());
                }
                // A hidden or unnamed sub-menu is skipped together with everything under it.
                if (item instanceof Menu sub) {
                    optionNames(sub.getItems(), into);
                }
            }
        }
    }

    /** Maps a native menu's items onto the popup's entries, sub-menus nested. */
    private List<DropMenu.Entry> dropEntries(final List<MenuItem> items) {
        final List<DropMenu.Entry> entries = new ArrayList<>();
        for (final MenuItem item : items) {
            // Hidden items and separators give no entry, so entry positions need not match the
            // native item indexes.
            if (!item.isVisible() || item instanceof SeparatorMenuItem) {
                continue;
            }
            if (item instanceof Menu sub) {
                entries.add(new DropMenu.Entry(sub.getText(), !sub.isDisable(), null, null, null, null,
                        dropEntries(sub.getItems()), null, null));
            } else if (item instanceof CheckMenuItem check) {
                entries.add(new DropMenu.Entry(check.getText(), !check.isDisable(), () -> {
                    // The selection is flipped before fire so the item's handlers already see the
                    // new state.
                    check.setSelected(!check.isSelected());
                    check.fire();
                }, null, null, check.isSelected(), List.of(), null, null));
            } else if (item instanceof RadioMenuItem radio) {
                entries.add(new DropMenu.Entry(radio.getText(), !radio.isDisable(), () -> {
                    // A radio pick only ever selects; picking the chosen radio again leaves it
                    // selected and fires once more.
                    radio.setSelected(true);
                    radio.fire();
                }, null, null, radio.isSelected(), List.of(), null, null));
            } else {
                // A plain item turns into a three-argument entry that carries only its text, its
                // enabled state and its fire action.
                entries.add(new DropMenu.Entry(item.getText(), !item.isDisable(), item::fire));
            }
        }
        return entries;
    }

    /** Pops the slot's drop-down parts out of its key. */
    void pressDropDown(final Button key, final TillLayout.Slot slot, final String look) {
        pressDropDown(key, slot, look, false);
    }

    /**
     * Shows (or closes) the drop-down parts of a slot under its key. With
     * {@code again} (a held menu's reopen) an open menu is not closed, the
     * side effects are not asked and the menu opens unanimated.
     */
    void pressDropDown(final Button key, final TillLayout.Slot slot, final String look, final boolean again) {
        // A held menu's reopen skips this toggle, because the old menu may still count as open and
        // closing it would leave nothing reopened.
        if (!again && this.openMenu != null && this.openMenu.isOpen()) {
            final DropMenu was = this.openMenu;
            this.openMenu = null;
            was.close(null);
            return;
        }
        // A refused popup leaves the open menu and the hold as they were.
        if (!again && !this.effects.allows(TillSideEffects.Effect.POPUP, "dropdown")) {
            return;
        }
        final List<DropMenu.Entry> entries = dropOptions(slot.id(), slot.parts(), look, again);
        this.openMenu = DropMenu.open(key, entries,
                b -> paintSlot(b, look), slotStyle(look).upper(), again ? "none" : dropAnimation(key), dropSpeed(key), this.host.layout().panel());
    }

    /** A drop-down part's options - possibly its own dropDown, nested like the native sections. */
    private List<DropMenu.Entry> dropOptions(final String slotId, final List<TillLayout.Part> parts, final String look, final boolean again) {
        final List<DropMenu.Entry> entries = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            final TillLayout.Part part = parts.get(i);
            // A part whose action id has no entry in the actions map gets a null action and so
            // shows disabled unless it opens children.
            final PosAction partAction = part.action() == null ? null : posActions().get(part.action());
            // The label falls back to the action's own label and then to "", so a part with
            // neither shows an empty face.
            final String words = part.label() != null ? part.label() : partAction == null ? "" : partAction.label();
            // A part's style is used only when the layout knows it; an unknown name falls back to
            // the parent look without error.
            final String partLook = part.style() != null && host.layout().style(part.style()) != null ? part.style() : look;
            Node icon = null;
            if (part.icon() != null && IconSet.has(part.icon())) {
                // Nested parts get ids such as "slot#1#0", built from their index path, so each
                // part's glyph has a key of its own.
                icon = iconFor(part.action(), new TillLayout.Slot(slotId + "#" + i, null, null, null, null,
                        part.action(), partLook, part.label(), part.icon(), part.iconSize()), partLook);
            }
            // Children inherit the resolved look and the reopen flag, so a reopened tree opens
            // unanimated at every depth.
            final List<DropMenu.Entry> children = part.opens() ? dropOptions(slotId + "#" + i, part.parts(), partLook, again) : List.of();
            entries.add(new DropMenu.Entry(words, part.opens() || partAction != null,
                    part.opens() ? null : () -> runPart(part.action()),
                    icon,
                    b -> paintPart(b, partLook, part),
                    null, children, again ? "none" : part.animation(), part.animationSpeed()));
        }
        return entries;
    }

    /**
     * The slot whose menu is open right now, read from the open DropMenu's
     * key, or {@code null}.
     */
    private String openMenuSlot() {
        if (this.openMenu != null && this.openMenu.isOpen()) {
            // The slot is read from the key's "salesview.dropSlot" property; a key without one
            // gives null even while a menu is open.
            return this.openMenu.key().getProperties().get("salesview.dropSlot") instanceof TillLayout.Slot slot ? slot.id() : null;
        }
        return null;
    }

    /**
     * Holds the preview's open drop menu open, remembering its slot and the
     * pick handler so the menu can be reopened after a redraw.
     *
     * @return {@code true} if a menu is open (held until released/closed)
     */
    public boolean previewHoldMenu(final java.util.function.Consumer<String> pick) {
        requirePreview();
        if (this.openMenu != null && this.openMenu.isOpen()) {
            // The slot can be null here, in which case the hold still takes effect but the release
            // callback never calls pick.
            this.heldMenuSlot = openMenuSlot();
            this.heldMenuPick = pick;
            final String slot = this.heldMenuSlot;
            this.openMenu.hold(() -> {
                if (slot != null) {
                    pick.accept("slot:" + slot);
                }
            });
            return true;
        }
        // Holding with no open menu clears any earlier hold, so a stale slot is never reopened
        // later.
        this.heldMenuSlot = null;
        this.heldMenuPick = null;
        return false;
    }

    /** Releases the held drop menu. */
    public void previewReleaseMenu() {
        requirePreview();
        this.heldMenuSlot = null;
        this.heldMenuPick = null;
        if (this.openMenu != null) {
            this.openMenu.release();
        }
    }

    /** Drops the hold and closes the drop menu. */
    public void previewCloseMenu() {
        requirePreview();
        this.heldMenuSlot = null;
        this.heldMenuPick = null;
        hideDropMenu();
    }

    /**
     * Reopens the held menu against its slot's live node after a redraw. A
     * no-op when nothing is held.
     */
    void reopenHeldMenu() {
        // The values are copied first because hideDropMenu and the reopen calls below run before
        // the hold is set again.
        final String slotId = this.heldMenuSlot;
        final java.util.function.Consumer<String> pick = this.heldMenuPick;
        if (slotId == null || pick == null) {
            return;
        }
        // Restyle and re-layout the pad before reopening against its new nodes.
        hideDropMenu();
        applyCss();
        layout();
        final Node node = this.host.slotNodes().get(slotId);
        // The flag stays set only across the reopen calls and is always cleared in finally, even
        // when an opener throws.
        this.reopeningMenu = true;
        try {
            if (node instanceof MenuButton menu) {
                openDrop(menu);
            } else if (node instanceof Button key && key.getProperties().get("salesview.dropSlot") instanceof TillLayout.Slot slot && key.getProperties().get("salesview.dropLook") instanceof String look) {
                if (slot.dropsDown()) {
                    // Passing again=true skips the close-if-open toggle and the side-effect gate
                    // inside pressDropDown.
                    pressDropDown(key, slot, look, true);
                } else if ("doc.invoice".equals(slot.action())) {
                    showInvoicesMenu(key, look);
                }
            }
        } finally {
            this.reopeningMenu = false;
        }
        // On success the hold is taken again with the same pick handler, now pointing at the new
        // DropMenu.
        if (!previewHoldMenu(pick)) {
            // Nothing reopened: drop the hold.
            this.heldMenuSlot = null;
            this.heldMenuPick = null;
        }
    }

    /** Dismisses the open invoices menu. */
    void hideInvoicesMenu() {
        if (this.invoicesPopup != null) {
            this.invoicesPopup.hide();
            this.invoicesPopup = null;
        }
    }

    /**
     * Pops the invoices menu under the {@code doc.invoice} key as a
     * {@link DropMenu}, one entry per invoice, or closes the open menu if
     * there is one.
     */
    void showInvoicesMenu(final Button key, final String look) {
        // A reopen of a held menu is not a new press and is not gated.
        if (!this.reopeningMenu && !this.effects.allows(TillSideEffects.Effect.POPUP, "invoices")) {
            return;
        }
        // The gate above is checked before this toggle, so a refused popup can not close an open
        // menu here either.
        if (this.openMenu != null && this.openMenu.isOpen()) {
            final DropMenu was = this.openMenu;
            this.openMenu = null;
            was.close(null);
            return;
        }
        final List<DropMenu.Entry> entries = new ArrayList<>();
        // The entries come from the provider each time, so the menu shows the invoices as they
        // stand at the moment it opens.
        for (final InvoiceMenu.Entry entry : invoiceEntries()) {
            entries.add(new DropMenu.Entry(entry.label(), entry.enabled(), entry.action()));
        }
        final Consumer<Button> paint = b -> paintSlot(b, look);
        this.openMenu = DropMenu.open(key, withOptionLooks(key, entries, paint),
                paint, slotStyle(look).upper(), this.reopeningMenu ? "none" : dropAnimation(key), dropSpeed(key), this.host.layout().panel());
    }

    /**
     * Resolves the menu panel's look per option and per icon: each entry may
     * name a part by its label; the option and its sections (children) paint
     * the look and read the label; an entry's glyph takes the option's own
     * icon and icon size where given.
     */
    private List<DropMenu.Entry> withOptionLooks(final Node key, final List<DropMenu.Entry> entries, final Consumer<Button> paint) {
        final TillLayout.Slot slot = key.getProperties().get("salesview.dropSlot") instanceof TillLayout.Slot own ? own : null;
        // Slots without an options table keep their entries unchanged, and so do keys that carry
        // no slot.
        if (slot == null || slot.options() == null) {
            return entries;
        }
        final String keyLook = key.getProperties().get("salesview.dropLook") instanceof String look ? look : null;
        final List<DropMenu.Entry> styled = new ArrayList<>();
        for (final DropMenu.Entry entry : entries) {
            // Sub-entries are styled against the same slot, so an option table entry matches a
            // label at any depth.
            final List<DropMenu.Entry> children = entry.opens() ? withOptionLooks(key, entry.children(), paint) : entry.children();
            // Options are matched by the entry's displayed label, so two entries that share a
            // label get the same option look.
            final TillLayout.Part own = slot.option(entry.label());
            if (own == null) {
                styled.add(new DropMenu.Entry(entry.label(), entry.enabled(), entry.action(), entry.icon(),
                        entry.paint(), entry.checked(), children, entry.animation(), entry.speed()));
                continue;
            }
            final String words = own.label() != null ? own.label() : entry.label();
            // An option style that the layout does not know is ignored, and the entry's own paint
            // or the menu paint is used instead.
            final String optionLook = own.style() != null && this.host.layout().style(own.style()) != null ? own.style() : null;
            final Consumer<Button> base = entry.paint() != null ? entry.paint() : paint;
            final Consumer<Button> painted = b -> {
                if (optionLook != null) {
                    paintSlot(b, optionLook);
                } else {
                    base.accept(b);
                }
                // The option's own font size, kept on the face.
                if (own.fontSize() != null) {
                    // The size goes onto the face's properties as a double before turnPartWords,
                    // so it is already set when the text is sized.
                    b.getProperties().put("part-own-font", own.fontSize().doubleValue());
                }
                turnPartWords(b, own.textMode(), optionLook != null ? optionLook : keyLook, own.fontSize());
            };
            Node icon = entry.icon();
            if (own.icon() != null && IconSet.has(own.icon())) {
                final String iconLook = optionLook != null ? optionLook : keyLook;
                // The glyph key is the slot id, "#", and the label, so glyphs stay distinct for
                // each option label.
                icon = iconFor(slot.action(), new TillLayout.Slot(slot.id() + "#" + entry.label(), null, null, null, null,
                        slot.action(), iconLook, own.label(), own.icon(), own.iconSize()),
                        iconLook);
            }
            styled.add(new DropMenu.Entry(words, entry.enabled(), entry.action(), icon, painted,
                    entry.checked(), children, reopeningMenu ? "none" : own.animation() != null ? own.animation() : entry.animation(), own.animationSpeed() != null ? own.animationSpeed() : entry.speed()));
        }
        return styled;
    }
}
