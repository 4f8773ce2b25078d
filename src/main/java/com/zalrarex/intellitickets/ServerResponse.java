/*
 * Holds the outcome of one HTTP call, filled in field by field by the caller. The fields are the
 * status code, raw body text, parsed JSON object or array, an error JSON, and a downloaded bitmap,
 * file or image path. ok starts false, and checkStatus sets it once status is known. getError
 * turns the error JSON, or the raw body, into one readable message.
 */
package com.zalrarex.intellitickets;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerResponse {
    public boolean ok;
    public int status;
    public String result;
    public JSONObject errorJSON;
    public JSONObject innerJSON;
    public JSONArray innerJSONArray;
    public Bitmap bitmap;
    public File file;
    public String imageDir;



    private String TAG = "Intellitickets";

    public ServerResponse(){
        ok = false;
    }

    /**
     * Must be called after status is set: only 200, 201 and 204 give ok = true. Any other code,
     * including the default 0, gives false.
     */
    public void checkStatus(){
        try {
            if (this.status == HttpURLConnection.HTTP_OK) {
                ok = true;
            } else if (this.status == HttpURLConnection.HTTP_CREATED) {
                ok = true;
            } else if (this.status == HttpURLConnection.HTTP_NO_CONTENT) {
                ok = true;
            } else {
                ok = false;
            }
        } catch (Exception e) {
            Log.d(TAG, "Error en checkStatus " + e);

        }


    }
    /**
     * Joins every string value and every element of every array value in errorJSON, separated by
     * ", ". Values of other types are skipped, and so is a key whose read throws. For example
     * {"code":["Invalid","Used"],"detail":"Expired"} gives "Invalid, Used, Expired", in the order
     * the keys iterate. Without errorJSON, it returns the raw body text.
     */
    public String getError() {
        String error="";
        if(errorJSON!=null){
            Iterator<String> keys = this.errorJSON.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    if (this.errorJSON.get(key) instanceof JSONArray) {
                        JSONArray arr = this.errorJSON.getJSONArray(key);
                        for(int i = 0; i < arr.length(); i++){
                            error += arr.getString(i) + ", ";
                        }
                    }
                    else if (this.errorJSON.get(key) instanceof String) {
                        error += this.errorJSON.getString(key) + ", ";
                    }
                }catch (Exception e){}

            }
            // Removes the trailing ", " left after the last item; an empty result stays empty.
            if(error.length()>=2){
                error = error.substring(0, error.length()-2);
            }
        }
        else
            error = this.result.toString();
        return error;
    }
}
