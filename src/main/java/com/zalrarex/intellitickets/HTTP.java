/*
 * Sends HTTP and HTTPS requests and returns each outcome as a ServerResponse. One shared instance
 * holds the cookie state: refreshToken and refreshTokenHttps copy csrftoken and session values
 * from Set-Cookie headers after each form or JSON call, and setCookies and setCookiesHttps add
 * them to the next request, so session-bound calls rely on an earlier reply having set them.
 * generallCall and generallJSONCall pick the HTTPS or HTTP variant from baseurl; each variant
 * sends a multipart form or a raw JSON body, sorts the reply by status into the wrapper and calls
 * checkStatus. Every request runs on a new thread that the caller waits for with join.
 */
package com.zalrarex.intellitickets;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** This class list the basic HTTP requests, that will be used for communicate with the server. */
public class HTTP {

    /**
     * Reported as AppVersion in getUserAgent; nothing else in this class reads it.
     */
    private String version = "1.4";
    /**
     * Log tag for every Log.d call in this class.
     */
    private String TAG = "Intellitickets";
    /**
     * Created eagerly when the class loads; with the constructor private, getInstance returns this
     * one object, so token, session and sessionCookie are shared by every caller.
     */
    private static HTTP ourInstance = new HTTP();
    /**
     * Null until a csrftoken cookie is parsed. While null, setCookies, setCookiesHttps, getHTTPS
     * and downloadImage add no cookie or token headers; once set, getHTTPS and downloadImage also
     * send it as "Token <value>" in Authorization and as X-CSRFToken.
     */
    public String token = null;
    /**
     * Empty until a cdrsessionid or PHPSESSID cookie is parsed; setCookies and setCookiesHttps
     * send it only when it is not empty, while getHTTPS sends it whenever token is set.
     */
    public String session = "";
    /**
     * The name of the cookie that session was read from, under which it is sent back.
     */
    public String sessionCookie = "cdrsessionid";
    /**
     * CRLF, the line ending the multipart bodies use between header lines, blank lines and
     * boundary delimiters.
     */
    private  static final String LINE_FEED = "\r\n";

    /**
     * Selects the request method in the four request variants: GET sends no body, POST writes json
     * when it is not null.
     */
    public enum CallType {
        GET, POST
    }

    /**
     * Constructor with no params
     */
    private HTTP() {

    }

    /**
     * Makes an singleton
     * @return HTTP Object
     */
    public static HTTP getInstance() {
        return ourInstance;
    }

    /**
     * The body of a response: below 400 on the input stream, from 400 on the error stream, since
     * getInputStream throws for those statuses.
     */
    private static InputStream responseStream(HttpURLConnection connection) throws IOException {
        // Example: a 404 reply is read from getErrorStream, while a 201 or 302 reply is read from
        // getInputStream.
        return connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
    }

    /**
     * Builds the user agent
     */
    public String getUserAgent(){
        // Example: SDK_INT 29 and MODEL "X1" give "Android; Sdk:29; Model: X1; AppVersion:1.4".
        // getHTTPS and downloadImage send it as User-Agent; the four request variants do not.
        return "Android; Sdk:" + Build.VERSION.SDK_INT + "; Model: "+ Build.MODEL+"; AppVersion:"+version;
    }

