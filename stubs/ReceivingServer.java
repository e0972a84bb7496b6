/*
 * Stand-in for the receiving servers of the batches (the task's serverUrls), for running the
 * program on this machine. Run with plain java, no build:
 *
 *   java stubs/ReceivingServer.java <port> <dataDir> [<keyStore.p12> <storePass> [<trustStore.p12> <trustPass>]]
 *
 * Without a key store it serves http; with one, https; with a trust store as well, it requires a
 * client certificate signed by (or held in) that trust store. It takes the batch JSON that
 * ServerSender posts to <integrationUrl>/<customerStoreCode>/<storeCode>, appends every item to
 * <dataDir>/<customerStoreCode>-<storeCode>.jsonl, and answers {"resultCode":1001} or, when items
 * lack a sku (null or empty), {"resultCode":1012,"message":[those items]}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class ReceivingServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dataDir = Files.createDirectories(Paths.get(args[1]));
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        HttpServer server;
        if (args.length >= 4) {
            HttpsServer https = HttpsServer.create(address, 0);
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(args[2], args[3]), args[3].toCharArray());
            TrustManagerFactory trust = null;
            if (args.length >= 6) {
                trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(load(args[4], args[5]));
            }
            ssl.init(keys.getKeyManagers(), trust == null ? null : trust.getTrustManagers(), null);
            boolean needClientAuth = trust != null;
            https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                    parameters.setNeedClientAuth(needClientAuth);
                    params.setSSLParameters(parameters);
                }
            });
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> handle(exchange, dataDir));
        server.start();
        System.out.println("receiving server on " + (args.length >= 4 ? "https" : "http") + "://127.0.0.1:" + port + ", data in " + dataDir.toAbsolutePath());
    }

    private static KeyStore load(String file, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange exchange, Path dataDir) throws IOException {
        String answer;
        int status = 200;
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String store = path[path.length - 2] + "-" + path[path.length - 1];
            Map<String, Object> batch = (Map<String, Object>) new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            List<Object> failed = new ArrayList<>();
            StringBuilder lines = new StringBuilder();
            for (Object item : (List<Object>) batch.get("items")) {
                lines.append(Json.write(item)).append('\n');
                Object sku = ((Map<String, Object>) item).get("sku");
                if (sku == null || sku.toString().isEmpty()) {
                    failed.add(item);
                }
            }
            Files.write(dataDir.resolve(store + ".jsonl"), lines.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer = failed.isEmpty() ? "{\"resultCode\":1001,\"message\":\"success\"}"
                    : "{\"resultCode\":1012,\"message\":" + Json.write(failed) + "}";
            System.out.println(store + ": batch " + batch.get("batchNo") + ", " + ((List<Object>) batch.get("items")).size() + " items, " + failed.size() + " without sku");
        } catch (RuntimeException e) {
            status = 400;
            answer = "{\"resultCode\":1099,\"message\":\"bad request: " + e + "\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A small JSON reader and writer: objects, arrays, strings, numbers, true, false and null.
     */
    static class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                // Members need no comma between them and a comma before the closing brace is
                // accepted, and the array loop below works the same way. So input such as {"a":1
                // "b":2}, {"a":1,} or [1 2] parses here, although the JSON standard rejects all
                // three.
                while (next() != '}') {
                    String key = (String) value();
                    expect(':');
                    map.put(key, value());
                    if (next() == ',') {
                        pos++;
                    }
                }
                pos++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') {
                        pos++;
                    }
                }
                pos++;
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        switch (ch) {
                            case 'n': ch = '\n'; break;
                            case 't': ch = '\t'; break;
                            case 'r': ch = '\r'; break;
                            case 'b': ch = '\b'; break;
                            case 'f': ch = '\f'; break;
                            case 'u': ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16); pos += 4; break;
                            // An escape that the JSON standard does not define, such as \x, yields
                            // the bare letter here instead of an error. The escapes \", \\ and \/
                            // also fall through to this branch and give the character itself, as
                            // the standard does.
                            default: break;
                        }
                    }
                    sb.append(ch);
                }
                pos++;
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                // BigDecimal also takes words that are not JSON numbers, such as +1, .5 or 1., so
                // these parse here while a standard JSON reader rejects them.
                default: return new java.math.BigDecimal(word);
            }
        }

        private char next() {
            skipSpace();
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + pos);
            }
            pos++;
        }

        private void skipSpace() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        @SuppressWarnings("unchecked")
        static String write(Object value) {
            if (value == null || value instanceof Boolean || value instanceof Number) {
                return String.valueOf(value);
            }
            if (value instanceof Map) {
                List<String> members = new ArrayList<>();
                ((Map<String, Object>) value).forEach((k, v) -> members.add(write(k) + ":" + write(v)));
                return "{" + String.join(",", members) + "}";
            }
            if (value instanceof List) {
                List<String> elements = new ArrayList<>();
                ((List<Object>) value).forEach(v -> elements.add(write(v)));
                return "[" + String.join(",", elements) + "]";
            }
            StringBuilder sb = new StringBuilder("\"");
            for (char ch : value.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') {
                    sb.append('\\').append(ch);
                } else if (ch < 0x20) {
                    sb.append(String.format("\\u%04x", (int) ch));
                } else {
                    sb.append(ch);
                }
            }
            return sb.append('"').toString();
        }
    }
}
