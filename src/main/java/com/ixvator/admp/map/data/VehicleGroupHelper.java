/*
 * Loads vehicle icons, either from a built-in resource image or from an icon.png entry inside a
 * zip stream. Zip reads fall back to the built-in image when the entry is absent or any error
 * occurs.
 */
package com.ixvator.admp.map.data;

import com.ixvator.admp.map.PositionPainter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Вспомогательный класс для подгрузки картинок.
 */
public class VehicleGroupHelper {

    private static BufferedImage tractor = null;

    /**
     * Чтение иконки из ресурсов
     *
     * @return result
     */
    public static BufferedImage getDefaultIcon() {
        // Loads lazily and caches the image; if the read fails the field stays null, so the next
        // call tries again.
        if (tractor == null) {
            try {
                tractor = ImageIO.read(PositionPainter.class.getResourceAsStream("/com/ixvator/admp/map/icons/tractor.png"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tractor;
    }

    public static BufferedImage readAttachment(InputStream attachment) {
        BufferedImage icon = null;
        try {
            ZipInputStream zis = new ZipInputStream(attachment);
            ZipEntry entry = null;

            // Reading stops at the first entry named icon.png, which leaves the stream positioned
            // at that entry's data.
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.getName().equals("icon.png")) {
                    break;
                }
            }

            // If no entry matched, the loop ended with entry null, so this check sends the
            // not-found case to the default icon.
            if (entry != null && entry.getName().equals("icon.png")) {
                // ImageIO reads only the bytes of the current zip entry from here.
                icon = ImageIO.read(zis);
            } else {
                icon = getDefaultIcon();
            }

        } catch (Exception e) {
            e.printStackTrace();
            icon = getDefaultIcon();
        }

        return icon;
    }
}
