/*
 * The created Visit is passed directly, so the host does not query any task for it.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.entity.Visit;

/**
 * The host activity of a visit screen: told when the visit has been created.
 */
public interface VisitCallback {

    void onVisitCreated(Visit visit);
}
