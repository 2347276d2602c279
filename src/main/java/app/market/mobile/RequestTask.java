package app.market.mobile;

import android.content.Context;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.security.MessageDigest;

import okio.Buffer;

/**
 * Works out the API digest of a request off the main thread, then hands the request on there
 */
public class RequestTask {

    /**
     * Receives the request with its digest, on the task's own thread
     */
    public interface RequestCallback {
        void onRequest(Request.Builder builder, String apiDigest);
    }

    private final Request.Builder builder;
    private final RequestBody body;

    public RequestTask(Context context, Request.Builder builder, RequestBody body) {
        this.builder = builder;
        this.body = body;
    }

    /**
     * The digest is the hex SHA-256 of the request's path and query followed by its body
     */
    public void execute(final RequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Buffer buffer = new Buffer();
                    buffer.writeUtf8(builder.build().url().getFile());
                    body.writeTo(buffer);
                    StringBuilder digest = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("SHA-256").digest(buffer.readByteArray())) {
                        digest.append(String.format("%02x", b));
                    }
                    callback.onRequest(builder, digest.toString());
                } catch (Exception ignore) {

                }
            }
        }).start();
    }
}
