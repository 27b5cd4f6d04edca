/*
 * Builds the fake device the tests need from Robolectric shadows. The constructor registers
 * cameras and an H.264 encoder, and config makes a LivePushConfig. init runs LiveInterface.init
 * and then the surface callbacks that open the camera. feedFrames pushes frames through that
 * camera while moving the clock, and microphone installs a tone source for any AudioRecord. Camera
 * registrations are static in the shadow, so a test that wants fewer cameras clears them first.
 */
package com.cydavex.eilpublisher.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cydavex.eilpublisher.interfaces.LiveInterface;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the device for the example and the tests: cameras, the H.264 encoder in the codec list,
 * the SurfaceView's callbacks, camera frames, a microphone tone and Robolectric's clock.
 */
public class Device {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    /**
     * A started activity, used as the config's app context and as the SurfaceView's context.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final SurfaceView surfaceView = new SurfaceView(activity);

    /** Registers the cameras (0 back, 1 front) and a device H.264 encoder that takes I420 or NV12. */
    public Device(int cameras) {
        for (int id = 0; id < cameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing equals id, so camera 0 reports CAMERA_FACING_BACK and camera 1
            // CAMERA_FACING_FRONT, matching those constants' values.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // The format list holds the planar and semi-planar YUV420 constants that
        // GlobalUtils.getSupportedColorFormat looks for. It returns the first one listed, 19.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("device.h264.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {19, 21})
                        .build())
                .build());
    }

    /** A 640x480, 20 fps config for url, whose listener prints each event and keeps it in the list. */
    public LivePushConfig config(String url, boolean hwVideo, List<Integer> events) {
        LivePushConfig config = new LivePushConfig();
        config.setRtmpUrl(url);
        config.setVideoSize(WIDTH, HEIGHT);
        config.setVideoFPS(20);
        config.setHWVideoEncode(hwVideo);
        config.setAppContext(activity);
        config.setEventInterface(code -> {
            System.out.println("event " + code);
            events.add(code);
        });
        return config;
    }

    /**
     * Copy-on-write, so the test thread can read and compare the list while the listener adds
     * events from other threads.
     */
    public static List<Integer> events() {
        return new CopyOnWriteArrayList<>();
    }

    /** LiveInterface.init, then the SurfaceView's callbacks, which open the camera. */
    public void init(LivePushConfig config) {
        LiveInterface.getInstance().init(surfaceView, config);
        // Order matters: init runs first so its callbacks are on the holder when surfaceCreated
        // and then one surfaceChanged at the video size are fired here.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
    }

    /** The camera that MediaVideoCapture has open. */
    public static Camera camera() throws ReflectiveOperationException {
        // Reads MediaVideoCapture's private mCamera by reflection from the singleton as it stands
        // at the call.
        Field field = MediaVideoCapture.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(MediaVideoCapture.getInstance());
    }

    /** Moving NV21 frames through the camera's preview callback at 20 fps, the clock 50 ms a frame. */
    public static void feedFrames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each frame goes through the preview callback. Then Robolectric's clock moves 50 ms
            // and the thread really sleeps 50 ms, so both clocks see 20 fps and 20 frames make one
            // second.
            shadowOf(camera()).invokePreviewCallback(frame(i));
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** A diagonal gradient that moves with n, and grey chroma. */
    public static byte[] frame(int n) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Luma is x + y + 4n cut to a byte, so it wraps every 256. Pixel (7, 6) of frame 0
                // is 13, and each later frame adds 4 everywhere.
                nv21[y * WIDTH + x] = (byte) (x + y + 4 * n);
            }
        }
        // The chroma half, from WIDTH*HEIGHT to the end, is all 128.
        java.util.Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        return nv21;
    }

    /** The AudioRecord that the microphone last served. */
    public static volatile AudioRecord recorder;

    /** The microphone gives a 440 Hz tone (16-bit mono), paced like a real one. */
    public static void microphone() {
        // The provider gets each AudioRecord, keeps it in recorder and gives it a source with its
        // own start time and sample count.
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                private final long mStart = System.nanoTime();
                private long mSamples = 0;

                @Override
                public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                    int rate = record.getSampleRate();
                    int samples = size / 2;
                    // The moment the end of this read is due. At 44100 Hz with 1024-sample reads,
                    // the first returns about 23 ms after start and the second about 46 ms, so a
                    // faster reader is held to real time.
                    long due = mStart + (mSamples + samples) * 1_000_000_000L / rate;
                    try {
                        Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
                    } catch (InterruptedException e) {
                        // An interrupt ends the read with no bytes, so a thread being stopped gets
                        // out of the sleep.
                        return 0;
                    }
                    for (int i = 0; i < samples; i++, mSamples++) {
                        // Amplitude 8000 of the 32767 range, written low byte first as 16-bit
                        // little-endian PCM.
                        short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * mSamples / rate));
                        buffer[offset + 2 * i] = (byte) s;
                        buffer[offset + 2 * i + 1] = (byte) (s >> 8);
                    }
                    return samples * 2;
                }
            };
        });
    }
}
