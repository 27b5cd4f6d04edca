/*
 * Captures camera preview frames and feeds them to a video encoder for live publishing. init
 * attaches to a SurfaceView, and the surface callbacks open and close the camera, which delivers
 * NV21 frames to onPreviewFrame. start builds a hardware or x264 encoder and enables encoding.
 * Each frame then gets the config's watermark, is converted to the hardware encoder's color format
 * when needed, is stamped with milliseconds since the first encoded frame, and is passed to the
 * encoder. The expected order is getInstance, init, start, stop, uninit; pause and resume only
 * gate frames, and uninit drops the singleton so the next getInstance builds a new one.
 */
package com.cydavex.eilpublisher.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cydavex.eilpublisher.liveConstants.LiveConstants;
import com.cydavex.eilpublisher.utils.CamParaUtil;
import com.cydavex.eilpublisher.utils.GlobalUtils;
import com.cydavex.eilpublisher.utils.PictureUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaVideoCapture implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final String TAG = "MediaVideoCapture";
    /**
     * Cleared by uninit, so a getInstance after uninit returns a fresh object with no camera,
     * buffers or config.
     */
    private static MediaVideoCapture mInstance = null;

    private MediaBase.MediaEncoderBase mVideoEncoder = null;
    /**
     * Set by start and cleared by stop; while false, preview frames are logged and dropped even
     * though the camera keeps running.
     */
    private boolean mIsEncode = false;

    //Camera
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private Camera.Parameters mParams;
    private boolean mPause = false;

    //data
    private byte[] mNV21Data = null;
    /**
     * Scratch frames of width*height*3/2 bytes, the size of one 4:2:0 frame; for 1280x720 that is
     * 1382400 bytes. mI420Data receives the NV21 conversion and mNV12Data the I420 conversion, and
     * both are reused every frame.
     */
    private byte[] mI420Data = null;
    private byte[] mNV12Data = null;

    /**
     * Chosen by GlobalUtils in init; the hardware path in onPreviewFrame handles only the YUV420
     * planar and semi-planar values and drops frames for any other.
     */
    private int mColorFormat = 0;

    /**
     * Zero means no frame has been timed yet; updateTime uses it as the start marker, and stop
     * resets all four so the next session's pts start again at 0.
     */
    private long mTimestampStartMs = 0;
    private long mTimestampDeltaMs = 0;
    private long mTimestampCurrentMs = 0;
    private long mTimestampLastMs = 0;

    int framecount = 0;

    private MediaVideoCapture()
    {
    }

    public static MediaVideoCapture getInstance() {
        if (mInstance == null) {
            mInstance = new MediaVideoCapture();
        }

        return mInstance;
    }

    private int mCameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
    private LivePushConfig mConfig;
    private RandomAccessFile file_test ;

    public void init(SurfaceView surfaceView, LivePushConfig config) {
        mConfig = config;
        mCameraPosition = mConfig.mCameraPos;
        mSurfaceView = surfaceView;
        mSurfaceHolder = mSurfaceView.getHolder();
        // Camera preview needs this surface type on old Android versions; newer ones set it
        // automatically.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Registering the callback makes surfaceChanged open the camera, so the camera starts only
        // once the surface exists.
        mSurfaceHolder.addCallback(this);
        mColorFormat = GlobalUtils.getSupportedColorFormat();


        // Allocated only when null, so a later init keeps the existing buffers until uninit clears
        // them.
        if (mNV21Data == null) {
            mNV21Data = new byte[mConfig.mWidth * mConfig.mHeight * 3 / 2];
        }
        if (mI420Data == null) {
            mI420Data = new byte[mConfig.mWidth * mConfig.mHeight * 3 / 2];
        }
        if (mNV12Data == null) {
            mNV12Data = new byte[mConfig.mWidth * mConfig.mHeight * 3 / 2];
        }
    }
    long encoder = 0;
    RandomAccessFile raf = null;
    byte[] h264Buff = null;
    /**
     * Must follow init, which sets mConfig and mColorFormat. The bitrate is configured in kbps and
     * passed in bps, so 800 becomes 800000. mIsEncode is set after the encoder has started, so
     * frames are accepted only from then on.
     */
    public void start()
    {
        int cpuNum = GlobalUtils.getCPUCores();
        if(mConfig.mHWVideoEncode) {
            mVideoEncoder = new MediaVideoEncoderHW(mConfig.mWidth, mConfig.mHeight, mColorFormat,
                    mConfig.mVideoBitrate * 1000, mConfig.mVideoFPS, cpuNum);
        }
        else {
            mVideoEncoder = new MediaVideoEncoderX264(mConfig.mWidth, mConfig.mHeight, mColorFormat,
                    mConfig.mVideoBitrate * 1000, mConfig.mVideoFPS, cpuNum);
        }
        mVideoEncoder.start();
        mIsEncode = true;
        PictureUtils.nativeInit(1);

    }

    /**
     * Clears the gate first so frames arriving during teardown are dropped; the camera preview
     * keeps running. PictureUtils native state is released only if an encoder existed.
     */
    public void stop() {
        mIsEncode = false;

        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
            mVideoEncoder = null;
            PictureUtils.nativeUninit();
        }

        mTimestampStartMs = 0;
        mTimestampDeltaMs = 0;
        mTimestampCurrentMs = 0;
        mTimestampLastMs = 0;
    }

    /**
     * Closes the camera before dropping the buffers and detaching from the surface, so no preview
     * callback remains registered on this object.
     */
    public int uninit() {
        if (mCamera != null) {
            closeCamera();
        }

        mNV21Data = null;
        mI420Data = null;
        mNV12Data = null;

        mPause = false;
        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
            mSurfaceHolder = null;
        }
        mSurfaceView = null;
        mInstance = null;

        return 0;
    }

    public void pause() {
        Log.e(TAG, "onPause");
        mPause = true;
    }

    /**
     * Requests a sync frame so the stream restarts from a keyframe after the frames dropped while
     * paused.
     */
    public void resume() {
        Log.e(TAG, "onResume");
        mPause = false;
        if (mVideoEncoder != null) {
            mVideoEncoder.requestSyncFrame();
        }
    }

    /**
     * Needs at least two cameras; it toggles between back and front and reopens, and openCamera
     * closes the current camera first.
     */
    public void switchCamera() {
        int cameraCount = Camera.getNumberOfCameras();
        if(cameraCount < 2) {
            Log.e(TAG, "switchCamera: no camera switch");
            return;
        }

        if(mCameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK)
        {
            mCameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        else {
            mCameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        openCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        mSurfaceHolder = surfaceHolder;
        openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera is released here because its preview display is this surface.
        Log.e(TAG, "surfaceDestroyed");
        closeCamera();
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        if(!mIsEncode)
        {
            Log.e(TAG, "onPreviewFrame encoder is stop encode");
            return;
        }
        if(mPause)
        {
            return;
        }

        if(mVideoEncoder != null) {
            // Timed before conversion so the pts reflects frame arrival rather than processing
            // time.
            updateTime();
            BufferUnit bufUnit = new BufferUnit();
            if(mConfig == null)
            {
                mConfig.mEventInterface.onStateChanged(LiveConstants.PUSH_ERR_CONFIG_PARAM_INVALID);
                return;
            }
            // Drawn into the camera buffer before any conversion, so both encoder paths carry the
            // watermark.
            drawWatermark(bytes);
            if(mConfig.mHWVideoEncode)
            {
                // Hardware encoder: convert NV21 preview data to the encoder's color format
                PictureUtils.nativeNV21ToI420(bytes, mConfig.mWidth, mI420Data, mConfig.mWidth, mConfig.mWidth, mConfig.mHeight);
                // Planar encoders take the I420 result as is; semi-planar ones need a second pass
                // to interleave U and V into NV12.
                if(this.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                {
                    bufUnit.setData(mI420Data);
                }
                else if(this.mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                {
                    PictureUtils.nativeI420ToNV12(mI420Data, mConfig.mWidth, mNV12Data, mConfig.mWidth, mConfig.mWidth, mConfig.mHeight);
                    bufUnit.setData(mNV12Data);
                }
                else {
                    Log.e(TAG, "mColorFormat is not supported");
                    return;
                }
            }
            else {
                // The software encoder receives the camera's NV21 buffer unchanged.
                bufUnit.setData(bytes);
            }

            bufUnit.setLength(mConfig.mWidth * mConfig.mHeight * 3 / 2);
            // Milliseconds since the first encoded frame: with a start of 5000 ms and a frame at
            // 5033 ms, the pts is 33.
            bufUnit.setPts(mTimestampCurrentMs - mTimestampStartMs);
            if(mVideoEncoder != null) {
                mVideoEncoder.setInput(bufUnit);
                BufferUnit bufUnitEncode = new BufferUnit();
                // A fresh 1 MiB buffer is allocated each frame for getOutput to fill.
                bufUnitEncode.setData(new byte[1024*1024]);
                mVideoEncoder.getOutput(bufUnitEncode);
            }
            framecount ++ ;
            Log.i(TAG, "encode frame count = " + framecount);
        }
    }

    /**
     * Draws the config's watermark into the NV21 frame at (mWatermarkX, mWatermarkY): each opaque
     * pixel sets the luma under it and the chroma of its 2x2 block.
     */
    private void drawWatermark(byte[] nv21) {
        Bitmap mark = mConfig.mWatermark;
        if (mark == null) {
            return;
        }
        int width = mConfig.mWidth;
        int height = mConfig.mHeight;
        for (int row = 0; row < mark.getHeight(); row++) {
            for (int col = 0; col < mark.getWidth(); col++) {
                int x = mConfig.mWatermarkX + col;
                int y = mConfig.mWatermarkY + row;
                int color = mark.getPixel(col, row);
                // Pixels outside the frame or not fully opaque are skipped, so partial
                // transparency is not blended.
                if (x < 0 || y < 0 || x >= width || y >= height || Color.alpha(color) != 0xFF) {
                    continue;
                }
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                // Index of the interleaved chroma pair shared by a 2x2 block: for a 640x480 frame
                // and pixel (5, 3), it is 307200 + 1*640 + 4 = 307844.
                int vu = width * height + (y / 2) * width + (x & ~1);
                // Integer RGB-to-YCbCr conversion; white (255, 255, 255) gives luma (56100 + 128)
                // >> 8 = 219, plus 16 = 235, and both chroma values 128.
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // NV21 stores V before U, so V goes first. Each opaque pixel rewrites its block's
                // chroma, so the last one in loop order wins.
                nv21[vu] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                nv21[vu + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
    }

    private boolean openCamera() {
        if(mCamera != null) {
            closeCamera();
        }

        try {
            // Camera.open throws when the camera is missing or busy; that is reported as an open
            // failure.
            mCamera = Camera.open(mCameraPosition);
        } catch (Exception e) {
            mCamera = null;
            mConfig.mEventInterface.onStateChanged(LiveConstants.PUSH_ERR_OPEN_CAMERA_FAIL);
            return false;
        }

        if(mCamera != null) {
            mCamera.setPreviewCallback(this);

            mParams = mCamera.getParameters();
            setCameraDisplayOrientation(mCameraPosition, mCamera);

            // NV21 is the layout that onPreviewFrame, drawWatermark and the native NV21-to-I420
            // conversion all assume.
            mParams.setPreviewFormat(ImageFormat.NV21);

            // The configured width and height must be among both the supported picture sizes and
            // the supported preview sizes, or opening stops with an unsupported-resolution event.
            boolean isSupport = CamParaUtil.getInstance().IsSupportPictureSizes(mParams, mConfig.mWidth, mConfig.mHeight);
            if(!isSupport) {
                Log.i(TAG, "open camera picSize is not supported");
                mConfig.mEventInterface.onStateChanged(LiveConstants.PUSH_ERR_UNSUPPORTED_RESOLUTION);
                return false;
            }
            isSupport = CamParaUtil.getInstance().IsSupportPreviewSize(mParams, mConfig.mWidth, mConfig.mHeight);
            if(!isSupport) {
                Log.i(TAG, "open camera picSize is not supported");
                mConfig.mEventInterface.onStateChanged(LiveConstants.PUSH_ERR_UNSUPPORTED_RESOLUTION);
                return false;
            }
            mParams.setPreviewSize(mConfig.mWidth, mConfig.mHeight);
            mParams.setPreviewFrameRate(mConfig.mVideoFPS);

            mCamera.setParameters(mParams);

            try {
                // Uses the holder stored by the surface callbacks, so the camera must be opened
                // only after the surface exists.
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
                mConfig.mEventInterface.onStateChanged(LiveConstants.PUSH_ERR_OPEN_CAMERA_FAIL);
                return false;
            }
        }

        return true;
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopPreview and release so no frame is delivered to a
            // released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Combines the sensor's mounting angle with the display rotation. For example, a back camera
     * at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0.
     */
    private void setCameraDisplayOrientation(int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = 0;

        if(mConfig.mApplicationContext != null) {
            // The context must be an Activity for this cast; when it is null, rotation stays 0.
            rotation = ((Activity)mConfig.mApplicationContext).getWindowManager().getDefaultDisplay().getRotation();
        }

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int displayDegree;
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera at 270 with the display at 0 gives 270.
            displayDegree = (info.orientation + degrees) % 360;
        } else {
            // Adding 360 keeps the result non-negative: orientation 0 with the display at 270
            // gives 90.
            displayDegree = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(displayDegree);
    }

    /**
     * On the first frame after start or stop it records the start time; on later frames it records
     * the current time and the gap to the previous frame.
     */
    private void updateTime() {
        if(mTimestampStartMs == 0) {
            // Elapsed realtime in nanoseconds, divided down to milliseconds.
            mTimestampStartMs = SystemClock.elapsedRealtimeNanos() / 1000000;
            mTimestampCurrentMs = mTimestampStartMs;
            mTimestampLastMs = mTimestampStartMs;
        } else {
            mTimestampCurrentMs = SystemClock.elapsedRealtimeNanos() / 1000000;
            mTimestampDeltaMs = mTimestampCurrentMs - mTimestampLastMs;
            Log.i(TAG, "image delta timestamp is " + mTimestampDeltaMs + " ms");
            mTimestampLastMs = mTimestampCurrentMs;
        }
    }

    /**
     * Asks the running encoder for a keyframe; nothing happens before start or after stop.
     */
    public void requestSyncFrame() {
        if(mVideoEncoder != null) {
            mVideoEncoder.requestSyncFrame();
        }
    }
}
