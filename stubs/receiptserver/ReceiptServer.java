// Stand-in for the game's receipt-verification server, which can't be had here: it listens on
// 127.0.0.1 at a free port and serves any path. Bodies are coded as LBGoogleIabUtils codes them
// (XOR 9 and 7 on alternate bytes, AES/CBC/PKCS5 with the client's key and IV, Base64). It answers
// {"data":{"rt":N}}: 1 (refused) unless setAccepting(true), then 0 for a request whose data holds
// bid and receipt.
package receiptserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReceiptServer {
    private static final byte[] AES_KEY = "AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AES_IV = "AES_IV_16_BYTES_".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile boolean accepting = false;

    public ReceiptServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        int rt = 1;
        try {
            byte[] coded = Base64.getMimeDecoder().decode(readAll(exchange.getRequestBody()));
            JSONObject data = new JSONObject(new String(xor(cipher(Cipher.DECRYPT_MODE).doFinal(coded)),
                    StandardCharsets.UTF_8)).getJSONObject("data");
            if (accepting && data.has("bid") && data.has("receipt")) {
                rt = 0;
            }
        } catch (Exception e) {
            // An unreadable request is refused.
        }
        byte[] body;
        try {
            String plain = "{\"data\":{\"rt\":" + rt + "}}";
            body = Base64.getEncoder().encode(cipher(Cipher.ENCRYPT_MODE).doFinal(xor(plain.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= (i % 2 == 0) ? 9 : 7;
        }
        return bytes;
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
        return cipher;
    }
}
