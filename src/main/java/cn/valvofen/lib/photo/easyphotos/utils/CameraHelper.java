/*
 * Wraps the legacy android.hardware.Camera API for a photo screen, using one lazily created shared
 * instance. openCamera opens the back camera on a surface, then configureAndStartPreview picks
 * preview and picture sizes and starts the preview; focus, zoom and capture calls then act on that
 * open camera. The camera and cameraId fields are shared state that every later call reads, so
 * openCamera must run before configuration, and switchCamera releases one device before opening
 * the other. takePhoto may play a shutter click, rotates the decoded JPEG according to cameraId,
 * writes it to a timestamped file on external storage and reports the result through
 * TakePhotoCallback.
 */
package cn.valvofen.lib.photo.easyphotos.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.valvofen.lib.photo.activity.CustomCameraActivity;
import cn.valvofen.lib.photo.picker.TakePhotoCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 类描述：用于处理相机预览和拍摄照片的帮助类
 */
public class CameraHelper {

    public static final int CAMERA_BACK = 0;// 后置
    public static final int CAMERA_FRONT = 1;// 前置
    /**
     * Upper bound in pixels on the width (and, for picture sizes, also the height) that the size
     * pickers accept. Larger sizes are passed over unless nothing else fits, in which case the
     * first supported size is used.
     */
    public static final int MAX_SIZE = 2000;

    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static CameraHelper instance;

    /**
     * The open device, or null when none is open or opening failed; most methods check for null
     * before using it.
     */
    private Camera camera;

    private CameraHelper() {
    }

    /**
     * Creates the instance on first use; every later call returns the same object, so its camera
     * and cameraId outlive any one caller.
     */
    public static CameraHelper getInstance() {
        if (instance == null) {
            instance = new CameraHelper();
        }
        return instance;
    }

    /**
     * 打开相机并绑定预览
     *
     * @param holder            surfaceView 的句柄
     * @param focusCallback     聚焦的回调
     * @param cameraOrientation camera角度
     */
    public void openCamera(SurfaceHolder holder, Camera.AutoFocusCallback focusCallback, int cameraOrientation) {
        try {

            //初始化用于拍照的相机
            cameraId = CAMERA_BACK;

            //默认后置摄像头
            camera = Camera.open(cameraId);
            // The preview surface is bound here, before configureAndStartPreview calls
            // startPreview, because a preview started without a display shows nothing.
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(cameraOrientation);//设置预览角度
        } catch (Exception e) {
            // Any failure while opening or binding releases what was opened and leaves camera
            // null, which makes configureAndStartPreview and the other null-guarded methods do
            // nothing.
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }
    }

