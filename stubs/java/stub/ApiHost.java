// Stand-in for the host platform's API gateway, the start: a JDK HttpServer on loopback (port: the
// system property stub.port, default 8080) routing POST /<ApiMapping><ApiPostMapping> to the two
// controllers. Each JSON body field is bound to the method parameter of that name (a value that is
// not text is passed as its JSON text), and the returned CustomApiResult is answered as JSON.
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.epm.epdm.webapi.gl.GlQueryController;
import kd.epm.epml.webapi.aiservice.CQServiceController;

public class ApiHost {

    public static void main(String[] args) throws IOException {
        Map<String, Method> routes = new HashMap<>();
        for (Class<?> controller : new Class<?>[]{GlQueryController.class, CQServiceController.class}) {
            String base = "/" + controller.getAnnotation(ApiMapping.class).value();
            for (Method method : controller.getMethods()) {
                ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                if (mapping != null) {
                    routes.put(base + mapping.value(), method);
                }
            }
        }
        int port = Integer.getInteger("stub.port", 8080);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Method method = routes.get(exchange.getRequestURI().getPath());
            if (method == null || !"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 404, "{\"message\":\"not found\"}");
                return;
            }
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject fields = body.isBlank() ? new JSONObject() : JSON.parseObject(body);
                Parameter[] parameters = method.getParameters();
                Object[] values = new Object[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    Object value = fields.get(parameters[i].getName());
                    values[i] = value == null || value instanceof String ? value : JSON.toJSONString(value);
                }
                Object controller = method.getDeclaringClass().getDeclaredConstructor().newInstance();
                answer(exchange, 200, JSON.toJSONString(method.invoke(controller, values)));
            } catch (Exception e) {
                answer(exchange, 500, JSON.toJSONString(Map.of("message", String.valueOf(e))));
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
