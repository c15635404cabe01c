/*
 * Draws a 100 by 100 pixel avatar for a name, taking its hash from whatever HashGeneratorInterface
 * the caller passes in.
 */
package com.bridelor.widgets.identicons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

// A 5x5 block picture, mirrored left to right: cells from the first bits of the hash, colour from its last bytes.
public class IdenticonGenerator {

    private static final int BLOCK = 20;

    public static Bitmap generate(String userName, HashGeneratorInterface hashGenerator) {
        byte[] hash = hashGenerator.generate(userName);
        int n = hash.length;
        Paint paint = new Paint();
        // The last three bytes give red, green and blue; masking with 0xff turns a signed byte
        // such as -1 into 255, and the hash needs at least three bytes.
        paint.setColor(Color.rgb(hash[n - 3] & 0xff, hash[n - 2] & 0xff, hash[n - 1] & 0xff));

        Bitmap bitmap = Bitmap.createBitmap(5 * BLOCK, 5 * BLOCK, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(240, 240, 240));
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 5; y++) {
                // Columns 0 to 2 read bits 0 to 14, lowest bit first: x=2, y=4 gives i=14, bit 6
                // of hash[1]; column 2 mirrors onto itself.
                int i = x * 5 + y;
                if (((hash[i / 8] >> (i % 8)) & 1) == 1) {
                    canvas.drawRect(x * BLOCK, y * BLOCK, (x + 1) * BLOCK, (y + 1) * BLOCK, paint);
                    canvas.drawRect((4 - x) * BLOCK, y * BLOCK, (5 - x) * BLOCK, (y + 1) * BLOCK, paint);
                }
            }
        }
        return bitmap;
    }
}
