/*
 * Singleton that opens a File as a buffered InputStream, giving callers an injectable way to read
 * files.
 */
package com.adobe.dps.viewer.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory
{
    @Inject
    public StreamFactory() {}
    
    /**
     * Throws FileNotFoundException when the file cannot be opened; the caller must close the
     * returned stream, which also closes the FileInputStream inside it.
     */
    public InputStream createFileInputStream(final File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }
}
