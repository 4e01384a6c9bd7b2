// Stand-in for com.github.barteksc.pdfviewer.PDFView of AndroidPdfViewer (a PDF renderer, not available here):
// a view that takes the document's bytes and renders nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class PDFView extends RelativeLayout {
    private byte[] document;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public class Configurator {
        private final byte[] bytes;

        private Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        public void load() {
            document = bytes;
            Log.i("PDFViewStandIn", "loaded a document of " + bytes.length + " bytes (not rendered)");
        }
    }
}
