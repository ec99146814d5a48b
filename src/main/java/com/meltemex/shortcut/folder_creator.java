/*
 * Creates a folder on external storage for a caller and reports the outcome as a creator_callback
 * result code. mkFolder stores the callback in global_callback and stops with READONLY or UNAVAIL
 * when the media is not writable. It creates the folder at once when write permission is already
 * held. Otherwise it asks for permission, and onRequestPermissionsResult finishes the job later
 * with the same stored callback, so a newer mkFolder call before the answer arrives changes who is
 * notified. In the rationale branch the callback first receives UNGRANTED and may then receive a
 * second result once the user answers.
 */
package com.meltemex.shortcut;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meltemex.activityPlugins;
import com.meltemex.baseActivity;

import java.io.File;

public class folder_creator extends activityPlugins {
    public boolean permissionGranted = false;
    static final String TAG  = "FolderCreater";
    /**
     * Codes of 0 or above mean the folder is there, newly made or already present; negative codes
     * are failures.
     */
    public interface creator_callback{
        int SUCCESS = 0;
        int EXISTS = 1;
        int UNAVAIL = -1;
        int READONLY = -2;
        int FAIL = -3;
        int UNKNOWN = -4;
        int UNGRANTED = -5;
        int EMPTYFOLDER = -6;
        void onCreation(int result);
        String getFoldername();
    }
    creator_callback global_callback;
    public folder_creator(baseActivity _ctx, Bundle savedInstanceState) {
        super(_ctx, savedInstanceState);
    }

    public void mkFolder(creator_callback callback){
        global_callback = callback;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            Log.d(TAG, "External storage is not read only or unavailable");
        } else {
            if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                Log.d(TAG, "Error: external storage is read only.");
                callback.onCreation(creator_callback.READONLY);
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                Log.d(TAG, "Error: external storage is unavailable");
                callback.onCreation(creator_callback.UNAVAIL);
            }
            return;
        }
        // Set to 1 only when permission is already granted; otherwise the result comes later
        // through onRequestPermissionsResult.
        int success = 0;
        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "permission:" + Manifest.permission.WRITE_EXTERNAL_STORAGE + ": NOT granted!");
            if (ActivityCompat.shouldShowRequestPermissionRationale(ctx,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (global_callback != null)
                    global_callback.onCreation(creator_callback.UNGRANTED);
                // This branch asks for read and write together, the other for write only; both use
                // request code 13 so the answer is routed back to this plugin.
                ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            success = 1;
        }

        if (success != 0)
            global_callback.onCreation(mkdirs(global_callback.getFoldername()));
    }

    /**
     * Returns EMPTYFOLDER for a null or empty path and EXISTS for anything already at the path,
     * including a file. It returns SUCCESS or FAIL from File.mkdirs, and UNKNOWN if mkdirs throws.
     */
    private int mkdirs(String path){
        int success = creator_callback.UNKNOWN;
        if(TextUtils.isEmpty(path)) success = creator_callback.EMPTYFOLDER;
        else {
            File f = new File(path);
            if (f.exists()){
                Log.d(TAG, "folder exist:" + f.toString());
                success = creator_callback.EXISTS;
            }
            else {
                try {
                    success = f.mkdirs() ? creator_callback.SUCCESS : creator_callback.FAIL;
                    if (success == creator_callback.SUCCESS)
                        Log.d(TAG, "folder created:" + f.toString());
                    else
                        Log.d(TAG, "creat folder fails:" + f.toString());
                } catch (Exception e){
                    Log.d(TAG,"Creation failure", e);
                }
            }
        }
        return success;
    }

    public final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 13;

    @Override
    public void onRequestPermissionsResult(Bundle data){
        int requestCode, result;
        if(data==null) return;
        data.getString("permission", "");
        requestCode = data.getInt("code", 0);
        result = data.getInt("result", 0);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (result == PackageManager.PERMISSION_GRANTED ) {
                    int success = mkdirs(global_callback.getFoldername());
                    global_callback.onCreation(success);
                } else {
                    global_callback.onCreation(creator_callback.UNGRANTED);
                    // permission denied, boo! Disable the functionality that depends on this permission.
                    permissionGranted = false;
                }
                break;
            }
        }
    }
}
