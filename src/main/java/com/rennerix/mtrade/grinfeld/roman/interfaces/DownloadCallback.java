/*
 * The finished FileDownloadTask is passed in, so the callee reads the download outcome from it.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.background.FileDownloadTask;

/**
 * Told when FileDownloadTask has finished downloading the exchange files.
 */
public interface DownloadCallback {

    void onFilesDownloaded(FileDownloadTask task);
}
