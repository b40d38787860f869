/*
 * Encodes text as a QR code with ZXing and keeps the bit matrix, an AWT image and a JavaFX image
 * in fields. generateQRCodeImage has to run first: until it does, get returns null and save has no
 * matrix to write. A later call replaces all three fields.
 */
package com.teldedex.desktop.artifacts;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

public class QRCode {

    private BufferedImage imgBuffer = null;
    private Image img = null;
    private BitMatrix bitMatrix = null;

    public QRCode() {
    }

    public final void generateQRCodeImage(String text, int width, int height) throws WriterException {

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        // Width and height are the requested pixel size of the whole code, quiet zone included.
        bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height);

        imgBuffer = MatrixToImageWriter.toBufferedImage(bitMatrix);

        //convert the buffer image to the Image type
        img = SwingFXUtils.toFXImage(imgBuffer, null);
    }

    public final Image get() {
        return img;
    }

    public final void save(String path) throws IOException {

        Path savePath = Paths.get(path);

        // The PNG is written from the stored matrix, not from the JavaFX image.
        MatrixToImageWriter.writeToPath(bitMatrix, "PNG", savePath);
    }
}
