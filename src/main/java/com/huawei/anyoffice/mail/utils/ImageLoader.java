package com.huawei.anyoffice.mail.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import com.huawei.anyoffice.log.L;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads local pictures into image views off the main thread, with a memory cache. Each view shows
 * only the picture it asked for last, so recycled grid rows never show a stale picture.
 */
public class ImageLoader {
    /**
     * Order in which waiting pictures are decoded: LIFO serves the rows scrolled to last first.
     */
    public enum Type {
        FIFO, LIFO
    }

    private static volatile ImageLoader instance;

    private final LruCache<String, Bitmap> cache;

    private final ThreadPoolExecutor executor;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(int threadCount, final Type type) {
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<Runnable>() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean offer(Runnable task) {
                return type == Type.LIFO ? offerFirst(task) : offerLast(task);
            }
        };
        int threads = Math.max(1, threadCount);
        executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, queue);
    }

    /**
     * The thread count and order of the first call are kept; later arguments are ignored.
     */
    public static ImageLoader getInstance(int threadCount, Type type) {
        if (null == instance) {
            synchronized (ImageLoader.class) {
                if (null == instance) {
                    instance = new ImageLoader(threadCount, type);
                }
            }
        }
        return instance;
    }

    /**
     * Shows the picture at path in the view: at once when cached, else once it is decoded at
     * about the view's size.
     */
    public void loadImage(final String path, final ImageView imageView) {
        imageView.setTag(path);
        Bitmap cached = cache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(null);
        DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
        final int width = imageView.getWidth() > 0 ? imageView.getWidth() : metrics.widthPixels / 3;
        final int height = imageView.getHeight() > 0 ? imageView.getHeight() : metrics.widthPixels / 3;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = cache.get(path);
                if (bitmap == null) {
                    bitmap = BitmapUtil.loadSampledBitmap(path, width, height);
                    if (bitmap == null) {
                        L.logWithTag(1, "ImageLoader", "ImageLoader -> loadImage cannot decode " + path);
                        return;
                    }
                    cache.put(path, bitmap);
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }
}
