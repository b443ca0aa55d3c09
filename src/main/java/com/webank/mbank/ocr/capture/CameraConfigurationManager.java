/*
 * Picks a camera preview size and applies preview, focus and metering parameters for a
 * card-capture screen. The constructor takes a card guide rectangle from the shared
 * FramingRectManager. initialize must run before setDesiredCameraParameters, because it fills
 * cameraResolution. It either searches the camera's supported sizes and stores the result in
 * FramingRectManager, or reuses the size already stored there. The chosen size is also written
 * into OcrSettings, and the guide rectangle becomes the focus and metering area in the camera's
 * -1000 to 1000 coordinate space.
 */
package com.webank.mbank.ocr.capture;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;

import com.webank.common.log.Logger;
import com.webank.mbank.ocr.OcrSettings;
import com.webank.mbank.ocr.tools.FramingRectManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class CameraConfigurationManager {

	private static final String TAG = "b";

	private static final Pattern COMMA_PATTERN = Pattern.compile(",");
	private final Context context;
	private Point screenResolution;
	/**
	 * Null until initialize runs; setDesiredCameraParameters dereferences it, so it must not be
	 * called first.
	 */
	private Point cameraResolution;
	private boolean continuousFocus = false;
	/**
	 * Guide rectangle in screen pixels, fixed at construction; getFocusArea converts it into
	 * camera area coordinates.
	 */
	private Rect framingRect;
	private FramingRectManager framingRectManager ; 
	/**
	 * isBankCard selects the bank-card or ID-card guide. FramingRectManager caches each guide
	 * after computing it, so the screenSize passed here only matters the first time that guide is
	 * computed in the process.
	 */
	public CameraConfigurationManager(Context context, Point screenSize,
                                      boolean isBankCard) {
		this.context = context;
		this.screenResolution = screenSize;
		framingRectManager = FramingRectManager.getInstance(this.context);
		framingRect = isBankCard ? framingRectManager.getBankCardFramingRect(screenSize) :  framingRectManager.getIdCardFramingRect(screenSize);
	}

	/**
	 * Returns, in this order of preference: a supported size whose swapped dimensions equal the
	 * screen; else the largest size that passes the area and aspect filters; else 640x480 if the
	 * camera lists it; else the camera's current default. Example with a 1080x1920 screen (ratio
	 * 0.5625): 1920x1080 gives 1080/1920 = 0.5625 and matches exactly, so it is returned. 640x480
	 * gives 0.75, which is off by 0.1875 > 0.15, so it is dropped.
	 */
	private static Point findBestPreviewSize(Camera.Parameters parameters,
                                             Point screenResolution) {
		Logger.i(TAG, "MODEL=" + android.os.Build.MODEL);
		Camera.Size defaultPreview = parameters.getPreviewSize();

		Logger.i(TAG, "camera default resolution "
				+ defaultPreview.width + "x" + defaultPreview.height);
		List<Camera.Size> rawSupportedSizes = parameters
				.getSupportedPreviewSizes();
		// A null list means the device reported no sizes, so the current preview size is kept.
		if (rawSupportedSizes == null) {
			Logger.w(TAG,
					"Device returned no supported preview sizes; using default");
			return new Point(defaultPreview.width, defaultPreview.height);
		}

		for (Camera.Size size : rawSupportedSizes) {
			Logger.i(TAG, "preview-SIZE width=" + size.width
					+ " height=" + size.height);
		}

		// Sort by size, descending
		List<Camera.Size> supportedPreviewSizes = new ArrayList<>(
				rawSupportedSizes);
		// Descending pixel count puts the largest surviving candidate at index 0, which the
		// fallback below relies on.
		Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size a, Camera.Size b) {
				int aPixels = a.height * a.width;
				int bPixels = b.height * b.width;
				if (bPixels < aPixels) {
					return -1;
				}
				if (bPixels > aPixels) {
					return 1;
				}
				return 0;
			}
		});

		// With a portrait screen this ratio is below 1, and it is compared against height/width of
		// each landscape camera size.
		double screenAspectRatio = (double) screenResolution.x
				/ (double) screenResolution.y;
		// Remove sizes that are unsuitable
		Iterator<Camera.Size> it = supportedPreviewSizes.iterator();
		while (it.hasNext()) {
			Camera.Size supportedPreviewSize = it.next();
			int realWidth = supportedPreviewSize.width;
			int realHeight = supportedPreviewSize.height;
			// 153600 = 320 x 480; the preview is rotated, so height / width is compared with the screen ratio
			if (realWidth * realHeight < 153600
					|| Math.abs((double) realHeight / realWidth - screenAspectRatio) > 0.15) {
				// Filtering works on the sorted copy through its iterator, so the raw list stays
				// whole for the 640x480 fallback.
				it.remove();
				continue;
			}
			// An exact match returns at once, even if larger suitable sizes were kept earlier in
			// the loop.
			if (realHeight == screenResolution.x
					&& realWidth == screenResolution.y) {
				Point exactPoint = new Point(realWidth, realHeight);
				Logger.i(TAG,
						"found preview resolution exactly matching screen resolutions: "
								+ exactPoint);
				return exactPoint;
			}
		}

		// If no exact match, use largest preview size.
		if (!supportedPreviewSizes.isEmpty()) {
			// Index 0 is the largest kept size because of the descending sort.
			Camera.Size largestPreview = supportedPreviewSizes.get(0);

			Point largestSize = new Point(largestPreview.width,
					largestPreview.height);
			Logger.i(TAG,
					"using largest suitable preview resolution: " + largestSize);
			return largestSize;
		}

		if (supportedPreviewSizes.isEmpty()) {
			// Only reached when every size failed the filters; 640x480 is then accepted from the
			// unfiltered list whatever its aspect ratio.
			for (Camera.Size size : rawSupportedSizes) {
				if (size.width == 640 && size.height == 480) {
					return new Point(size.width, size.height);
				}
			}
		}

		// If there is nothing at all suitable, return current preview size
		Point defaultSize = new Point(defaultPreview.width,
				defaultPreview.height);
		Logger.d(TAG,
				"No suitable preview resolutions, using default: " + defaultSize);
		return defaultSize;
	}

	/**
	 * Chooses the preview size and applies the camera parameters.
	 */
	void initialize(Camera.Parameters parameters, Camera camera) {
		// The preview size lives in the process-wide FramingRectManager, so the search runs only
		// the first time. Later sessions reuse the stored size without looking at their own
		// supported sizes.
		if(framingRectManager.getPreviewSize() == null){
			cameraResolution = findBestPreviewSize(parameters, screenResolution);
			framingRectManager.setPreviewSize(cameraResolution);
		}else{
			cameraResolution = framingRectManager.getPreviewSize();
			OcrSettings.getInstance().setPreviewWidth(cameraResolution.x);
			OcrSettings.getInstance().setPreviewHeight(cameraResolution.y);
		}
		
		setDesiredCameraParameters(parameters, camera);
	}
	
	public boolean isContinuousFocus() {
		return continuousFocus;
	}

    /**
     * Maps screen pixels to the camera area space, where each axis runs from -1000 to 1000. A
     * coordinate c on an axis of length L becomes c*2000/L - 1000, and a length scales by 2000/L.
     * Example on a 1080x1920 screen: top 480 gives 480*2000/1920 - 1000 = -500, and a height of
     * 960 adds 1000, giving bottom 500. Integer division truncates each term.
     */
    public Rect getFocusArea() {
        int top = (framingRect.top * 2000) / screenResolution.y - 1000;
        int left = (framingRect.left * 2000) / screenResolution.x - 1000;
        int bottom = top + (framingRect.height() * 2000) / screenResolution.y;
        int right = left + (framingRect.width() * 2000) / screenResolution.x;
        return new Rect(top, left, bottom, right);
    }
	
	/**
	 * All changes go to the camera in the single setParameters call at the end. Any exception,
	 * including a value the device rejects, is caught and printed. The camera keeps its previous
	 * parameters, and continuousFocus keeps its previous value.
	 */
	void setDesiredCameraParameters(Camera.Parameters parameters, Camera camera) {
		boolean previousContinuousFocus = continuousFocus;
		try {
			Logger.i(TAG, "Setting preview size: " + cameraResolution);
			parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
			Logger.i(TAG , "alexdoe cameraResolution--findBestPreviewResolution"+cameraResolution.toString());
			OcrSettings.getInstance().setPreviewWidth(cameraResolution.x);
			OcrSettings.getInstance().setPreviewHeight(cameraResolution.y);
			// Frames delivered to the preview callback arrive in this NV21 layout.
			parameters.setPreviewFormat( ImageFormat.NV21);
			// When neither condition holds, the branches below try continuous video, then
			// continuous picture, then auto, and fall back to fixed. Only the two continuous
			// branches set continuousFocus.
			if(hasGioneeAccountActivity() || OcrSettings.getInstance().isAutoFocus()){ // 金立账号应用存在或配置要求时使用自动对焦
			    Logger.i(TAG, "FOCUS_MODE_AUTOFUCUS" + OcrSettings.getInstance().isAutoFocus());
				parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			}else if(parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
				parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				continuousFocus = true;
				Logger.i(TAG, "FOCUS_MODE_CONTINUOUS_VIDEO");
			}else if (parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				continuousFocus = true;
				Logger.i(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE");
			} else if (parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
				Logger.i(TAG, "FOCUS_MODE_AUTO");
			} else {
				parameters.setFocusMode(Parameters.FOCUS_MODE_FIXED);
				Logger.i(TAG, "FOCUS_MODE_FIXED");
			}

            // 对焦区域
            if (parameters.getMaxNumFocusAreas() > 0) {
                // A single area with weight 1000, the highest the camera API accepts, covering the
                // card guide from getFocusArea.
                List<Camera.Area> areas = new ArrayList<>();
                Rect middleArea = getFocusArea();
                areas.add(new Camera.Area(middleArea, 1000));
                parameters.setFocusAreas(areas);
                // 测光区域
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    // The same list serves as the metering area, so exposure is measured over the
                    // card. Metering is only tried when focus areas are supported.
                    parameters.setMeteringAreas(areas);
                }
            }
			
			camera.setParameters(parameters);
		} catch (Exception e) {
			continuousFocus = previousContinuousFocus;
			e.printStackTrace();
		}
	}
	
    /**
     * Builds an explicit intent for one named package and activity. The method returns true only
     * when the package manager resolves at least one activity for it, that is, when that activity
     * is installed.
     */
    public boolean hasGioneeAccountActivity() {
        Intent intent = new Intent();
        intent.setClassName("com.gionee.account", "com.gionee.account.activity.LoginActivity");
        List<ResolveInfo> res = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (res.size() > 0);
    }
    
}
