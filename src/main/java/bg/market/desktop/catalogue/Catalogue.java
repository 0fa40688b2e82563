package bg.market.desktop.catalogue;

import bg.market.desktop.dto.ArticleResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

/** The whole article catalogue as the services hand it out ({@code /api/products/catalogue}). */
public record Catalogue(String version, List<ArticleResponse> articles) {

    public Catalogue {
        // A null list becomes empty, and any other list becomes an unmodifiable copy. List.copyOf
        // throws NullPointerException on a null article.
        articles = articles == null ? List.of() : List.copyOf(articles);
    }

    /** Reads a catalogue document from the stream. */
    public static Catalogue read(InputStream body, ObjectMapper mapper) {
        try {
            return mapper.readValue(body, Catalogue.class);
        } catch (IOException e) {
            // Unchecked, so callers need no throws clause; ArticleIndex catches it as a
            // RuntimeException.
            throw new UncheckedIOException(e);
        }
    }
}
