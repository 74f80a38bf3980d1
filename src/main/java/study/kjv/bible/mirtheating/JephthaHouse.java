package study.kjv.bible.mirtheating;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plain service; ReportGathere stops it once the toolbar service has taken over.
 */
public class JephthaHouse extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound: null refuses any binding client.
        return null;
    }
}
