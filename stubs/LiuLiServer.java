// 替身：代替琉璃版本服务（LiuLi），不在构建之内。
// 启动：java stubs/LiuLiServer.java [最新版本，默认4.0.0] [端口，默认8070]
// 应答 GET /checkV4Version?version=x.y.z：逐段比较所查版本与最新版本，返回 {"hasUpdate": ..., "msg": ...}。

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * 琉璃版本服务替身
 */
public class LiuLiServer {

    public static void main(String[] args) throws Exception {
        String newest = args.length > 0 ? args[0] : "4.0.0";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8070;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/checkV4Version", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String version = "";
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("version=")) {
                    version = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
                }
            }
            boolean hasUpdate = compare(newest, version) > 0;
            String msg = hasUpdate ? "SystemV4 有新版本：V" + newest + "，当前版本：V" + version : "SystemV4 V" + version + " 已是最新版本";
            byte[] body = ("{\"hasUpdate\": " + hasUpdate + ", \"msg\": \"" + msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("LiuLi stand-in on http://localhost:" + port + ", newest version " + newest);
    }

    /**
     * 逐段比较两个版本号，非数字部分按0计
     */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Long.compare(number(x, i), number(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
