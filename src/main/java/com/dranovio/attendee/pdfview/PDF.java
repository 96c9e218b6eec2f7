package com.dranovio.attendee.pdfview;

import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * An opened PDF document. Parsing and rendering are left to PdfBox-Android
 * (com.tom-roush:pdfbox-android). A file that cannot be opened as a PDF gives a document without
 * pages.
 */
public class PDF {
    PDDocument document;

    public PDF(File file) {
        // PdfBox reads its fonts and character maps from the app's assets.
        PDFBoxResourceLoader.init(AttendeeApp.getContext());
        try {
            document = PDDocument.load(file);
        } catch (IOException e) {
            Log.d("log_tag", "Cannot open PDF " + file + ": " + e);
        }
    }

    /**
     * The document is read whole, so the caller's descriptor may be closed afterwards.
     */
    public PDF(FileDescriptor fileDescriptor) {
        PDFBoxResourceLoader.init(AttendeeApp.getContext());
        try {
            document = PDDocument.load(new FileInputStream(fileDescriptor));
        } catch (IOException e) {
            Log.d("log_tag", "Cannot open PDF: " + e);
        }
    }
}
