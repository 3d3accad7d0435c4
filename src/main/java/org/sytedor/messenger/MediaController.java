/*
 * Turns device images into Image attachments that carry a file path, a small thumbnail and size
 * variants for layout. getRealImage resolves one content Uri to a path, id and size through
 * MediaStore, falling back through several query forms and finally decoding the file bounds.
 * getPhotos loads the 30 most recently taken images on a low-priority thread and delivers them
 * through an AppCenter photosLoaded event on the UI thread. Thumbnails come from the MediaStore
 * thumbnail table when it lists the image id; otherwise createThumb writes a 64x64 JPEG through
 * toTmpFile. Most failures are swallowed and give null or partial results instead of exceptions.
 */
package org.sytedor.messenger;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.sytedor.api.models.ThumbAttachment;
import org.sytedor.api.models.VKAttachment;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.ui.UI;

/**
 * Process-wide singleton reached through getInstance.
 */
public class MediaController {

    /**
     * Local image exposed as a ThumbAttachment. init must run after path, thumb, width and height
     * are set, since it builds images and ratio from them, and getWidth(char) reads images.
     */
    public static class Image extends VKAttachment implements ThumbAttachment {
        public String path = null;
        public String thumb = null;
        /**
         * Set only by init as width / height, e.g. 1920x1080 gives about 1.78; a height of 0
         * yields Infinity, or NaN when both are 0, by float division.
         */
        private float ratio;
        public HashMap<String, VKPhoto.Image> images;
        public boolean hasSize = false;
        /**
         * Display size set by setViewSize from the laid-out view, rounded to whole pixels.
         */
        public int displayW, displayH;
        public boolean breakAfter;
        public boolean floating;
        public int id = 0;
        public int width = 0;
        public int height = 0;
        public String thumbType;
        public int forPeerId;
        public int forItemId = 0;

        /**
         * photo.images refers to the same map as this image, so later changes to the map are seen
         * through both.
         */
        public VKPhoto toVKPhoto() {
            VKPhoto photo = new VKPhoto();
            photo.fileThumb = thumb;
            photo.images = images;
            photo.breakAfter = breakAfter;
            photo.floating = floating;
            photo.displayH = displayH;
            photo.displayW = displayW;
            photo.width = width;
            photo.height = height;
            photo.imgId = id;
            return photo;
        }

