package com.adobe.dps.viewer.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Pair;

import androidx.core.os.EnvironmentCompat;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.model.vo.Resource;
import com.google.common.io.Files;
import com.google.common.net.UrlEscapers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The purpose of this class is to abstract away all the interactions with the file system. This
 * class allows us to make methods to handle border cases such as unicode file normalization.
 */
@Singleton
public class FileUtils {

    /**
     * Order matters: NFD is tried before NFC.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = {
        Normalizer.Form.NFD,
        Normalizer.Form.NFC};

    /**
     * Resolved once when the class is initialized. The index is the power of 1024, from bytes (0)
     * to terabytes (4).
     */
    private static final String[] FILE_SIZE_UNITS = new String[]{
        MainApplication.getResourceString(R.string.units_bytes),
        MainApplication.getResourceString(R.string.units_kilobytes),
        MainApplication.getResourceString(R.string.units_megabytes),
        MainApplication.getResourceString(R.string.units_gigabytes),
        MainApplication.getResourceString(R.string.units_terabytes)
    };

    @Inject
    public FileUtils() {

    }

    /**
     * Recursively delete everything in {@code fileOrDirectory}. If a filter is given, only the
     * files it accepts are deleted and directories are kept.
     * @param fileOrDirectory path for deletion
     * @return the total number of successfully deleted bytes
     */
    public long recursiveDelete(final File fileOrDirectory, final FileFilter filter) {
        if (fileOrDirectory == null) {
            throw new NullPointerException();
        }

        // The count covers only files whose deletion succeeded.
        long numBytesRemoved = 0;
        try {
            if (fileOrDirectory.isDirectory()) {
                final File[] children = fileOrDirectory.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // Interruption is checked between children. The bytes counted so far are
                        // returned and the rest are left in place.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("recursiveDelete is interrupted");
                        }
                        numBytesRemoved += recursiveDelete(child, filter);
                    }
                }
                // With a filter, directories are kept even when they end up empty.
                if (filter == null) {
                    deleteFile(fileOrDirectory);
                }
            } else {
                if (filter == null || filter.accept(fileOrDirectory)) {
                    // The size must be read before deleting, because a deleted file reports length
                    // 0.
                    numBytesRemoved += fileOrDirectory.length();
                    if (!deleteFile(fileOrDirectory)) {
                        // Subtract a file's size in case unsuccessful deletion
                        numBytesRemoved -= fileOrDirectory.length();
                    }
                }
            }
        } catch (InterruptedException e) {
            // Exit recursive call
            return numBytesRemoved;
        }

        return numBytesRemoved;
    }

    /**
     * Deletes a file by first renaming it to a unique name and then deleting the renamed file.
     */
    public boolean deleteFile(File file) {
        if (file != null) {
            // The file is renamed to its path plus the current millis before deletion, e.g.
            // "/a/b.txt" becomes "/a/b.txt12345". If the rename fails, nothing is deleted and
            // false is returned.
            final File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
            if (file.renameTo(to)) {
                return to.delete();
            }
        }
        return false;
    }

    public File createFile(String absolutePath) {
        return new File(absolutePath);
    }

    public File createFile(File parent, String child) {
        return new File(parent, child);
    }

    public File appendPathToFile(File baseUrl, String urlPath) {
        // Joins with exactly one separator, e.g. "/base" and "img/a.png" give "/base/img/a.png". A
        // leading separator in urlPath gives a doubled one.
        final StringBuilder sb = new StringBuilder(baseUrl.getAbsolutePath());
        sb.append(File.separatorChar);
        sb.append(urlPath);

        return createFile(sb.toString());
    }

    public boolean pathExists(String path) {
        return new File(path).exists();
    }

    public boolean fileExists(File file) {
        return file.exists();
    }

    /**
     * Normalizes the unicode of a File Path.
     * <p>Note:</p>
     * There are two types of unicode normalization in the unicode spec. NFD and NFC. NFD
     * decomposes the character into its parts and NFC composes the character into it's
     * recomposed character.
     * @return A normalized file path that exists if the source file exists, else returns the initial
     */
    public String normalizeUnicodeInFilePath(String filePath) {
        // If the filePath does not exist, then switch unicode versions to see if it exists under
        // this composition form.
        if (!pathExists(filePath)) {

            // First, normalize the string in this normalization form
            String normalizedPath;
            // Only forms the path is not already in are tried. The first variant that exists wins.
            for (Normalizer.Form nf : UNICODE_NORMALIZATION_FORMS) {
                if (!Normalizer.isNormalized(filePath, nf)) {
                    // Check if it exists when normalized
                    normalizedPath = Normalizer.normalize(filePath, nf);
                    if (pathExists(normalizedPath)) {
                        return normalizedPath;
                    }
                }
            }
        }

        return filePath;
    }

    /**
     * Gets the total size of all files contained within the file passed to the function.
     */
    public long getDirectorySize(File file) {
        long size = 0;

        // A missing file, or a plain file with no children, yields 0. Subdirectories are summed
        // recursively.
        if (file.exists()) {
            File[] contents = file.listFiles();
            if (contents != null) {
                for (int i = 0; i < contents.length; i++) {
                    size += (contents[i].isDirectory() ? getDirectorySize(contents[i]) : contents[i].length());
                }
            }
        }

        return size;
    }

    /**
     * Gets a human readable file size of a file.
     * @param filesize The size of the file, in bytes.
     * @return A pair of strings, with the first string being the number in proper units of the
     * filesize formatted to have a thousands separators and at most one decimal place. The second
     * item contains the string representing the units it is in.
     */
    public Pair<String, String> getReadableFileSize(long filesize) {
        // Zero or negative sizes return "0" with an empty unit.
        if (filesize <= 0) {
            return new Pair<String, String>("0", "");
        }

        // Uses logs of bases to the power of 1024 to figure out which unit of data is best
        // suited for the size.
        final int units = (int) (Math.log10(filesize) / Math.log10(1024));

        // Divides the size of the file by Kilobytes, Megabytes, Gigabytes, or Terabytes
        // depending on the variable "units"
        DecimalFormat display = new DecimalFormat("#,##0.#");
        // For example, 1536 bytes gives units = 1 and 1536 / 1024 = 1.5, so the result is ("1.5",
        // kilobytes).
        double displayNumber = filesize / Math.pow(1024, units);

        return new Pair<String, String>(display.format(displayNumber), FILE_SIZE_UNITS[units]);
    }

    /**
     * Determine if a filepath can be written to. The storage state is checked first: a mounted
     * path is writable, and a path with an unknown state is writable only if
     * {@link java.io.File#canWrite()} returns {@code true}.
     */
    public boolean canWriteCompat(File file) {
        if (file != null) {
            final String state = EnvironmentCompat.getStorageState(file);
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || (Environment.MEDIA_UNKNOWN.equals(state) && file.canWrite())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a valid path for the current file system, using elements stored in the {@code prefix}
     * array. This process treats the {@code prefix} array as a array representing the individual
     * directories.
     */
    public File buildPath(File dir, String... prefix) {
        for (String component : prefix) {
            // With a null dir, the first component becomes the root of the path. An empty prefix
            // returns dir unchanged, even if it is null.
            if (dir == null) {
                dir = new File(component);
            } else {
                dir = new File(dir, component);
            }
        }
        return dir;
    }

    /**
     * For each directory that we use for io, define its lock here.
     */
    public static enum DirectoryLocation {
        CACHE, FINAL, DATA;

        /**
         * Each constant owns its own lock, so directory creation is serialized per location and
         * not across locations.
         */
        public final Object directoryLock = new Object();
    }

    /**
     * Ensures that the directory passed to it is present; creating it and any missing parent
     * directories as needed. If the specified directory cannot be created, this method will return
     * null. This method handles the case where the directory is already created, which is useful
     * when multiple threads try to concurrently create a directory.
     */
    public File ensureDirExists(File dir, DirectoryLocation directoryLock) {
        synchronized (directoryLock.directoryLock) {
            if (!dir.exists()) {
                // mkdirs returns false if the directory already exists, so existence is checked
                // again before reporting failure.
                if (!dir.mkdirs()) {
                    // It is possible that another process or another thread beat you to making this
                    // directory, so only fail if we really failed to create it.
                    if (!dir.exists()) {
                        DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
                        return null;
                    }
                }
            }
        }
        return dir;
    }

    /**
     * Read the first line of the given file using the given character set.
     */
    public String readFirstLine(File targetDir, Charset charset) throws IOException {
        return Files.readFirstLine(targetDir, charset);
    }

    /**
     * Write the contents of bytes to the given file.
     */
    public void write(final byte[] bytes, final File file) throws IOException {
        Files.write(bytes, file);
    }

    public void touch(final File file) throws IOException {
        Files.touch(file);
    }

    /**
     * Returns the available size on the sd card
     */
    @SuppressWarnings("deprecation")
    public long getAvailableSpaceOnSdCard() {
        final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    /**
     * Copies the sourceFile into the destinationFile.  If there is an error thrown, an IOException
     * will be thrown.
     */
    public void copy(final File sourceFile, final File destinationFile) throws IOException {
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(sourceFile).getChannel();
            dst = new FileOutputStream(destinationFile).getChannel();

            // Copies the whole source with repeated transferTo calls until every byte is written,
            // then both channels are closed in finally.
            final long size = src.size();
            long position = 0;
            while (position < size) {
                final long transferred = src.transferTo(position, size - position, dst);
                if (transferred <= 0) {
                    throw new IOException("Incomplete copy of " + sourceFile + " to " + destinationFile);
                }
                position += transferred;
            }
        } finally {
            if (src != null) {
                src.close();
            }
            if (dst != null) {
                dst.close();
            }
        }
    }

    /**
     * Copies files of the last version of a purgeable that match, by md5 and length, files of the
     * next version which do not exist yet.
     * @param lastVersionPurgeable The last version of the purgeable
     * @param lastVersionResources The files of the last version, keyed by md5
     * @param lastVersionTrimAmount A trim amount used to strip down the hrefs of the last version's files
     * @param nextVersionPurgeable The next version of the purgeable
     * @param nextVersionResources The files of the next version
     * @param nextVersionTrimAmount A trim amount used to strip down the hrefs of the next version's files
     * @return true if any files matched and were copied, else false
     */
    public boolean copyMatchingResourcesBetweenPurgeables(Purgeable lastVersionPurgeable, HashMap<String, Resource> lastVersionResources, int lastVersionTrimAmount, Purgeable nextVersionPurgeable, Collection<Resource> nextVersionResources, int nextVersionTrimAmount) throws IOException {
        DpsLog.v(DpsLogCategory.DOWNLOAD, "Copying files between two versions of a purgeable. Source purgeable %s has %d files and %d trim. Destination purgeable is %s and has %d files to compare and %d trim.", lastVersionPurgeable.getLocalStorageId(), lastVersionResources.size(), lastVersionTrimAmount, nextVersionPurgeable.getLocalStorageId(), nextVersionResources.size(), nextVersionTrimAmount);

        final String prevVersionRef = lastVersionPurgeable.getRoot().getAbsolutePath();
        final String nextVersionRef = nextVersionPurgeable.getRoot().getAbsolutePath();

        boolean filesMatched = false;

        for (Resource nextVersionResource : nextVersionResources) {

            // The trim amount strips the leading part of the href before it is appended to the
            // root. For example, href "folio/img.png" with trim 5 under root "/data/p1" gives
            // "/data/p1/img.png".
            final File nextLocation = createFile(nextVersionRef + nextVersionResource.href.substring(nextVersionTrimAmount));

            if (!nextLocation.exists()) {
                // Only files missing from the next version are looked up in the last version
                final Resource lastVersionResource = lastVersionResources.get(nextVersionResource.md5);
                if (lastVersionResource != null) {
                    File prevLocation = createFile(prevVersionRef + lastVersionResource.href.substring(lastVersionTrimAmount));

                    // A copy happens only when the file on disk and both recorded lengths all
                    // agree, in addition to the md5 key match.
                    if (prevLocation.exists() && prevLocation.length() == lastVersionResource.length && lastVersionResource.length == nextVersionResource.length) {
                        DpsLog.v(DpsLogCategory.ENTITY_DOWNLOAD, "Copying matching resource \"%s\" from \"%s\" to \"%s\".", nextVersionResource.href, prevLocation, nextLocation);

                        // FileOutputStream does not create missing parent directories, so they are
                        // made first.
                        nextLocation.getParentFile().mkdirs();

                        copy(prevLocation, nextLocation);
                        filesMatched = true;
                    }
                }
            }
        }

        return filesMatched;
    }

    /**
     * Moves the contents of a the file "from" to the file "to".
     */
    public void moveFile(final File from, final File to) throws IOException {

        Files.move(from, to);
    }

    public OutputStream createFileOutputStream(File file) throws FileNotFoundException {
        // Opens in append mode, so existing content is kept and new bytes are added after it.
        return new BufferedOutputStream(new FileOutputStream(file, true));
    }

    public String getEscapedPath(String path) {
        // Returns the URL-fragment-escaped form of the path, e.g. a space becomes "%20".
        return UrlEscapers.urlFragmentEscaper().escape(path);
    }
}
