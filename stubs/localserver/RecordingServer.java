// Local replacement of the push server (/api/JcwRegistToken, /api/JcwReceived: FirebaseUtilities)
// and of the log server (JCW_LOG_URL, the "jcwlog"/"serverURL" preference: APCJCWLog, WifiReceiver). It keeps
// each request it receives, as "path body", when its "code" query matches the access code it is
// given (none: any), and answers 200; otherwise 403.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordingServer extends LocalServer {
    private final String accessCode;
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public RecordingServer(int port, String accessCode) throws IOException {
        super(port, "/");
        this.accessCode = accessCode;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (accessCode != null && !accessCode.equals(params(exchange.getRequestURI().getRawQuery()).get("code"))) {
            sendJson(exchange, 403, "{\"result\":\"forbidden\"}");
            return;
        }
        String request = exchange.getRequestURI().getPath() + " " + new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        received.add(request);
        System.out.println(request);
        sendJson(exchange, 200, "{\"result\":\"ok\"}");
    }

    /** RecordingServer PORT [ACCESS_CODE] */
    public static void main(String[] args) throws IOException {
        RecordingServer server = new RecordingServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("recording server: " + server.url("/"));
    }
}
