package bg.market.desktop.ui.looks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Node;

/**
 * The article card form's fields — their look keys and which one is required.
 *
 * <p>Every field is registered here under one name, in three blocks; each block
 * is the default column the field is filed in when its look gives it no place.
 */
public final class ArticleFormFields {

    private ArticleFormFields() { }

    /** The looks module every field key belongs to. */
    public static final String MODULE = "articles";

    /** Default gap of the form grid. */
    public static final int DEFAULT_GAP = 16;

    /** A field's look key. At the call site every field reads as
     *  {@code key("salePrice")} instead of four positional strings. */
    public static LookKey key(String name) {
        // The look key's path is "formGrid." plus the name, so renaming a field orphans every
        // saved look entry filed under the old name.
        return LookKey.of(MODULE, "formGrid." + name, "Node", name);
    }

    /** Required fields stay shown even when a look hides them. */
    private static final Set<String> REQUIRED = Set.of(
            "name", "salePrice", "taxGroup");

    /**
     * Only these three names are required; a required field is placed even when its look sets
     * hidden.
     */
    public static boolean required(String name) {
        return REQUIRED.contains(name);
    }

    /** Node property holding the mesh key a node was marked with. */
    private static final String MESH_KEY = "articles.form-grid.mesh-key";

    /** Marks a node with its mesh key. */
    public static void mark(Node node, LookKey key) {
        node.getProperties().put(MESH_KEY, key);
    }

    /** The mesh key a node was marked with — {@code null} for no node or no mark. */
    public static LookKey meshKey(Node node) {
        // Any property value that is not a LookKey reads as no mark, so a foreign value under the
        // same property gives null rather than a cast failure.
        return node == null ? null
                : node.getProperties().get(MESH_KEY) instanceof LookKey k ? k : null;
    }

    // ─── The fields, block by block; a block is the default column ──────────
    private static final List<String> IDENTIFICATION = List.of(
            "barcode", "plu", "unit", "description", "name", "brand",
            "weight", "percent", "specification");

    /**
     * Block order matters: names(), fields() and mapNodes() all rely on identification, then price
     * and tax, then shelf, packaging and photo.
     */
    private static final List<String> PRICE_TAX = List.of(
            "group", "subgroup", "displayName", "taxGroup",
            "purchasePrice", "markup", "margin", "rounding", "salePrice");

    /**
     * A name added to any block must also get a node at the same position in the list handed to
     * mapNodes, or its size check throws.
     */
    private static final List<String> SHELF_PACKAGING_PHOTO = List.of(
            "batchNumber", "expiryDate", "shelfLifeCoefficient",
            "minQuantity", "maxQuantity", "currentQuantity",
            "packagingCheck", "packagingDisplayName", "packagingBarcode",
            "packagingType", "packagingQuantity",
            "compositeCheck", "recipe",
            "activeCheck", "composition", "allergens",
            "spellings",
            "photo",
            "storageTemperature", "expiryKind");

    /** Every field name, in registration order. */
    public static List<String> names() {
        List<String> all = new ArrayList<>();
        all.addAll(IDENTIFICATION);
        all.addAll(PRICE_TAX);
        all.addAll(SHELF_PACKAGING_PHOTO);
        return List.copyOf(all);
    }

    /** The fields in {@link #names} order, each with its {@link #required}
     *  flag and its block's column as default. */
    public static List<ArticleFormGrid.Field> fields() {
        List<ArticleFormGrid.Field> out = new ArrayList<>();
        for (String name : IDENTIFICATION) {
            // The column index is the block's place: identification 0, price and tax 1, the rest
            // 2; ArticleFormGrid clamps columns to 0..2.
            out.add(new ArticleFormGrid.Field(key(name), required(name), 0));
        }
        for (String name : PRICE_TAX) {
            out.add(new ArticleFormGrid.Field(key(name), required(name), 1));
        }
        for (String name : SHELF_PACKAGING_PHOTO) {
            out.add(new ArticleFormGrid.Field(key(name), required(name), 2));
        }
        return List.copyOf(out);
    }

    /** Keys the given nodes by field.
     *
     *  The input must be in {@link #names} order and complete; a count that
     *  does not match fails loud instead of filing a node under a wrong key. */
    public static Map<LookKey, Node> mapNodes(List<Node> inOrder) {
        List<String> names = names();
        // Only the count is checked; two nodes swapped in the input are filed under each other's
        // keys without any error.
        if (inOrder.size() != names.size()) {
            throw new IllegalArgumentException("ArticleFormFields: "
                    + inOrder.size() + " nodes for " + names.size() + " names");
        }
        // LinkedHashMap keeps names() order, so iterating the result visits fields in registration
        // order.
        Map<LookKey, Node> map = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            map.put(key(names.get(i)), inOrder.get(i));
        }
        return map;
    }
}
