/*
 * Builds a chooser Intent that offers a share only to activities whose package name matches the
 * packageAllowed regex. setPM must supply the PackageManager first, because sharing queries every
 * ACTION_SEND text/plain handler, stores the result in resInfo, and builds one explicit intent per
 * matching activity. Text beginning with "{" can be a JSON object whose type, uris and msg fields
 * turn the share into ACTION_SEND_MULTIPLE with stream URIs.
 */
package com.meltemex.shortcut;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Share {
    static final String TAG="Share";
    List<ResolveInfo> resInfo;
    PackageManager pm;
    String packageAllowed="^com.tencent.mm.*$";

    public void setPM(PackageManager pm) {
        this.pm= pm;
    }

    public Intent sharing(String subject, String text){
        // A null or empty pattern would make no target eligible, so no chooser is built.
        if (this.packageAllowed== null||this.packageAllowed.isEmpty()) return null;
        String action = Intent.ACTION_SEND;
        String type = "text/plain";
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.setType(type);
        // This suffixed text only goes on the query intent; the per-target intents carry text
        // without it.
        sendIntent.putExtra(Intent.EXTRA_TEXT, text+ " #testApp");
        // This throws a NullPointerException if setPM was never called.
        this.resInfo = this.pm.queryIntentActivities(sendIntent, 0);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        JSONObject json = new JSONObject();
        if (!resInfo.isEmpty()) {
            // If parsing fails, json stays empty, so every target gets a plain text share.
            if (text.startsWith("{")) {
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            List intentList = new ArrayList();
            for (ResolveInfo ri : resInfo) {
                String pkg= ri.activityInfo.packageName;
                if (!pkg.matches(this.packageAllowed))
                  continue;
                Intent intent = new Intent();
                ArrayList al = new ArrayList();
                // The JSON is read again for each target, but after the first target text already
                // holds msg.
                if (json.has("type")) {
                    try {
                        type = json.getString("type");
                        // any JSON input carrying a type is shared as multiple, even if later fields fail
                        action = Intent.ACTION_SEND_MULTIPLE;
                        if (json.has("uris")) {
                            JSONArray ja = json.getJSONArray("uris");
                            for (int o = 0, count = ja.length(); o < count; o++) {
                                String uriString= ja.getString(o);
                                if (TextUtils.isEmpty(uriString)) continue;
                                Uri stream = null;
                                try {
                                    // Text starting with "/" is an absolute path and becomes a
                                    // file URI. Anything else is parsed as a URI string.
                                    stream = uriString.startsWith("/") ?
                                            Uri.fromFile(new File(uriString)) : Uri.parse(uriString);
                                } catch (Exception e) {
                                    Log.d(TAG, "Sharing error", e);
                                }
                                if (stream != null) al.add(stream);
                            }
                        }
                        // If msg is missing, this throws after the uris were collected, and text
                        // keeps the raw JSON.
                        text = json.getString("msg");
                    } catch (JSONException e) {
                        Log.d(TAG, "Json input error:", e);
                    }
                }
                intent.setAction(action);
                if (!TextUtils.isEmpty(text)) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.setComponent(new ComponentName(pkg, ri.activityInfo.name));
                intent.setPackage(pkg);
                intent.setType(type);
                if (al.size() > 0) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, al);
                }
                // setFlags replaces any earlier flags. The read grant lets the target open the
                // stream URIs.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                intentList.add(intent);
                // Resetting these values means a target whose type lookup fails still starts from
                // single text/plain.
                action = Intent.ACTION_SEND;
                type = "text/plain";
            }
            if (intentList.isEmpty()) {
                return null;
            }
            // With three matching targets, the third becomes the chooser's main intent and the
            // first two become initial intents.
            Intent openInChooser = Intent.createChooser((Intent)intentList.remove(intentList.size() - 1), subject);
            Parcelable[] extraIntents = (Parcelable[])intentList.toArray(new Parcelable[0]);
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

            return openInChooser;
        } //if
        return null;
    }
}