    /**
     * 类描述：配置相机参数并开始预览
     */
    public void configureAndStartPreview(int initWidth,int initHeight) {
        // Returns quietly when openCamera failed to open a device.
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters pm = camera.getParameters();
            //设置最大的分辨率
            Camera.Size previewSize = getMaxPreviewSize(pm);
            // getMaxPreviewSize gives the widest supported preview size no wider than MAX_SIZE;
            // for example, from 1920x1080 and 2560x1440 it picks 1920x1080.
            pm.setPreviewSize(previewSize.width, previewSize.height);
            List<String> focusModes = pm.getSupportedFocusModes();
            // Continuous picture focus is set only when the device lists it; otherwise the default
            // focus mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                pm.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            pm.setPictureFormat(ImageFormat.JPEG);
            // 设置照片质量
            pm.setJpegQuality(100);

            Camera.Size mPictureSize;
            // isRatioMatch compares initWidth/initHeight with 4:3 within 0.2; for example,
            // 1080x1920 gives 0.5625 and does not match. Both branches request a 1.7777778 picture
            // ratio, which a size such as 1920x1080 yields.
            if (isRatioMatch(initWidth, initHeight, 1.33f)) {
                mPictureSize = getPictureSizeForRatio(pm, 1.7777778f);
            } else {
                mPictureSize = getPictureSizeForRatio(pm, 1.7777778f);
            }
            Log.d("尺寸", mPictureSize.width + ":::" + mPictureSize.height);
            pm.setPictureSize(mPictureSize.width, mPictureSize.height);
            // Parameter changes take effect only on this call, and startPreview follows so the
            // preview runs with them. An exception from either call is printed, and the preview
            // stays off.
            camera.setParameters(pm);//设置参数
            camera.startPreview();//开始预览

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * True when width/height lies within 0.2 of ratio; for example, 1440/1080 = 1.333 against 1.33
     * matches. A zero height gives an infinite or NaN quotient, which never matches.
     */
    private boolean isRatioMatch(int width, int height, float ratio) {
        float currentRatio = (float) width / height;
        return Math.abs(currentRatio - ratio) <= 0.2;
    }
    //==========================================================
    // ======================摄像头的切换==========================
    //==========================================================

    //当前是前置还是后置
    private int cameraId;

    /**
     * 摄像头的切换
     *
     * @param holder            surfaceView 的句柄
     * @param focusCallback     聚焦的回调
     * @param cameraOrientation camera角度
     * @param initWidth         初始化的宽
     * @param initHeight        初始化的高
     */
    public void switchCamera(SurfaceHolder holder, Camera.AutoFocusCallback focusCallback, int cameraOrientation, int initWidth, int initHeight) {
        // Back to front: the running device is stopped and released before the other is opened. If
        // opening the front camera throws, the back camera is reopened and configured instead.
        // When camera is null and cameraId is back, neither branch runs. The else branch mirrors
        // this for front to back.
        if (camera != null && cameraId == CAMERA_BACK) {//切换前置摄像头
            camera.stopPreview();
            camera.release();
            camera = null;
            try {
                camera = Camera.open(CAMERA_FRONT);
            } catch (RuntimeException e) {
                e.printStackTrace();
                // openCamera resets cameraId to CAMERA_BACK, matching the device it reopens.
                openCamera(holder, focusCallback, cameraOrientation);
                configureAndStartPreview(initWidth, initHeight);
                return;
            }
            try {
                camera.setPreviewDisplay(holder); //通过surfaceview显示取景画面
                camera.setDisplayOrientation(cameraOrientation);//设置预览角度
                // configureAndStartPreview starts the preview with the new sizes; startPreview is
                // then called again after the try. cameraId and the shared CameraState flag change
                // only once the new device is running.
                configureAndStartPreview(initWidth, initHeight);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
            cameraId = CAMERA_FRONT;
            CameraState.isBackCamera = false;

        } else if (cameraId == CAMERA_FRONT) {//切换后置摄像头
            camera.stopPreview();
            camera.release();
            camera = null;
            try {
                camera = Camera.open(CAMERA_BACK);
            } catch (RuntimeException e) {
                e.printStackTrace();
                openCamera(holder, focusCallback, cameraOrientation);
                configureAndStartPreview(initWidth, initHeight);
                // The fallback reopens the back camera, so the shared flag is set to back before
                // returning.
                CameraState.isBackCamera = true;
                return;
            }
            try {
                camera.setPreviewDisplay(holder); //通过surfaceview显示取景画面
                camera.setDisplayOrientation(cameraOrientation);//设置预览角度
                configureAndStartPreview(initWidth, initHeight);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
            cameraId = CAMERA_BACK;
            CameraState.isBackCamera = true;
        }

    }

    /**
     * 类描述：进行画面的缩放
     */
    public void changeZoom(int value) {
        //获取到当前的焦距参数
        Camera.Parameters parameters = camera.getParameters();

        // The new zoom index is the current one plus value, clamped to 0..getMaxZoom(). For
        // example, current 5 with value -8 gives 0, and 28 plus 5 on a device with a maximum of 30
        // gives 30.
        int zoom = parameters.getZoom();
        //加上缩放增量
        zoom = zoom + value;
        if (zoom < 0) {
            zoom = 0;
        }

        if (zoom > parameters.getMaxZoom()) {
            zoom = parameters.getMaxZoom();
        }

        parameters.setZoom(zoom);
        camera.setParameters(parameters);
    }

    /**
     * 类描述：设置聚焦区域
     */
    public boolean focusAt(Point point) {
        if (camera == null) {
            return false;
        }

        Camera.Parameters params = null;
        try {
            params = camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Devices reporting no focus areas get false, and the parameters are left unchanged.
        if (params.getMaxNumFocusAreas() <= 0) {//如果不支持聚焦，则返回
            return false;
        }

        // 设置焦点范围
        List<Camera.Area> areas = new ArrayList<>();
        // Focus-area coordinates use the camera's -1000..1000 space, so point must already be
        // mapped into it. A 600x600 box centred on point is clipped at the edges; for example,
        // (900, -800) gives left 600, top -1000, right 1000, bottom -500.
        int left = point.x - 300;
        int top = point.y - 300;
        int right = point.x + 300;
        int bottom = point.y + 300;
        left = left < -1000 ? -1000 : left;
        top = top < -1000 ? -1000 : top;
        right = right > 1000 ? 1000 : right;
        bottom = bottom > 1000 ? 1000 : bottom;
        // The weight must be within 1..1000; with a single area it only needs to be valid.
        areas.add(new Camera.Area(new Rect(left, top, right, bottom), 100));
        params.setFocusAreas(areas);

        try {
            // Returns false when the driver rejects the new focus area.
            camera.setParameters(params);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * 类描述：进行自动的聚焦
     */
    public void autoFocus(Camera.AutoFocusCallback focusCallback) {
        // The result arrives through focusCallback; exceptions thrown by autoFocus are printed and
        // swallowed.
        try {
            if (camera != null) {
                camera.autoFocus(focusCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //==========================================================
    // ======================拍照===============================
    //==========================================================



    // 声音
    private MediaPlayer shutterPlayer;
    // Bitmap 对象
    private Bitmap capturedBitmap;

    /**
     * 类描述：拍照
     */
    public void takePhoto(final CustomCameraActivity activity, Camera.PictureCallback pictureCallback, final TakePhotoCallback photoCallback) {
        // With no open camera the method does nothing, so photoCallback is not called at all.
        if (camera != null) {
            try {
                // The shutter callback runs at capture time and the JPEG callback later; no raw
                // callback is requested.
                camera.takePicture(new Camera.ShutterCallback(){
                    @Override
                    public void onShutter() {
                        // 快门声音
                        try
                        {
                            // 先判断是否是静音
                            AudioManager mgr = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                            if (mgr == null) { return; }
                            // The click plays only when the notification stream volume is
                            // non-zero. The player is created once and reused across shots until
                            // releaseShutterSound clears it.
                            int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                            if (streamVolume != 0)
                            {
                                if (shutterPlayer == null)
                                {
                                    // MediaPlayer.create returns null when the sound cannot be
                                    // prepared, and the check below then skips playback.
                                    shutterPlayer = MediaPlayer.create(activity, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                                }
                                if (shutterPlayer != null)
                                {
                                    shutterPlayer.start();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            return;
                        }
                    }

                }, null, new Camera.PictureCallback(){
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // The JPEG is decoded and turned 90 degrees for the back camera or -90 for
                        // the front, using cameraId at the moment the callback runs.
                        capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (cameraId == CAMERA_BACK) {
                            capturedBitmap = rotateBitmap(capturedBitmap, 90);
                        } else if (cameraId == CAMERA_FRONT) {
                            capturedBitmap = rotateBitmap(capturedBitmap, -90);
                        }
                        //保存图片到 sdcard
                        FileOutputStream fos;
                        // Files go into a fixed folder on external storage, named by the current
                        // epoch milliseconds plus .jpg.
                        String path = Environment.getExternalStorageDirectory().toString() + "/HYZPHOTO/";
                        String pathName = System.currentTimeMillis() + ".jpg";
                        String url = path + pathName;
                        try {
                            File file = new File(url);
                            if (!file.exists()) {
                                // mkdirs creates the folder on first use; the empty file created
                                // here is then filled by the stream.
                                file.getParentFile().mkdirs();
                                file.createNewFile();
                            }

                            fos = new FileOutputStream(file);
                            try {
                                // The image is re-encoded at quality 90; the stream is closed in
                                // finally even when compress throws.
                                capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                            // After success is reported, a media-scanner broadcast, sent through
                            // the application context from AppContextHolder, lets the gallery
                            // index the new file.
                            photoCallback.onTakeComplete(true, url, "成功");
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri contentUri = Uri.parse("file://" + file);
                            mediaScanIntent.setData(contentUri);
                            AppContextHolder.getContext().sendBroadcast(mediaScanIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            photoCallback.onTakeComplete(false, "", "失败");
                        }
                    }
                });
            } catch (Exception e) {
                // Reached when takePicture itself throws; failures while saving are reported from
                // inside the JPEG callback.
                photoCallback.onTakeComplete(false, "", "失败");
            }
        }
    }

    /**
     * 释放快门声音播放器
     */
    public void releaseShutterSound() {
        // Releases the player and clears the field so a new one is created on the next shot.
        if (shutterPlayer != null) {
            shutterPlayer.release();
            shutterPlayer = null;
        }
    }

    /**
     * 旋转 Bitmap 对象
     *
     * @param origin 原始图像
     * @param alpha  旋转角度，可正可负
     * @return 旋转后的图像
     */
    public Bitmap rotateBitmap(Bitmap origin, int alpha) {
        // createBitmap moves the rotated image so it starts at (0,0). A 90-degree turn swaps the
        // sides, so 4000x3000 becomes 3000x4000; filtering smooths the result.
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(alpha);
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }


    //==========================================================
    // ======================更新camera==========================
    //==========================================================

    public void startPreview() {
        // Does nothing when no camera is open.
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void stopPreview() {
        // Callers must only use this while a camera is open.
        camera.stopPreview();
    }

    /**
     * Stops, releases and clears the device; once camera is null, further calls do nothing.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }


    /**
     * A flag of 0 reads preview sizes and any other value reads picture sizes. Returns the entry
     * with the smallest width, keeping the earlier one on ties, or null when the list is null.
     */
    private Camera.Size getSmallestSize(Camera camera, int flag) throws Exception {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> list = null;
        if (flag == 0) {
            list = parameters.getSupportedPreviewSizes();
        } else {//否则获取拍照尺寸
            list = parameters.getSupportedPictureSizes();
        }


        if (list == null) {
            return null;
        }

        Camera.Size smallestSize = list.get(0);
        for (Camera.Size s : list) {
            if (s.width < smallestSize.width) {
                smallestSize = s;
            }
        }
        return smallestSize;
    }

    /**
     * 类描述：按宽高比排序后取最后一个尺寸
     */
    public Camera.Size getOptimalSize(Camera.Parameters parameters, double targetRatio, int flag) throws Exception {
        // Sorts a copy of the supported list by how far each width/height ratio is from 1, nearest
        // first, and returns the last entry, the one furthest from square. For example, of 1:1,
        // 4:3 and 16:9 it returns 16:9.
        List<Camera.Size> list;
        if (flag == 0) {
            list = parameters.getSupportedPreviewSizes();
        } else {//否则获取拍照尺寸
            list = parameters.getSupportedPictureSizes();
        }

        // Sorting a copy leaves the list returned by Parameters in its original order.
        List<Camera.Size> listTemp = new ArrayList<Camera.Size>(list);
        Collections.sort(listTemp, new Comparator<Camera.Size>() {

            @Override
            public int compare(Camera.Size size1, Camera.Size size2) {


                return compareSizes(size1, size2);
            }

            public int compareSizes(Camera.Size size1, Camera.Size size2) {
                float size1Ratio = (float) size1.width / size1.height;
                float size2Ratio = (float) size2.width / size2.height;
                if (Math.abs(size1Ratio - 1) <= Math.abs(size2Ratio - 1)) {
                    return -1;//返回 <0
                } else {
                    return 1;//返回 >0
                }
            }
        });
        Camera.Size result = listTemp.get(listTemp.size() - 1);//取排序后的最后一个尺寸


        return result;
    }

    /**
     * Keeps sizes whose float width/height equals targetRatio exactly and whose sides are both
     * within MAX_SIZE, then picks the widest; for example, with 1920x1080 and 3840x2160 it returns
     * 1920x1080. When none qualify, it falls back to the first supported size.
     */
    private Camera.Size getPictureSizeForRatio(Camera.Parameters parameters, float targetRatio) throws Exception {
        List<Camera.Size> list = parameters.getSupportedPictureSizes();
        Camera.Size targetSize = null;
        for (Camera.Size size : list) {
            float ratio = (float) size.width / size.height;
            if (ratio == targetRatio) {
                if (size.width <= MAX_SIZE && size.height <= MAX_SIZE) {
                    if (targetSize == null) {
                        targetSize = size;
                    } else if (size.width > targetSize.width) {
                        targetSize = size;
                    }
                }
            }
        }
        if (targetSize == null) {
            return list.get(0);
        } else {
            return targetSize;
        }
    }

    /**
     * Picks the widest preview size no wider than MAX_SIZE, keeping the earlier one on ties;
     * height is not limited. When every size is wider, it falls back to the first entry.
     */
    private Camera.Size getMaxPreviewSize(Camera.Parameters parameters) throws Exception {
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        Camera.Size targetSize = null;

        for (Camera.Size size : list) {
            if (size.width <= MAX_SIZE) {
                if (targetSize == null) {
                    targetSize = size;
                } else if (size.width > targetSize.width) {
                    targetSize = size;
                }
            }
        }
        if (targetSize == null) {
            return list.get(0);
        } else {
            return targetSize;
        }
    }
}
