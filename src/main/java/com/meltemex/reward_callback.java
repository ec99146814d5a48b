package com.meltemex;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a GET to a reward URL on a background thread and passes the result to the handler on the
 * main thread.
 */
public class reward_callback {

    postbackHandler _callback = null;

    public reward_callback(postbackHandler callback){
        _callback = callback;
    }


    /**
     * Each call builds a new task, because an AsyncTask instance runs only once.
     */
    public void Postback(String url, String query, String title){
        postResult callback = new postResult(_callback);
        callback.execute( new String[]{ url, query, title });
    }

    public interface postbackHandler{
        void onResult(Boolean flag);
    }

    private static class postResult extends AsyncTask< String ,  Void, Boolean > {

        postbackHandler _callback = null;

        postResult( postbackHandler callback) { _callback = callback; }

        private  boolean _postBack(String baseUrl, String query, String shortcut) {

            // An empty base URL or query returns false without opening a connection.
            if(TextUtils.isEmpty(baseUrl)) return false;
            if(TextUtils.isEmpty(query)) return false;

            HttpURLConnection connection = null;
            boolean success = false;
            try {

                String postUrlString = String.format("%s?%s&%s" , baseUrl, query,  shortcut);

                URL postUrl = new URL(postUrlString);
                connection = (HttpURLConnection) postUrl.openConnection();

                Map< String,String > headers = new HashMap<String,String>();
                // The value is the query's hash, a colon, then the current epoch milliseconds
                // doubled.
                headers.put("user-agent", String.format("%s:%s", query.hashCode(), new Date().getTime() *2) );

                for (String item : headers.keySet()) {
                    connection.setRequestProperty(item, headers.get(item));
                }


                // Sends the request. Only an exact 200 counts as success, so other 2xx codes give
                // false.
                int response = connection.getResponseCode();

                if( response == 200)
                    success = true;


            }catch (MalformedURLException e1){
                e1.printStackTrace();
            }catch (IOException e2){
                e2.printStackTrace();
            }finally {
                if ( connection != null)
                    connection.disconnect();
            }

            return success ;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // With fewer than three parameters the handler receives null rather than false.
            if( params.length > 2)
                return  _postBack( params[0], params[1], params[2] );
            else
                return null;

        }

        @Override
        protected void onPostExecute( Boolean flags) {
            if(_callback !=null)
                _callback.onResult(flags);
        }
    }

}
