/*
 * Adds only a factory to ImageSliderFragment. newInstance sets no arguments, so the images and the
 * start position have to be set by the caller.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

/**
 * The journal's photo slideshow: ImageSliderFragment paging through the "images" paths from
 * "position".
 */
public class SlideshowDialogFragment extends ImageSliderFragment {

    public static SlideshowDialogFragment newInstance() {
        return new SlideshowDialogFragment();
    }
}
