/*
 * A single callback that receives the AutoOrderTask instance whose work has just completed.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.background.AutoOrderTask;

/**
 * Told when AutoOrderTask has built the automatic order.
 */
public interface AutoOrderListener2 {

    void onAutoOrderFinished(AutoOrderTask task);
}
