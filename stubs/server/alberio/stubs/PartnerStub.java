// Stand-in for the partner's bonus service (https://partner.example/events/bonus on 127.0.0.1:443):
// the real service can't be had. Its key store target/stub-partner.p12 is made by build-android.sh.
package alberio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PartnerStub {

    static final Set<String> giftedIds = new HashSet<>(), giftedPhones = new HashSet<>();

    static void start() throws IOException {
        HttpsServer s = (HttpsServer) System.getProperties().get("alberio.stubs.https");
        if (s == null) {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.start();
            System.getProperties().put("alberio.stubs.https", s);
        } else {
            s.removeContext("/events/bonus");
        }
        s.createContext("/events/bonus", PartnerStub::handle);
    }

    static SSLContext sslContext() throws IOException {
        try (FileInputStream in = new FileInputStream("target/stub-partner.p12")) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) form.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        byte[] out = answer(String.valueOf(form.get("user_id")), String.valueOf(form.get("phone_id")))
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** "1": gift granted, "2": this partner id or phone already had it, "0": unknown partner id (1001..1005 known). */
    static synchronized String answer(String userId, String phone) {
        if (!userId.matches("100[1-5]")) return "0";
        if (giftedIds.contains(userId) || giftedPhones.contains(phone)) return "2";
        giftedIds.add(userId);
        giftedPhones.add(phone);
        return "1";
    }
}
