/*
 * Uploads a picture file as multipart form data to the face detection service, and returns each
 * reply body as text. sendPost builds the body and hands it to post, which CheckUserFaceLogin also
 * uses for its forms.
 */
package com.drasavio.app.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class DetectHttpUtil {

    /**
     * 上传图片(image_file)到人脸检测服务,返回结果
     */
    public static String sendPost(String path) throws IOException {
        File file = new File(path);
        // Reads the whole file into memory; the int cast limits this to files under 2 GB.
        byte[] image = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(image);
        in.close();
        // The boundary only has to differ from the image bytes, and the millisecond clock gives a
        // new one on each call.
        String boundary = "----" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image_file\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
        body.write(image);
        // The closing delimiter is the boundary with -- both before and after it.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        return post(Config.DETECT_URL, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    static String post(String address, String contentType, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        OutputStream out = conn.getOutputStream();
        out.write(body);
        out.close();
        // \A matches only at the start of input, so the single token is the whole reply; a 4xx or
        // 5xx status makes getInputStream throw an IOException instead.
        return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
