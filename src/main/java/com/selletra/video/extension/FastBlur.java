/*
 * Blurs a bitmap with a stack blur. Each pixel becomes an average of the neighbours within radius,
 * with weights rising linearly toward the centre. The work is one pass along rows and one along
 * columns. Running sums update each step in constant time instead of re-summing the window. Pixels
 * past an edge repeat the edge pixel.
 */
package com.selletra.video.extension;

import android.graphics.Bitmap;

import java.lang.reflect.Array;

public class FastBlur {
  // Stack blur: a horizontal pass fills r/g/b, a vertical pass writes back into pix, keeping alpha.
  public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
    Bitmap bitmap;
    // Null input gives null.
    if (sentBitmap == null) {
      return null;
    }
    // Reuse writes into the caller's bitmap; otherwise a mutable copy is blurred.
    if (canReuseInBitmap) {
      bitmap = sentBitmap;
    } else {
      bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
    }
    // A radius below 1 gives null rather than an unblurred bitmap.
    if (radius < 1) {
      return null;
    }
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] pix = new int[(w * h)];
    bitmap.getPixels(pix, 0, w, 0, 0, w, h);
    int wm = w - 1;
    int hm = h - 1;
    // Window width; radius 2 gives 5.
    int div = (radius + radius) + 1;
    int[] r = new int[(w * h)];
    int[] g = new int[(w * h)];
    int[] b = new int[(w * h)];
    int[] vmin = new int[Math.max(w, h)];
    // Equals radius + 1, and the weights sum to its square: radius 2 gives weights 1,2,3,2,1,
    // summing to 9.
    int divsum = (div + 1) >> 1;
    // Lookup table dividing a weighted sum by the weight total. The largest sum, 255 times divsum
    // squared, stays below its length. Example: radius 2 maps sum 900 to 100.
    int[] dv = new int[(256 * divsum * divsum)];
    for (int i2 = 0; i2 < dv.length; i2++) {
      dv[i2] = i2 / (divsum * divsum);
    }
    // Ring buffer holding the RGB of every pixel currently in the window.
    int[][] stack = (int[][]) Array.newInstance(int.class, new int[]{div, 3});
    int r1 = radius + 1;
    int yi = 0;
    int yw = 0;
    for (int y = 0; y < h; y++) {
      int rsum = 0;
      int gsum = 0;
      int bsum = 0;
      int routsum = 0;
      int goutsum = 0;
      int boutsum = 0;
      int rinsum = 0;
      int ginsum = 0;
      int binsum = 0;
      // Primes the window for x = 0 with offsets clamped to [0, wm]. The outsums take the left
      // half including the centre, the insums the right half.
      for (int i = -radius; i <= radius; i++) {
        int p = pix[yi + Math.min(wm, Math.max(i, 0))];
        int[] sir = stack[i + radius];
        sir[0] = (p & 0xff0000) >> 16;
        sir[1] = (p & 0xff00) >> 8;
        sir[2] = p & 0xff;
        int rbs = r1 - Math.abs(i);
        rsum += sir[0] * rbs;
        gsum += sir[1] * rbs;
        bsum += sir[2] * rbs;
        if (i > 0) {
          rinsum += sir[0];
          ginsum += sir[1];
          binsum += sir[2];
        } else {
          routsum += sir[0];
          goutsum += sir[1];
          boutsum += sir[2];
        }
      }
      // Marks the centre slot of the ring.
      int stackpointer = radius;
      for (int x = 0; x < w; x++) {
        r[yi] = dv[rsum];
        g[yi] = dv[gsum];
        b[yi] = dv[bsum];
        // Sliding one step lowers every left-side weight by one, then drops the leftmost pixel
        // from the outsums.
        rsum -= routsum;
        gsum -= goutsum;
        bsum -= boutsum;
        // The leftmost slot is reused for the pixel entering on the right.
        int[] sir2 = stack[((stackpointer - radius) + div) % div];
        routsum -= sir2[0];
        goutsum -= sir2[1];
        boutsum -= sir2[2];
        // Clamped index of the entering pixel depends only on x, so it is computed once in the
        // first row.
        if (y == 0) {
          vmin[x] = Math.min(x + radius + 1, wm);
        }
        int p2 = pix[yw + vmin[x]];
        sir2[0] = (p2 & 0xff0000) >> 16;
        sir2[1] = (p2 & 0xff00) >> 8;
        sir2[2] = p2 & 0xff;
        rinsum += sir2[0];
        ginsum += sir2[1];
        binsum += sir2[2];
        rsum += rinsum;
        gsum += ginsum;
        bsum += binsum;
        stackpointer = (stackpointer + 1) % div;
        // The new centre moves from the incoming side to the outgoing side.
        int[] sir3 = stack[stackpointer % div];
        routsum += sir3[0];
        goutsum += sir3[1];
        boutsum += sir3[2];
        rinsum -= sir3[0];
        ginsum -= sir3[1];
        binsum -= sir3[2];
        yi++;
      }
      yw += w;
    }
    for (int x2 = 0; x2 < w; x2++) {
      int rsum = 0;
      int gsum = 0;
      int bsum = 0;
      int routsum = 0;
      int goutsum = 0;
      int boutsum = 0;
      int rinsum = 0;
      int ginsum = 0;
      int binsum = 0;
      // Starts radius rows above the top; Math.max clamps those to row 0.
      int yp = -radius * w;
      for (int i = -radius; i <= radius; i++) {
        int yi2 = Math.max(0, yp) + x2;
        int[] sir4 = stack[i + radius];
        sir4[0] = r[yi2];
        sir4[1] = g[yi2];
        sir4[2] = b[yi2];
        int rbs3 = r1 - Math.abs(i);
        rsum += r[yi2] * rbs3;
        gsum += g[yi2] * rbs3;
        bsum += b[yi2] * rbs3;
        if (i > 0) {
          rinsum += sir4[0];
          ginsum += sir4[1];
          binsum += sir4[2];
        } else {
          routsum += sir4[0];
          goutsum += sir4[1];
          boutsum += sir4[2];
        }
        // Stops advancing past row hm, so rows below the image repeat the last row.
        if (i < hm) {
          yp += w;
        }
      }
      int yi3 = x2;
      int stackpointer2 = radius;
      for (int y2 = 0; y2 < h; y2++) {
        // Keeps the original alpha and replaces only RGB.
        pix[yi3] = (pix[yi3] & 0xff000000) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
        rsum -= routsum;
        gsum -= goutsum;
        bsum -= boutsum;
        int[] sir5 = stack[((stackpointer2 - radius) + div) % div];
        routsum -= sir5[0];
        goutsum -= sir5[1];
        boutsum -= sir5[2];
        if (x2 == 0) {
          // Reused for columns, now holding the row offset (row times w) of the entering pixel.
          vmin[y2] = Math.min(y2 + r1, hm) * w;
        }
        int p3 = x2 + vmin[y2];
        sir5[0] = r[p3];
        sir5[1] = g[p3];
        sir5[2] = b[p3];
        rinsum += sir5[0];
        ginsum += sir5[1];
        binsum += sir5[2];
        rsum += rinsum;
        gsum += ginsum;
        bsum += binsum;
        stackpointer2 = (stackpointer2 + 1) % div;
        int[] sir6 = stack[stackpointer2];
        routsum += sir6[0];
        goutsum += sir6[1];
        boutsum += sir6[2];
        rinsum -= sir6[0];
        ginsum -= sir6[1];
        binsum -= sir6[2];
        yi3 += w;
      }
    }
    bitmap.setPixels(pix, 0, w, 0, 0, w, h);
    return bitmap;
  }
}