        /**
         * A missing thumb falls back to path, so every size key has a file.
         */
        public void init() {
            images = new HashMap<>();
            if (thumb == null) {
                thumb = path;
            }
            // Keys s, m and x point at the thumbnail file and y and z at the full image. Each
            // entry gets 75, 130, 604, 807 or 1280 together with Helper.resize of the original
            // width and height against that number.
            images.put("s", new VKPhoto.Image('s', thumb, 75, Helper.resize(width, height, 75)));
            images.put("m", new VKPhoto.Image('m', thumb, 130, Helper.resize(width, height, 130)));
            images.put("x", new VKPhoto.Image('x', thumb, 604, Helper.resize(width, height, 604)));
            images.put("y", new VKPhoto.Image('y', path, 807, Helper.resize(width, height, 807)));
            images.put("z", new VKPhoto.Image('z', path, 1280, Helper.resize(width, height, 1280)));

            ratio = (float) width / (float) height;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public Object getThis() {
            return this;
        }

        @Override
        public float getRatio() {
            return ratio;
        }

        @Override
        public Uri getThumbURL() {
            // Prefers the thumbnail file and uses the full image path only when thumb is null.
            return thumb == null ? Uri.fromFile(new File(path)) : Uri.fromFile(new File(thumb));
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public boolean breakAfter() {
            return breakAfter;
        }

        @Override
        public boolean floating() {
            return floating;
        }

        @Override
        public int getWidth(char ch) {
            // The char is turned into a one-letter key, e.g. 'x' becomes "x"; a key init did not
            // add makes get return null and .width throw NullPointerException.
            return images.get(ch + "").width;
        }

        @Override
        public void setViewSize(float width, float height, boolean breakAfter, boolean floating) {
            displayW = Math.round(width);
            displayH = Math.round(height);
            // The thumbnail variant is chosen from the rounded display size and the variants that
            // init built.
            thumbType = VKPhoto.getThumbType(displayW, displayH, images);
            this.breakAfter = breakAfter;
            this.floating = floating;
            hasSize = true;
        }
    }

    /**
     * volatile so a thread reading it outside the lock in getInstance sees a fully constructed
     * instance.
     */
    private static volatile MediaController Instance = null;

    /**
     * The name is IMG_ plus the local time as yyyyMMdd_HHmmss. When getAlbumDir returns null, the
     * File constructor uses the bare name as a relative path.
     */
    public File generatePicturePath() {
        try {
            File storageDir = getAlbumDir();
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            return new File(storageDir, "IMG_" + timeStamp + ".jpg");
        } catch (Throwable ignore) {

        }
        return null;
    }

    /**
     * Fills path, id and size from MediaStore, then fills gaps: path from a plain query or the Uri
     * itself, thumb from the thumbnail table or createThumb, size from the file header. Returns
     * null if any of this throws outside the inner catches.
     */
    public Image getRealImage(Uri uri) {
        try {
            Image image = new Image();
            String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
            try {
                // On API 19 and later the Uri's write permission is kept across restarts; any
                // failure is ignored so the lookup still proceeds.
                if (Build.VERSION.SDK_INT >= 19) {
                    Application.context.grantUriPermission(Application.context.getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Application.context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } catch (Throwable ignore) {

            }

            try {
                Cursor cursor;
                // The query form depends on the API level: below 11 the Uri is queried directly,
                // from 11 to 18 through a CursorLoader, and from 19 the document id is mapped to a
                // MediaStore _ID.
                if (Build.VERSION.SDK_INT < 11) {
                    cursor = Application.context.getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        image.path = cursor.getString(column_index);
                        image.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        try {
                            image.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                            image.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                        } catch (Throwable ignore) {

                        }
                        cursor.close();
                    }
                } else if (Build.VERSION.SDK_INT < 19) {
                    CursorLoader loader = new CursorLoader(Application.context, uri, projection, null, null, null);
                    cursor = loader.loadInBackground();
                    if (cursor != null) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        image.path = cursor.getString(column_index);
                        image.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        try {
                            image.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                            image.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                        } catch (Throwable ignore) {

                        }
                        cursor.close();
                    }
                } else {
                    String wholeID = DocumentsContract.getDocumentId(uri);
                    // The document id is split at the colon and the second part is used as _ID,
                    // e.g. "image:42" gives "42"; an id with no colon throws, is caught below, and
                    // leaves path null for the fallback.
                    String id = wholeID.split(":")[1];
                    String sel = MediaStore.Images.Media._ID + "=?";
                    cursor = Application.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, sel, new String[]{id}, null);
                    if (cursor != null) {
                        int column_index = cursor.getColumnIndex(projection[0]);
                        if (cursor.moveToFirst()) {
                            image.path = cursor.getString(column_index);
                            image.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            try {
                                image.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                                image.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                            } catch (Throwable ignore) {

                            }
                        }
                        cursor.close();
                    }
                }
            } catch (Throwable e) {
            }
            // Every branch above can leave path null, for example when no row matched; the Uri
            // itself is then queried with all columns.
            if (image.path == null) {
                try {
                    Cursor cursor = Application.context.getContentResolver().query(uri, null, null, null, null);
                    if (cursor == null) {
                        // A null cursor means the resolver has no rows for the Uri, so its path
                        // component is taken as the file path.
                        image.path = uri.getPath();
                    } else {
                        cursor.moveToFirst();
                        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        image.path = cursor.getString(idx);
                        image.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        try {
                            image.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                            image.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                        } catch (Throwable ignore) {

                        }
                        cursor.close();
                    }
                } catch (Throwable e) {
                    // Any failure in this fallback leaves the whole Uri string as the path.
                    image.path = String.valueOf(uri);
                }
            }
            // Only the 30 thumbnails with the highest image ids are checked; any other image gets
            // a generated thumbnail.
            ArrayMap<Integer, String> thumbs = getThumbs();
            if (thumbs.containsKey(image.id)) {
                image.thumb = thumbs.get(image.id);
            } else {
                image.thumb = createThumb(new File(image.path));
            }
            // When MediaStore gave no size, only the file header is decoded (inJustDecodeBounds),
            // so no pixel memory is allocated.
            if (image.width == 0 || image.height == 0) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(image.path, options);
                image.width = options.outWidth;
                image.height = options.outHeight;
            }
            image.init();
            return image;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * The thumbnail name is "thumb_", the last path segment with dots removed, and ".jpg", e.g.
     * /a/IMG_1.jpg gives thumb_IMG_1jpg.jpg. If a file of that name exists in the album directory,
     * or in the app cache when that is missing, it is reused. Otherwise the image is decoded,
     * center-cropped to 64x64 and written through toTmpFile; any failure returns null.
     */
    public String createThumb(File imageFile) {
        try {
            String sizeTag = "thumb";
            String[] array = imageFile.getAbsolutePath().split("/");
            // Index length - 1 picks the last path segment.
            String uniq = array[Math.abs(array.length - 1)].replaceAll("\\.", "");
            File cacheDir = getAlbumDir();
            if (cacheDir == null) {
                cacheDir = Application.context.getCacheDir();
            }
            String name = sizeTag + "_" + uniq + ".jpg";
            File file = new File(cacheDir + "/" + name);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 64, 64);
            return toTmpFile(bitmap, "jpg", name).getAbsolutePath();
        } catch (Throwable ignore) {

        }
        return null;
    }

