/*
 * Runnable posted with a delay that stops the receiver's alarm sound when run.
 */
package com.telmevik.floatingnotekeeper.alarm;

class AlarmStopRunnable implements Runnable {

    final AlertWakeupReceiver outer;

    AlarmStopRunnable(AlertWakeupReceiver _outer) {
        outer = _outer;
    }

    @Override
    public void run() {
        outer._stopAlarmBeepSounds();
    }
}
