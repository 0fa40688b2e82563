// Stands in for the till agent's reading of another program's database archive (POST /agent/import/extract):
// instead of a SQL Server backup of Tremol POS it reads a plain text export of the same data, one record a line,
// fields split by ';' (lines starting with '#' are notes):
//   A;old id;name;short name;group;VAT %;price;cost;quantity;unit;barcodes split by spaces   (an article)
//   F;name;EIK                                                                                  (a firm)
//   S;old id;YYYY-MM-DD;quantity                                                                (a day's sales)
// and answers what TremolImport reads: {articles:[…], firms:[…], sales:[[old id, day, quantity], …]}.
// An example: stubs/import/TremolPos_example.bak.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import standin.ServicesStandIn.Refusal;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

final class AgentImport {

    private AgentImport() {
    }

    static ObjectNode extract(JsonNode asked) {
        Path file = Path.of(asked.path("file").asText());
        if (!asked.path("system").asText().equals("tremol")) {
            throw new Refusal(400, "Агентът не чете архиви на " + asked.path("system").asText() + ".");
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (CharacterCodingException binary) {
            throw new Refusal(400, "Файлът " + file.getFileName() + " не е текстов експорт на ТРЕМОЛ ПОС.");
        } catch (IOException e) {
            throw new Refusal(404, "Файлът не се чете: " + file);
        }
        ObjectNode data = ServicesStandIn.JSON.createObjectNode();
        ArrayNode articles = data.putArray("articles"), firms = data.putArray("firms"), sales = data.putArray("sales");
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(";", -1);
            try {
                switch (f[0]) {
                    case "A" -> {
                        ObjectNode a = articles.addObject().put("id", Integer.parseInt(f[1])).put("name", f[2])
                                .put("shortName", f[3]).put("group", f[4]).put("vat", new BigDecimal(f[5]))
                                .put("price", new BigDecimal(f[6])).put("cost", new BigDecimal(f[7]))
                                .put("quantity", new BigDecimal(f[8])).put("unit", f[9]);
                        ArrayNode barcodes = a.putArray("barcodes");
                        for (String code : f[10].split(" +")) {
                            if (!code.isBlank()) barcodes.add(code);
                        }
                    }
                    case "F" -> firms.addObject().put("name", f[1]).put("eik", f[2]);
                    case "S" -> sales.addArray().add(Integer.parseInt(f[1])).add(LocalDate.parse(f[2]).toString())
                            .add(new BigDecimal(f[3]));
                    default -> throw new IllegalArgumentException(f[0]);
                }
            } catch (RuntimeException bad) {
                throw new Refusal(400, "Ред " + (n + 1) + " на " + file.getFileName() + " не се чете: " + line);
            }
        }
        return data;
    }
}
