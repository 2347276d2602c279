/*
 * Builds a vertical overlay of captcha image, answer field and send button, which load fills with
 * the device's captcha from the server and adds to the given frame on the UI thread. Pressing send
 * detaches the overlay before it passes the trimmed answer to the listener, so a listener that
 * needs another captcha calls load again, which re-attaches the overlay.
 */
package app.market.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Overlay with the device's captcha from the server, an answer field and a button that hands the
 * answer on
 */
public class CaptchaView extends LinearLayout {

    /**
     * Receives the answer
     */
    public interface CaptchaListener {
        void onCaptchaSolved(String answer);
    }

    private final FrameLayout frame;
    private final String deviceId;
    private final ImageView image;
    private final EditText answer;
    private CaptchaListener listener;

    public CaptchaView(Activity activity, FrameLayout frame, String deviceId) {
        super(activity);
        this.frame = frame;
        this.deviceId = deviceId;

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(getResources().getColor(R.color.color_panel));
        // A clickable view consumes the touches it receives, so taps on the overlay do not reach
        // the views beneath it in the frame.
        setClickable(true);

        image = new ImageView(activity);
        // Height is in pixels.
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, 200));

        answer = new EditText(activity);
        answer.setHint(R.string.captcha_hint);
        addView(answer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button send = new Button(activity);
        send.setText(R.string.captcha_send);
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing first leaves getParent null, so a load started from the listener adds
                // the overlay back.
                CaptchaView.this.frame.removeView(CaptchaView.this);
                if (listener != null) {
                    listener.onCaptchaSolved(answer.getText().toString().trim());
                }
            }
        });
        addView(send, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(CaptchaListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches a new captcha of the device and shows the overlay with it
     */
    public void load() {
        // Uses a fresh client and the login form of the request at API index 1, which carries only
        // this overlay's device id.
        AppUtils.newClient().newCall(AppUtils.buildRequest(getContext(), 1, true, deviceId).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException ex) {
                // A failed fetch still shows the overlay, with its image cleared.
                show(null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                byte[] png = response.body().bytes();
                // decodeByteArray returns null for bytes it cannot decode, which also clears the
                // image.
                show(BitmapFactory.decodeByteArray(png, 0, png.length));
            }
        });
    }

    private void show(final Bitmap bitmap) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                image.setImageBitmap(bitmap);
                // Clears the answer typed for the previous captcha.
                answer.setText("");
                // Adding a view that already has a parent throws, so a reload of an overlay
                // already shown only swaps its image.
                if (getParent() == null) {
                    frame.addView(CaptchaView.this, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
            }
        });
    }
}
