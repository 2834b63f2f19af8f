package de.velnerex.crm.core.persistence;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.stetho.Stetho;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CursorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = this.getBaseContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Where the FirebaseInitProvider of the manifest has run, this returns the app it made; a
        // host that starts no providers gets the default app made here from the google-services
        // values.
        FirebaseApp.initializeApp(this);
        // A missing "userLogging" key counts as enabled. A stored false disables collection.
        if (prefs.getBoolean("userLogging", true)){
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } else {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        }
        Stetho.initializeWithDefaults(this);
        // Must run before any DatabaseManager.getInstance() call, which otherwise throws
        // IllegalStateException.
        DatabaseManager.initializeInstance(getApplicationContext());
    }

}
