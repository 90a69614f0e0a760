/*
 * Draws a 4×4 grid of keys sized from the view's current width and height, and reports the same
 * grid, shifted to screen position, as a byte table. keyRect is the single source of key geometry,
 * so onDraw and getCoordinate agree for the current size. Before layout, width and height are 0,
 * and so is every rectangle. Labels start as the function-key texts; setRandomNumber overwrites
 * the ten digit positions and requests a redraw.
 */
package com.raltevan.sdk.n910;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The on-screen PIN keyboard of the N910: 4 rows of 4 keys. The ten digit keys (positions 0-2, 4-6,
 * 8-10 and 12) carry the digits the PIN pad shuffled (setRandomNumber); positions 3, 7 and 11 are
 * cancel, clear and enter; 13-15 are blank. The PIN pad reads the touches itself, at the key
 * rectangles given by getCoordinate().
 */
public class N910PinKeyBoard extends View {

    private static final int[] DIGIT_KEYS = {0, 1, 2, 4, 5, 6, 8, 9, 10, 12};
    private static final String[] FUNCTION_KEYS = {"", "", "", "CANCEL", "", "", "", "CLEAR", "", "", "", "ENTER", "", "", "", ""};
    private final Paint keyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A copy of FUNCTION_KEYS, so writing digits into it leaves the shared static table unchanged
     * for other instances.
     */
    private final String[] labels = FUNCTION_KEYS.clone();

    public N910PinKeyBoard(Context context) {
        super(context);
        keyPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 12 scaled pixels, so the label follows the font-size setting; at scaledDensity 2 it is
        // 24 px.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Four rows of 56 dp, which is 448 px at density 2.0; resolveSize then adjusts this to the
        // parent's height spec.
        int height = (int) (4 * 56 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /** The 16 key rectangles on screen, each left, top, right, bottom as 2-byte big-endian values. */
    public byte[] getCoordinate() {
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        // 128 bytes; key k starts at offset k*8.
        byte[] out = new byte[16 * 8];
        for (int key = 0; key < 16; key++) {
            int[] r = keyRect(key);
            for (int i = 0; i < 4; i++) {
                // i%2 adds the screen x to left and right (i 0 and 2) and the screen y to top and
                // bottom (i 1 and 3).
                int v = r[i] + origin[i % 2];
                // High byte first: v = 300 gives 0x01 then 0x2C; only the low 16 bits of v are
                // kept.
                out[key * 8 + i * 2] = (byte) (v >> 8);
                out[key * 8 + i * 2 + 1] = (byte) v;
            }
        }
        return out;
    }

    /** The ten digits, in the order of the digit keys. */
    public void setRandomNumber(int[] numbers) {
        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            // numbers needs at least ten entries; numbers[3] lands on key 4, the first key of the
            // second row.
            labels[DIGIT_KEYS[i]] = String.valueOf(numbers[i]);
        }
        invalidate();
    }

    private int[] keyRect(int key) {
        // Integer division: at width 403 each key is 100 px wide and the last 3 px belong to no
        // key; key 5 then spans x 100–200 and, at height 448, y 112–224.
        int w = getWidth() / 4;
        int h = getHeight() / 4;
        int x = (key % 4) * w;
        int y = (key / 4) * h;
        return new int[] {x, y, x + w, y + h};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int key = 0; key < 16; key++) {
            int[] r = keyRect(key);
            // The 2 px inset on every side leaves a 4 px gap between neighbours, while the
            // rectangles from getCoordinate are not inset.
            canvas.drawRect(r[0] + 2, r[1] + 2, r[2] - 2, r[3] - 2, keyPaint);
            // The baseline sits a third of the text size below the key centre, which places the
            // glyphs near mid-key; blank keys draw an empty string.
            canvas.drawText(labels[key], (r[0] + r[2]) / 2f, (r[1] + r[3]) / 2f + textPaint.getTextSize() / 3, textPaint);
        }
    }
}
