// Stand-in for AndroidPdfViewer's com.github.barteksc.pdfviewer.PDFView, whose renderer is native-only:
// it checks that the file is a PDF, counts its pages and reports loadComplete on the main thread. It draws no page.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * Ignored in this stub; the library passes the flag on to its renderer.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public void load() {
            final int pages;
            try {
                RandomAccessFile in = new RandomAccessFile(file, "r");
                byte[] bytes = new byte[(int) in.length()];
                in.readFully(bytes);
                in.close();
                String text = new String(bytes, "ISO-8859-1");
                // In this stub, an unreadable or non-PDF file is only logged and loadComplete
                // never fires, while the library reports the failure to its onError listener.
                if (!text.startsWith("%PDF-")) {
                    Log.e("PDFView", "not a PDF: " + file);
                    return;
                }
                int count = 0;
                for (Matcher m = PAGE.matcher(text); m.find(); ) {
                    count++;
                }
                pages = count;
            } catch (IOException e) {
                Log.e("PDFView", "cannot read " + file, e);
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (onLoadCompleteListener != null) {
                        onLoadCompleteListener.loadComplete(pages);
                    }
                }
            });
        }
    }
}
