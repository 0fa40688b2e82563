package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.looks.ModuleLookDoc;

import java.time.Instant;

/**
 * One module or Look under work on the Look page, with its edit history.
 */
final class ModuleLookWork {
    /** The look id of the program's own look, which is always read-only. */
    static final String PROGRAM = "program";

    final String module;
    /** Null for the built-in arrangement. */
    final String look;
    String name;
    /** The document as last saved; dirty() compares against it. */
    ModuleLookDoc saved;
    String baseSha;
    Instant baseUpdatedAt;

    final EditHistory<ModuleLookDoc> history;

    ModuleLookWork(String module, ModuleLookDoc saved, String baseSha, Instant baseUpdatedAt) {
        this(module, null, null, saved, baseSha, baseUpdatedAt);
    }

    ModuleLookWork(String module, String look, String name,
                   ModuleLookDoc saved, String baseSha, Instant baseUpdatedAt) {
        this.module = module;
        this.look = look;
        this.name = name;
        this.saved = saved;
        this.baseSha = baseSha;
        this.baseUpdatedAt = baseUpdatedAt;
        // History starts at the saved document, so a fresh work is not dirty.
        this.history = new EditHistory<>(saved);
    }

    ModuleLookDoc current() { return history.current(); }

    /**
     * Undoing back to the saved document makes the work clean again.
     */
    boolean dirty() { return !history.current().equals(saved); }

    /** Read-only for the program's look, or when the saved or current document is not editable. */
    boolean readOnly() {
        // Checking the current document too means an edit that makes it uneditable also locks the
        // work.
        return program() || !saved.editable() || !history.current().editable();
    }

    boolean program() { return PROGRAM.equals(look); }
    /**
     * The program's look is neither built-in nor named.
     */
    boolean named() { return look != null && !program(); }
}
