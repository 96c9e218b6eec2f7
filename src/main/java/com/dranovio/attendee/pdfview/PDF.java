package com.dranovio.attendee.pdfview;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * An opened PDF document. Parsing and rendering are left to Android's PdfRenderer. A file that
 * cannot be opened as a PDF gives a document without pages.
 */
public class PDF {
    PdfRenderer renderer;

    public PDF(File file) {
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException e) {
            Log.d("log_tag", "Cannot open PDF " + file + ": " + e);
        }
    }

    /**
     * The descriptor is duplicated, so the caller's may be closed afterwards.
     */
    public PDF(FileDescriptor fileDescriptor) {
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.dup(fileDescriptor));
        } catch (IOException e) {
            Log.d("log_tag", "Cannot open PDF: " + e);
        }
    }
}
