package com.obdatra.app.Business.ImageHandling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.calbetra.logger.Business.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for downscaling, compressing and saving bitmaps, and for deleting directories.
 */
public class ImageModifier {

    /**
     * Function to decode image from given URI.
     * The resultant bitmap is much smaller than original image.
     *
     * @param context   Relative context.
     * @param targetUri Image path Uri.
     * @param size      Select maximum edge of the output image.
     * @return Smaller bitmap of the image selected.
     * @throws FileNotFoundException
     */
    public static Bitmap DownscaleBitmap(Context context, Uri targetUri, int size) throws FileNotFoundException {
        // First decode with inJustDecodeBounds=true to check dimensions of image
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions and allocates no pixels. The stream is
        // opened again for the real decode because this pass consumes it.
        options.inJustDecodeBounds = true;
        InputStream input = context.getContentResolver().openInputStream(targetUri);
        BitmapFactory.decodeStream(input, null, options);
        close(input);

        // Adjust the sample size of image to get approximate resolution
        int scale = 1;
        // Doubles the scale while both halved sides stay at or above size, so the shorter side
        // never drops below size. Example: 4000x3000 with size 500 gives scale 4, which decodes to
        // 1000x750. size must be positive; at zero or below the condition stays true while scale
        // keeps doubling. If the bounds could not be read, the sides are negative and scale stays
        // 1.
        while (options.outWidth / scale / 2 >= size && options.outHeight / scale / 2 >= size) {
            scale *= 2;
        }

        // Set properties of options to decode image with new sample size
        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        // The scale is always a power of two, which is what inSampleSize rounds to anyway.
        sampleOptions.inSampleSize = scale;
        input = context.getContentResolver().openInputStream(targetUri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, sampleOptions);
        close(input);
        return bitmap;
    }

    private static void close(InputStream input) {
        try {
            input.close();
        } catch (IOException e) {
            Logger.getInstance().write(Logger.LogLevel.Error, "ImageModifier",
                    "DownscaleBitmap", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Function to compress a given image.
     *
     * @param image  Bitmap of input image.
     * @param format Output compressed image compression format.
     * @param qualityInPercentage 0-100 quality percentage.
     * @return byte array of compressed image.
     */
    public static byte[] compressBitmap(Bitmap image, Bitmap.CompressFormat format,
                                        int qualityInPercentage) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Compress the bitmap and store the stream to byte array.
        image.compress(format, qualityInPercentage, stream);
        // Returns whatever compress wrote; an empty array means nothing was written.
        return stream.toByteArray();
    }

    /**
     * Function to save a bitmap into given folder and filePath.
     *
     * @param bitmap    Input image in Bitmap.
     * @param out       Filename including folder_structure.
     * @return File of new saved image.
     */
    public static File saveBitmapToFile(Bitmap bitmap, String out) {
        // Returns null when the image could not be written, for example when the directory is
        // missing or the disk is full.
        File imageFile = null;
        FileOutputStream fos = null;
        try {
            imageFile = new File(out);

            // delete the file if it already exists.
            if(imageFile.exists()) {
                imageFile.delete();
            }

            fos = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value 40 is ignored.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 40, fos)) {
                imageFile = null;
            }
        } catch (Exception e) {
            imageFile = null;
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "ImageModifier",
                    "saveBitmapToFile", e.getMessage(), e.getStackTrace());
        } finally {
            // The stream is closed in every case, including when compress throws.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "ImageModifier",
                            "saveBitmapToFile", e.getMessage(), e.getStackTrace());
                }
            }
        }
        return imageFile;
    }

    /**
     * Deletes the contents recursively, then the directory itself. Returns false if the path does
     * not exist or if anything inside could not be removed.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (path.delete());
    }

    /**
     * Goes only one level deep. A non-empty subdirectory stays, and the final delete then fails
     * without any report.
     */
    public static void deleteDirectory(String folderPath) {
        File dir = new File(folderPath);
        File[] children = dir.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                children[i].delete();
            }
        }
        dir.delete();
    }
}
