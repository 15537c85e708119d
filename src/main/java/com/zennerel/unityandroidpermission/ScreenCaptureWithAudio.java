/*
 * Records the screen and microphone to an MP4 file for Unity, keeping all of its state in static
 * fields shared by every method. The constructor stores the activity and creates the recorder;
 * StartRecordingFromUnity saves the settings and asks for screen-capture consent;
 * OverrideUnityActivity.onActivityResult passes the granted MediaProjection in and calls startR.
 * One second later initRecorder configures and prepares the MediaRecorder, and shareScreen mirrors
 * the display into the recorder's surface and starts it. StopRecordingFromUnity stops and resets
 * the recorder, releases the display and projection, and asks the media scanner to index the file.
 */
package com.zennerel.unityandroidpermission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ScreenCaptureWithAudio {
    private static final String TAG = "MergeAndroidNative";
    /**
     * onActivityResult compares against this value to recognise the consent result.
     */
    public static final int REQUEST_CODE = 1234;
    /**
     * Evaluated once when the class loads; every recording is written directly in this folder.
     */
    private static final String DIRECTORY_PATH = Environment.getExternalStorageDirectory() + "/DCIM/";
    /**
     * Set by StartRecordingFromUnity and read when the consent result or a prepare failure is
     * reported to Unity.
     */
    public static String GAME_OBJECT_NAME;
    public static String CALLBACK_FUNCTION_NAME;

    // Video Details
    private static String mFullFilePath, mVideoFileName;
    /**
     * mScreenDensity is filled in by the constructor and passed to the virtual display.
     */
    private static int mScreenDensity, mRotationAngle;
    private static int FRAME_RATE = 30;
    /**
     * 720 and 1280 are starting values; StartRecordingFromUnity overwrites the width with the
     * requested resolution and setVideoSize recomputes both before each recording.
     */
    private static int DISPLAY_WIDTH = 720;
    private static int DISPLAY_HEIGHT = 1280;
    /**
     * Supported sizes for the short side of the video, filled by the static block in ascending
     * order, which checkAndValidateResolution relies on.
     */
    private final static ArrayList<Integer> RESOLUTIONS = new ArrayList<>();
    /**
     * When true the video takes the display's own pixel size and the requested resolution does not
     * affect it.
     */
    private static boolean mIsSameResolutionAsDevice = true;
    // Recording
    private static MediaProjectionManager mProjectionManager;
    private static MediaProjection mMediaProjection;
    private static VirtualDisplay mVirtualDisplay;
    private static MediaRecorder mMediaRecorder;

    // Activity
    private static Activity activity;


    /**
     * Created when the object is built in onCreate, so it posts to the main thread and the delayed
     * start runs there.
     */
    Handler h = new Handler();
    Runnable startRecordingRunnable = new Runnable() {
        public void run(){
            Log.d(TAG, "startRecordingRunnable: Starting actual recording!");
            // Drops any other pending copy of this runnable, so several startR calls before it
            // fires still start recording once.
            h.removeCallbacks(startRecordingRunnable);
            // shareScreen runs only if prepare succeeded; on failure initRecorder has already
            // cleaned up and told Unity.
            if (initRecorder())
                shareScreen();
        }
    };


    /**
     * Caches the activity, screen density, projection service and a single MediaRecorder in static
     * fields, so building another instance replaces what an earlier one set.
     */
    ScreenCaptureWithAudio(Activity activity){
        ScreenCaptureWithAudio.activity = activity;
        DisplayMetrics metrics = new DisplayMetrics();
        ScreenCaptureWithAudio.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;
        mMediaRecorder = new MediaRecorder();
        mProjectionManager = (MediaProjectionManager) ScreenCaptureWithAudio.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public void setmMediaProjection(MediaProjection mMediaProjection){
        ScreenCaptureWithAudio.mMediaProjection = mMediaProjection;
    }

    public MediaProjectionManager getmProjectionManager(){
        return mProjectionManager;
    }

    public void startR(){
        Log.d(TAG, "startR: Handler!");
        // Recording begins 1000 ms after this call, not at once.
        h.postDelayed(startRecordingRunnable, 1000);
    }

    /**
     * Expects a recording in progress, since MediaRecorder.stop throws IllegalStateException when
     * start was never reached. reset returns the recorder to its idle state so initRecorder can
     * configure it again for the next recording.
     */
    public static void stopR(){
        Log.d(TAG, "stopR : mMediaRecorder = " + mMediaRecorder);
        mMediaRecorder.stop();
        mMediaRecorder.reset();
        Log.d(TAG, "Stopping Recording");
        stopScreenSharing();
        // Giving details to this MediaScanner tell it about file so that user can find it on gallery.
        broadCastToMediaScanner(activity.getApplicationContext(), new File(mFullFilePath));
    }

    private static void shareScreen() {
        // The display has to be rendering into the recorder's surface before start; that surface
        // only exists after prepare.
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
    }

    private static VirtualDisplay createVirtualDisplay() {
        // API 34+ refuses a virtual display until a callback is registered; stopR releases it all.
        mMediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        // AUTO_MIRROR copies the default display's content; the size comes from setVideoSize,
        // which ran inside initRecorder just before.
        return mMediaProjection.createVirtualDisplay("ScreenCaptureWithAudio",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null /*Callbacks*/, null
                /*Handler*/);
    }
    // For Screen Resolution
    private static boolean initRecorder() {
        try {
            int rotationAngle = GetRotationAngle();
            // MediaRecorder requires sources, then output format, then file, size and encoders,
            // then prepare; a setter called out of this order throws IllegalStateException.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            setOutputFilePath();
            mMediaRecorder.setOutputFile(mFullFilePath);
            float mAspectRatio = getDeviceAspectRatio();
            // Writes DISPLAY_WIDTH and DISPLAY_HEIGHT, which the next line and
            // createVirtualDisplay both read.
            setVideoSize(DISPLAY_WIDTH, mAspectRatio);
            mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setVideoEncodingBitRate(6000000); //after setVideoSource(), setOutFormat()
            mMediaRecorder.setAudioEncodingBitRate(8000);
            mMediaRecorder.setVideoFrameRate(FRAME_RATE); //after setOutputFormat()
            // Stores the rotation in the file so players can show it upright.
            mMediaRecorder.setOrientationHint(rotationAngle);
            Log.d(TAG, "initRecorder: RotationAngle = " + rotationAngle + " aspectRatio = " + mAspectRatio + " Width = " + DISPLAY_WIDTH + " height = " + DISPLAY_HEIGHT);
            mMediaRecorder.prepare();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing records: the recorder is made ready for the next start, the projection is
            // released and Unity, already sent "1", gets "0".
            mMediaRecorder.reset();
            destroyMediaProjection();
            PermissionManager.sendMessageToUnity(GAME_OBJECT_NAME, CALLBACK_FUNCTION_NAME, "0");
            return false;
        }
    }
    /**
     * Example: a file name "clip" gives the external storage root followed by /DCIM/clip.mp4; the
     * folder is created first when it is missing.
     */
    private static void setOutputFilePath(){
        // Set the output path for media file.
        mFullFilePath = DIRECTORY_PATH;
        if(!dirExists(mFullFilePath)){
            File dir = new File(mFullFilePath);
            dir.mkdirs();
        }
        mFullFilePath += (mVideoFileName + ".mp4");
    }
    /**
     * Example with device mode off, resolution 1000 and aspect 2.0: checkAndValidateResolution
     * gives 960, so rotation 0 or 180 yields 960 x 1920 and rotation 90 or 270 yields 1920 x 960.
     * The float product is truncated by the int cast. Device mode skips this and copies the
     * display's current widthPixels and heightPixels.
     */
    private static void setVideoSize(int resolution, float aspectRatio){
        // Making aspectRatio equal to device aspect ratio.
        resolution = checkAndValidateResolution(resolution);
        int rotationAngle = GetRotationAngle();
        Log.d(TAG, "setVideoSize: RotationAngle = " + rotationAngle);
        if(mIsSameResolutionAsDevice){
            DisplayMetrics mDisplayMetrics = activity.getApplicationContext().getResources().getDisplayMetrics();

            DISPLAY_WIDTH = mDisplayMetrics.widthPixels;
            DISPLAY_HEIGHT = mDisplayMetrics.heightPixels;
        }
        else{
            if(rotationAngle == 0){// portrait
                DISPLAY_WIDTH = resolution;
                DISPLAY_HEIGHT = (int)(resolution * aspectRatio);
            }else if(rotationAngle == 90){//landscape
                DISPLAY_WIDTH = (int)(resolution * aspectRatio);
                DISPLAY_HEIGHT = resolution;
            }
            else if(rotationAngle == 180){ // portrait
                DISPLAY_WIDTH = resolution;
                DISPLAY_HEIGHT = (int)(resolution * aspectRatio);
            }
            else if(rotationAngle == 270){//landscape
                DISPLAY_WIDTH = (int)(resolution * aspectRatio);
                DISPLAY_HEIGHT = resolution;
            }
        }
        Log.d(TAG, "setVideoSize: RotationAngle = " + rotationAngle + " Width = " + DISPLAY_WIDTH + " height = " + DISPLAY_HEIGHT);
    }
    /**
     * Rounds down to the nearest listed size, or up to the smallest one. Examples: 100 returns
     * 144; 1000 walks 1440, 1080, 960 and returns 960; 2000 returns 1440.
     */
    private static int checkAndValidateResolution(int resolution){
        int length = RESOLUTIONS.size() - 1;
        if(resolution <= RESOLUTIONS.get(0)){ // checking with min supported Resolution
            return RESOLUTIONS.get(0);
        }

        int maxSupportedResolution = RESOLUTIONS.get(length);
        // Values at or below the first entry returned above, so the walk always ends on an entry
        // no larger than resolution, at index 0 at the latest.
        while(maxSupportedResolution > resolution && length > 0){
            maxSupportedResolution = RESOLUTIONS.get(--length);
        }
        return maxSupportedResolution;
    }
    // Utility Function
    public static boolean dirExists(String dirPath) {
        File file = new File(dirPath);
        return file.exists() && file.isDirectory();
    }
    private static void stopScreenSharing() {
        Log.d(TAG, "stopScreenSharing : mVirtualDisplay = " + mVirtualDisplay);
        if (mVirtualDisplay == null) {
            return;
        }
        // The virtual display is released before the projection that created it is stopped.
        mVirtualDisplay.release();
        destroyMediaProjection();
    }

    static void destroyMediaProjection() {
        Log.d(TAG, "destroyMediaProjection : mMediaProjection = " + mMediaProjection);
        // The field is nulled after stop, so a repeated call only logs.
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        Log.d(TAG, "MediaProjection Stopped");
    }

    public static void broadCastToMediaScanner(Context context, File f){
        // ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI asks the scanner to index this one file.
        Uri contentUri = Uri.fromFile(f);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Needs the constructor to have run, because activity is read from a static field. An empty
     * name falls back to the current epoch milliseconds written as digits. Storage and microphone
     * permission must both be held; otherwise no consent screen appears, no callback is sent to
     * Unity and the app settings page opens after 2000 ms.
     */
    public static void StartRecordingFromUnity(boolean isSameResolutionAsDevice,int resolution, int framerate, String videoFileName, String gameobjectName, String callbackFunctionName){
        GAME_OBJECT_NAME = gameobjectName;
        CALLBACK_FUNCTION_NAME = callbackFunctionName;
        ScreenCaptureWithAudio.FRAME_RATE = framerate;
        ScreenCaptureWithAudio.mIsSameResolutionAsDevice = isSameResolutionAsDevice;
        mVideoFileName = videoFileName.isEmpty() ? "" + System.currentTimeMillis() : videoFileName;
        DISPLAY_WIDTH = resolution;
        Log.d(TAG, "StartRecordingFromUnity: fileName = " + videoFileName + " resolution = " + DISPLAY_WIDTH);
        if(PermissionManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionManager.hasPermission(Manifest.permission.RECORD_AUDIO)){
            Log.d(TAG, "StartRecordingFromUnity: Start Recording Permission Intent!");
            mProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent permissionIntent = mProjectionManager.createScreenCaptureIntent();
            activity.startActivityForResult(permissionIntent, REQUEST_CODE);
        }
        else{
            Log.d(TAG, "We need you to give us all the permission! Going to Settings...");
            Handler h = new Handler();
            h.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    PermissionManager.goToSettings();
                }
            }, 2000);
        }
    }
    /**
     * Builds the time-based name itself; the six-argument version keeps it because it is
     * non-empty.
     */
    public static void StartRecordingFromUnity(boolean isSameResolutionAsDevice,int resolution, int framerate,  String gameobjectName, String callbackFunctionName){
        mVideoFileName = "" + System.currentTimeMillis();
        StartRecordingFromUnity(isSameResolutionAsDevice,resolution, framerate, mVideoFileName, gameobjectName, callbackFunctionName);
    }
    public static void StopRecordingFromUnity(){
        // The toast appears before stopping, whatever stopR then does.
        Toast.makeText(activity, "Recording done, please check your video in Gallery!", Toast.LENGTH_LONG).show();
        Log.d(TAG, "StopRecordingFromUnity");
        stopR();
    }
    /**
     * Reads the activity stored by OverrideUnityActivity, not this class's own field, and returns
     * 0 for a rotation outside the four constants.
     */
    public static int GetRotationAngle(){
        WindowManager windowManager = (WindowManager) OverrideUnityActivity.getActivity().getSystemService(Context.WINDOW_SERVICE);
        int rotationAngle = 0;
        switch (windowManager.getDefaultDisplay().getRotation()){
            case Surface.ROTATION_0: rotationAngle = 0;   break;
            case Surface.ROTATION_90: rotationAngle = 90;  break;
            case Surface.ROTATION_180: rotationAngle = 180; break;
            case Surface.ROTATION_270: rotationAngle = 270;  break;
        }
        return rotationAngle;
    }

    /**
     * Divides the long side by the short side, so the result is at least 1 in either orientation;
     * for example 1080 x 2400 gives 2400 / 1080, about 2.22.
     */
    private static float getDeviceAspectRatio(){
        float aspectRatio = 1f;
        DisplayMetrics mDisplayMetrics = activity.getApplicationContext().getResources().getDisplayMetrics();
        float height = mDisplayMetrics.heightPixels;
        float width = mDisplayMetrics.widthPixels;
        if(width > height){
            aspectRatio = width / height;
        }else{
            aspectRatio = height / width;
        }
        return aspectRatio;
    }


    public static void ShowSupportedVideoSizes(){
        ArrayList<Point> listOfSizes = getSupportedVideoSizes();
        Log.d(TAG, "Inside of ShowSupportedVideoSizes : listOfSizes.size = " + listOfSizes.size());
        for (Point p:listOfSizes) {
            Log.d(TAG, p.toString());
        }
    }

    /**
     * QUALITY_LOW is always added; 480p, 720p, 1080p and 2160p follow in that order, each only
     * when the device reports that camcorder profile.
     */
    public static ArrayList<Point> getSupportedVideoSizes(){
        ArrayList<Point> sizes = new ArrayList<Point>();
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        sizes.add(new Point(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight));
        if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)){
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            sizes.add(new Point(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight));
        }
        if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)){
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            sizes.add(new Point(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight));
        }
        if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)){
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            sizes.add(new Point(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight));
        }
        if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P)){
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
            sizes.add(new Point(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight));
        }
        return sizes;
    }
    /**
     * Width and height pair used for logging; toString gives, for example, [w , h] = [1280 , 720].
     */
    private static class Point{
        public int width;
        public int height;
        Point(int w, int h){
            width = w;
            height = h;
        }

        @Override
        public String toString() {
            return "[w , h] = [" + width + " , " + height + "]";
        }
    }

    public static void test_o(Object[] list){
        for(Object o : list){
            // Logs each element's toString, so a null element throws NullPointerException.
            Log.d(TAG, o.toString());
        }
    }

    static {
        // Must stay ascending: checkAndValidateResolution treats index 0 as the minimum and walks
        // down from the last entry.
        RESOLUTIONS.add(144);
        RESOLUTIONS.add(480);
        RESOLUTIONS.add(720);
        RESOLUTIONS.add(960);
        RESOLUTIONS.add(1080);
        RESOLUTIONS.add(1440);
    }
}
