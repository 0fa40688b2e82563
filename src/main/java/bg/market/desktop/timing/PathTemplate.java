package bg.market.desktop.timing;

/**
 * Пътят на заявка като шаблон за реда в CSV: без заявката след {@code ?}, с {@code {id}} на
 * мястото на всяка част с цифри, а останалите части – изчистени от знаци извън CSV-то.
 */
final class PathTemplate {

    private PathTemplate() {
    }

    static String of(String path) {
        if (path == null) {
            return "";
        }
        int query = path.indexOf('?');
        // Limit -1 keeps empty parts, so slashes survive. For example, "/api/items/42?x=1" becomes
        // "/api/items/{id}".
        String[] parts = (query < 0 ? path : path.substring(0, query)).split("/", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                out.append('/');
            }
            // Any digit makes the whole part "{id}", so "v2" becomes "{id}" too.
            out.append(parts[i].chars().anyMatch(Character::isDigit) ? "{id}" : StepTimer.clean(parts[i]));
        }
        return out.toString();
    }
}
