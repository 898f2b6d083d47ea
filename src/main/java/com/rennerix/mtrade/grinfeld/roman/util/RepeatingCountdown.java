/*
 * Runs a repeating tick every timeout milliseconds by giving a CountDownTimer an effectively
 * endless duration and passing the elapsed time to onTick2; if that timer ever finishes, it counts
 * the round and starts again.
 */
package com.rennerix.mtrade.grinfeld.roman.util;

import android.os.CountDownTimer;

public abstract class RepeatingCountdown {

    private int tickCount;
    private CountDownTimer countDownTimer;

    /**
     * @param timeout repeat interval in milliseconds
     */
    public RepeatingCountdown(long timeout) {
        countDownTimer = new CountDownTimer(Long.MAX_VALUE, timeout) {

            @Override
            public void onTick(long millisUntilFinished) {
                // In the first round, the elapsed time is the full duration minus what remains,
                // for example 2000 after two seconds.
                long timeElapsed = (Long.MAX_VALUE * tickCount) - millisUntilFinished;
                onTick2(timeElapsed);
            }

            @Override
            public void onFinish() {
                tickCount++;
                RepeatingCountdown.this.start();
            }

        };
        tickCount = 1;
    }


    public abstract void onTick2(long millisUntilFinished);

    public void start() {
        countDownTimer.start();
    }

    public void stop() {
        countDownTimer.cancel();
    }

    public void reset() {
        stop();
        tickCount = 1;
    }
}
