/*
 * Decodes image files into reduced-size Bitmaps. loadSampledBitmap first reads only the image
 * dimensions and turns a pixel budget into a sample size through calculateInSampleSize and
 * computeSampleRatio. It then decodes at that size and straightens the result with getBitmapDegree
 * and rotateBitmap. loadCompressedBitmap and compressImgToFile use fixed sample sizes instead and
 * re-encode as JPEG at quality 60, either in memory or to a file. All methods are static and share
 * no state besides the log tag.
 */
package com.huawei.anyoffice.mail.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.huawei.anyoffice.log.L;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    /**
     * 根据指定的图像路径和大小来获取缩略图。第一次解码只读取宽度和高度，第二次按BitmapFactory.Options的inSampleSize参数值采样解码，
     * 并按照图片的Exif方向信息进行旋转。
     *
     * @param imagePath 图像的路径
     * @param width 指定输出图像的宽度
     * @param height 指定输出图像的高度
     * @return 生成的缩略图
     */
    public static Bitmap loadSampledBitmap(String imagePath, int width, int height) {
        File file = new File(imagePath);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options op = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight, which the sample-size calculation below needs.
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, op); // 此时返回bm为空
        // An outWidth or outHeight of -1 means the header could not be parsed, so the file is not
        // a decodable image.
        if (op.mCancel || op.outWidth == -1 || op.outHeight == -1) {
            // decodeFile fails
            return null;
        }
        // Width and height only set a total pixel budget, not an aspect ratio; for example 800 x
        // 600 gives a budget of 480000 pixels.
        int bitmapWidth = width * height;
        // Passing -1 for the minimum side means only the pixel budget limits the sample size.
        op.inSampleSize = calculateInSampleSize(op, -1, bitmapWidth);
        // Bounds mode must be cleared, or the second decode would again return no bitmap.
        op.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, op);

        if (bitmap != null) {
            // Decoding ignores the Exif orientation, so without this step photos stored with a
            // rotation flag would appear sideways.
            int degree = getBitmapDegree(imagePath);
            if (degree != 0) {
                bitmap = rotateBitmap(bitmap, degree);
            }
        }
        return bitmap;
    }

    /**
     * Rounds the raw ratio up to a power of two when it is 8 or less, and up to the next multiple
     * of 8 above that. Example: a 4000 x 3000 image with a 480000-pixel budget gives ratio 5,
     * rounded to 8, which yields a 500 x 375 bitmap. A ratio of 10 gives (10 + 7) / 8 * 8 = 16.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeSampleRatio(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * Returns ceil(sqrt(w * h / maxNumOfPixels)), the smallest integer factor that brings the
     * pixel count down to the budget. With no budget (-1), both branches yield 1.
     */
    private static int computeSampleRatio(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        return (128 < lowerBound || maxNumOfPixels != -1) ? lowerBound : 1;
    }

    /**
     * 重新编码bitmap
     *
     * @param bitmap 原始的bitmap数据
     * @return 重新编码之后的bitmap
     */
    private static Bitmap recompressBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is round-tripped through a quality-60 JPEG in memory, so the result carries
        // JPEG loss and has no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * 加载指定路径的图片并进行压缩
     *
     * @param path 待解码的图像文件的路径
     * @return 经过压缩的bitmap图像
     */
    public static Bitmap loadCompressedBitmap(String path) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, op);
        op.inJustDecodeBounds = false;
        // A fixed sample size of 4 keeps every fourth pixel in each direction, so a 4000 x 3000
        // image decodes to 1000 x 750.
        op.inSampleSize = 4;
        // A failed decode passes null, which recompressBitmap returns unchanged.
        return recompressBitmap(BitmapFactory.decodeFile(path, op));
    }

    /**
     * 获取图片的旋转角度
     *
     * @param filepath 文件路径
     * @return 整形角度
     */
    public static int getBitmapDegree(String filepath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filepath);
            // A missing orientation tag reads as ORIENTATION_NORMAL; mirrored or transposed
            // orientations fall through the switch and also give 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    degree = 90;
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_180: {
                    degree = 180;
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_270: {
                    degree = 270;
                    break;
                }
            }
        } catch (IOException ex) {
            // A file whose Exif data can't be read is treated as unrotated, so 0 is returned.
            L.infoWithTag(TAG, "getBitmapDegree IOException");
        }
        return degree;
    }

    /**
     * 旋转图片
     *
     * @param bitmap 原始图片
     * @param degrees 旋转角度
     * @return Bitmap 旋转后Bitmap
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Bitmap result = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        try {
            // The filter flag smooths pixels during rotation; a rotation of 90 or 270 degrees
            // swaps width and height.
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError ex) {
            L.infoWithTag(TAG, "rotateBitmapByDegree OutOfMemoryError");
        }
        // If allocation failed, the unrotated input is returned so callers still get a usable
        // bitmap.
        if (result == null) {
            result = bitmap;
        }
        // The input is recycled only when a separate rotated copy exists; recycling the object
        // that createBitmap handed back would invalidate the result.
        if (bitmap != result) {
            bitmap.recycle();
        }

        return result;
    }

    public static boolean compressImgToFile(File source, File dest) {
        Bitmap bitmap = null;
        boolean compressResult = true;
        FileOutputStream out = null;
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true; // 先获取原大小
        try {
            // getCanonicalPath can throw IOException, which lands in the catch block and makes the
            // method return false.
            String imgPath = source.getCanonicalPath();
            bitmap = BitmapFactory.decodeFile(imgPath, op);
            op.inJustDecodeBounds = false;
            // Sample size 2 halves each side, so 3000 x 2000 becomes 1500 x 1000 before it is
            // written to dest as JPEG at quality 60.
            op.inSampleSize = 2;
            bitmap = BitmapFactory.decodeFile(imgPath, op);
            if (bitmap == null) {
                return false;
            }
            // Opening dest can fail with FileNotFoundException, an IOException, which is handled
            // by the same catch block.
            out = new FileOutputStream(dest);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out)) {
                out.flush();
                bitmap.recycle();
            }
        } catch (IOException ex) {
            L.infoWithTag(TAG, "compressImgToFile exception");
            if (bitmap != null) {
                bitmap.recycle();
            }
            compressResult = false;
        } finally {
            // Closing in finally releases the stream on success, on the early false return and
            // after an exception.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    L.logWithLevel(1, "BitmapUtil compressImgToFile IOExcetpion error.");
                }
            }
        }
        // This is false when the image could not be decoded or an IOException was caught.
        return compressResult;
    }
}
