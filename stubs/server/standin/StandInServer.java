/*
 * Stand-in server for the two HTTP APIs the app calls, which cannot be had here: the taxi
 * service's backend (under /backend/) and the payment aggregator, a billing service (under
 * /aggregator/). Loopback only, state in memory, loaded from a JSON seed file. A payment it
 * creates stays pending until a test's own call to /control/payments/{id} sets its status; a
 * confirm code moves it only as that call allows. GET /control/{name} reads the state (such as
 * the final payments it recorded).
 * Run: java standin.StandInServer <port> <seed.json>
 */
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

public class StandInServer {

    private final JsonObject state;
    private final HttpServer server;
    private int nextId = 100;

    public StandInServer(int port, String seedPath) throws IOException {
        state = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String name : new String[]{"payments", "final_payments", "cards"}) {
            if (!state.has(name)) {
                state.add(name, new JsonArray());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("stand-in server on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static final class Answer extends Exception {
        final int code;
        final JsonElement body;

        Answer(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Answer error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Answer(code, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JsonElement body;
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            JsonObject request = null;
            if (exchange.getRequestBody().available() > 0 || "POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())) {
                JsonElement parsed = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                request = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            }
            synchronized (this) {
                body = route(exchange.getRequestMethod(), path, request, exchange);
            }
            code = body == null ? 204 : 200;
        } catch (Answer answer) {
            code = answer.code;
            body = answer.body;
        } catch (RuntimeException e) {
            code = 400;
            body = error(400, String.valueOf(e)).body;
        }
        byte[] bytes = body == null ? new byte[0] : new GsonBuilder().serializeNulls().create().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(String method, String[] path, JsonObject request, HttpExchange exchange) throws Answer {
        String area = path[0];
        // the id that follows the collection name becomes "*": "GET cards/c1" is "GET cards/*"
        String[] rest = java.util.Arrays.copyOfRange(path, 1, path.length);
        if (rest.length >= 2 && !"verify".equals(rest[1])) {
            rest[1] = "*";
        }
        String key = method + " " + String.join("/", rest);
        if ("aggregator".equals(area)) {
            return aggregator(method, key, path, request);
        } else if ("backend".equals(area)) {
            return backend(method, path, request, exchange);
        } else if ("control".equals(area) && "POST".equals(method) && path.length == 3) {
            // a test's own change to a payment (its status, confirmation, confirm code and the
            // status a right code leads to) or to another record
            JsonObject record = find(path[1], path[2]);
            for (String name : request.keySet()) {
                record.add(name, request.get(name));
            }
            return record;
        } else if ("control".equals(area) && "GET".equals(method) && path.length == 2) {
            return state.get(path[1]);
        }
        throw error(404, "no such endpoint");
    }

    // ---------------------------------------------------------------- payment aggregator

    private JsonElement aggregator(String method, String key, String[] path, JsonObject request) throws Answer {
        String id = path.length > 2 ? path[2] : null;
        switch (key) {
            case "GET token": {
                JsonObject token = new JsonObject();
                token.addProperty("token", UUID.randomUUID().toString());
                return data(token);
            }
            case "GET payments/*":
                return envelope(find("payments", id));
            case "POST payments/*/confirm": {
                JsonObject payment = find("payments", id);
                String confirmCode = request.getAsJsonObject("meta").get("confirm_code").getAsString();
                if (!"waiting_confirm".equals(string(payment, "status")) || !confirmCode.equals(string(payment, "confirm_code"))) {
                    throw error(422, "wrong confirm code");
                }
                if (payment.has("then")) {
                    payment.addProperty("status", string(payment, "then"));
                }
                return envelope(payment);
            }
            case "GET orders/*/payment": {
                JsonObject found = null;
                for (JsonElement payment : state.getAsJsonArray("payments")) {
                    if (id.equals(string(payment.getAsJsonObject(), "order_id"))) {
                        found = payment.getAsJsonObject();
                    }
                }
                if (found == null) {
                    throw error(404, "no payment for the order");
                }
                return envelope(found);
            }
            case "POST cards/*/payments":
                find("cards", id);
                return envelope(createPayment(id, request.getAsJsonObject("data").getAsJsonObject("attributes")));
            case "PUT cards/*/payments": {
                find("cards", id);
                JsonObject attributes = request.getAsJsonObject("data").getAsJsonObject("attributes");
                JsonObject payment = latestPayment(id, string(attributes, "order_id"), false);
                if (payment == null) {
                    return envelope(createPayment(id, attributes));
                }
                if ("pending".equals(string(payment, "status"))) {
                    payment.add("amount", attributes.get("amount"));
                }
                return envelope(payment);
            }
            case "DELETE cards/*/payments": {
                // cancels the card's open payment, if it has one
                find("cards", id);
                JsonObject payment = latestPayment(id, null, true);
                if (payment != null) {
                    payment.addProperty("status", "cancelled");
                }
                return null;
            }
            case "PUT cards/*/order":
                find("cards", id).add("order_id", request.getAsJsonObject("data").getAsJsonObject("attributes").get("order_id"));
                return null;
            case "POST payments":
                return googlePayPayment(request.getAsJsonObject("data").getAsJsonObject("attributes"));
            case "GET cards": {
                JsonArray bound = new JsonArray();
                for (JsonElement card : state.getAsJsonArray("cards")) {
                    if (!card.getAsJsonObject().has("bound") || card.getAsJsonObject().get("bound").getAsBoolean()) {
                        bound.add(card);
                    }
                }
                return data(bound);
            }
            case "GET cards/*":
                return data(find("cards", id));
            case "DELETE cards/*":
                state.getAsJsonArray("cards").remove(find("cards", id));
                return null;
            case "POST cards/*/bind": {
                JsonObject card = find("cards", id);
                card.addProperty("bound", true);
                return data(card);
            }
            case "POST cards/verify": {
                String number = string(request, "number");
                for (JsonElement card : state.getAsJsonArray("cards")) {
                    String last4 = string(card.getAsJsonObject(), "last4");
                    if (number != null && last4 != null && number.endsWith(last4)) {
                        return data(card);
                    }
                }
                return data(JsonNull.INSTANCE);
            }
            case "POST cards":
                return data(tokenize(request));
            default:
                throw error(404, "no such endpoint");
        }
    }

    private JsonObject createPayment(String cardId, JsonObject attributes) {
        JsonObject payment = new JsonObject();
        payment.addProperty("id", "p" + nextId++);
        payment.addProperty("card_id", cardId);
        payment.add("amount", attributes.get("amount"));
        payment.add("currency", attributes.get("currency"));
        payment.add("description", attributes.has("description") ? attributes.get("description") : JsonNull.INSTANCE);
        payment.add("order_id", attributes.get("order_id"));
        payment.addProperty("status", "pending");
        payment.addProperty("created", java.time.Instant.now().toString());
        state.getAsJsonArray("payments").add(payment);
        return payment;
    }

    /**
     * The card's latest payment that is not cancelled (only a pending or waiting one when open),
     * for the order when one is given.
     */
    private JsonObject latestPayment(String cardId, String orderId, boolean open) {
        JsonObject found = null;
        for (JsonElement element : state.getAsJsonArray("payments")) {
            JsonObject payment = element.getAsJsonObject();
            String status = string(payment, "status");
            boolean waiting = "pending".equals(status) || "waiting_confirm".equals(status);
            if (cardId.equals(string(payment, "card_id")) && !"cancelled".equals(status) && (waiting || !open)
                    && (orderId == null || orderId.equals(string(payment, "order_id")))) {
                found = payment;
            }
        }
        return found;
    }

    /**
     * A Google Pay token becomes a card of its own (not one of the user's cards) with a pending
     * payment on it.
     */
    private JsonElement googlePayPayment(JsonObject attributes) throws Answer {
        if (string(attributes, "pay_token") == null || string(attributes, "taxi_id") == null) {
            throw error(422, "pay token and taxi id are required");
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", "c" + nextId++);
        JsonObject info = attributes.getAsJsonObject("info");
        card.addProperty("title", info != null ? string(info, "cardNetwork") + " " + string(info, "cardDetails") : "Google Pay");
        card.addProperty("status", "active");
        card.addProperty("bound", false);
        state.getAsJsonArray("cards").add(card);
        JsonObject payment = createPayment(string(card, "id"), attributes);
        JsonObject answer = new JsonObject();
        answer.add("id", payment.get("id"));
        answer.add("card_id", card.get("id"));
        return data(answer);
    }

    private JsonObject tokenize(JsonObject request) throws Answer {
        String number = string(request, "number");
        if (number == null || !luhn(number) || string(request, "expiry") == null || string(request, "expiry").isEmpty()) {
            throw error(422, "card number or expiry invalid");
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", "c" + nextId++);
        card.addProperty("last4", number.substring(number.length() - 4));
        card.addProperty("title", "•••• " + number.substring(number.length() - 4));
        card.addProperty("brand", number.startsWith("4") ? "visa" : number.startsWith("5") ? "mastercard" : "other");
        card.addProperty("status", "active");
        card.addProperty("bound", false);
        card.add("order_id", request.get("order_id"));
        state.getAsJsonArray("cards").add(card);
        return card;
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static JsonObject envelope(JsonObject payment) {
        JsonObject attributes = new JsonObject();
        for (String name : new String[]{"amount", "card_id", "comission", "currency", "description", "order_id", "status", "failed_reason", "created", "finished"}) {
            attributes.add(name, payment.has(name) ? payment.get(name) : JsonNull.INSTANCE);
        }
        JsonObject data = new JsonObject();
        data.add("id", payment.get("id"));
        data.add("attributes", attributes);
        JsonObject meta = new JsonObject();
        meta.add("confirmation", payment.has("confirmation") ? payment.get("confirmation") : JsonNull.INSTANCE);
        meta.add("confirmation_path", payment.has("confirmation_path") ? payment.get("confirmation_path") : JsonNull.INSTANCE);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        answer.add("meta", meta);
        return answer;
    }

    // ---------------------------------------------------------------- taxi service backend

    private JsonElement backend(String method, String[] path, JsonObject request, HttpExchange exchange) throws Answer {
        if ("POST".equals(method) && path.length == 2 && "final_payments".equals(path[1])) {
            return finalPayment(request, exchange.getRequestHeaders().getFirst("X-Vtm-Key"));
        }
        if ("GET".equals(method) && path.length == 3 && "orders".equals(path[1]) && "current".equals(path[2])) {
            String currentId = string(state, "current_order_id");
            return data(currentId != null ? find("orders", currentId) : JsonNull.INSTANCE);
        }
        if (!"GET".equals(method) || path.length < 2 || !state.has(path[1])) {
            throw error(404, "no such endpoint");
        }
        JsonElement found = state.get(path[1]);
        if (path.length >= 3) {
            found = find(path[1], path[2]);
        }
        if (path.length == 4) {
            found = found.getAsJsonObject().get(path[3]);
        }
        if (found == null) {
            throw error(404, "not found");
        }
        return data(found);
    }

    /**
     * Records the payment. A final one marks the order paid. code 1: unknown order; code 2: wrong
     * vtm key.
     */
    private JsonElement finalPayment(JsonObject request, String vtmKey) {
        state.getAsJsonArray("final_payments").add(request);
        JsonObject answer = new JsonObject();
        if (state.has("vtm_key") && !string(state, "vtm_key").equals(vtmKey)) {
            answer.addProperty("code", 2);
            return answer;
        }
        JsonObject order;
        try {
            order = find("orders", request.get("order_id").getAsString());
        } catch (Answer unknown) {
            answer.addProperty("code", 1);
            return answer;
        }
        if (request.get("is_final").getAsBoolean() && order.has("payment")) {
            order.getAsJsonObject("payment").addProperty("status", "paid");
        }
        answer.addProperty("code", 0);
        return answer;
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject find(String collection, String id) throws Answer {
        if (state.has(collection)) {
            for (JsonElement element : state.getAsJsonArray(collection)) {
                if (element.isJsonObject() && id.equals(string(element.getAsJsonObject(), "id"))) {
                    return element.getAsJsonObject();
                }
            }
        }
        throw error(404, collection + " " + id + " not found");
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject data(JsonElement payload) {
        JsonObject answer = new JsonObject();
        answer.add("data", payload);
        return answer;
    }
}
