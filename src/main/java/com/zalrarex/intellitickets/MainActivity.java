package com.zalrarex.intellitickets;

import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    public enum ModeInternet {
        ON, OFF
    }
}
