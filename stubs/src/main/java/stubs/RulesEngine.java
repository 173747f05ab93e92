// Stand-in for the HTTP rules engine (an outside service). It reads the JSON that EvaluateRules
// posts and answers ALLOW or DECLINE, decided from the request by the rules in a properties file:
//   blocked.bins=<bin>,<bin>          a card whose first six digits are listed is declined
//   merchant.<mid>.limit=<minor>      an amount above it is declined for that merchant (DE42)
//   merchant.<mid>.name / .address / .logo / .footer.message / .footer.description / .footer.logo
//   merchant.<mid>.model_name=true    the switch then builds receipts (DE63)
// Usage: RulesEngine <port> <rules file>
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RulesEngine {
    private final Properties rules = new Properties();
    private final HttpServer server;

    public RulesEngine(int port, String rulesFile) throws IOException {
        try (FileInputStream in = new FileInputStream(rulesFile)) {
            rules.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new RulesEngine(Integer.parseInt(args[0]), args[1]);
        System.out.println("Rules engine listening on port " + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        long start = System.currentTimeMillis();
        JsonObject req = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        System.out.println("Rules request: " + req);
        String mid = req.get("merchant_id").getAsString();
        String bin = req.get("bin").getAsString();
        JsonObject amount = req.getAsJsonObject("amount");
        String value = amount.get("value").getAsString();
        String limit = rules.getProperty("merchant." + mid + ".limit");

        String ruleId = null;
        if (!bin.isEmpty() && Arrays.asList(rules.getProperty("blocked.bins", "").split(",")).contains(bin)) {
            ruleId = "BLOCKED_BIN";
        } else if (limit != null && !value.isEmpty() && Long.parseLong(value) > Long.parseLong(limit)) {
            ruleId = "MERCHANT_AMOUNT_LIMIT";
        }

        JsonObject resp = new JsonObject();
        resp.addProperty("service_ref_id", UUID.randomUUID().toString());
        resp.addProperty("decision", ruleId == null ? "ALLOW" : "DECLINE");
        resp.addProperty("code", ruleId == null ? "OK" : ruleId);
        resp.addProperty("message", ruleId == null ? "Allowed" : "Declined by rule " + ruleId);
        if (ruleId != null) {
            JsonObject rule = new JsonObject();
            rule.addProperty("rule_id", ruleId);
            resp.add("rule", rule);
        }
        JsonObject header = new JsonObject();
        header.addProperty("merchant_name", rules.getProperty("merchant." + mid + ".name", ""));
        header.addProperty("merchant_address", rules.getProperty("merchant." + mid + ".address", ""));
        header.addProperty("logo", rules.getProperty("merchant." + mid + ".logo", ""));
        resp.add("header", header);
        JsonObject footer = new JsonObject();
        footer.addProperty("description", rules.getProperty("merchant." + mid + ".footer.description", ""));
        footer.addProperty("logo", rules.getProperty("merchant." + mid + ".footer.logo", ""));
        footer.addProperty("message", rules.getProperty("merchant." + mid + ".footer.message", ""));
        resp.add("footer", footer);
        resp.add("amount", amount);
        resp.addProperty("provider_time", (System.currentTimeMillis() - start) + "ms");
        resp.addProperty("model_name", rules.getProperty("merchant." + mid + ".model_name", "false"));

        byte[] body = resp.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
