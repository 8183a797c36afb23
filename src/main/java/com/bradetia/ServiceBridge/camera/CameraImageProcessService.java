/*
 * A background queue that post-processes captured photos and files them under their job. Each
 * queued item is saved to shared preferences before it is processed, and setup reloads saved items
 * so they survive a restart. A single handler thread takes items in order. For each one it reads
 * the EXIF rotation, decodes a downsampled bitmap, resizes it, and rotates and timestamps it. It
 * then re-encodes the JPEG over the source file, saves a Photo record, adds it to the job, moves
 * the file and starts the upload. Callers can register runnables that run once when the queue
 * drains. setup must run before queueImage, because it creates the handler and the preferences.
 */
package com.bradetia.ServiceBridge.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.data.object.PhotosDBParam;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.FragmentJobPicsBase;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraImageProcessService implements Service {

    private static final String PREFERENCE_NAME = "CameraImageProcessService";
    private static final String PREFERENCE_ID_KEY = PREFERENCE_NAME + "_PREFERENCE_ID_KEY";
    private static final String PREFERENCE_PREFIX_ITEM = PREFERENCE_NAME + "_Item_";

    private Handler _handler;
    private Bitmap _cachedBitmap;
    /**
     * Holds the pending items in order. Its monitor also guards the id counter, the stored entries
     * and the listener list.
     */
    private final List<QueuedImage> _work = Collections.synchronizedList(new ArrayList<QueuedImage>());
    private final List<Runnable> _onWorkCompleteListeners = new ArrayList<>();
    private SharedPreferences _sharedPreferences;
    /**
     * The next id to use for a stored item key. It is saved under PREFERENCE_ID_KEY so that ids
     * stay unique across restarts.
     */
    private int _nextItemId;

    @Override
    public void setup() {
        HandlerThread thread = new HandlerThread("CameraBackground");
        thread.start();
        _handler = new Handler(thread.getLooper());
        _sharedPreferences = CoreApplication.get().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        // The preferences hold one int under the id key and one JSON string per pending item, so
        // every other entry is read back as a QueuedImage.
        for (Map.Entry<String, ?> entry : _sharedPreferences.getAll().entrySet()) {
            if (entry.getKey().equals(PREFERENCE_ID_KEY)) {
                _nextItemId = (Integer) entry.getValue();
            } else {
                QueuedImage queuedImage = QueuedImage.fromJson(entry.getValue().toString());
                _work.add(queuedImage);
            }

        }
        triggerWork();
    }

    @SuppressLint("ApplySharedPref")
    public void queueImage(final String filePath, final long jobId, final int type) {
        int itemId;
        synchronized (_work) {
            // The id is taken and advanced under the lock, so concurrent callers get distinct
            // keys. commit writes the entry synchronously, before the item can be processed.
            itemId = _nextItemId++;
            QueuedImage queuedImage = new QueuedImage(filePath, jobId, type, itemId);
            _work.add(queuedImage);
            _sharedPreferences.edit().putString(PREFERENCE_PREFIX_ITEM + itemId, queuedImage.toString()).putInt(PREFERENCE_ID_KEY, _nextItemId).commit();
        }
        triggerWork();
    }

    private void triggerWork() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // processImage always removes its item in its finally block, so the loop moves on
                // even when an item fails. Items added while the loop runs are handled in the same
                // pass, and later posted runnables find the list empty.
                while (!_work.isEmpty()) {
                    processImage(_work.get(0));
                }
                // The reusable bitmap is released only once the queue is drained.
                _cachedBitmap = null;
            }
        });
    }

    @SuppressLint("ApplySharedPref")
    private void processImage(QueuedImage queuedImage) {
        boolean processed = false;
        try {
            int angle = 0;
            try {
                ExifInterface exifReader = new ExifInterface(queuedImage.filePath);
                int orientationTag = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientationTag == ExifInterface.ORIENTATION_ROTATE_90) {
                    angle = 90;
                } else if (orientationTag == ExifInterface.ORIENTATION_ROTATE_180) {
                    angle = 180;
                } else if (orientationTag == ExifInterface.ORIENTATION_ROTATE_270) {
                    angle = 270;
                }
            } catch (IOException ex) {
                log("processImage::IOException|" + ex.getMessage());
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream nis = new FileInputStream(queuedImage.filePath);
            // With inJustDecodeBounds set, this pass only reads the dimensions, which getScale
            // uses to choose the sample size.
            BitmapFactory.decodeStream(nis, null, o);
            nis.close();
            int scale = FragmentJobPicsBase.getScale(o.outWidth, o.outHeight);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            options.inMutable = true;

            // The previous image's bitmap is offered for reuse, to avoid a fresh allocation for
            // each photo in a run.
            if (_cachedBitmap != null) {
                options.inBitmap = _cachedBitmap;
            }

            FileInputStream is = new FileInputStream(queuedImage.filePath);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            } catch (IllegalArgumentException ex) {
                log("processImage::IllegalArgumentException|" + ex.getMessage());
                options.inBitmap = null;
                is.close();
                is = new FileInputStream(queuedImage.filePath);
                bitmap = BitmapFactory.decodeStream(is, null, options);
            }
            _cachedBitmap = bitmap;
            is.close();
            Bitmap resizedBitmap = FragmentJobPicsBase.resizeBitmap(bitmap);
            int quality = AppGlobal.getInstance().GC.getPrfInteger("PICTURE_JPEG_COMPRESSION", 80);
            // The output overwrites the source file, and the file is moved later under the photo's
            // name.
            FileOutputStream os = new FileOutputStream(queuedImage.filePath);
            try {
                // The pixels themselves are turned by the EXIF angle, so the re-encoded JPEG shows
                // upright. The timestamp is drawn after rotating so it is not turned with the
                // picture.
                if (angle == 0) {
                    FragmentJobPicsBase.timestampBitmap(resizedBitmap);
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                } else {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(angle);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, false);
                    FragmentJobPicsBase.timestampBitmap(rotatedBitmap);
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                }
            } finally {
                os.close();
            }
            PhotosDBParam photosDBParam = new PhotosDBParam();
            photosDBParam.setJobID(queuedImage.jobId);
            photosDBParam.setType(queuedImage.type);
            Photo newPhoto = new Photo(queuedImage.jobId, queuedImage.type, -1);
            // The new photo gets the largest possible order value within its group.
            newPhoto.setOrderInGroup(Integer.MAX_VALUE);
            newPhoto.setCreatedOn(new Date().getTime());
            AppGlobal.getInstance().GC.getDBHelper().savePhotoToDB(newPhoto);

            Job job = AppGlobal.getInstance().GC.findJob(queuedImage.jobId);
            job.Photos.add(newPhoto);

            AppGlobal.getInstance().moveFile(new File(queuedImage.filePath), AppGlobal.getInstance().getPictureFile(newPhoto.getName()));

            AppGlobal.getInstance().GC.getDBHelper().uploadSavedPhoto(newPhoto, job, null, null);
            processed = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            synchronized (_work) {
                // A failed item keeps its stored entry, so setup queues it again at the next start.
                if (processed) {
                    _sharedPreferences.edit().remove(PREFERENCE_PREFIX_ITEM + queuedImage.queueId).commit();
                }
                // When fewer than two entries remain, only the id key is left, or nothing at all.
                // No item is pending then, so the counter restarts at 0. A failed item's entry
                // keeps the counter from resetting.
                if (_sharedPreferences.getAll().size() < 2) {
                    _nextItemId = 0;
                    _sharedPreferences.edit().putInt(PREFERENCE_ID_KEY, _nextItemId).commit();
                }
                // The item is removed inside the same lock that addOnWorkDoneListener uses. A
                // listener is therefore either run immediately or queued here, and it fires
                // exactly once before the list is cleared.
                _work.remove(queuedImage);
                if (_work.isEmpty()) {
                    for (Runnable listener : _onWorkCompleteListeners) {
                        try {
                            listener.run();
                        } catch (Exception ignored) {
                        }
                    }
                    _onWorkCompleteListeners.clear();
                }
            }


            // Only a processed picture is deleted; a failed one stays for its stored entry.
            if (processed) {
                new File(queuedImage.filePath).delete();
            }
        }
    }

    public boolean hasWork() {
        return !_work.isEmpty();
    }

    public void addOnWorkDoneListener(Runnable listener) {
        synchronized (_work) {
            // Holding the lock means the queue cannot drain between this check and the add, so no
            // listener is missed.
            if (_work.isEmpty()) {
                try {
                    listener.run();
                } catch (Exception ignored) {
                }
            } else {
                _onWorkCompleteListeners.add(listener);
            }
        }
    }

    public void removeWorkDoneListener(Runnable listener) {
        synchronized (_work) {
            _onWorkCompleteListeners.remove(listener);
        }
    }

    private void log(String message) {
        SysLog.print(this.getClass().getSimpleName() + "@" + hashCode() + "::" + message);
    }

    /**
     * The stored form of a queued picture. toString writes the JSON that is saved in preferences,
     * and fromJson reads it back.
     */
    private static class QueuedImage {
        public String filePath;
        public long jobId;
        public int type;
        private int queueId;

        private QueuedImage(String filePath, long jobId, int type, int queueId) {
            this.filePath = filePath;
            this.jobId = jobId;
            this.type = type;
            this.queueId = queueId;
        }

        private static QueuedImage fromJson(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Missing keys fall back to the opt defaults: an empty path, and 0 for the
                // numbers. Unparsable JSON returns null.
                String filePath = jsonObject.optString("path");
                long jobId = jsonObject.optLong("jobId");
                int type = jsonObject.optInt("type");
                int queueId = jsonObject.optInt("queueId");
                return new QueuedImage(filePath, jobId, type, queueId);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public String toString() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("path", filePath);
                jsonObject.put("jobId", jobId);
                jsonObject.put("type", type);
                jsonObject.put("queueId", queueId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }
}
