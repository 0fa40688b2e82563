package bg.market.desktop.ui.looks;

import bg.market.desktop.ui.ModulePage;
import bg.market.desktop.ui.SplitMemory;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * Провежда „Външен вид" по прозорците на модулите.
 *
 * <p>Всеки отворен прозорец се свързва чрез {@link ModuleLookBinding} с изгледа на своя модул,
 * а разделите на магазина се дават на {@link SplitMemory}.</p>
 */
public final class ModuleLooks {

    /** Модули, които никога не получават изглед. */
    public static final Set<String> NEVER = Set.of("SALES", "LAYOUT", "WMS");

    private final Function<String, ModuleLookDoc> shop;
    private final Supplier<Collection<ModuleLookDoc>> all;
    private final Executor later;

    private final Map<String, ModuleLookBinding> bindings = new LinkedHashMap<>();
    /**
     * Разделните ключове, които даден модул е предложил в {@link SplitMemory} - помнят се,
     * за да могат след промяна на магазина да се презаредят и онези, които вече липсват.
     */
    private final Map<String, Set<String>> splitsOf = new HashMap<>();
    /**
     * This reference is kept in a field so that dispose() passes to unshop the same instance that
     * installSplits() passed to shop.
     */
    private final Function<String, SplitMemory.Shop> splits = this::split;
    private boolean disposed;

    public ModuleLooks(Function<String, ModuleLookDoc> shop,
                       Supplier<Collection<ModuleLookDoc>> all,
                       Executor later) {
        this.shop = shop;
        this.all = all;
        this.later = later;
    }

    public static ModuleLooks of(ModuleLookRepository repository) {
        // Връзките изпълняват обновяванията си в JavaFX нишката.
        return new ModuleLooks(repository::look, () -> repository.looks().values(),
                Platform::runLater);
    }

    /**
     * Дава разделите на магазина на {@link SplitMemory} и запомня кой модул кои ключове предлага.
     */
    public void installSplits() {
        SplitMemory.shop(splits);
        for (ModuleLookDoc look : docs()) {
            // The key set is kept as given. After a store change, keys that have vanished can
            // still be reshopped, because the old set is read before it is replaced.
            splitsOf.put(look.module(), look.splits().keySet());
        }
    }

    /**
     * Разделният изглед за ключа: от първия изглед на магазина, който го съдържа, или null.
     */
    public SplitMemory.Shop split(String key) {
        if (disposed) {
            return null;
        }
        // The first document in the collection's order wins when several modules offer the same
        // split key.
        for (ModuleLookDoc look : docs()) {
            ModuleLookDoc.SplitLook hit = look.splits().get(key);
            if (hit != null) {
                return new SplitMemory.Shop(hit.pos(), hit.rev());
            }
        }
        return null;
    }

    /**
     * Свързва отворен прозорец с изгледа на модула му. Предишна връзка за същия модул се освобождава.
     */
    public Optional<ModuleLookBinding> attach(String key, ModulePage page) {
        // Modules in NEVER, null arguments and use after dispose yield empty, and no binding is
        // created.
        if (disposed || key == null || page == null || NEVER.contains(key)) return Optional.empty();
        ModuleLookBinding binding = new ModuleLookBinding(key, page,
                () -> shop.apply(key), later);
        // The new binding is put in the map before the old one is disposed. This leaves the map
        // pointing at a live binding at every step.
        ModuleLookBinding previous = bindings.put(key, binding);
        if (previous != null) previous.dispose();
        binding.attach();
        return Optional.of(binding);
    }

    /** Връзката на отворения прозорец на модула, ако има такава. */
    public Optional<ModuleLookBinding> binding(String key) {
        return Optional.ofNullable(bindings.get(key));
    }

    /** Изгледите на дадените модули в магазина са се променили: обновява връзките и разделите им. */
    public void shopChanged(Set<String> changed) {
        if (disposed) return;
        for (String key : changed) {
            ModuleLookBinding binding = bindings.get(key);
            if (binding != null) binding.shopChanged();

            // The old keys are copied before splitsOf is overwritten, so that removed split keys
            // are also reshopped.
            Set<String> splitsBefore = new LinkedHashSet<>(
                    splitsOf.getOrDefault(key, Set.of()));
            ModuleLookDoc doc = shop.apply(key);
            // If the module has no document any more, it offers no splits. Its old keys are still
            // reshopped, so SplitMemory drops them.
            Set<String> splitsAfter = doc == null ? Set.of()
                    : doc.splits().keySet();
            splitsOf.put(key, splitsAfter);
            Set<String> touched = new LinkedHashSet<>(splitsBefore);
            touched.addAll(splitsAfter);
            for (String splitKey : touched) {
                SplitMemory.reshop(splitKey);
            }
        }
    }

    /** Прилага наново запазения изглед на модула и презарежда разделите му. */
    public void reapplySaved(String key) {
        ModuleLookBinding binding = bindings.get(key);
        if (binding != null) binding.reapplySaved();
        for (String splitKey : splitsOf.getOrDefault(key, Set.of())) {
            SplitMemory.reshop(splitKey);
        }
    }

    public void dispose() {
        // The flag is set first, so split() returns null to any reshop that happens during
        // teardown.
        disposed = true;
        for (ModuleLookBinding binding : bindings.values()) {
            binding.dispose();
        }
        bindings.clear();
        SplitMemory.unshop(splits);
    }

    /** Изгледите на магазина, приведени към размера по подразбиране. */
    private List<ModuleLookDoc> docs() {
        Collection<ModuleLookDoc> shop = all.get();
        // sizeOf(null) gives the default size, and every document is brought to it before lookup.
        String size = ModuleLookSizes.sizeOf(null);
        // A null collection from the supplier is treated as empty, and null documents are skipped.
        return shop == null ? List.<ModuleLookDoc>of() : shop.stream()
                .filter(Objects::nonNull)
                .map(look -> ModuleLookSizes.forSize(look, size))
                .toList();
    }
}
