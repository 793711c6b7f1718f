// Local replacement of the developer server that DebugActivity logs in to (Conf.DEBUG_LOGIN_URL):
// POST /developer/login (uuid, id, pswd) checks the id and password against the accounts it is
// given and answers status, sessid, base_url (itself) or error_message; GET
// <base_url>/<sessid>/project_list answers the projects it holds.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DeveloperServer extends LocalServer {
    private final Map<String, String> accounts;
    private final String[][] projects;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());

    /** accounts: id to password; projects: {id, name, updated_at, icon URL} each. */
    public DeveloperServer(int port, Map<String, String> accounts, String[][] projects) throws IOException {
        super(port, "/developer");
        this.accounts = accounts;
        this.projects = projects;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/developer/login") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = params(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String password = accounts.get(form.get("id"));
            if (password == null || !password.equals(form.get("pswd"))) {
                sendJson(exchange, 200, "{\"status\":\"error\",\"error_message\":\"ID or password is wrong.\"}");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            sendJson(exchange, 200, "{\"status\":\"success\",\"sessid\":" + quote(session)
                    + ",\"base_url\":" + quote(url("/developer")) + "}");
        } else if (path.endsWith("/project_list") && sessions.contains(path.split("/")[2])) {
            StringBuilder list = new StringBuilder();
            for (String[] project : projects) {
                list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(quote(project[0]))
                        .append(",\"name\":").append(quote(project[1])).append(",\"updated_at\":").append(quote(project[2]))
                        .append(",\"icon\":").append(quote(project[3])).append('}');
            }
            sendJson(exchange, 200, "{\"status\":\"success\",\"projects\":[" + list + "]}");
        } else {
            sendJson(exchange, 200, "{\"status\":\"error\",\"error_message\":\"Not logged in.\"}");
        }
    }

    /** DeveloperServer PORT ID PASSWORD [PROJECT_ID PROJECT_NAME UPDATED_AT ICON_URL]... */
    public static void main(String[] args) throws IOException {
        String[][] projects = new String[(args.length - 3) / 4][];
        for (int i = 0; i < projects.length; i++) {
            projects[i] = new String[] { args[3 + 4 * i], args[4 + 4 * i], args[5 + 4 * i], args[6 + 4 * i] };
        }
        DeveloperServer server = new DeveloperServer(Integer.parseInt(args[0]), Map.of(args[1], args[2]), projects);
        System.out.println("developer server: " + server.url("/developer/login"));
    }
}
