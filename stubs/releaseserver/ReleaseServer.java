// Stand-in for the release server, which can't be had here. It serves the calls the app makes
// (R.string.URL + method name) and computes every answer from the files of a data folder
// (stubs/releaseserver/data by default), read again on each request: categories.csv,
// products.csv, customers.csv, filetypes.csv, releases.csv and the releases/ tree of files.
package releaseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The release server on localhost. Start it with {@link #start(int, File)} on
 * {@link #DEFAULT_DATA_DIR} (relative to the working directory) or on any copy of that folder,
 * and stop it with {@link #stop()}. The data files are read on every
 * request, so a test may edit a copy of the folder between two syncs.
 */
public class ReleaseServer {

    /** The data folder shipped with the stand-in, relative to the project folder. */
    public static final File DEFAULT_DATA_DIR = new File("stubs/releaseserver/data");

    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;

    private ReleaseServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "release-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/getCategoryName", handler("GET", JSON, this::getCategoryName));
        server.createContext("/getProductPcb", handler("GET", JSON, this::getProductPcb));
        server.createContext("/getSequence", handler("GET", JSON, this::getSequence));
        server.createContext("/getCustomerDetails", handler("GET", JSON, this::getCustomerDetails));
        server.createContext("/getAllRelease", handler("POST", JSON, this::getAllRelease));
        server.createContext("/downloadRelease", handler("POST", "application/zip", this::downloadRelease));
    }

    public static ReleaseServer start(int port, File dataDir) throws IOException {
        ReleaseServer releaseServer = new ReleaseServer(port, dataDir);
        releaseServer.server.start();
        return releaseServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private interface Endpoint {
        /** Returns the response body; an empty array is sent as an empty body. */
        byte[] answer(byte[] body) throws Exception;
    }

    private HttpHandler handler(String method, String contentType, Endpoint endpoint) {
        return exchange -> {
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (!exchange.getRequestMethod().equalsIgnoreCase(method)) {
                    send(exchange, 405, "text/plain", ("Use " + method).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, contentType, endpoint.answer(body));
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] json(Object value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- data files: CSV with a header row; lines starting with # are comments ----

    private List<Map<String, String>> table(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split(",", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /** The customer code of a product's PCB, from products.csv; "" when it is not listed. */
    private String customerCodeOf(List<Map<String, String>> products, String productId, String pcbId) {
        for (Map<String, String> product : products) {
            if (product.get("proId").equals(productId) && product.get("pcbId").equals(pcbId)) {
                return product.get("customerCode");
            }
        }
        return "";
    }

    // ---- endpoints ----

    /** The rows of a data file as JSON objects named by its header; the listed columns as numbers. */
    private JSONArray rows(String name, String... numberColumns) throws Exception {
        JSONArray array = new JSONArray();
        for (Map<String, String> row : table(name)) {
            JSONObject item = new JSONObject();
            for (Map.Entry<String, String> cell : row.entrySet()) {
                boolean number = Arrays.asList(numberColumns).contains(cell.getKey());
                item.put(cell.getKey(), number ? Integer.parseInt(cell.getValue()) : cell.getValue());
            }
            array.put(item);
        }
        return array;
    }

    private byte[] getCategoryName(byte[] body) throws Exception {
        return json(rows("categories.csv"));
    }

    private byte[] getProductPcb(byte[] body) throws Exception {
        return json(rows("products.csv"));
    }

    private byte[] getSequence(byte[] body) throws Exception {
        return json(rows("filetypes.csv", "fileSequence"));
    }

    private byte[] getCustomerDetails(byte[] body) throws Exception {
        JSONArray array = rows("customers.csv", "customerId");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // The app compares with HashUtils.sha1Hex of the typed password.
            item.put("customerPassword", sha1Hex((String) item.remove("password")));
        }
        return json(array);
    }

    /**
     * With an empty appListProdId: every release of the listed categories as serverListProdId.
     * Otherwise the difference between the app's releases and those of the listed categories,
     * matched on product, PCB and file type: deletedProdIdList (only the app has it),
     * newlyAddedProdIdList (only the server has it) and updatedProdIdList (the revisions differ).
     */
    private byte[] getAllRelease(byte[] body) throws Exception {
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONArray appList = request.getJSONArray("appListProdId");
        JSONArray catList = request.getJSONArray("catlist");
        List<String> catCodes = new ArrayList<>();
        for (int i = 0; i < catList.length(); i++) {
            catCodes.add(catList.getJSONObject(i).getString("catCode"));
        }

        List<Map<String, String>> products = table("products.csv");
        Map<String, JSONObject> serverReleases = new LinkedHashMap<>();
        for (Map<String, String> row : table("releases.csv")) {
            String productId = row.get("productId");
            // A product belongs to the category its id starts with, as the app files it.
            if (catCodes.stream().noneMatch(productId::startsWith)) {
                continue;
            }
            JSONObject item = releaseItem(productId, row.get("pcbId"), row.get("fileType"),
                    Integer.parseInt(row.get("revision")), customerCodeOf(products, productId, row.get("pcbId")));
            serverReleases.put(key(productId, row.get("pcbId"), row.get("fileType")), item);
        }

        JSONObject response = new JSONObject();
        if (appList.length() == 0) {
            response.put("serverListProdId", new JSONArray(serverReleases.values()));
            return json(response);
        }

        JSONArray deleted = new JSONArray();
        JSONArray newlyAdded = new JSONArray();
        JSONArray updated = new JSONArray();
        Map<String, JSONObject> appReleases = new HashMap<>();
        for (int i = 0; i < appList.length(); i++) {
            JSONObject app = appList.getJSONObject(i);
            String productId = app.getString("appProductId");
            String pcbId = app.getString("appPcbId");
            String fileType = app.getString("appFiletypeName");
            int revision = app.getInt("appFileRevision");
            String key = key(productId, pcbId, fileType);
            appReleases.put(key, app);
            JSONObject server = serverReleases.get(key);
            if (server == null) {
                deleted.put(releaseItem(productId, pcbId, fileType, revision, customerCodeOf(products, productId, pcbId)));
            } else if (server.getInt("serverFileRevision") != revision) {
                updated.put(server);
            }
        }
        for (Map.Entry<String, JSONObject> entry : serverReleases.entrySet()) {
            if (!appReleases.containsKey(entry.getKey())) {
                newlyAdded.put(entry.getValue());
            }
        }
        response.put("deletedProdIdList", deleted);
        response.put("newlyAddedProdIdList", newlyAdded);
        response.put("updatedProdIdList", updated);
        return json(response);
    }

    private static String key(String productId, String pcbId, String fileType) {
        return productId + "\n" + pcbId + "\n" + fileType;
    }

    private static JSONObject releaseItem(String productId, String pcbId, String fileType, int revision, String customerCode) throws Exception {
        JSONObject item = new JSONObject();
        item.put("serverProductId", productId);
        item.put("serverPcbId", pcbId);
        item.put("serverFiletypeName", fileType);
        item.put("serverFileRevision", revision);
        item.put("serverCustomerCode", customerCode);
        return item;
    }

    /**
     * The deviceid form parameter names the product. The answer is a zip of the files of every
     * release of that product, as <pcbId>/<customerCode>/<file type>/<file> (the app unpacks it
     * into <files>/<productId>/), taken from releases/<productId>/<pcbId>/<customerCode>/<file type>/;
     * an empty body when the server has no file for it.
     */
    private byte[] downloadRelease(byte[] body) throws Exception {
        Map<String, String> params = formParams(new String(body, StandardCharsets.UTF_8));
        String productId = params.getOrDefault("deviceid", "");

        List<Map<String, String>> products = table("products.csv");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int entries = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map<String, String> row : table("releases.csv")) {
                if (productId.isEmpty() || !row.get("productId").equals(productId)) {
                    continue;
                }
                String pcbId = row.get("pcbId");
                String relative = pcbId + "/" + customerCodeOf(products, productId, pcbId) + "/" + row.get("fileType");
                Path folder = new File(dataDir, "releases/" + productId + "/" + relative).toPath();
                if (!Files.isDirectory(folder)) {
                    continue;
                }
                List<Path> files;
                try (Stream<Path> walk = Files.walk(folder)) {
                    files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
                }
                for (Path file : files) {
                    String name = relative + "/" + folder.relativize(file).toString().replace(File.separatorChar, '/');
                    zip.putNextEntry(new ZipEntry(name));
                    try (InputStream in = Files.newInputStream(file)) {
                        in.transferTo(zip);
                    }
                    zip.closeEntry();
                    entries++;
                }
            }
        }
        return entries == 0 ? new byte[0] : bytes.toByteArray();
    }

    private static Map<String, String> formParams(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** 40 uppercase hex digits, as HashUtils.sha1Hex gives them. */
    private static String sha1Hex(String plain) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(plain.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
