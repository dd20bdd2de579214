package com.dradano.orderserv;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's activities: an AppCompatActivity, so that AlertDialog and the activity
 * result registry are at hand.
 */
public class BaseActivity extends AppCompatActivity {
}