    /**
     * Returns Pictures/VK on external storage, creating it if needed, or null when storage is not
     * mounted or the directory cannot be made.
     */
    private static File getAlbumDir() {
        File storageDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VK");
            // mkdirs returns false for a directory that already exists, so exists() is checked
            // before giving up.
            if (!storageDir.mkdirs() && !storageDir.exists()) {
                return null;
            }
        }
        return storageDir;
    }

    /**
     * Maps image id to thumbnail file path for the 30 thumbnails with the highest IMAGE_ID;
     * returns an empty map when the query fails.
     */
    private ArrayMap<Integer, String> getThumbs() {
        ArrayMap<Integer, String> pictures = new ArrayMap<>();
        try {
            String[] projection = new String[]{MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID};
            Cursor cursor = MediaStore.Images.Media.query(Application.context.getContentResolver(), MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Thumbnails.IMAGE_ID + " DESC LIMIT 30");
            if (cursor != null && cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                int imageIdIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                do {
                    pictures.put(cursor.getInt(imageIdIndex), cursor.getString(dataIndex));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable ignore) {

        }
        return pictures;
    }

    /**
     * Loads the 30 most recently taken images off the main thread at minimum priority and posts
     * the list as a photosLoaded event.
     */
    public void getPhotos() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayMap<Integer, String> thumbs = getThumbs();
                final ArrayList<Image> photos = new ArrayList<>();
                try {
                    String[] projection;
                    // WIDTH and HEIGHT are only requested on API 16 and later; older devices get a
                    // fixed 604x604 below.
                    if (Build.VERSION.SDK_INT >= 16) {
                        projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
                    } else {
                        projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
                    }
                    Cursor cursor = MediaStore.Images.Media.query(Application.context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT 30");
                    if (cursor != null && cursor.moveToFirst()) {
                        int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                        int widthIndex = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                        int heightIndex = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                        String path;
                        do {
                            Image image = new MediaController.Image();
                            image.id = cursor.getInt(idIndex);
                            path = cursor.getString(dataIndex);
                            image.path = path;
                            if (thumbs.containsKey(image.id)) {
                                image.thumb = thumbs.get(image.id);
                            } else {
                                image.thumb = createThumb(new File(image.path));
                                // When no thumbnail can be generated, the full image path stands
                                // in as the thumbnail.
                                if (image.thumb == null) {
                                    image.thumb = path;
                                }
                            }
                            if (Build.VERSION.SDK_INT >= 16) {
                                image.height = cursor.getInt(heightIndex);
                                image.width = cursor.getInt(widthIndex);
                            } else {
                                image.height = 604;
                                image.width = 604;
                            }
                            photos.add(image);
                        } while (cursor.moveToNext());
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Throwable ignore) {

                }

                // The event is sent even when the query failed, carrying whatever images were
                // collected, possibly none.
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        AppCenter.getInstance().sendEvent(AppCenter.photosLoaded, photos);
                    }
                });
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * A null name makes the file prefix "tmpImg".
     */
    public File toTmpFile(Bitmap bitmap, String ext) {
        return toTmpFile(bitmap, ext, null);
    }

    /**
     * Writes into the external cache directory when it exists and is writable, otherwise into the
     * internal cache. Returns null if the file could not be created; a failure after creation
     * still returns the created file.
     */
    public File toTmpFile(Bitmap bitmap, String extension, String fileName) {
        File fileDir = Application.context.getExternalCacheDir();
        if (fileDir == null || !fileDir.canWrite()) {
            fileDir = Application.context.getCacheDir();
        }
        File file = null;
        try {
            // createTempFile puts generated characters between prefix and suffix, e.g. prefix
            // "tmpImg" with "jpg" gives a name like tmpImg<digits>.jpg, so the exact name is not
            // the one passed in; a prefix under three characters throws IllegalArgumentException,
            // which is caught.
            file = File.createTempFile(TextUtils.isEmpty(fileName) ? "tmpImg" : fileName, String.format(".%s", extension), fileDir);
            FileOutputStream out = new FileOutputStream(file);
            // PNG is written at quality 100; any other extension is written as JPEG at quality 90.
            if (extension.equals("png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            out.close();
        } catch (Throwable ignore) {

        }
        return file;
    }

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second check inside the lock stops two threads from each creating an instance.
     */
    public static MediaController getInstance() {
        MediaController localInstance = Instance;
        if (localInstance == null) {
            synchronized (MediaController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MediaController();
                }
            }
        }
        return localInstance;
    }


}
