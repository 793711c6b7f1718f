// Local replacement of the contents server that Contents (ZIP_URL) talks to. Mode=Auth checks
// hash = md5(uuid + ut + app key) and hands out a session id; Mode=Info answers the served
// contents' Version and ZIPFile; Mode=Download (HEAD, then GET) serves the contents zip: the zip it
// is given, or the folder it is given zipped under "web/".
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentsServer extends LocalServer {
    private final File contents;
    private final String version;
    private final String appKey;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());

    public ContentsServer(int port, File contents, String version, String appKey) throws IOException {
        super(port, "/");
        this.contents = contents;
        this.version = version;
        this.appKey = appKey;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String mode = query.get("Mode");
        if ("Auth".equals(mode)) {
            if (!md5(query.get("uuid") + query.get("ut") + appKey).equals(query.get("hash"))) {
                send(exchange, 403, "text/plain", new byte[0]);
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            send(exchange, 200, "text/plain", session.getBytes(StandardCharsets.UTF_8));
        } else if (!sessions.contains(query.get("sesid"))) {
            send(exchange, 403, "text/plain", new byte[0]);
        } else if ("Info".equals(mode)) {
            sendJson(exchange, 200, "{\"Version\":" + quote(version) + ",\"ZIPFile\":\"web.zip\"}");
        } else if ("Download".equals(mode)) {
            byte[] zip = contents.isDirectory() ? zip(contents) : Files.readAllBytes(contents.toPath());
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(zip.length));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            } else {
                send(exchange, 200, "application/zip", zip);
            }
        } else {
            send(exchange, 400, "text/plain", new byte[0]);
        }
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, folder, "web/");
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File folder, String prefix) throws IOException {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                add(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ContentsServer PORT CONTENTS(folder or zip) VERSION APP_KEY */
    public static void main(String[] args) throws IOException {
        ContentsServer server = new ContentsServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("contents server: " + server.url("/contents"));
    }
}
