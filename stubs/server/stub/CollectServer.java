// Stand-in for the collection server, which can't be had here: JDK only, on 127.0.0.1.
// Serves the three addresses that DataUtil builds from the server address:
//   /upload/<tid>  gunzips a gzip body, checks it against the md5 header, stores it with its
//                  headers under <data>/uploads/<record-id>-<md5>.properties, answers {"code":0}
//                  ({"code":1} when the md5 doesn't match);
//   /report        stores the report as <data>/reports/<sname>.json and answers {"code":0};
//   /config        answers with the config file that it is given.
// Run: java stubs/server/stub/CollectServer.java <port> <data folder> <config file>
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class CollectServer {

    private static final String[] UPLOAD_HEADERS =
            {"record-id", "fixed", "count", "encrypt-level", "encrypt-index", "md5"};
    private static final Pattern SNAME = Pattern.compile("\"sname\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("collect server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server; port 0 takes a free port. */
    public static HttpServer start(int port, final File dataDir, final File configFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                upload(exchange, new File(dataDir, "uploads"));
            }
        });
        server.createContext("/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String json = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                Matcher m = SNAME.matcher(json);
                File dir = new File(dataDir, "reports");
                dir.mkdirs();
                Files.write(new File(dir, (m.find() ? m.group(1) : "report") + ".json").toPath(),
                        json.getBytes(StandardCharsets.UTF_8));
                answer(exchange, "{\"code\":0}");
            }
        });
        server.createContext("/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                readAll(exchange.getRequestBody());
                answer(exchange, new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void upload(HttpExchange exchange, File dir) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        boolean gzip = body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b;
        if (gzip) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        String md5 = md5(body);
        Headers headers = exchange.getRequestHeaders();
        if (!md5.equals(headers.getFirst("md5"))) {
            answer(exchange, "{\"code\":1,\"msg\":\"md5 mismatch\"}");
            return;
        }
        Properties record = new Properties();
        for (String name : UPLOAD_HEADERS) {
            record.setProperty(name, String.valueOf(headers.getFirst(name)));
        }
        record.setProperty("gzip", gzip ? "1" : "0");
        record.setProperty("data", new String(body, StandardCharsets.UTF_8));
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, headers.getFirst("record-id") + "-" + md5 + ".properties"))) {
            record.store(out, null);
        }
        answer(exchange, "{\"code\":0}");
    }

    private static String md5(byte[] data) throws IOException {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
