package com.alipay.face.ui.overlay;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the verification SDK: its message box, a plain dialog card over the page with a
 * title, a message, an OK and a cancel button. A click hides the box and tells the listener.
 */
public class CommAlertOverlay extends FrameLayout {
    public final TextView titleView;
    public final TextView messageView;
    public final Button okButton;
    public final Button cancelButton;
    public d_2 listener;

    public CommAlertOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0x99000000);
        setClickable(true);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(32, 32, 32, 32);
        addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(18);
        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        cancelButton = new Button(context);
        okButton = new Button(context);
        card.addView(titleView);
        card.addView(messageView);
        card.addView(cancelButton);
        card.addView(okButton);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
                if (listener != null && v == okButton) {
                    listener.onConfirm();
                } else if (listener != null) {
                    listener.onCancel();
                }
            }
        };
        okButton.setOnClickListener(click);
        cancelButton.setOnClickListener(click);
    }

    /** Title; the flag tells that the host app gave the text. */
    public void k(String title, boolean custom) {
        titleView.setText(title);
    }

    /** Message. */
    public void i(String message, boolean custom) {
        messageView.setText(message);
    }

    /** Shows or hides the cancel button. */
    public void b(boolean show) {
        cancelButton.setVisibility(show ? VISIBLE : GONE);
    }

    /** Cancel button label. */
    public void d(String text, boolean custom) {
        cancelButton.setText(text);
    }

    /** OK button label. */
    public void g(String text, boolean custom) {
        okButton.setText(text);
    }

    public void e(d_2 listener) {
        this.listener = listener;
    }

    public interface d_2 {
        void onConfirm();

        void onCancel();
    }
}
