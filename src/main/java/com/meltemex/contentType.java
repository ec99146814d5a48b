package com.meltemex;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to discover content type from file extension.
 */
public class contentType
{

    private contentType() {}

    /**
     * Get MIME type base on file extension.
     */
    public static String getType(Uri path)
    {
        return getType(path.getPath());
    }

    /**
     * Maps each extension to its MIME type; keyz and typez must keep the same length and order.
     */
    public static Map<String,String> typemap = new HashMap<String,String>(){
        {
            String[] keyz = {"ts","js","css","mp4","jpg","lrc","mp3","m4a","png","m3u8",};
            String[] typez = {"video/MP2T","text/javascript","text/css", "video/mp4", "image/jpeg","text/plain","audio/mpeg3","audio/mp4","image/png","application/x-mpegURL",};
            for(int i=0;i<keyz.length;i++){
                put(keyz[i],typez[i]);
            }
        }
    };
    private static String[] getKeys(){
        String[] keyz = new String[typemap.size()];
        typemap.keySet().toArray(keyz);
    return keyz;
    }
    private static String getKeyRegex(){
        StringBuilder keyz= new StringBuilder();
        for(int i=0;i<keys.length;i++){
            keyz.append(keys[i]);
            if(i!=keys.length-1) keyz.append("|");
        }
        return keyz.toString();
    }
    /**
     * Computed once from typemap when the class loads; typemap must be declared before these
     * fields, and entries added later never join the regex.
     */
    private static String [] keys = getKeys();
    public static String typekeys = getKeyRegex();

    
    public static String getType(String path)
    {
        String ifType="";
        // Matches a dot and a key followed by the end or a query string, so "/v/a.mp4?x=1" gives
        // mp4 and "/v/parts" gives nothing.
        Matcher matcher = Pattern.compile("^.*?\\.("+typekeys+")($|\\?.*$)").matcher(path);
        if(matcher.find()){
            ifType = matcher.group(1);
        }
        // Unknown or unmatched paths fall back to text/html.
        if(typemap.containsKey(ifType)){
            return typemap.get(ifType);
        }else{
            Log.d("UnknownTYPE",path);
            return "text/html";
        }
    }
}
