/*
 * Uploads one image file as a multipart/form-data POST and turns the server's JSON reply into a
 * Result. uploadImage calls postImage, which writes a single form part named img holding the file
 * bytes and reads the response body only on HTTP 200; uploadImage then parses that text with Gson.
 * A missing file, a non-200 status, an I/O error or JSON that does not parse all end in a null
 * return rather than an exception, so callers must check for null.
 */
package com.ixbetra.du.data;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.MiscUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class ImageUploader {

    private static final Logger LOG = Logger.forClass(ImageUploader.class);

    /**
     * One Gson instance held per uploader and reused for every parse.
     */
    private final Gson gson = new Gson();

    /**
     * Returns null when postImage yields null or the text is not valid JSON; Result fields absent
     * from the JSON keep their Java defaults.
     */
    public Result uploadImage(File file) {
        String json = this.postImage(file);

        LOG.debug("json={}", json);

        if (json != null) {
            try {
                // Gson fills Result's fields from JSON keys of the same name and ignores keys that
                // have no matching field.
                return gson.fromJson(json, Result.class);
            } catch (JsonSyntaxException e) {
                LOG.warn("invalid json. err={}", e.toString());
            }
        }
        return null;
    }

    private String postImage(File file) {
        // A fresh random boundary is made for each request, so it is unlikely to occur inside the
        // file bytes; the same string must appear in the Content-Type header and in every
        // delimiter in the body.
        String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
        String PREFIX = "--", LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";
        try {
            URL url = new URL("http://www.upload.example/marriage/uploadimg");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30 * 1000); // 读取超时
            conn.setConnectTimeout(6 * 1000); // 连接时间
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");// 维持长连接
            // The server finds the part delimiters in the body through the boundary named in this
            // header.
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary="
                    + BOUNDARY);
            /***
             * 当文件不为空的时候执行上传
             */
            if (file != null && file.exists()) {
                // The body is written only when the file is non-null and exists; otherwise nothing
                // is sent and the method falls through to return null.
                DataOutputStream dos = new DataOutputStream(
                        conn.getOutputStream());
                StringBuffer sb = new StringBuffer();

                /**
                 * 这里为表单字段
                 */
                sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
                // Part headers name the form field img and use the value from MiscUtils.md5(file)
                // as the filename; the extra LINE_END leaves the blank line that separates headers
                // from the file bytes.
                sb.append(
                        "Content-Disposition: form-data; name=\""
                                + "img" + "\"; filename=\""
                                + MiscUtils.md5(file) + "\"" + LINE_END)
                        .append(
                                "Content-Type: application/octet-stream; charset=utf-8"
                                        + LINE_END).append(LINE_END);
                dos.write(sb.toString().getBytes());
                InputStream is = new FileInputStream(file);
                try {
                    // Copies in 1024-byte chunks and writes only len bytes per read, so a
                    // 2500-byte file goes out as 1024, 1024 and 452.
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    while ((len = is.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                    }
                } finally {
                    // Closes the file stream even when a write throws.
                    is.close();
                }
                // CRLF ends the file data before the closing delimiter.
                dos.write(LINE_END.getBytes());
                // The closing delimiter is the boundary with a trailing "--", which marks the last
                // part of the body.
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
                        .getBytes();
                dos.write(end_data);
                dos.flush();
                /**
                 * 获取响应码 200=成功 当响应成功，获取响应的流
                 */
                int res = conn.getResponseCode();
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // disconnects and returns null.
                if (res == 200) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(input, "utf-8");
                    StringBuffer response = new StringBuffer();
                    int ch;
                    // Reads the reply one character at a time, decoded as UTF-8.
                    while ((ch = isr.read()) != -1) {
                        response.append((char) ch);
                    }
                    isr.close();
                    return response.toString();
                } else {
                    conn.disconnect();
                    return null;
                }
            }
        } catch (MalformedURLException e) {
            // Both catch blocks print the stack trace and fall through to return null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
