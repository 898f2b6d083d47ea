package com.rennerix.mtrade.grinfeld.roman.fragments;

/**
 * The merchandiser's monitoring or task screen (test mode only): OrderGoodsFragment, which in test
 * mode shows the merchandising layout for the current Task when the target request code is 19 and
 * for the current Monitoring otherwise (17 new, 18 continued), and reports to its target.
 */
public class MonitoringTaskFragment extends OrderGoodsFragment {
}
