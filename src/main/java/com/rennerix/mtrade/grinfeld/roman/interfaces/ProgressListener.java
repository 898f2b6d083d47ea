/*
 * Despite its name, it has a single completion callback and no progress updates.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.background.RestUpdateTask;

/**
 * Told when RestUpdateTask has updated the stock rests.
 */
public interface ProgressListener {

    void onRestUpdated(RestUpdateTask task);
}
