/*
 * The library's PDFView extends RelativeLayout; this one extends TextView, so setText shows the
 * asset name in it.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the PDF viewer's PDFView (com.github.barteksc.pdfviewer): the served viewer renders
 * through native pdfium, which cannot run under Robolectric. It has only the members the app calls
 * and renders no pages: loading an asset that exists shows the asset's name; a missing asset leaves
 * the view empty.
 */
public class PDFView extends TextView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {

        private final String assetName;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public void load() {
            try (InputStream in = getContext().getAssets().open(assetName)) {
                setText(assetName);
            } catch (IOException e) {
                setText(null);
            }
        }
    }
}
