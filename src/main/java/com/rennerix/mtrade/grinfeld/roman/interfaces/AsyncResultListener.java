/*
 * A callback that takes the finished sender itself, so the listener reads the outcome from that
 * task object.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.background.TaskDocumentSender;

/**
 * Told when TaskDocumentSender has sent a task document to the server.
 */
public interface AsyncResultListener {

    void onReserveResult(TaskDocumentSender sender);
}
