// Stand-in for the outside servers the app talks to, on the address that Config names:
// - the face detection service (/detect), a plain stand-in: a picture of flat brightness holds no face,
//   any other holds one whose face_token is the picture's 8x8 average hash;
// - the shop's account service (/account), a small working replacement over stubs/accounts.txt
//   (pid,pname,pkey,token of the registered face);
// - the shop's web server: other paths serve the files under stubs/ (the shop page, downloads).
// Start from the project's root: java stubs/test/com/drasavio/stubs/StubServer.java
package com.drasavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class StubServer {

    public static void main(String[] args) throws IOException {
        start(8765);
        System.out.println("stand-in server on http://127.0.0.1:8765");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/detect", ex -> reply(ex, 200, detect(ex).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/account", ex -> reply(ex, 200, account(ex).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/", ex -> {
            Path file = Path.of("stubs", ex.getRequestURI().getPath());
            if (Files.isRegularFile(file)) {
                reply(ex, 200, Files.readAllBytes(file));
            } else {
                reply(ex, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads the multipart part image_file and looks for a face in it. */
    static String detect(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"image_file\"")) + 4;
        int end = text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(body, start, end - start));
        long[] sum = new long[64];
        long[] count = new long[64];
        int w = image.getWidth(), h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y), cell = y * 8 / h * 8 + x * 8 / w;
                sum[cell] += (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255);
                count[cell] += 3;
            }
        }
        double[] mean = new double[64];
        double all = 0, min = 255, max = 0;
        for (int i = 0; i < 64; i++) {
            mean[i] = (double) sum[i] / count[i];
            all += mean[i] / 64;
            min = Math.min(min, mean[i]);
            max = Math.max(max, mean[i]);
        }
        if (max - min < 16) {
            return "{\"faces\":[]}";
        }
        long hash = 0;
        for (int i = 0; i < 64; i++) {
            hash |= mean[i] > all ? 1L << i : 0;
        }
        return String.format("{\"faces\":[{\"face_token\":\"%016x\"}]}", hash);
    }

    /** cmd=compareFaceImg: the account pid's registered face against FaceToken, a few bits apart at most. */
    static String account(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (!"compareFaceImg".equals(form.get("cmd"))) {
            return "{\"flag\":\"false\",\"message\":\"未知命令\"}";
        }
        for (String line : Files.readAllLines(Path.of("stubs", "accounts.txt"))) {
            String[] a = line.split(",");
            if (a[0].equals(form.get("pid"))) {
                if (Long.bitCount(Long.parseUnsignedLong(a[3], 16) ^ Long.parseUnsignedLong(form.get("FaceToken"), 16)) > 6) {
                    return "{\"flag\":\"false\",\"message\":\"人脸不匹配\"}";
                }
                return String.format("{\"flag\":\"true\",\"message\":\"登录成功\",\"data\":{\"pid\":\"%s\",\"pname\":\"%s\",\"pkey\":\"%s\"}}", a[0], a[1], a[2]);
            }
        }
        return "{\"flag\":\"false\",\"message\":\"账号不存在\"}";
    }
}
