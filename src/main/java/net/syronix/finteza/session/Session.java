/*
 * Measures how long a session has run using the monotonic elapsedRealtime clock, reported in whole
 * seconds and never less than 1.
 */
package net.syronix.finteza.session;

import android.os.SystemClock;

public class Session {

    private final long _mTimeStartSession;

    /**
     * Конструктор, запоминаем время старта сессии
     */
    public Session() {
        _mTimeStartSession = SystemClock.elapsedRealtime();

    }

    /**
     * The given start must be on the elapsedRealtime time base for getSessionTime to be
     * meaningful; a negative value makes it report 1.
     */
    public Session(long timeStartSession) {
        _mTimeStartSession = timeStartSession;
    }

    /**
     * Получение времени сессии в секундах (не меньше 1)
     */
    public long getSessionTime() {
        if (_mTimeStartSession < 0) {
            return 1;
        }
        else {
            // Integer division truncates: 2500 ms elapsed gives 2, and 400 ms gives 0, which is
            // raised to 1.
            return Math.max((SystemClock.elapsedRealtime() - _mTimeStartSession) / 1000, 1);
        }
    }
}
