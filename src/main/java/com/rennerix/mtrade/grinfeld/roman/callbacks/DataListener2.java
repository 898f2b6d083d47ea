/*
 * Receives the finished DebtsOnWaybillsTask, from which the listener reads the loaded debts.
 */
package com.rennerix.mtrade.grinfeld.roman.callbacks;

import com.rennerix.mtrade.grinfeld.roman.background.DebtsOnWaybillsTask;

/**
 * Told when DebtsOnWaybillsTask has loaded the debts on waybills.
 */
public interface DataListener2 {

    void onDebtsLoaded(DebtsOnWaybillsTask task);
}
