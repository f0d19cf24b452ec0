/*
 * Renders text as a square QR bitmap with ZXing and can draw a smaller bitmap at its centre; the
 * public method returns null rather than throwing.
 */
package com.selvalix.accounts.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;
import java.util.Map;

public final class QrCodeEncoder {


    /**
     * 生成二维码二维码
     *
     * @throws WriterException
     */
    private static Bitmap encodeQr(String content, int requestWidth) throws WriterException {
        // 需要引入zxing包
        Map<EncodeHintType, String> hints = new Hashtable<>();
        // UTF-8 lets non-ASCII text encode; pixel sizes come from the returned matrix, not from
        // the requested width.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, requestWidth,
                requestWidth, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // The array starts all zero, fully transparent in ARGB, so only dark modules are painted
        // and light ones stay see-through.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Row-major index: pixel (x, y) sits at y * width + x.
                    pixels[y * width + x] = Color.BLACK;
                }

            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * 生成二维码图片
     *
     * @param string:二维码的内容
     * @param bm:二维码中央的小图片
     * @param width:二维码的边长
     */
    public static Bitmap createQrCode(String string, Bitmap bm, int width) {
        // Null or empty text returns null without encoding.
        if (TextUtils.isEmpty(string))
            return null;
        // 生成二维码位图
        Bitmap qrCodeBitmap = null;
        try {
            qrCodeBitmap = encodeQr(string, width);
        } catch (WriterException e) {
            Log.e("EncodingHandler", "generateQRCode", e.fillInStackTrace());
            return null;
        }

        // 如果要在二维码中间有个图片
        Bitmap combinedBP;
        if (bm != null) {
            combinedBP = Bitmap.createBitmap(qrCodeBitmap.getWidth(), qrCodeBitmap.getHeight(),
                    qrCodeBitmap.getConfig());
            Canvas canvas = new Canvas(combinedBP);
            canvas.drawBitmap(qrCodeBitmap, 0, 0, null);
            // Centres the overlay: for a 540 px code and a 100 px image it is drawn at 270 - 50 =
            // 220 on each axis.
            canvas.drawBitmap(bm, (qrCodeBitmap.getWidth() / 2 - bm.getWidth() / 2),
                    (qrCodeBitmap.getHeight() / 2 - bm.getHeight() / 2), null);
        } else
            combinedBP = qrCodeBitmap;
        return combinedBP;

    }
}
