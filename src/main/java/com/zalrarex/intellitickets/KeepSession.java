/*
 * Runs two repeating background jobs while the app is running, both gated on network availability
 * and on credentials being stored. Every 5 seconds one job sends a keep-alive pong. Every 60
 * seconds the other uploads tickets pending upload and then copies the in-memory token and session
 * into preferences. The timers are created in onCreate, scheduled once in onStartCommand and
 * cancelled in onDestroy, so that order of calls is required. START_NOT_STICKY means the system
 * does not recreate the service on its own after killing it.
 */
package com.zalrarex.intellitickets;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class KeepSession extends Service {
    /**
     * Shared Services singleton; besides holding the instance, a non-null value marks that the
     * timer tasks have already been scheduled.
     */
    Services services;
    private String TAG = "Intellitickets";
    private Timer timerPong;
    private Timer timerUpdate;
    /**
     * Timer intervals in milliseconds; a delay of 0 makes each task's first run happen as soon as
     * it is scheduled.
     */
    private static final long DELAY_INTERVAL = 0;
    private static final long PONG_INTERVAL = 5000;
    private static final long UPDATE_INTERVAL = 60000;



    @Override
    public void onCreate() {
        super.onCreate();
        // Each java.util.Timer runs its tasks on its own background thread, so pong and update run
        // in parallel and off the main thread.
        timerPong = new Timer();
        timerUpdate = new Timer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // services is set by the first start; a later start keeps the tasks already scheduled.
        if (services != null)
            return START_NOT_STICKY;
        // Timers are null only after onDestroy, so this skips scheduling on a destroyed instance.
        if (timerPong != null) {
            services = Services.getInstance();
            // Fixed-rate scheduling: if a pong call is slow, later runs fire back to back to catch
            // up. Every exception is caught inside run(), because an exception escaping a
            // TimerTask would end the Timer thread and stop all later pongs.
            timerPong.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (Internet.checkNetworkStatus(getApplicationContext())) {
                            if (services == null)
                                services = Services.getInstance();
                            // isConnectionActive only checks that credentials are stored locally,
                            // so the server is not contacted after logout or before login.
                            if (services != null && services.isConnectionActive(getApplication())) {
                                try {
                                    services.pong(getApplication());
                                } catch (Exception e) {
                                    Log.d(TAG, "Error " + e);
                                }

                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Error " + e);
                    }
                }
            }, DELAY_INTERVAL, PONG_INTERVAL);
        }

        if (timerUpdate != null) {
            services = Services.getInstance();
            // Update task, every 60000 ms, with the same catch-all guard so one failure does not
            // stop the Timer.
            timerUpdate.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    try {
                        if (Internet.checkNetworkStatus(getApplicationContext())) {
                            if (services == null)
                                services = Services.getInstance();
                            if (services != null && services.isConnectionActive(getApplication())) {
                                try {
                                    // Tickets are uploaded before the token and session are saved,
                                    // so values refreshed by a re-login during the upload are the
                                    // ones persisted.
                                    updateTickets();
                                    services.updateTokenAndSession(getApplication());

                                } catch (Exception e) {
                                    Log.d(TAG, "Error " + e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Error " + e);
                    }

                }


            }, DELAY_INTERVAL, UPDATE_INTERVAL);
        }


        return START_NOT_STICKY;
    }

    /**
     * Cancel stops future runs of each timer. Setting the fields to null makes a later
     * onStartCommand on this instance skip scheduling.
     */
    public void onDestroy() {
        super.onDestroy();
        try {
            timerPong.cancel();
            timerPong = null;
            timerUpdate.cancel();
            timerUpdate = null;


        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    /**
     * Sends all locally pending tickets to the server in one batch along with the stored session
     * id. They are marked and saved only when the server answers with an ok status. If the
     * response is null or not ok, the tickets stay pending and are retried on the next 60-second
     * run. An empty list sends nothing.
     */
    public void updateTickets() {
        try {
            BD bd = new BD(this);
            Services services = Services.getInstance();
            ArrayList<Ticket> tickets = bd.getForUpdateTicket();
            if(tickets.size()>0){
                // The whole batch succeeds or fails together, so one ok response marks every
                // ticket in the list.
                ServerResponse sR = services.validate(this, tickets, bd.getSession().id);
                if (sR != null && sR.ok) {
                    for(int i = 0; i < tickets.size(); i++) {
                        tickets.get(i).setAlreadyUpdate();
                        bd.saveTicket(tickets.get(i));
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }
}
