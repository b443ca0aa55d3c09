/*
 * Draws the scan screen's viewfinder. On each draw it takes the card frame from the shared
 * framing-rect manager, darkens everything outside it, outlines it in white and centers the tip
 * text below it. One reused Paint carries each style change into the next step, so the steps must
 * stay in this order.
 */
package com.webank.mbank.ocr.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.webank.mbank.ocr.OcrSettings;
import com.webank.mbank.ocr.tools.FramingRectManager;

/**
 * 扫描页的取景框: 框外压暗, 画出卡片边框, 框下方显示提示.
 */
public class PreviewMaskView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String tipInfo = "";

    public PreviewMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getTipInfo() {
        return tipInfo;
    }

    public void setTipInfo(String tipInfo) {
        // Null is stored as an empty string, so onDraw can pass the text straight to drawText. The
        // new text shows at the next redraw, which this setter does not request.
        this.tipInfo = tipInfo == null ? "" : tipInfo;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        FramingRectManager manager = FramingRectManager.getInstance(getContext().getApplicationContext());
        Rect frame = OcrSettings.getInstance().getSdkType() == OcrSettings.SdkType.WBOCRSDKTypeBankSide
                ? manager.getBankCardFramingRect(manager.getScreenSize()) : manager.getIdCardFramingRect(manager.getScreenSize());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
        // The side strips span only frame.top to frame.bottom, so no area gets the translucent
        // fill twice.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);
        // Set back to FILL, or the tip text would be drawn as a white outline.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline sits two text heights below the frame, but never lower than one text height
        // above the view's bottom. At density 2 the size is 32, so frame.bottom 800 in a 1000-high
        // view gives min(968, 864) = 864.
        canvas.drawText(tipInfo, getWidth() / 2f, Math.min(getHeight() - paint.getTextSize(), frame.bottom + 2 * paint.getTextSize()), paint);
    }
}
