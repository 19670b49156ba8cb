/*
 * Returns the process-wide PDF library, choosing the MuPDF engine or TetraPdfLibrary from the
 * PdfUtils.enableMuPDF flag on each call. Each engine sits in its own holder class, so only the
 * engine actually returned is built, on first use, with the application context.
 */
package com.adobe.dps.viewer.pdf;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.utils.PdfUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager
{
    @Inject BackgroundExecutor _backgroundExecutor;

    @Inject
    public PdfManager()
    {
    }

    public PdfLibrary getPdfLibrary()
    {
        return (PdfUtils.enableMuPDF ?
                MuPdfLibraryHolder.muPdfLibraryInstance : TetraPdfLibraryHolder.tetraPdfLibraryInstance);
    }

    private static class MuPdfLibraryHolder
    {
        public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }

    private static class TetraPdfLibraryHolder
    {
        public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
    }
}
