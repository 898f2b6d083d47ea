package com.rennerix.mtrade.grinfeld.roman.holders;

/**
 * An EventBus event with no data, posted by GoodsListFragment's zoom menu item.
 */
public class Placeholder {
}
