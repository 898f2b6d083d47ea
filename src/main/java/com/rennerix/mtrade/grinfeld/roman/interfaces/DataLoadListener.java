/*
 * One callback per task type, each receiving the finished task, so a single listener can handle
 * goods, goods group and group matrix loads separately.
 */
package com.rennerix.mtrade.grinfeld.roman.interfaces;

import com.rennerix.mtrade.grinfeld.roman.background.GoodsGroupLoadTask;
import com.rennerix.mtrade.grinfeld.roman.background.GoodsLoadTask;
import com.rennerix.mtrade.grinfeld.roman.background.GroupMatrixLoadTask;

/**
 * Told when one of the goods loading tasks has finished.
 */
public interface DataLoadListener {

    void onGoodsLoaded(GoodsLoadTask task);

    void onGoodsGroupLoaded(GoodsGroupLoadTask task);

    void onGroupMatrixLoaded(GroupMatrixLoadTask task);
}