    /**
     * Get a token and session cookies of an HttpURLConnection
     */
    public void refreshToken(HttpURLConnection urlConnection) {

        // The whole parse sits in one try: any exception is logged by the catch, and token,
        // session and sessionCookie keep whatever they held, including values already taken from
        // earlier headers of this same response.
        try {
            List<String> headers = new ArrayList<>();

            // get returns null when the response carries no Set-Cookie header, and addAll then
            // throws NullPointerException, so a reply without cookies leaves the stored values
            // untouched.
            headers.addAll(urlConnection.getHeaderFields().get("Set-Cookie"));

            if(headers.size()>0) {
                for (int h = 0; h < headers.size(); h++) {
                    String header = headers.get(h);

                    if (header != null) {
                        // Each header feeds at most one branch, tested in the order csrftoken,
                        // cdrsessionid, PHPSESSID; a header containing both csrftoken= and a
                        // session name only updates token.
                        if (header.contains("csrftoken=")) {
                            // Splitting on spaces isolates the name=value piece. For
                            // "csrftoken=abc; Max-Age=60; Path=/" the piece "csrftoken=abc;" loses
                            // its semicolon and its name, leaving token "abc".
                            String[] sub = header.split(" ");
                            for (int i = 0; i < sub.length; i++) {
                                if (sub[i].contains("csrftoken=")) {
                                    // When several pieces or several headers match, the last one
                                    // processed wins.
                                    token = sub[i];
                                    token = token.replace(";", "");
                                    token = token.replace("csrftoken=", "");
                                    Log.d(TAG, "< LA csrftoken recibido");
                                }
                            }
                        } else if (header.contains("cdrsessionid=")) {
                            String[] sub = header.split(" ");
                            for (int i = 0; i < sub.length; i++) {
                                if (sub[i].contains("cdrsessionid=")) {
                                    // Parsed the same way as the token: "cdrsessionid=s1; Path=/"
                                    // sets session to "s1".
                                    session = sub[i];
                                    session = session.replace(";", "");
                                    session = session.replace("cdrsessionid=", "");
                                    // Reset here because an earlier PHPSESSID reply may have
                                    // switched the name; setCookies sends session under whichever
                                    // name was read last.
                                    sessionCookie = "cdrsessionid";
                                    Log.d(TAG, "< LA cdrsessionid recibido");
                                }
                            }
                        } else if (header.contains("PHPSESSID=")) {
                            String[] sub = header.split(" ");
                            for (int i = 0; i < sub.length; i++) {
                                if (sub[i].contains("PHPSESSID=")) {
                                    // Example: "PHPSESSID=p9; path=/" sets session to "p9" and
                                    // sessionCookie to "PHPSESSID", so the next Cookie header
                                    // reads "PHPSESSID=p9; csrftoken=<token>".
                                    session = sub[i];
                                    session = session.replace(";", "");
                                    session = session.replace("PHPSESSID=", "");
                                    sessionCookie = "PHPSESSID";
                                    Log.d(TAG, "< LA PHPSESSID recibido");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            Log.d(TAG, "Error "+ e);
        }
    }
    /**
     * Set the HttpURLConnection with the current cookies
     */
    public void setCookies(HttpURLConnection urlConnection) {

        // Nothing is sent while token is null or empty, even when a session exists. With both set
        // the header is "cdrsessionid=S; csrftoken=T". The session value goes out under the name
        // of the cookie it was read from, cdrsessionid or PHPSESSID.
        if(token != null)
            if (!"".equals(session) && !"".equals(token))
                urlConnection.addRequestProperty("Cookie", sessionCookie + "=" + session +"; csrftoken=" + token);
            else if (!"".equals(token))
                urlConnection.addRequestProperty("Cookie", "csrftoken=" + token);

    }

    /**
     * Get a token and session cookies of an HttpsURLConnection
     */
    public void refreshTokenHttps(HttpsURLConnection urlsConnection) {

        // Applies the same parsing as refreshToken to an HTTPS connection and writes the same
        // shared fields, so a reply read by either method replaces what the other stored. Errors,
        // including a reply without Set-Cookie, are logged and leave the earlier values.
        try {
            List<String> headers = new ArrayList<>();

            headers.addAll(urlsConnection.getHeaderFields().get("Set-Cookie"));

            if(headers.size()>0) {
                for (int h = 0; h < headers.size(); h++) {
                    String header = headers.get(h);

                    // Logged once per Set-Cookie header, before the null check, so the number of
                    // these lines equals the number of headers received.
                    Log.d(TAG, "HEADS Set-Cookie");

                    if (header != null) {
                        // Same precedence as refreshToken: csrftoken first, then cdrsessionid,
                        // then PHPSESSID, one branch per header.
                        if (header.contains("csrftoken=")) {
                            String[] sub = header.split(" ");
                            for (int i = 0; i < sub.length; i++) {
                                if (sub[i].contains("csrftoken=")) {
                                    token = sub[i];
                                    token = token.replace(";", "");
                                    token = token.replace("csrftoken=", "");
                                    Log.d(TAG, "< LA csrftoken recibido");
                                }
                            }
                        } else if (header.contains("cdrsessionid=")) {
                            String[] sub = header.split(" ");
                            for (int i = 0; i < sub.length; i++) {
                                if (sub[i].contains("cdrsessionid=")) {
                                    session = sub[i];
                                    session = session.replace(";", "");
                                    session = session.replace("cdrsessionid=", "");
                                    // Stored so setCookiesHttps echoes the session under the
                                    // cookie name it arrived with.
                                    sessionCookie = "cdrsessionid";
                                    Log.d(TAG, "< LA cdrsessionid recibido");
                                }
                            }
                        } else if (header.contains("PHPSESSID=")) {
                            String[] sub = header.split(" ");
                            for (int i = 0; i < sub.length; i++) {
                                if (sub[i].contains("PHPSESSID=")) {
                                    session = sub[i];
                                    session = session.replace(";", "");
                                    session = session.replace("PHPSESSID=", "");
                                    sessionCookie = "PHPSESSID";
                                    Log.d(TAG, "< LA PHPSESSID recibido");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            Log.d(TAG, "Error "+ e);
        }
    }
    /**
     * Set the HttpsURLConnection with the current cookies
     */
    public void setCookiesHttps(HttpsURLConnection urlsConnection) {

        // Same rules as setCookies, applied to an HTTPS connection. Example: token "T", session
        // "S" and sessionCookie "PHPSESSID" give "PHPSESSID=S; csrftoken=T"; token "T" with an
        // empty session gives "csrftoken=T"; an empty token sends nothing.
        if(token != null)
            if (!"".equals(session) && !"".equals(token))
                urlsConnection.addRequestProperty("Cookie", sessionCookie + "=" + session +"; csrftoken=" + token);
            else if (!"".equals(token))
                urlsConnection.addRequestProperty("Cookie", "csrftoken=" + token);

    }

    /**
     * GET request over HTTPS
     * @param baseurl the base url of the website
     * @param urlPath the path of the website
     */
    public ServerResponse getHTTPS(final String baseurl, final String urlPath) {
        // Final so the worker thread can fill it; the join before returning makes the worker's
        // writes visible to the caller.
        final ServerResponse wrapper = new ServerResponse();
        try {

            // The exchange runs on its own thread because Android rejects network I/O on the main
            // thread; joining right after start still makes this method synchronous for its
            // caller.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String newUrl = baseurl + urlPath;

                        Log.d(TAG, "URL " + newUrl);

                        URL url = new URL(newUrl);
                        // The cast requires an https URL: an http one yields a connection of
                        // another class, and the ClassCastException is logged by the catch at the
                        // end of run, so an unfilled wrapper is returned.
                        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                        urlConnection.setRequestMethod("GET");
                        urlConnection.addRequestProperty("User-Agent", getUserAgent());

                        // Unlike setCookiesHttps, this builds the Cookie header whenever token is
                        // non-null, so an empty session gives "cdrsessionid=; csrftoken=T" with
                        // the default name; the same token also goes into Authorization and
                        // X-CSRFToken.
                        if(token!=null){
                            urlConnection.addRequestProperty("Authorization", "Token " +token);
                            urlConnection.addRequestProperty("X-CSRFToken", token);
                            urlConnection.addRequestProperty("Cookie", sessionCookie + "=" + session +"; csrftoken=" + token);

                        }

                        // getResponseCode sends the request and waits for the response, so the
                        // exchange has already taken place before the body is read.
                        InputStream in = new BufferedInputStream(responseStream(urlConnection));

                        // readLine drops line terminators, so sb holds the body's lines joined
                        // together: the three lines "{", "\"a\":1" and "}" become {"a":1}. JSON
                        // parses the same, but a plain-text result loses its line breaks.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                        StringBuilder sb = new StringBuilder();

                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        reader.close();

                        urlConnection.connect();

                        Log.d(TAG, "STATUS CODE " + urlConnection.getResponseCode());

                        Log.d(TAG, "RECIBIDO BACKEND:" + sb.toString());

                        try {
                            wrapper.status = urlConnection.getResponseCode();

                            // Only 200 counts as success here; a 201 or 204 reply takes the else
                            // branch, and its body goes to errorJSON or result even though it came
                            // from the input stream.
                            if (HttpsURLConnection.HTTP_OK == urlConnection.getResponseCode()) {

                                try {
                                    // Tries an object, then an array, then keeps the raw text, so
                                    // exactly one of innerJSON, innerJSONArray and result is set
                                    // for a 200 reply.
                                    wrapper.innerJSON = new JSONObject(sb.toString());
                                } catch(Exception e){
                                    try{
                                        wrapper.innerJSONArray = new JSONArray(sb.toString());
                                    } catch(Exception e2){
                                        wrapper.result = sb.toString();
                                    }
                                }

                            } else {

                                try{
                                    // Bodies of other statuses are parsed only as an object; an
                                    // array or plain text lands in result and errorJSON stays
                                    // unset.
                                    wrapper.errorJSON = new JSONObject(sb.toString());
                                } catch(Exception e){
                                    //No se pudo parsear JSON, en ese caso devolvemos el texto
                                    wrapper.result = sb.toString();
                                }

                            }

                            // checkStatus runs only after the status and body fields are assigned,
                            // and is skipped when anything above it in this try throws.
                            wrapper.checkStatus();

                        } catch (Exception e_response) {

                            Log.d(TAG, "Error obteniendo la respuesta " + e_response);

                        } finally {
                            // Disconnects whether the response handling succeeded or threw.
                            urlConnection.disconnect();
                        }

                    }
                    catch(Exception e_connection){
                        // Failures before the response handling, such as a malformed URL or an I/O
                        // error while reading the body, end here and leave the wrapper as it was
                        // created.
                        Log.d(TAG, "Error estableciendo la conexión https " + e_connection);
                    }

                }
            });
            thread.start();
            // join waits for run to finish; if the waiting thread is interrupted, the catch below
            // logs it and the wrapper is returned as it stands.
            thread.join();

        }
        catch(Exception e){
            Log.d(TAG, "ERROR en el get " + e);
        }

        return wrapper;

    }

    /**
     * Get request to get an image
     * @param baseurl the base url of the website
     * @param urlPath the path of the website
     */
    public ServerResponse downloadImage(final String baseurl, final String urlPath) {
        // A null origin marks this as the first request of a possible redirect chain, so it counts
        // as its own origin for the auth headers.
        return downloadImage(baseurl, urlPath, null);
    }

    private static boolean isSameOrigin(URL a, URL b) {
        int portA = a.getPort() != -1 ? a.getPort() : a.getDefaultPort();
        int portB = b.getPort() != -1 ? b.getPort() : b.getDefaultPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && portA == portB;
    }

    /**
     * origin holds the first URL of a redirect chain and is passed unchanged through every hop, so
     * the token headers go only to URLs that share its scheme, host and port.
     */
    private ServerResponse downloadImage(final String baseurl, final String urlPath, final URL origin) {
        final ServerResponse wrapper = new ServerResponse();
        try {

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        // On a redirect the Location value arrives as urlPath with no base in
                        // front, so it must be a complete URL; a relative one makes new URL throw,
                        // and the error is logged.
                        String newUrl = baseurl + urlPath;

                        URL url = new URL(newUrl);

                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.addRequestProperty("Content-Type", "application/json");
                        urlConnection.addRequestProperty("User-Agent", getUserAgent());

                        // On a hop to another host, scheme or port the token is not attached; with
                        // no token nothing is attached at all.
                        if(token!=null && (origin == null || isSameOrigin(origin, url))) {
                            urlConnection.addRequestProperty("Authorization", "Token " + token);
                            urlConnection.addRequestProperty("X-CSRFToken", token);
                        }

                        urlConnection.connect();

                        try {

                            // Set from this hop, then overwritten by the final hop's status when a
                            // redirect is followed.
                            wrapper.status = urlConnection.getResponseCode();

                            // BitmapFactory.decodeStream returns null for data it cannot decode,
                            // so a 200 reply can come back with a null bitmap.
                            if (HttpsURLConnection.HTTP_OK == urlConnection.getResponseCode()) {

                                InputStream inputStream = urlConnection.getInputStream();

                                try {
                                    wrapper.bitmap = BitmapFactory.decodeStream(inputStream);
                                } catch(Exception e_bitmap){
                                    Log.d(TAG, "ERROR: "+e_bitmap);
                                }

                            } else if (HttpsURLConnection.HTTP_MOVED_TEMP == urlConnection.getResponseCode()) {
                                // Con HTTP_MOVED_TEMP obtenemos la nueva ubicación con getHeaderField
                                String path = urlConnection.getHeaderField("Location");
                                // Hacemos una nueva llamada pasándole la URL donde se ha redirigido
                                ServerResponse redirect = downloadImage("", path, origin != null ? origin : url);

                                // Only 302 is followed here. HttpURLConnection follows redirects
                                // by default, but the static setFollowRedirects(false) in the
                                // request variants turns that off for every later connection, so
                                // after one of them has run this branch handles the hop. Each hop
                                // starts and joins a new thread inside the current worker, and the
                                // status copied is that of the final hop.
                                wrapper.status = redirect.status;

                                try {

                                    wrapper.bitmap = redirect.bitmap;

                                } catch(Exception e_bitmap){
                                    Log.d(TAG, "ERROR: "+e_bitmap);
                                }

                            }

                            // Reached for every status, including those other than 200 and 302,
                            // for which the wrapper carries only the status.
                            wrapper.checkStatus();

                        } catch (Exception e_response) {

                            Log.d(TAG, "Error obteniendo la respuesta " + e_response);

                        } finally {
                            urlConnection.disconnect();
                        }

                    }
                    catch(Exception e_connection){
                        // A malformed URL, such as a relative Location on a redirect, ends here
                        // with no status set on the wrapper.
                        Log.d(TAG, "Error estableciendo la conexión " + e_connection);
                    }

                }
            });
            thread.start();
            // The caller waits here until the worker, and any nested redirect workers, have
            // finished.
            thread.join();

        }
        catch(Exception e){
            Log.d(TAG, "ERROR en el post" + e);
        }

        return wrapper;

    }

    /**
     * Choose between http or https if the URL need to be redirect.
     * @param baseurl the base url of the website
     * @param urlPath the path of the website
     * @param json JSON with the params of the request
     */
    public ServerResponse generallCall(CallType type, String baseurl, String urlPath, JSONObject json){
        // null comes back only when the dispatch itself throws, for example when baseurl is null;
        // the variants catch their own failures and return a wrapper even then.
        ServerResponse response = null;
        try{
            if (baseurl.contains("https://"))
                response = this.httpsRedirectionGenerallCall(type, baseurl, urlPath, json);
            else
                response = this.httpRedirectionGenerallCall(type, baseurl, urlPath, json);
        }
        catch(Exception e){
            Log.d(TAG, "ERROR en el generallCall: " + e);
        }


        return response;
    }

    /**
     * Choose between https or http if the URL need to be redirect and the params are in JSON format.
     * @param baseurl the base url of the website
     * @param urlPath the path of the website
     * @param json JSON with the params of the request
     */
    public ServerResponse generallJSONCall(CallType type, String baseurl, String urlPath, JSONObject json){
        ServerResponse response = null;
        try{
            // Same dispatch as generallCall. The 302 branches of all four variants re-enter here,
            // so a followed redirect is re-sent as a raw JSON call.
            if (baseurl.contains("https://"))
                response = this.httpsRedirectionGenerallJSONCall(type, baseurl, urlPath, json);
            else
                response = this.httpRedirectionGenerallJSONCall(type, baseurl, urlPath, json);
        }
        catch(Exception e){
            Log.d(TAG, "ERROR en el generallJSONCall: " + e);
        }


        return response;
    }

    /**
     * Call to redirect through HTTP to baseurl + urlpath. This type of call is needed when the request has params.
     * @param type Type of call
     * @param baseurl base url of the website
     * @param urlPath the path of the website
     * @param json JSON with the params of the request
     */
    public ServerResponse httpRedirectionGenerallCall(final CallType type, final String baseurl, final String urlPath, final JSONObject json) {
        // Filled by the worker thread; the join below orders those writes before the return.
        final ServerResponse wrapper = new ServerResponse();
        try {

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        String newUrl = baseurl + urlPath;

                        Log.d(TAG, "URL " + newUrl);

                        URL url = new URL(newUrl);

                        // A new boundary per request, for example "===12345===" at 12345 ms; a
                        // form value containing this text would be read as a part delimiter.
                        String boundary = "===" + System.currentTimeMillis() + "===";

                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // Redirects are left to the 302 branch below rather than the connection,
                        // so the cookies of the 302 reply are stored before the follow-up is sent.
                        urlConnection.setInstanceFollowRedirects(false);

                        // setFollowRedirects is static: it disables automatic redirects for every
                        // HttpURLConnection created afterwards in the process, including those in
                        // getHTTPS and downloadImage.
                        HttpURLConnection.setFollowRedirects(false);

                        // A null type takes neither branch, leaving the connection's default
                        // method, GET, and no body.
                        if (type == CallType.GET) {
                            urlConnection.setRequestMethod("GET");

                        } else if (type == CallType.POST) {

                            // setDoOutput(true) is required before getOutputStream can be used to
                            // write the form body.
                            urlConnection.setDoInput(true);
                            urlConnection.setDoOutput(true);

                            urlConnection.setUseCaches(false);

                            urlConnection.setRequestMethod("POST");
                            // The boundary in this header must match the delimiters written below,
                            // which is why both come from the same variable.
                            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        }

                        // Must run before getOutputStream, after which the request headers can no
                        // longer be changed.
                        setCookies(urlConnection);

                        //IF POST DO A FORM WRITE
                        if (type == CallType.POST && json != null) {

                            // The writer encodes as UTF-8; its autoflush applies only to
                            // println-style calls, so the explicit flush calls are what push the
                            // appended text.
                            PrintWriter writer = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"), true);
                            // Written before the first delimiter, this line falls in the multipart
                            // preamble, which receivers ignore; the parts themselves carry no
                            // Content-Type.
                            writer.append("Content-Type: application/json; charset=UTF-8").append(LINE_FEED);

                            Iterator<String> iter = json.keys();

                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    // A key whose value getString rejects is logged and skipped,
                                    // and nothing is written for it, because getString runs before
                                    // its part headers.
                                    String value = json.getString(key);

                                    // Each key of json becomes one part, with the key as the
                                    // Content-Disposition name and the value as text after a blank
                                    // line. The CRLF before each separator ends the text before it.
                                    writer.append(LINE_FEED).append("--" + boundary).append(LINE_FEED);
                                    // Example: json {"user":"u1"} with boundary B yields CRLF,
                                    // "--B", CRLF, "Content-Disposition: form-data; name="user"",
                                    // CRLF, CRLF, "u1", followed by the closing lines.
                                    writer.append("Content-Disposition: form-data; name=\"" + key + "\"").append(LINE_FEED);

                                    writer.append(LINE_FEED);
                                    writer.append(value);
                                    writer.flush();
                                } catch (JSONException e) {
                                    Log.d(TAG, "Error writer " + e);
                                }
                            }

                            // The final CRLF ends the last value, then "--B--" closes the body;
                            // with an empty json only the preamble line and this closing delimiter
                            // are sent.
                            writer.append(LINE_FEED).flush();
                            writer.append("--" + boundary + "--").append(LINE_FEED);

                            // Closing the writer also closes the connection's output stream,
                            // completing the request body before the status is read.
                            writer.close();
                        }

                        urlConnection.connect();

                        // getResponseCode sends the request if needed and blocks for the reply;
                        // the status is cached, so the repeated calls below do not resend.
                        Log.d(TAG, "STATUS CODE " + urlConnection.getResponseCode());

                        try {

                            // Cookies are stored for every status and before the body is read, so
                            // a 302 reply's cookies are already in token and session when the
                            // redirect is re-sent.
                            refreshToken(urlConnection);

                            wrapper.status = urlConnection.getResponseCode();

                            // Each branch reads the body into one string with lines joined, then
                            // parses as in getHTTPS: a 200 body into innerJSON, innerJSONArray or
                            // result, other statuses into errorJSON or result.
                            if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
                                // Do normal input or output stream reading

                                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }

                                Log.d(TAG, "RECIBIDO BACKEND HTTP_OK:" + sb.toString());

                                try {
                                    wrapper.innerJSON = new JSONObject(sb.toString());
                                } catch (Exception e) {
                                    try {
                                        wrapper.innerJSONArray = new JSONArray(sb.toString());
                                    } catch (Exception e2) {
                                        wrapper.result = sb.toString();
                                    }
                                }

                                reader.close();
                            } else if (HttpURLConnection.HTTP_MOVED_TEMP == urlConnection.getResponseCode()) {
                                // Con HTTP_MOVED_TEMP obtenemos la nueva ubicación con getHeaderField
                                String path = urlConnection.getHeaderField("Location");

                                // Hacemos una nueva llamada pasándole la URL donde se ha redirigido y los mismos parametros que los elementos de (json)
                                ServerResponse redirect = generallJSONCall(type, baseurl, path, json);

                                wrapper.status = redirect.status;
                                wrapper.innerJSONArray = redirect.innerJSONArray;
                                wrapper.innerJSON = redirect.innerJSON;
                                wrapper.result = redirect.result;

                            } else if (HttpURLConnection.HTTP_BAD_REQUEST == urlConnection.getResponseCode()) {

                                // A 400 reply is read from getErrorStream, because getInputStream
                                // throws for error statuses.
                                InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }

                                Log.d(TAG, "RECIBIDO BACKEND HTTP_BAD_REQUEST: " + sb.toString());

                                try{
                                    wrapper.errorJSON = new JSONObject(sb.toString());
                                } catch(Exception e){
                                    //No se pudo parsear JSON, en ese caso devolvemos el texto
                                    wrapper.result = sb.toString();
                                }

                                reader.close();

                            } else {

                                // Every other code, such as 201, 301, 401 or 500, goes through
                                // responseStream; whichever stream it picks, the body is stored as
                                // errorJSON or result.
                                InputStream in = new BufferedInputStream(responseStream(urlConnection));
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }

                                Log.d(TAG, "RECIBIDO BACKEND:" + sb.toString());

                                try{
                                    wrapper.errorJSON = new JSONObject(sb.toString());
                                } catch(Exception e){
                                    //No se pudo parsear JSON, en ese caso devolvemos el texto
                                    wrapper.result = sb.toString();
                                }

                                reader.close();
                            }

                            // Reached after any of the four branches, so after a followed redirect
                            // checkStatus sees the redirect's status.
                            wrapper.checkStatus();

                        } catch (Exception e_response) {

                            Log.d(TAG, "Error obteniendo la respuesta httpRedirectionGenerallCall " + e_response);

                        } finally {

                            // Disconnects even when reading or parsing failed; in the 302 branch
                            // this happens only after the nested call has returned.
                            urlConnection.disconnect();

                        }

                    }
                    catch(Exception e_connection){
                        // Setup errors such as a malformed URL or a failed write of the form body
                        // are logged here, and the wrapper is returned without a status.
                        Log.d(TAG, "Error estableciendo la conexión httpRedirectionGenerallCall " + e_connection);
                    }

                }
            });
            thread.start();
            // The caller waits here; an interrupted wait is logged below and the wrapper returned
            // as it stands.
            thread.join();

        }
        catch(Exception e){
            Log.d(TAG, "ERROR en el httpRedirectionGenerallCall: " + e);
        }

        return wrapper;

    }

    //https
    /**
     * Call to redirect through HTTPS to baseurl + urlpath. This type of call is needed when the request has params and the base URL is with https.
     * @param type Type of call
     * @param baseurl base url of the website
     * @param urlPath the path of the website
     * @param json JSON with the params of the request
     */
    public ServerResponse httpsRedirectionGenerallCall(final CallType type, final String baseurl, final String urlPath, final JSONObject json) {

        // Mirrors httpRedirectionGenerallCall for https URLs, differing in the connection cast,
        // the Referer header on POST and the use of setCookiesHttps and refreshTokenHttps.
        final ServerResponse wrapper = new ServerResponse();

        try {

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        String newUrl = baseurl + urlPath;

                        Log.d(TAG, "URL " + newUrl);

                        URL url = new URL(newUrl);

                        // Built per request as in the HTTP form variant and reused in the
                        // Content-Type header and every delimiter below.
                        String boundary = "===" + System.currentTimeMillis() + "===";

                        HttpsURLConnection urlsConnection = (HttpsURLConnection) url.openConnection();

                        urlsConnection.setInstanceFollowRedirects(false);

                        // Called through HttpsURLConnection, this is still the static setting
                        // inherited from HttpURLConnection, so it also disables automatic
                        // redirects for later plain HTTP connections.
                        HttpsURLConnection.setFollowRedirects(false);

                        if (type == CallType.GET) {
                            urlsConnection.setRequestMethod("GET");

                        } else if (type == CallType.POST) {

                            urlsConnection.setDoInput(true);
                            urlsConnection.setDoOutput(true);

                            urlsConnection.setUseCaches(false);

                            urlsConnection.setRequestMethod("POST");

                            // Referer is set to baseurl only on POST; GET requests from this
                            // method carry no Referer.
                            urlsConnection.setRequestProperty("Referer", baseurl);

                            urlsConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                        }

                        // Cookie headers are added before the output stream is opened, while the
                        // request can still be modified.
                        setCookiesHttps(urlsConnection);

                        //IF POST DO A FORM WRITE
                        if (type == CallType.POST && json != null) {

                            PrintWriter writer = new PrintWriter(new OutputStreamWriter(urlsConnection.getOutputStream(), "UTF-8"), true);
                            // Same preamble line as the HTTP form variant; it precedes the first
                            // delimiter and is ignored by multipart parsers.
                            writer.append("Content-Type: application/json; charset=UTF-8").append(LINE_FEED);

                            Iterator<String> iter = json.keys();

                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    // A key that getString rejects is logged and skipped without
                                    // writing any of its part lines.
                                    String value = json.getString(key);

                                    // Each part starts with CRLF and the delimiter, so that CRLF
                                    // also ends the previous part's value.
                                    writer.append(LINE_FEED).append("--" + boundary).append(LINE_FEED);
                                    writer.append("Content-Disposition: form-data; name=\"" + key + "\"").append(LINE_FEED);

                                    writer.append(LINE_FEED);
                                    writer.append(value);
                                    writer.flush();
                                } catch (JSONException e) {
                                    Log.d(TAG, "Error writer " + e);
                                }
                            }

                            // Closing sequence: CRLF, then "--" plus boundary plus "--", then
                            // CRLF.
                            writer.append(LINE_FEED).flush();
                            writer.append("--" + boundary + "--").append(LINE_FEED);

                            // Closing sends the rest of the body before getResponseCode waits for
                            // the reply.
                            writer.close();
                        }

                        urlsConnection.connect();

                        Log.d(TAG, "STATUS CODE " + urlsConnection.getResponseCode());

                        try {

                            // Stores cookies from any status before the branches run, so the 302
                            // follow-up already sends the new values.
                            refreshTokenHttps(urlsConnection);

                            wrapper.status = urlsConnection.getResponseCode();

                            // A 200 body is parsed as an object, then an array, then kept as text,
                            // setting one of the three success fields.
                            if (HttpURLConnection.HTTP_OK == urlsConnection.getResponseCode()) {
                                // Do normal input or output stream reading

                                InputStream in = new BufferedInputStream(urlsConnection.getInputStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }

                                Log.d(TAG, "RECIBIDO BACKEND HTTP_OK:" + sb.toString());

                                try {
                                    wrapper.innerJSON = new JSONObject(sb.toString());
                                } catch (Exception e) {
                                    try {
                                        wrapper.innerJSONArray = new JSONArray(sb.toString());
                                    } catch (Exception e2) {
                                        wrapper.result = sb.toString();
                                    }
                                }

                                reader.close();
                            } else if (HttpURLConnection.HTTP_MOVED_TEMP == urlsConnection.getResponseCode()) {
                                // Con HTTP_MOVED_TEMP obtenemos la nueva ubicación con getHeaderField
                                String path = urlsConnection.getHeaderField("Location");

                                // Hacemos una nueva llamada pasándole la URL donde se ha redirigido y los mismos parametros que los elementos de (json)
                                ServerResponse redirect = generallJSONCall(type, baseurl, path, json);

                                wrapper.status = redirect.status;
                                wrapper.innerJSONArray = redirect.innerJSONArray;
                                wrapper.innerJSON = redirect.innerJSON;
                                wrapper.result = redirect.result;

                            } else if (HttpURLConnection.HTTP_BAD_REQUEST == urlsConnection.getResponseCode()) {

                                // A 400 body is read from the error stream and parsed as an
                                // object, or kept as text in result.
                                InputStream in = new BufferedInputStream(urlsConnection.getErrorStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }

                                Log.d(TAG, "RECIBIDO BACKEND HTTP_BAD_REQUEST: " + sb.toString());

                                try{
                                    wrapper.errorJSON = new JSONObject(sb.toString());
                                } catch(Exception e){
                                    //No se pudo parsear JSON, en ese caso devolvemos el texto
                                    wrapper.result = sb.toString();
                                }

                                reader.close();

                            } else {

                                // Other statuses: responseStream chooses the stream by the 400
                                // threshold, then the body goes to errorJSON or result.
                                InputStream in = new BufferedInputStream(responseStream(urlsConnection));
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }

                                Log.d(TAG, "RECIBIDO BACKEND:" + sb.toString());

                                try{
                                    wrapper.errorJSON = new JSONObject(sb.toString());
                                } catch(Exception e){
                                    //No se pudo parsear JSON, en ese caso devolvemos el texto
                                    wrapper.result = sb.toString();
                                }

                                reader.close();

                            }

                            // Called once per exchange after the fields are set; not reached when
                            // reading the body threw.
                            wrapper.checkStatus();

                        } catch (Exception e_response) {

                            Log.d(TAG, "Error obteniendo la respuesta httpsRedirectionGenerallCall " + e_response);

                        } finally {

                            // Runs after an exception in the response handling as well as after
                            // success.
                            urlsConnection.disconnect();
                        }

                    } catch (Exception e_connection) {
                        Log.d(TAG, "Error estableciendo la conexión httpsRedirectionGenerallCall " + e_connection);
                    }

                }
            });
            thread.start();
            // Blocks the caller until the worker ends; the wrapper is returned afterwards.
            thread.join();

        } catch (Exception e) {
            Log.d(TAG, "ERROR en el httpsRedirectionGenerallCall: " + e);
        }

        return wrapper;

    }

    /**
     * Call to redirect through HTTP to baseurl + urlpath. This type of call is needed when the params of the request are JSONs.
     * @param type Type of call
     * @param baseurl base url of the website
     * @param urlPath the path of the website
     * @param json JSON with the params of the request
     */
    public ServerResponse httpRedirectionGenerallJSONCall(final CallType type, final String baseurl, final String urlPath, final JSONObject json) {
        // Same flow as httpRedirectionGenerallCall, but a POST body is json's own text instead of
        // multipart parts.
        final ServerResponse wrapper = new ServerResponse();
        try {

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        String newUrl = baseurl + urlPath;

                        Log.d(TAG, "URL " + newUrl);

                        URL url = new URL(newUrl);

                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                        // Redirects are handled by the 302 branch; the static call below repeats
                        // the process-wide setting also made by the other variants.
                        urlConnection.setInstanceFollowRedirects(false);

                        HttpURLConnection.setFollowRedirects(false);

                        if (type == CallType.GET) {
                            urlConnection.setRequestMethod("GET");

                        } else if (type == CallType.POST) {

                            urlConnection.setDoInput(true);
                            urlConnection.setDoOutput(true);

                            urlConnection.setUseCaches(false);

                            urlConnection.setRequestMethod("POST");
                            // Content-Type is set only for POST; a GET sends no body and no type.
                            urlConnection.setRequestProperty("Content-Type", "application/json");

                        }

                        // Must precede getOutputStream below, after which the headers are fixed.
                        setCookies(urlConnection);

                        if (type == CallType.POST) {
                            // A POST with null json still has doOutput set but writes no body.
                            if (json != null) {

                                OutputStream os = urlConnection.getOutputStream();
                                BufferedWriter writer = new BufferedWriter(
                                        new OutputStreamWriter(os, "UTF-8"));
                                // json.toString() gives compact JSON text such as {"a":1}, encoded
                                // here as UTF-8.
                                writer.write(json.toString());
                                writer.flush();
                                // Closing the writer also closes os, which ends the request body
                                // before the status is read.
                                writer.close();
                                os.close();

                            }
                        }

                        urlConnection.connect();

                        Log.d(TAG, "STATUS CODE " + urlConnection.getResponseCode());

                        try {

                            // Cookies from this reply, whatever its status, replace the stored
                            // ones before the branches run.
                            refreshToken(urlConnection);

                            wrapper.status = urlConnection.getResponseCode();

                            // Same four-way split by status as the form variants: 200, 302, 400
                            // and everything else.
                            if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {

                                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }

                                Log.d(TAG, "RECIBIDO BACKEND HTTP_OK: " + sb.toString());

                                try {
                                    wrapper.innerJSON = new JSONObject(sb.toString());
                                } catch (Exception e) {
                                    try {
                                        wrapper.innerJSONArray = new JSONArray(sb.toString());
                                    } catch (Exception e2) {
                                        wrapper.result = sb.toString();
                                    }
                                }

                                reader.close();

                            } else if (HttpURLConnection.HTTP_MOVED_TEMP == urlConnection.getResponseCode()) {
                                // Con HTTP_MOVED_TEMP obtenemos la nueva ubicación con getHeaderField
                                String path = urlConnection.getHeaderField("Location");

                                // Hacemos una nueva llamada pasándole la URL donde se ha redirigido y los mismos parametros que los elementos de (json)
                                ServerResponse redirect = generallJSONCall(type, baseurl, path, json);

                                // A 302 re-enters generallJSONCall with the same type, baseurl and
                                // json and with Location appended to baseurl; each further 302
                                // nests another thread and join inside this worker.
                                wrapper.status = redirect.status;
                                wrapper.innerJSONArray = redirect.innerJSONArray;
                                wrapper.innerJSON = redirect.innerJSON;
                                wrapper.result = redirect.result;

                            } else if (HttpURLConnection.HTTP_BAD_REQUEST == urlConnection.getResponseCode()) {

                                // 400 bodies come from getErrorStream and are parsed as an object
                                // or kept as text.
                                InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }

                                Log.d(TAG, "RECIBIDO BACKEND HTTP_BAD_REQUEST: " + sb.toString());

                                try{
                                    wrapper.errorJSON = new JSONObject(sb.toString());
                                } catch(Exception e){
                                    //No se pudo parsear JSON, en ese caso devolvemos el texto
                                    wrapper.result = sb.toString();
                                }

                                reader.close();

                            } else {

                                // Any other status reads the stream responseStream selects: the
                                // error stream for 401, the input stream for 201.
                                InputStream in = new BufferedInputStream(responseStream(urlConnection));
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }

                                Log.d(TAG, "RECIBIDO BACKEND:" + sb.toString());

                                try{
                                    wrapper.errorJSON = new JSONObject(sb.toString());
                                } catch(Exception e){
                                    //No se pudo parsear JSON, en ese caso devolvemos el texto
                                    wrapper.result = sb.toString();
                                }

                                reader.close();

                            }

                            // Runs once the branch has filled the wrapper, including after a
                            // followed redirect.
                            wrapper.checkStatus();

                        } catch (Exception e_response) {

                            Log.d(TAG, "Error obteniendo la respuesta httpRedirectionGenerallJSONCall " + e_response);

                        } finally {
                            // Disconnects whether or not the response handling threw.
                            urlConnection.disconnect();
                        }


                    }
                    catch(Exception e_connection){
                        Log.d(TAG, "Error estableciendo la conexión httpRedirectionGenerallJSONCall " + e_connection);
                    }

                }
            });
            thread.start();
            // The caller waits here for the worker and any nested redirect calls.
            thread.join();

        }
        catch(Exception e){
            Log.d(TAG, "ERROR en el httpRedirectionGenerallJSONCall: " + e);
        }

        return wrapper;
    }

    /**
     * Call to redirect through HTTPS to baseurl + urlpath. This type of call is needed when the params of the request are JSONs and the base URL is with https.
     * @param type Type of call
     * @param baseurl base url of the website
     * @param urlPath the path of the website
     * @param json JSON with the params of the request
     */
    public ServerResponse httpsRedirectionGenerallJSONCall(final CallType type, final String baseurl, final String urlPath, final JSONObject json) {

        // HTTPS counterpart of httpRedirectionGenerallJSONCall; it differs only in the cast and in
        // using setCookiesHttps and refreshTokenHttps, and unlike the HTTPS form variant it sets
        // no Referer.
        final ServerResponse wrapper = new ServerResponse();

        try {

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        String newUrl = baseurl + urlPath;

                        Log.d(TAG, "URL " + newUrl);

                        URL url = new URL(newUrl);

                        // Requires an https URL; any other scheme makes this cast throw, and the
                        // error is logged at the end of run.
                        HttpsURLConnection urlsConnection = (HttpsURLConnection) url.openConnection();

                        urlsConnection.setInstanceFollowRedirects(false);

                        HttpsURLConnection.setFollowRedirects(false);

                        if (type == CallType.GET) {
                            urlsConnection.setRequestMethod("GET");

                        } else if (type == CallType.POST) {

                            urlsConnection.setDoInput(true);
                            urlsConnection.setDoOutput(true);

                            urlsConnection.setUseCaches(false);

                            urlsConnection.setRequestMethod("POST");
                            // JSON POSTs declare application/json; GET requests carry no
                            // Content-Type.
                            urlsConnection.setRequestProperty("Content-Type", "application/json");

                        }

                        // Cookies are added before the body is opened for writing, while headers
                        // can still change.
                        setCookiesHttps(urlsConnection);

                        if (type == CallType.POST) {
                            if (json != null) {

                                OutputStream os = urlsConnection.getOutputStream();
                                BufferedWriter writer = new BufferedWriter(
                                        new OutputStreamWriter(os, "UTF-8"));
                                // The whole json object is written as one UTF-8 document.
                                writer.write(json.toString());
                                writer.flush();
                                writer.close();
                                os.close();

                            }
                        }

                        urlsConnection.connect();

                        Log.d(TAG, "STATUS CODE " + urlsConnection.getResponseCode());

                        try {

                            // Cookie state is refreshed from every reply, so a following redirect
                            // or a later call sends the newest values.
                            refreshTokenHttps(urlsConnection);

                            wrapper.status = urlsConnection.getResponseCode();

                            // A 200 body becomes innerJSON, innerJSONArray or result, tried in
                            // that order.
                            if (HttpURLConnection.HTTP_OK == urlsConnection.getResponseCode()) {

                                InputStream in = new BufferedInputStream(urlsConnection.getInputStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }

                                Log.d(TAG, "RECIBIDO BACKEND HTTP_OK: " + sb.toString());

                                try {
                                    wrapper.innerJSON = new JSONObject(sb.toString());
                                } catch (Exception e) {
                                    try {
                                        wrapper.innerJSONArray = new JSONArray(sb.toString());
                                    } catch (Exception e2) {
                                        wrapper.result = sb.toString();
                                    }
                                }

                                reader.close();

                            } else if (HttpURLConnection.HTTP_MOVED_TEMP == urlsConnection.getResponseCode()) {
                                // Con HTTP_MOVED_TEMP obtenemos la nueva ubicación con getHeaderField
                                String path = urlsConnection.getHeaderField("Location");

                                // Hacemos una nueva llamada pasándole la URL donde se ha redirigido y los mismos parametros que los elementos de (json)
                                ServerResponse redirect = generallJSONCall(type, baseurl, path, json);

                                wrapper.status = redirect.status;
                                wrapper.innerJSONArray = redirect.innerJSONArray;
                                wrapper.innerJSON = redirect.innerJSON;
                                wrapper.result = redirect.result;

                            } else if (HttpURLConnection.HTTP_BAD_REQUEST == urlsConnection.getResponseCode()) {

                                // A 400 body is read from the error stream into errorJSON, or into
                                // result when it is not an object.
                                InputStream in = new BufferedInputStream(urlsConnection.getErrorStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }

                                Log.d(TAG, "RECIBIDO BACKEND HTTP_BAD_REQUEST: " + sb.toString());

                                try{
                                    wrapper.errorJSON = new JSONObject(sb.toString());
                                } catch(Exception e){
                                    //No se pudo parsear JSON, en ese caso devolvemos el texto
                                    wrapper.result = sb.toString();
                                }

                                reader.close();

                            } else {

                                // Remaining statuses use responseStream's choice of stream and
                                // store the body as an error.
                                InputStream in = new BufferedInputStream(responseStream(urlsConnection));
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }

                                Log.d(TAG, "RECIBIDO BACKEND:" + sb.toString());

                                try{
                                    wrapper.errorJSON = new JSONObject(sb.toString());
                                } catch(Exception e){
                                    //No se pudo parsear JSON, en ese caso devolvemos el texto
                                    wrapper.result = sb.toString();
                                }

                                reader.close();

                            }

                            // checkStatus sees the fields set by whichever branch ran.
                            wrapper.checkStatus();

                        } catch (Exception e_response) {

                            Log.d(TAG, "Error obteniendo la respuesta httpsRedirectionGenerallJSONCall " + e_response);

                        } finally {
                            // Disconnects after the response handling, whether it succeeded or
                            // threw.
                            urlsConnection.disconnect();
                        }


                    }
                    catch(Exception e_connection){
                        Log.d(TAG, "Error estableciendo la conexión httpsRedirectionGenerallJSONCall " + e_connection);
                    }

                }
            });
            thread.start();
            // The caller blocks here until the exchange and any redirects are done.
            thread.join();

        }
        catch(Exception e){
            Log.d(TAG, "ERROR en el httpsRedirectionGenerallJSONCall: " + e);
        }

        // Returned after the join even on failure, in which case only the fields set before the
        // failure hold values.
        return wrapper;
    }



}
