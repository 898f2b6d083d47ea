/*
 * Receives the ImportTask instance once it completes, to read its outcome from.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.background.ImportTask;

/**
 * Told when ImportTask has imported the reference data.
 */
public interface ImportListener {

    void onImportFinished(ImportTask task);
}
