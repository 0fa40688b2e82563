package bg.market.desktop.firststart;

import bg.market.desktop.RenamedSetting;
import bg.market.desktop.TillHome;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;

/**
 * Изпраща данните на фирмата към местния агент, само ако не са изпратени вече същите.
 */
public final class CompanyAgentSender {

    /** Името на файла с отпечатъка на последно изпратените данни. */
    static final String MARK = "company.sent";

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Изпращането на тялото към агента. */
    @FunctionalInterface
    public interface Post {
        /**
         * @return {@code true}, ако агентът е приел тялото.
         */
        boolean send(String body);
    }

    private final Path dir;
    private final Post post;

    public CompanyAgentSender(Path dir, Post post) {
        this.dir = dir;
        this.post = post;
    }

    /** HTTP към местния агент на порта от настройката {@code agentPort}. */
    public static CompanyAgentSender standard() {
        // The port is read once, when the sender is built; later changes to the setting need a new
        // sender.
        var url = "http://127.0.0.1:" + RenamedSetting.integer("agentPort", 8998) + "/agent/company";
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
        return new CompanyAgentSender(TillHome.dir(), json -> {
            try {
                var request = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(30))
                        .header("Content-Type", "application/json; charset=UTF-8")
                        .header("X-Market-Till", "1")
                        .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                        .build();
                // Any 2xx status counts as accepted; redirects and errors return false and lead to
                // a retry on a later run.
                return http.send(request, HttpResponse.BodyHandlers.discarding())
                        .statusCode() / 100 == 2;
            } catch (IOException | RuntimeException notThisRound) {
                // Агентът не е достъпен: следващото изпълнение пробва пак.
                return false;
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so the calling thread can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
                return false;
            }
        });
    }

    /**
     * Праща данните, ако не са вече изпратени. Без попълнени данни не праща нищо.
     */
    public void sendIfNeeded(CompanyDetails details) {
        if (details == null || !details.filled()) {
            return;
        }
        // Every IO or runtime failure is swallowed here, so this call never throws to its caller.
        try {
            ObjectNode firm = JSON.createObjectNode()
                    .put("firm", details.firm())
                    .put("eik", details.eik())
                    .put("mol", details.mol())
                    .put("phone", details.phone())
                    .put("email", details.email());
            String json = JSON.writeValueAsString(firm);
            // The hash covers the exact JSON text, so changing field order or names changes it and
            // causes one resend even if the data is the same.
            String hash = sha256(json);
            Path mark = dir.resolve(MARK);
            // Същите данни не се пращат отново.
            if (Files.isRegularFile(mark)
                    && hash.equals(Files.readString(mark, StandardCharsets.UTF_8).trim())) {
                return;
            }
            // Отпечатъкът се записва само при приета доставка.
            if (post.send(json)) {
                // The directory is created only after a successful send, so nothing is written to
                // disk while the agent is down.
                Files.createDirectories(dir);
                Files.writeString(mark, hash, StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException neverKillSales) {
            // Грешка при изпращането не спира програмата.
        }
    }

    /**
     * Returns 64 lowercase hex characters, the form stored in the mark file and compared after
     * trim.
     */
    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new IllegalStateException(impossible);
        }
    }
}
