/*
 * Builds the contacts JSON string through FileUtils.buildContactsJson on a background thread, then
 * posts the result on the EventBus under code 400 on the UI thread.
 */
package app.bluetooth;

import android.os.AsyncTask;

import com.raltevex.mainapp.MainApp;

import app.messaging.EventBus;
import app.util2.FileUtils;

public final class InfoFetchTask extends AsyncTask<Void, Void, String> {

    public final MainApp app;

    public InfoFetchTask(MainApp caller) {
        app = caller;
    }

    @Override
    public String doInBackground(Void... params) {
        return FileUtils.buildContactsJson(app, false);
    }

    @Override
    public void onPostExecute(String result) {
        EventBus.getInstance().send(400, 0, 0, result);
    }
}
