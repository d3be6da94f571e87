/*
 * Does the offer/answer exchange as one blocking HTTP POST. The offer SDP goes out as a
 * fixed-length UTF-8 body, and the reply is reduced to a Result. Every outcome, exceptions
 * included, is returned rather than thrown, and ioError separates transport or HTTP failures from
 * a code reported by the server.
 */
package com.welsato.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * HTTP SDP 交换。
 *
 * <p>POST {@code zlmsdpUrl}，请求体为 text/plain 格式的本地 offer SDP，
 * 响应是 JSON {@code { code, sdp, msg }}。code == 0 时 sdp 为远端 answer。
 *
 * <p>直接用 {@link HttpURLConnection}。
 */
public final class SdpHttpClient {
    /**
     * Used for both connecting and reading, so a silent server ends in an ioError result instead
     * of blocking the executor.
     */
    public static final int TIMEOUT_MS = 10_000;

    private SdpHttpClient() {}

    public static final class Result {
        /** 业务 code；0 为成功。非 2xx 时为 HTTP 状态码，异常时为 -1。其余由服务端定义。 */
        public final int code;
        public final String sdp;
        public final String msg;
        /** 非 2xx 响应或发生异常时为 true；上层用来区分"网络异常"和"服务端错误码" */
        public final boolean ioError;
        Result(int code, String sdp, String msg, boolean ioError) {
            this.code = code;
            // A null sdp becomes empty, so callers never see null here; msg may still be null, for
            // example from an exception without a message.
            this.sdp = sdp == null ? "" : sdp;
            this.msg = msg;
            this.ioError = ioError;
        }
    }

    /**
     * 同步 POST（调用方在后台线程调用）。异常时返回 code = -1 + ioError = true。
     */
    public static Result postOffer(String urlStr, String offerSdp) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);

            byte[] body = offerSdp.getBytes(StandardCharsets.UTF_8);
            // A fixed length sends the body without chunked encoding.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.flush();
            os.close();

            int http = conn.getResponseCode();
            // Error bodies come from the error stream, which can be null; readFully then returns
            // an empty string.
            InputStream is = http >= 200 && http < 300 ? conn.getInputStream() : conn.getErrorStream();
            String raw = readFully(is);

            if (http < 200 || http >= 300) {
                // 非 2xx：作为 IO 错误处理（拿不到业务 code）
                return new Result(http, "", "HTTP " + http + ": " + raw, /*ioError=*/true);
            }

            // A 2xx body that is not JSON throws and lands in the catch as code -1 with ioError
            // true. A JSON reply without code gives -1 with ioError false.
            JSONObject json = new JSONObject(raw);
            int code = json.optInt("code", -1);
            String sdp = json.optString("sdp", "");
            String msg = json.optString("msg", "");
            return new Result(code, sdp, msg, /*ioError=*/false);
        } catch (Throwable t) {
            Logger.e("SdpHttpClient", "offer exchange failed", t);
            return new Result(-1, "", t.getMessage(), /*ioError=*/true);
        } finally {
            // Runs on every path, including the early return for non-2xx.
            if (conn != null) conn.disconnect();
        }
    }

    private static String readFully(InputStream is) throws Exception {
        if (is == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
        // Bytes are collected first and decoded once, so a multi-byte character split across reads
        // is not broken.
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
