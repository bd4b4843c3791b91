package com.jaldarel.ceramah.tentang.kematian;

// Minimal for now: the playback issue fills this class.
public class AudioService extends android.app.Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public android.os.IBinder onBind(android.content.Intent i) {
        return null;
    }
}
