// Stand-in for the shop's web server (https://shop.example and https://shop-api.example): an
// HTTPS server on this machine's loopback, port 443, that answers every API call the app makes
// from its own state (a shop and its token, registered devices, printer configs, orders and their
// printed reports, cloud printers, unknown-printer reports, the shop's main printing device),
// seeded from shop-seed.json beside this file, and serves a plain page for any other path. It also
// gives a run the push payloads of its orders (v1 order, v1 print_result, printer_tasks).
// The app's JVM reaches it through a hosts file (-Djdk.net.hosts.file=stubs/host/hosts) and trusts
// its certificate, made by keytool at build time (-Djavax.net.ssl.trustStore).
package stubs.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ShopServer {

    private static final String HOST = "https://shop.example";
    private static final String API = "/api/v1/merchant";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String LINE = "--------------------------------\n";

    private static ShopServer running;

    private final HttpsServer server;
    private final ExecutorService executor;
    private Thread keeper;
    private JSONObject state;
    private int taskCount;

    /** Starts the server, or returns the one already running in this JVM. */
    public static synchronized ShopServer start() throws IOException {
        if (running != null && running.keeper.isAlive()) {
            return running;
        }
        final ShopServer shop = new ShopServer();
        try {
            shop.keeper = PortOwner.claim("stubs.host.ShopServer", new Runnable() {
                @Override
                public void run() {
                    shop.server.stop(0);
                    shop.executor.shutdownNow();
                }
            });
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        try {
            shop.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (IOException e) {
            PortOwner.release(shop.keeper);
            throw e;
        }
        shop.server.start();
        running = shop;
        return shop;
    }

    private ShopServer() throws IOException {
        reset();
        server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "shop-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Stops the server and frees the port. */
    public synchronized void stop() {
        PortOwner.release(keeper);
    }

    /** Puts the state back to the seed: drops devices, new configs, printed reports and tasks. */
    public synchronized void reset() throws IOException {
        String seed = System.getProperty("shop.seed", "stubs/host/shop-seed.json");
        state = JSON.parseObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
        state.put("devices", new JSONArray());
        state.put("printed", new JSONArray());
        state.put("unknown_printers", new JSONArray());
        state.put("printer_tasks", new JSONArray());
        for (Object cloud : state.getJSONArray("cloud_printers")) {
            ((JSONObject) cloud).put("printed", new JSONArray());
        }
        taskCount = 0;
    }

    private static SSLContext sslContext() throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("shop.keystore", "target/shop-server.p12"))) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // ---- what a run reads and sets ----

    public synchronized String token() {
        return shop().getString("token");
    }

    public synchronized String shopNo() {
        return shop().getString("shop_no");
    }

    /** A copy of the whole state: shop, orders, printer_configs, cloud_printers, devices, printed, unknown_printers, printer_tasks. */
    public synchronized JSONObject state() {
        return JSON.parseObject(JSON.toJSONString(state, SerializerFeature.WriteMapNullValue));
    }

    /** Makes the device with this uuid the shop's main printing device (the merchant does it on a page). */
    public synchronized void setMainPrintingDevice(String uuid) {
        shop().put("main_printing_device", uuid);
    }

    /** The shop's setting: printer contents go out as Base64 of deflated text. */
    public synchronized void setContentsCompressed(boolean compressed) {
        shop().put("printer_contents_compressed", compressed);
    }

    /** Adds a printer config as the app's POST would; returns its number. */
    public synchronized String addPrinterConfig(String title, String kind, String printerType, String sn, String ipAddress) {
        JSONObject config = new JSONObject(true);
        config.put("title", title);
        config.put("kind", kind);
        config.put("printer_type", printerType);
        config.put("sn", sn);
        config.put("ip_address", ipAddress);
        JSONObject answer = createConfig(config);
        if (!answer.getBooleanValue("success")) {
            throw new IllegalStateException(answer.getString("message"));
        }
        return answer.getJSONObject("data").getString("no");
    }

    // ---- push payloads ----

    /** A v1 order push: contents inline for every printer config of the shop, or a remote uri to fetch them. */
    public synchronized String orderPush(String orderNo, boolean inline) {
        JSONObject order = order(orderNo);
        if (order == null) {
            throw new IllegalArgumentException(orderNo);
        }
        JSONObject shop = shop();
        String suborder = order.getString("suborder_number");
        boolean compressed = shop.getBooleanValue("printer_contents_compressed");
        JSONObject push = new JSONObject(true);
        push.put("type", "order");
        push.put("version", "v1");
        push.put("main_printing_device_uuid", shop.getString("main_printing_device"));
        push.put("shop_no", shop.getString("shop_no"));
        push.put("order_no", orderNo);
        push.put("order_created_at", order.getString("created_at"));
        push.put("order_payment_total", order.getBooleanValue("paid") ? total(order) : null);
        push.put("voice_broadcast", shop.getBooleanValue("voice_broadcast"));
        push.put("auto_print", shop.getBooleanValue("auto_print"));
        push.put("suborder_number", suborder);
        push.put("printer_contents_compressed", compressed);
        JSONArray configs = state.getJSONArray("printer_configs");
        if (inline) {
            push.put("printer_contents", contents(order, configs, suborder, compressed));
            push.put("remote_printer_contents_uri", null);
        } else {
            List<String> nos = new ArrayList<>();
            for (Object config : configs) {
                nos.add(((JSONObject) config).getString("no"));
            }
            String uri = API + "/printer_contents?selected_shop_no=" + encode(shop.getString("shop_no"))
                    + "&order_no=" + encode(orderNo) + "&printer_config_nos=" + String.join(",", nos);
            if (suborder != null && !suborder.isEmpty()) {
                uri = uri + "&suborder_number=" + encode(suborder);
            }
            push.put("printer_contents", null);
            push.put("remote_printer_contents_uri", uri);
        }
        return JSON.toJSONString(push, SerializerFeature.WriteMapNullValue);
    }

    /** A v1 print_result push: success when the order was reported printed on that printer config. */
    public synchronized String printResultPush(String orderNo, String printerConfigNo) {
        JSONObject config = config(printerConfigNo);
        if (config == null) {
            throw new IllegalArgumentException(printerConfigNo);
        }
        boolean printed = false;
        for (Object o : state.getJSONArray("printed")) {
            JSONObject record = (JSONObject) o;
            printed |= orderNo.equals(record.getString("order_no"))
                    && printerConfigNo.equals(record.getString("printer_config_no"));
        }
        JSONObject push = new JSONObject(true);
        push.put("type", "print_result");
        push.put("version", "v1");
        push.put("main_printing_device_uuid", shop().getString("main_printing_device"));
        push.put("printer_name", config.getString("title"));
        push.put("state", printed ? "success" : "failed");
        return JSON.toJSONString(push, SerializerFeature.WriteMapNullValue);
    }

    /** A printer_tasks push printing the order through a ticket template (text rows, goods table). */
    public synchronized String printerTaskPush(String orderNo) {
        JSONObject order = order(orderNo);
        if (order == null) {
            throw new IllegalArgumentException(orderNo);
        }
        JSONObject shop = shop();
        JSONObject task = newTask(orderNo, "text");
        task.put("header", shop.getString("name"));
        task.put("order_time", order.getString("created_at"));
        task.put("price", total(order));
        task.put("footer", "谢谢惠顾");

        JSONObject keys = new JSONObject(true);
        keys.put("shop_name", shop.getString("name"));
        keys.put("order_no", orderNo);
        keys.put("order_time", order.getString("created_at"));
        keys.put("total", total(order));
        keys.put("pay_state", order.getBooleanValue("paid") ? "已支付" : "未支付");
        JSONArray goods = new JSONArray();
        for (Object o : order.getJSONArray("items")) {
            JSONObject item = (JSONObject) o;
            JSONObject row = new JSONObject(true);
            row.put("name", item.getString("name"));
            row.put("qty", item.getString("qty"));
            row.put("amount", amount(item));
            goods.add(row);
        }
        JSONObject params = new JSONObject(true);
        params.put("keys", keys);
        params.put("goods", goods);

        JSONObject template = new JSONObject(true);
        template.put("header", array(text("{{shop_name}}", 1, 2, true, 1),
                text("订单号: {{order_no}}", 0, 1, false, 1),
                text("下单时间: {{order_time}}", 0, 1, false, 1)));
        template.put("goods", array(column("商品", "name", 16, 0), column("数量", "qty", 6, 1),
                column("金额", "amount", 10, 2)));
        template.put("bill", array(text("合计: {{total}}", 2, 1, true, 1), text("{{pay_state}}", 2, 1, false, 1)));
        template.put("footer", array(text("谢谢惠顾", 1, 1, false, 1)));

        JSONObject data = new JSONObject(true);
        data.put("task", task);
        data.put("params", params.toJSONString());
        data.put("template", template.toJSONString());
        return taskPush(data);
    }

    /** A printer_tasks push of an image task; the server serves its image at image_url. */
    public synchronized String printerImageTaskPush(String orderNo) {
        if (order(orderNo) == null) {
            throw new IllegalArgumentException(orderNo);
        }
        JSONObject task = newTask(orderNo, "image");
        task.put("image_url", HOST + API + "/printer_tasks/" + task.getString("no") + ".png");
        JSONObject data = new JSONObject(true);
        data.put("task", task);
        return taskPush(data);
    }

    private JSONObject newTask(String orderNo, String type) {
        taskCount++;
        String no = orderNo + "-" + taskCount;
        JSONObject record = new JSONObject(true);
        record.put("no", no);
        record.put("order_no", orderNo);
        record.put("type", type);
        state.getJSONArray("printer_tasks").add(record);
        JSONObject task = new JSONObject(true);
        task.put("type", type);
        task.put("no", no);
        task.put("auto_print", shop().getBooleanValue("auto_print"));
        task.put("voice", shop().getBooleanValue("voice_broadcast"));
        return task;
    }

    private static String taskPush(JSONObject data) {
        JSONObject push = new JSONObject(true);
        push.put("success", true);
        push.put("message", "printer_tasks");
        push.put("data", data);
        return push.toJSONString();
    }

    private static JSONObject text(String text, int format, int size, boolean bold, int line) {
        JSONObject element = new JSONObject(true);
        element.put("type", 0);
        element.put("text", text);
        element.put("format", format);
        element.put("size", size);
        element.put("bold", bold);
        element.put("underline", false);
        element.put("line", line);
        return element;
    }

    private static JSONObject column(String name, String variable, int width, int format) {
        JSONObject column = new JSONObject(true);
        column.put("name", name);
        column.put("variable", variable);
        column.put("width", width);
        column.put("format", format);
        return column;
    }

    private static JSONArray array(Object... elements) {
        JSONArray array = new JSONArray();
        for (Object element : elements) {
            array.add(element);
        }
        return array;
    }

    // ---- requests ----

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JSONObject params = new JSONObject();
        form(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            params.putAll(JSON.parseObject(body));
        } else {
            form(body, params);
        }
        if (path.startsWith(API + "/printer_tasks/") && path.endsWith(".png")) {
            String no = path.substring((API + "/printer_tasks/").length(), path.length() - 4);
            byte[] image = taskImage(no);
            if (image == null) {
                send(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
            } else {
                send(exchange, 200, "image/png", image);
            }
        } else if (path.startsWith(API + "/")) {
            JSONObject result;
            synchronized (this) {
                result = api(method, path.substring(API.length()), params, exchange);
            }
            if (result == null) {
                send(exchange, 404, "application/json; charset=utf-8",
                        result(false, 404, "not found").toJSONString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8",
                        JSON.toJSONString(result, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
            }
        } else if (method.equals("GET") || method.equals("HEAD")) {
            page(exchange, path);
        } else {
            send(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
        }
    }

    private JSONObject api(String method, String path, JSONObject params, HttpExchange exchange) {
        String[] part = path.substring(1).split("/");
        if (method.equals("POST") && path.equals("/devices")) {
            return devices(exchange);
        } else if (method.equals("POST") && path.equals("/unknown_printers")) {
            return unknownPrinters(params);
        }
        boolean kindsOrTypes = method.equals("GET")
                && (path.equals("/printer_configs/kinds") || path.equals("/printer_configs/printer_types"));
        if (!token().equals(params.getString("token"))
                || (!kindsOrTypes && !shopNo().equals(params.getString("selected_shop_no")))) {
            return result(false, 401, message("unauthorized"));
        }
        if (kindsOrTypes) {
            return list(state.getJSONArray(part[1]));
        } else if (method.equals("POST") && path.equals("/orders/printed")) {
            return printed(params);
        } else if (method.equals("GET") && path.equals("/printer_contents")) {
            return printerContents(params);
        } else if (method.equals("GET") && path.equals("/printer_configs/validate_title")) {
            String problem = titleProblem(params.getString("title"));
            return problem == null ? result(true, 0, "") : result(false, 422, problem);
        } else if (method.equals("GET") && path.equals("/printer_configs")) {
            return printerConfigs();
        } else if (method.equals("POST") && path.equals("/printer_configs")) {
            JSONObject config = params.getJSONObject("printer_config");
            return config == null ? result(false, 422, message("title_blank")) : createConfig(config);
        } else if (method.equals("DELETE") && part.length == 2 && part[0].equals("printer_configs")) {
            return deleteConfig(part[1]);
        } else if (part.length == 3 && part[0].equals("cloud_printers")) {
            return cloudPrinter(method, part[1], part[2]);
        }
        return null;
    }

    private JSONObject devices(HttpExchange exchange) {
        String uuid = UUID.randomUUID().toString();
        JSONObject device = new JSONObject(true);
        device.put("uuid", uuid);
        device.put("platform", exchange.getRequestHeaders().getFirst("device-platform"));
        device.put("sn", exchange.getRequestHeaders().getFirst("device-sn"));
        device.put("model", exchange.getRequestHeaders().getFirst("device-model"));
        device.put("app_version", exchange.getRequestHeaders().getFirst("device-app-version"));
        device.put("getui_client_id", exchange.getRequestHeaders().getFirst("device-getui-client-id"));
        state.getJSONArray("devices").add(device);
        JSONObject result = result(true, 0, "");
        JSONObject data = new JSONObject(true);
        data.put("uuid", uuid);
        result.put("data", data);
        return result;
    }

    private JSONObject unknownPrinters(JSONObject params) {
        JSONArray devices = params.getJSONArray("devices");
        if (devices == null || devices.isEmpty()) {
            return result(false, 422, message("no_devices"));
        }
        state.getJSONArray("unknown_printers").addAll(devices);
        return result(true, 0, "");
    }

    private JSONObject printed(JSONObject params) {
        String orderNo = params.getString("order_no");
        String configNo = params.getString("printer_config_no");
        if (order(orderNo) == null) {
            return result(false, 422, message("unknown_order"));
        }
        if (configNo != null && !configNo.isEmpty() && config(configNo) == null) {
            return result(false, 422, message("unknown_printer_config"));
        }
        JSONObject record = new JSONObject(true);
        record.put("order_no", orderNo);
        record.put("printer_config_no", configNo);
        record.put("suborder_number", params.getString("suborder_number"));
        state.getJSONArray("printed").add(record);
        return result(true, 0, "");
    }

    private JSONObject printerContents(JSONObject params) {
        JSONObject order = order(params.getString("order_no"));
        if (order == null) {
            return result(false, 422, message("unknown_order"));
        }
        JSONArray configs = new JSONArray();
        String nos = params.getString("printer_config_nos");
        for (String no : (nos == null ? "" : nos).split(",")) {
            JSONObject config = config(no.trim());
            if (config == null) {
                return result(false, 422, message("unknown_printer_config"));
            }
            configs.add(config);
        }
        JSONObject shop = shop();
        String flag = params.getString("compressed");
        boolean compressed = flag == null ? shop.getBooleanValue("printer_contents_compressed")
                : flag.equals("true") || flag.equals("1");
        String suborder = params.getString("suborder_number");
        if (suborder == null || suborder.isEmpty()) {
            suborder = order.getString("suborder_number");
        }
        JSONObject data = new JSONObject(true);
        data.put("order_no", order.getString("order_no"));
        data.put("suborder_number", suborder);
        data.put("main_printing_device", shop.getString("main_printing_device"));
        data.put("auto_print", shop.getBooleanValue("auto_print"));
        data.put("voice_bradcast", shop.getBooleanValue("voice_broadcast"));
        data.put("printer_contents_compressed", compressed);
        data.put("printer_contents", contents(order, configs, suborder, compressed));
        JSONObject result = result(true, 0, "");
        result.put("data", data);
        return result;
    }

    private JSONObject printerConfigs() {
        JSONArray list = new JSONArray();
        for (Object o : state.getJSONArray("printer_configs")) {
            JSONObject config = (JSONObject) o;
            JSONObject printer = new JSONObject(true);
            for (String key : new String[] {"no", "title", "sn", "printer_type", "ip_address", "cloud_printer_no"}) {
                printer.put(key, config.get(key));
            }
            list.add(printer);
        }
        JSONObject shop = shop();
        JSONObject data = new JSONObject(true);
        data.put("main_printing_device_uuid", shop.getString("main_printing_device"));
        data.put("auto_print", shop.getBooleanValue("auto_print"));
        data.put("printer_configs", list);
        data.put("remaining_printer_configs_count", remaining());
        JSONObject result = result(true, 0, "");
        result.put("data", data);
        return result;
    }

    private JSONObject createConfig(JSONObject given) {
        String title = given.getString("title");
        String type = given.getString("printer_type");
        String sn = given.getString("sn");
        String problem = titleProblem(title);
        if (problem != null) {
            return result(false, 422, problem);
        }
        if (!listed("kinds", given.getString("kind"))) {
            return result(false, 422, message("unknown_kind"));
        }
        if (!listed("printer_types", type)) {
            return result(false, 422, message("unknown_printer_type"));
        }
        if (remaining() <= 0) {
            return result(false, 422, message("no_remaining"));
        }
        JSONObject cloud = null;
        if (type.equals("gprs")) {
            cloud = cloud(sn);
            if (cloud == null) {
                return result(false, 422, message("unknown_cloud_printer"));
            }
            if (cloud.getString("shop_no") != null) {
                return result(false, 422, message("coding_used"));
            }
            cloud.put("shop_no", shopNo());
        }
        int next = 1;
        for (Object o : state.getJSONArray("printer_configs")) {
            next = Math.max(next, Integer.parseInt(((JSONObject) o).getString("no")) + 1);
        }
        JSONObject config = new JSONObject(true);
        config.put("no", String.valueOf(next));
        config.put("title", title);
        config.put("kind", given.getString("kind"));
        config.put("printer_type", type);
        config.put("sn", sn);
        config.put("ip_address", given.getString("ip_address"));
        config.put("cloud_printer_no", cloud == null ? null : sn);
        state.getJSONArray("printer_configs").add(config);
        JSONObject result = result(true, 0, "");
        result.put("data", config.clone());
        return result;
    }

    private JSONObject deleteConfig(String no) {
        JSONObject config = config(no);
        if (config == null) {
            return result(false, 422, message("unknown_printer_config"));
        }
        state.getJSONArray("printer_configs").remove(config);
        JSONObject cloud = cloud(config.getString("cloud_printer_no"));
        if (cloud != null) {
            cloud.put("shop_no", null);
        }
        return result(true, 0, "");
    }

    private JSONObject cloudPrinter(String method, String no, String action) {
        JSONObject cloud = cloud(no);
        boolean online = cloud != null && cloud.getString("state").equals("online");
        if (method.equals("GET") && action.equals("state")) {
            if (cloud == null) {
                return result(false, 422, message("unknown_cloud_printer"));
            }
            JSONObject data = new JSONObject(true);
            data.put("online", online);
            JSONObject result = result(true, 0, "");
            result.put("data", data);
            return result;
        } else if (method.equals("POST") && action.equals("may_bind")) {
            if (cloud == null) {
                return result(false, 422, message("unknown_cloud_printer"));
            } else if (cloud.getString("shop_no") != null) {
                return result(false, 422, message("coding_used"));
            } else if (!online) {
                return result(false, 422, message("printer_position_signal_free"));
            }
            return result(true, 0, "");
        } else if (method.equals("POST") && action.equals("test")) {
            if (cloud == null) {
                return result(false, 422, message("unknown_cloud_printer"));
            } else if (!shopNo().equals(cloud.getString("shop_no"))) {
                return result(false, 422, message("cloud_printer_not_bound"));
            } else if (!online) {
                return result(false, 422, message("printer_position_signal_free"));
            }
            cloud.getJSONArray("printed").add(shop().getString("name") + "\n打印测试页\n" + LINE);
            return result(true, 0, "");
        }
        return null;
    }

    private void page(HttpExchange exchange, String path) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String given = null;
        if (cookie != null) {
            for (String pair : cookie.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("auth_token")) {
                    given = kv[1];
                }
            }
        }
        String title;
        String body;
        int status = 200;
        if (path.equals("/users/new")) {
            title = "登录";
            body = "<form method=\"post\" action=\"/users/sign_in\"><input name=\"phone\"><input name=\"password\" type=\"password\"><button>登录</button></form>";
        } else if (given != null && !given.equals(token())) {
            status = 401;
            title = "请重新登录";
            body = "<a href=\"/users/new\">登录</a>";
        } else {
            title = shop().getString("name");
            body = "<p>" + path + "</p>";
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized byte[] taskImage(String no) throws IOException {
        boolean known = false;
        for (Object o : state.getJSONArray("printer_tasks")) {
            JSONObject task = (JSONObject) o;
            known |= task.getString("no").equals(no) && task.getString("type").equals("image");
        }
        if (!known) {
            return null;
        }
        // A 96x48 black frame around the task: a picture the printer can rasterise.
        BufferedImage image = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 48; y++) {
                boolean black = x < 4 || x >= 92 || y < 4 || y >= 44 || (y >= 20 && y < 28 && x >= 16 && x < 80);
                image.setRGB(x, y, black ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- state ----

    private JSONObject shop() {
        return state.getJSONObject("shop");
    }

    private String message(String key) {
        return state.getJSONObject("messages").getString(key);
    }

    private JSONObject find(String list, String key, String value) {
        if (value == null) {
            return null;
        }
        for (Object o : state.getJSONArray(list)) {
            if (value.equals(((JSONObject) o).getString(key))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONObject order(String no) {
        return find("orders", "order_no", no);
    }

    private JSONObject config(String no) {
        return find("printer_configs", "no", no);
    }

    private JSONObject cloud(String no) {
        return find("cloud_printers", "no", no);
    }

    private boolean listed(String list, String value) {
        return find(list, "value", value) != null;
    }

    private int remaining() {
        return shop().getIntValue("max_printer_configs") - state.getJSONArray("printer_configs").size();
    }

    private String titleProblem(String title) {
        if (title == null || title.trim().isEmpty()) {
            return message("title_blank");
        }
        return find("printer_configs", "title", title) != null ? message("title_used") : null;
    }

    private static JSONObject result(boolean success, int code, String message) {
        JSONObject result = new JSONObject(true);
        result.put("success", success);
        result.put("code", code);
        result.put("message", message);
        return result;
    }

    private static JSONObject list(JSONArray data) {
        JSONObject result = result(true, 0, "");
        result.put("data", data);
        return result;
    }

    // ---- tickets ----

    /** The printer contents: a JSON array of one ticket per config, as text or Base64 of deflated text. */
    private String contents(JSONObject order, JSONArray configs, String suborder, boolean compressed) {
        JSONArray contents = new JSONArray();
        for (Object o : configs) {
            JSONObject config = (JSONObject) o;
            JSONObject entry = new JSONObject(true);
            entry.put("content", ticket(order, config, suborder));
            entry.put("printer_type", config.getString("printer_type"));
            entry.put("ip_address", config.getString("ip_address") == null ? "" : config.getString("ip_address"));
            entry.put("title", config.getString("title"));
            entry.put("no", config.getString("no"));
            contents.add(entry);
        }
        String text = contents.toJSONString();
        if (!compressed) {
            return text;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private String ticket(JSONObject order, JSONObject config, String suborder) {
        StringBuilder ticket = new StringBuilder();
        ticket.append(shop().getString("name")).append('\n');
        ticket.append("【").append(config.getString("title")).append("】\n");
        ticket.append("订单号: ").append(order.getString("order_no")).append('\n');
        if (suborder != null && !suborder.isEmpty()) {
            ticket.append("子订单: ").append(suborder).append('\n');
        }
        ticket.append("下单时间: ").append(order.getString("created_at")).append('\n');
        ticket.append(LINE);
        for (Object o : order.getJSONArray("items")) {
            JSONObject item = (JSONObject) o;
            ticket.append(item.getString("name")).append(" x").append(item.getString("qty"))
                    .append("  ").append(amount(item)).append('\n');
        }
        ticket.append(LINE);
        ticket.append("合计: ").append(total(order)).append('\n');
        ticket.append(order.getBooleanValue("paid") ? "已支付" : "未支付").append("\n\n\n");
        return ticket.toString();
    }

    private static String amount(JSONObject item) {
        return new BigDecimal(item.getString("price")).multiply(new BigDecimal(item.getString("qty"))).setScale(2).toPlainString();
    }

    private static String total(JSONObject order) {
        BigDecimal total = BigDecimal.ZERO;
        for (Object o : order.getJSONArray("items")) {
            total = total.add(new BigDecimal(amount((JSONObject) o)));
        }
        return total.setScale(2).toPlainString();
    }

    // ---- plumbing ----

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void form(String text, JSONObject into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
