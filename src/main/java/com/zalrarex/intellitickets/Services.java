/*
 * Single shared entry point for the app's server calls and locally stored settings. Credentials,
 * host, token, session, validator code and image are kept in the default SharedPreferences. The
 * in-memory token and session live in the HTTP singleton. Requests run in one of two modes: if a
 * validator code is stored, it is sent in the JSON body to the sessioncode endpoints. Otherwise
 * the user endpoints are called and, on a 401, login runs once and the request is repeated. Each
 * request method catches every exception and returns null, so callers must handle null.
 */
package com.zalrarex.intellitickets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Services {
    /**
     * Created eagerly when the class loads, so getInstance never returns null. The same instance
     * is shared by UI code and the background timer threads.
     */
    private static Services ourInstance = new Services();
    /**
     * Holds the token and session that every request carries. login refreshes them, and
     * updateTokenAndSession copies them to preferences.
     */
    private HTTP http = HTTP.getInstance();
    private String TAG = "Intellitickets";

    /**
     * Server base used only when debug is true; otherwise every call uses the host stored in
     * preferences.
     */
    public String host = "http://192.168.2.26:18000";

    /**
     * Preference keys; each has a get/set pair below that treats the stored text "NONE" as absent.
     */
    private static final String TOKEN = "token";
    private static final String SESSION = "session";
    private static final String VALIDATOR_CODE = "validatorcode";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String HOST = "host";
    private static final String IMG = "img";
    /**
     * Reassigned on every getter and setter call and used only within that call, so they carry no
     * state between calls.
     */
    private static SharedPreferences mAppPreferences;
    private static SharedPreferences.Editor mEditor;




    /**
     * Passed with the id code to http.getHTTPS by getDomain; it is not combined with the stored
     * host.
     */
    private String getCodeDomain = "https://panel.ticketing.example/index.php?validador=";
    /**
     * Paths for username/password mode, appended to the host.
     */
    private String urlLogin = "/login/";
    private String urlPong = "/view/pong";
    private String urlEventList = "/validator/get_events_full/";
    /**
     * Ends in a query parameter, so the session id is appended directly to this path in
     * getTicketList.
     */
    private String urlTicketList = "/validator/get_tickets_user/?session=";
    private String urlPunchTickets = "/validator/punch_tickets_user/";
    private String urlPunchTicket = "/validator/punch_ticket_user/";

    /**
     * Paths for validator-code mode, where the code travels in the JSON body.
     */
    private String urlEventListValidator = "/validator/get_event_sessioncode/";
    private String urlTicketListValidator = "/validator/get_tickets_sessioncode/";
    private String urlPunchTicketsValidator = "/validator/punch_tickets_sessioncode/";
    private String urlPunchTicketValidator = "/validator/punch_ticket_sessioncode/";


    /**
     * When true, every request goes to the fixed host field instead of the stored host.
     */
    private boolean debug = false;

    private Services() {
    }

    public static Services getInstance() {
        return ourInstance;
    }


    public void clearToken() {
        http.token = null;
    }

    public void clearSession() {
        http.session = null;
    }

    public String getHttpToken() {
        return http.token;
    }
    public String getHttpSession() {
        return http.session;
    }

    public void setHttpToken(String newToken) {
        http.token = newToken;
    }
    public void setHttpSession(String newSession) {
        http.session = newSession;
    }

    /**
     * True when both username and password are stored and non-empty, or when a non-empty validator
     * code is stored. For example, username "a" with no password and no validator code gives
     * false. The background service uses this as its "logged in" test.
     */
    public boolean isConnectionActive(Context context){
        return (getUsername(context)!=null && !getUsername(context).isEmpty() && getPassword(context)!=null && !getPassword(context).isEmpty()) || (getValidatorCode(context)!=null && !getValidatorCode(context).isEmpty());
    }

    /**
     * Copies the in-memory session and token to preferences. A null or empty value is skipped, so
     * the previously stored value survives.
     */
    public void updateTokenAndSession(Context context){
        String session = getHttpSession();
        if (session != null && !session.isEmpty()) {
            setSession(context, session);
        }
        String token = getHttpToken();
        if (token != null && !token.isEmpty())
            setToken(context, token);
    }


    /**
     * "NONE" is the default for a missing key and is mapped to null, so a stored literal "NONE"
     * also reads back as null.
     */
    public String getSession(Context context){

        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = mAppPreferences.getString(SESSION, "NONE");
        if(value.equals("NONE"))
            value =null;
        return value;

    }
    /**
     * commit writes synchronously before returning. Passing null removes the key, so getSession
     * then returns null.
     */
    public void setSession(Context context, String newSession){
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mAppPreferences.edit();
        mEditor.putString(SESSION, newSession);
        mEditor.commit();
    }
    public String getToken(Context context){
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = mAppPreferences.getString(TOKEN, "NONE");
        if(value.equals("NONE"))
            value =null;
        return value;

    }
    public void setToken(Context context, String newToken){
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mAppPreferences.edit();
        mEditor.putString(TOKEN, newToken);
        mEditor.commit();
    }

    /**
     * Stores both credentials; once both are non-empty, isConnectionActive becomes true.
     */
    public void updateUsernameAndPassword(Context context, String username, String password){
        setUsername(context,username);
        setPassword(context,password);
    }
    public String getUsername(Context context){
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = mAppPreferences.getString(USERNAME, "NONE");
        if(value.equals("NONE"))
            value =null;
        return value;

    }
    public void setUsername(Context context, String newUsername){
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mAppPreferences.edit();
        mEditor.putString(USERNAME, newUsername);
        mEditor.commit();
    }
    public String getPassword(Context context){
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = mAppPreferences.getString(PASSWORD, "NONE");
        if(value.equals("NONE"))
            value =null;
        return value;

    }
    public void setPassword(Context context, String newPassword){
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mAppPreferences.edit();
        mEditor.putString(PASSWORD, newPassword);
        mEditor.commit();
    }
    public String getValidatorCode(Context context){
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = mAppPreferences.getString(VALIDATOR_CODE, "NONE");
        if(value.equals("NONE"))
            value =null;
        return value;
    }
    public void setValidatorCode(Context context, String newValidatorCode){
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mAppPreferences.edit();
        mEditor.putString(VALIDATOR_CODE, newValidatorCode);
        mEditor.commit();
    }

    /**
     * Stored server base; null when never set, and then every non-debug request is built with a
     * null host.
     */
    public String getHost(Context context){

        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = mAppPreferences.getString(HOST, "NONE");
        if(value.equals("NONE"))
            value =null;
        return value;

    }
    public void setHost(Context context, String newHost){
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mAppPreferences.edit();
        mEditor.putString(HOST, newHost);
        mEditor.commit();
    }

    public String getImg(Context context){

        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = mAppPreferences.getString(IMG, "NONE");
        if(value.equals("NONE"))
            value =null;
        return value;
    }
    public void setImg(Context context, String newImg){
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mAppPreferences.edit();
        mEditor.putString(IMG, newImg);
        mEditor.commit();
    }

    /**
     * Wipes all default preferences, including credentials, host and validator code. Afterwards
     * isConnectionActive is false, so the background jobs stop contacting the server. The
     * in-memory token and session in HTTP are left untouched.
     */
    public void clearLocal(Context context){
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mAppPreferences.edit();
        mEditor.clear();
        mEditor.commit();
    }


    /**
     * Returns null if the call throws; otherwise returns whatever http.getHTTPS returns.
     */
    public ServerResponse getDomain(String idCode){
        ServerResponse sR = null;
        try {

            sR = http.getHTTPS(getCodeDomain, idCode);

        } catch (Exception e) {
            Log.d(TAG, "Error en getDomain " + e);
        }
        return sR;
    }

    public ServerResponse getImageEvent(Context context, String id){
        ServerResponse sR = null;
        try {
            // Uses the stored host regardless of debug.
            sR = http.downloadImage(getHost(context),id);


        } catch (Exception e) {
            Log.d(TAG, "Error en getImageEvent " + e);
        }
        return sR;
    }

    /**
     * Two requests in a fixed order. First a GET of the login path; then a POST with the
     * credentials, whose csrfmiddlewaretoken is read from http.token after the GET. So whatever
     * the GET leaves in the token is sent. Returns the POST response, or null if either step
     * throws.
     */
    public ServerResponse login(Context context, String username, String password) {
        ServerResponse sR = null;
        try {
            if(debug)
                http.generallCall(HTTP.CallType.GET, host, urlLogin, null);
            else
                http.generallCall(HTTP.CallType.GET, getHost(context), urlLogin, null);

            try {
                JSONObject params = new JSONObject();
                params.put("username", username);
                params.put("password", password);
                params.put("csrfmiddlewaretoken", http.token);
                if(debug)
                    sR = http.generallCall(HTTP.CallType.POST, host, urlLogin, params);
                else
                    sR = http.generallCall(HTTP.CallType.POST, getHost(context), urlLogin, params);
            } catch (Exception e) {
                Log.d(TAG, "Error en login " + e);
            }

        } catch (Exception e) {
            Log.d(TAG, "Error en login " + e);
        }

        return sR;
    }


    /**
     * In validator mode, POSTs the validator code as JSON. Otherwise it GETs the user event list,
     * and on a 401 logs in with the stored credentials and repeats the GET once. The login result
     * is ignored; the repeated response is returned whatever its status.
     */
    public ServerResponse getEventList(Context context) {
        ServerResponse sR = null;
        try {
            String validatorCode = getValidatorCode(context);
            if(validatorCode!=null){
                JSONObject params = new JSONObject();
                params.put("validator_code", validatorCode);
                if(debug)
                    sR = http.generallJSONCall(HTTP.CallType.POST, host, urlEventListValidator, params);
                else
                    sR = http.generallJSONCall(HTTP.CallType.POST, getHost(context), urlEventListValidator, params);
            }
            else{
                if(debug)
                    sR = http.generallCall(HTTP.CallType.GET, host, urlEventList, null);
                else
                    sR = http.generallCall(HTTP.CallType.GET, getHost(context), urlEventList, null);

                // Only one retry: a second 401 is returned to the caller as is.
                if(!sR.ok && sR.status == HttpURLConnection.HTTP_UNAUTHORIZED){ //401

                    login(context, getUsername(context), getPassword(context));

                    if(debug)
                        sR = http.generallCall(HTTP.CallType.GET, host, urlEventList, null);
                    else
                        sR = http.generallCall(HTTP.CallType.GET, getHost(context), urlEventList, null);
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Error en getEventList " + e);
            sR = null;
        }
        return sR;
    }



    /**
     * sessionId is used only in username/password mode, where it is appended to the query. In
     * validator mode the request body holds only the validator code.
     */
    public ServerResponse getTicketList(Context context, String sessionId) {
        ServerResponse sR = null;
        try {
            String validatorCode = getValidatorCode(context);
            if(validatorCode!=null){
                JSONObject params = new JSONObject();
                params.put("validator_code", validatorCode);
                if(debug)
                    sR = http.generallJSONCall(HTTP.CallType.POST, host, urlTicketListValidator, params);
                else
                    sR = http.generallJSONCall(HTTP.CallType.POST, getHost(context), urlTicketListValidator, params);
            }
            else{
                if(debug)
                    sR = http.generallJSONCall(HTTP.CallType.GET, host, urlTicketList + sessionId, null);
                else
                    sR = http.generallJSONCall(HTTP.CallType.GET, getHost(context), urlTicketList + sessionId, null);
                // Same single re-login and retry as getEventList, repeating the identical GET.
                if(!sR.ok && sR.status == HttpURLConnection.HTTP_UNAUTHORIZED){ //401

                    login(context, getUsername(context), getPassword(context));

                    if(debug)
                        sR = http.generallJSONCall(HTTP.CallType.GET, host, urlTicketList + sessionId, null);
                    else
                        sR = http.generallJSONCall(HTTP.CallType.GET, getHost(context), urlTicketList + sessionId, null);
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Error en getTicketList " + e);
            sR = null;
        }
        return sR;
    }

    /**
     * Only username/password mode sends a pong. With a validator code stored, nothing is sent and
     * null is returned, so null here means either skipped or failed.
     */
    public ServerResponse pong(Context context) {
        ServerResponse sR = null;
        try {

            String validatorCode = getValidatorCode(context);
            if(validatorCode==null){
                if(debug)
                    sR = http.generallCall(HTTP.CallType.GET, host, urlPong, null);
                else
                    sR = http.generallCall(HTTP.CallType.GET, getHost(context), urlPong, null);
                // A 401 triggers one re-login and one more pong, which keeps the server session
                // alive for the background service.
                if(!sR.ok && sR.status == HttpURLConnection.HTTP_UNAUTHORIZED){ //401

                    login(context, getUsername(context), getPassword(context));

                    if(debug)
                        sR = http.generallCall(HTTP.CallType.GET, host, urlPong, null);
                    else
                        sR = http.generallCall(HTTP.CallType.GET, getHost(context), urlPong, null);
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Error en pong " + e);
            sR = null;
        }
        return sR;
    }

    /**
     * Sends one ticket as {"ticket":{"code","punch_datetime"},"session":n}, with session converted
     * to an integer, e.g. "12" becomes 12. A non-numeric session throws, is caught, and yields
     * null. In username/password mode with a null session, no request is made and null is
     * returned.
     */
    public ServerResponse validate(Context context, Ticket entrada, String session) {
        ServerResponse sR = null;
        try {

            JSONObject paramEntrada = new JSONObject();
            paramEntrada.put("code", entrada.code);
            paramEntrada.put("punch_datetime", entrada.getServerDatetimeValidator());

            JSONObject params = new JSONObject();
            params.put("ticket", paramEntrada);
            if(session != null)
                params.put("session", Integer.valueOf(session));
            Log.d(TAG, "CODE:"+entrada.code);

            String validatorCode = getValidatorCode(context);
            if(validatorCode!=null) {
                params.put("validator_code", validatorCode);
                // The validator code is a credential; keep it out of the log
                Log.d(TAG, "JSON "+paramEntrada);
                if (debug)
                    sR = http.generallJSONCall(HTTP.CallType.POST, host, urlPunchTicketValidator, params);
                else
                    sR = http.generallJSONCall(HTTP.CallType.POST, getHost(context), urlPunchTicketValidator, params);
            }
            else {
                Log.d(TAG, "JSON "+params);
                // Without a validator code, a session is required for the user punch endpoint.
                if (session != null) {
                    if (debug)
                        sR = http.generallJSONCall(HTTP.CallType.POST, host, urlPunchTicket, params);
                    else
                        sR = http.generallJSONCall(HTTP.CallType.POST, getHost(context), urlPunchTicket, params);
                    // The retry after re-login sends the same params object, so the punch time
                    // stays the one recorded on the ticket.
                    if (!sR.ok && sR.status == HttpURLConnection.HTTP_UNAUTHORIZED) { //401

                        login(context, getUsername(context), getPassword(context));

                        if (debug)
                            sR = http.generallJSONCall(HTTP.CallType.POST, host, urlPunchTicket, params);
                        else
                            sR = http.generallJSONCall(HTTP.CallType.POST, getHost(context), urlPunchTicket, params);
                    }

                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Error en validate " + e);
            sR = null;
        }

        return sR;
    }

    /**
     * Batch form used by the background upload: each ticket becomes {"code","punch_datetime"} in a
     * "tickets" array. Unlike the single form, the session here is sent as the original string. In
     * username/password mode with a null session, nothing is sent and null is returned, so
     * KeepSession leaves the tickets pending.
     */
    public ServerResponse validate(Context context, ArrayList<Ticket> tickets, String session) {
        ServerResponse sR = null;
        try {
            JSONArray paramEntradas = new JSONArray();

            // An empty list still yields an empty "tickets" array; KeepSession avoids the call in
            // that case.
            for(int i = 0; i < tickets.size(); i++) {

                Ticket entrada = tickets.get(i);

                JSONObject paramEntrada = new JSONObject();
                paramEntrada.put("code", entrada.code);
                paramEntrada.put("punch_datetime", entrada.getServerDatetimeValidator());

                paramEntradas.put(paramEntrada);
            }
            JSONObject params = new JSONObject();
            params.put("tickets", paramEntradas);
            if(session != null)
                params.put("session", session);

            String validatorCode = getValidatorCode(context);
            if(validatorCode!=null){
                params.put("validator_code", validatorCode);
                if(debug)
                    sR = http.generallJSONCall(HTTP.CallType.POST, host, urlPunchTicketsValidator, params);
                else
                    sR = http.generallJSONCall(HTTP.CallType.POST, getHost(context), urlPunchTicketsValidator, params);
            }
            else{
                if(session != null){
                    if(debug)
                        sR = http.generallJSONCall(HTTP.CallType.POST, host, urlPunchTickets, params);
                    else
                        sR = http.generallJSONCall(HTTP.CallType.POST, getHost(context), urlPunchTickets, params);
                    // One re-login and resend of the identical batch; the second response decides
                    // whether KeepSession marks the tickets as updated.
                    if(!sR.ok && sR.status == HttpURLConnection.HTTP_UNAUTHORIZED){ //401

                        login(context, getUsername(context), getPassword(context));

                        if(debug)
                            sR = http.generallJSONCall(HTTP.CallType.POST, host, urlPunchTickets, params);
                        else
                            sR = http.generallJSONCall(HTTP.CallType.POST, getHost(context), urlPunchTickets, params);
                    }
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Error en validate " + e);
            sR = null;
        }
        return sR;
    }
}
