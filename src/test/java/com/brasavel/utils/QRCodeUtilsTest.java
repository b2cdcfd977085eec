/*
 * Builds a QR code with a solid red logo laid over it through QRCodeUtils.createImage, turns the
 * bitmap into an 8-bit grey frame and has the ZBar scanner read it, checking that exactly one QR
 * symbol comes back carrying the bind text.
 */
package com.brasavel.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric draw real pixels into the bitmaps, which the getPixels
 * read-back below needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeUtilsTest {

    /** The device QR code, logo and all, is read back by the scanner the bind screen uses. */
    @Test
    public void codeWithLogoScansBackToItsText() {
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        String bindCode = "code=A1B2C3D4E5F6G7H8";
        Bitmap qr = QRCodeUtils.createImage(bindCode, 300, 300, logo);

        int[] pixels = new int[300 * 300];
        qr.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Luma weights 0.299, 0.587 and 0.114 scaled by 1000; a white pixel gives 255 and pure
            // red gives 255 * 299 / 1000 = 76. Values above 127 wrap to negative bytes, but the
            // Y800 format reads each byte as unsigned grey 0..255.
            grey[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        Image frame = new Image(300, 300, "Y800");
        frame.setData(grey);
        ImageScanner scanner = new ImageScanner();

        // scanImage returns how many symbols it found, so anything but 1 means the logo hid too
        // much of the code or a second symbol was read.
        assertEquals(1, scanner.scanImage(frame));
        Symbol symbol = scanner.getResults().iterator().next();
        assertEquals(bindCode, symbol.getData());
        assertEquals(Symbol.QRCODE, symbol.getType());
    }
}
