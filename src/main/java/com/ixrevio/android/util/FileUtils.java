/*
 * Turns files, HTTP response bodies, content URIs and assets into local files, byte arrays or
 * strings, and builds paths for new temp and picture files. Temp paths sit in a shared cache
 * subfolder, and getFileFromContentUri copies into one of them from getNewTempFile. The path
 * builders create only the parent folder, never the file. Most failures are logged and returned as
 * null, while copy, convertStreamToString and getAssets pass IOException on to the caller.
 */
package com.ixrevio.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.ixrevio.android.files.FileInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import okhttp3.ResponseBody;

public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Subfolder of the cache directory shared by getNewTempFile and getNewTempImage.
     */
    private static final String TEMP_FILE_DIRECTORY = "tempElabFiles";

    private FileUtils() {
    }

    public static void copy(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
            FileOutputStream outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel()) {


            // Copies from position 0 for the source's whole size; try-with-resources then closes
            // channels and streams in reverse order of opening.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    public static File getNewPictureFile(Context context) {
        // The timestamp only reaches the second, so the random UUID is what keeps two pictures
        // taken in the same second from sharing a name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_" + UUID.randomUUID().toString() + ".jpg";

        return getNewPictureFile(context, imageFileName);
    }

    /**
     * Returns the same File it was given on success, or null after logging any IOException from
     * reading or writing.
     */
    public static File writeResponseBodyToFile(ResponseBody body, File file) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            int read;
            byte[] buffer = new byte[4096];
            inputStream = body.byteStream();
            outputStream = new FileOutputStream(file);

            // read returns -1 at end of stream, and only the bytes actually read are written, so a
            // short last chunk never writes leftover bytes from the previous one.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();

            return file;
        } catch (IOException e) {
            Log.e(TAG, "Error occurred during writing to file", e);

            return null;
        } finally {
            // A failure while closing is only logged, so it never changes the result already
            // chosen in the try or catch.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error occurred while trying to close input/outputstream", e);
            }
        }
    }

    public static File getFileFromContentUri(Context context, Uri contentUri) {
        InputStream input = null;
        OutputStream output = null;

        // Anything other than a content URI, such as a file URI, is rejected here before a temp
        // path is chosen.
        if (!"content".equals(contentUri.getScheme())) {
            Log.e(TAG, "Supplied URI does not have a content scheme");
            return null;
        }

        File file = getNewTempFile(context);
        byte[] buffer = new byte[4096];
        int read;

        try {
            context.getContentResolver().getType(contentUri);
            input = context.getContentResolver().openInputStream(contentUri);
            output = new FileOutputStream(file);

            // openInputStream may return null; throwing here sends that case through the same
            // logging and null result as a read error, and the output opened above is still closed
            // in finally.
            if (input == null) {
                throw new IOException("input and/or output stream was null");
            }

            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            output.flush();

            // The finally block still closes both streams before the caller receives the file.
            return file;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to get file from content URI", e);
        } catch (IOException e) {
            Log.e(TAG, "Error occurred while reading content URI", e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }

                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error occurred while closing input stream", e);
            }
        }

        // Reached only after one of the exceptions above was caught and logged.
        return null;
    }

    public static String getMimeTypeFromContentUri(Context context, Uri contentUri) {
        return context.getContentResolver().getType(contentUri);
    }

    public static FileInfo getFileInfoFromContentUri(Context context, Uri contentUri) {
        // A null projection returns every column; only the size and display name of the first row
        // are used.
        Cursor returnCursor =
                context.getContentResolver().query(contentUri, null, null, null, null);

        if (returnCursor != null) {
            try {
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex returns -1 for a missing column, so an empty cursor or either
                // missing column gives null instead of a read error.
                if (!returnCursor.moveToFirst() || sizeIndex < 0 || nameIndex < 0) {
                    return null;
                }
                Long fileSize = returnCursor.getLong(sizeIndex);
                String fileName = returnCursor.getString(nameIndex);

                return new FileInfo(fileName, fileSize);
            } finally {
                // Runs on the early null return too, so the cursor is always closed once it was
                // obtained.
                returnCursor.close();
            }
        }

        return null;
    }

    public static File getNewTempFile(Context context) {
        // The name comes from the millisecond clock and has no extension; getNewTempImage builds
        // the same kind of name with ".jpg".
        String filename = "temp_" + System.currentTimeMillis();
        File cacheFolder = new File(context.getCacheDir(), TEMP_FILE_DIRECTORY);

        // Only a SecurityException from the existence check or mkdirs leads to null; the returned
        // path does not exist yet.
        try {
            if (!cacheFolder.exists()) {
                cacheFolder.mkdirs();
            }
            return new File(cacheFolder, filename);
        } catch (SecurityException e) {
            Log.w(TAG, "Failed to create temp file: ", e);
            return null;
        }
    }

    public static File getNewTempImage(Context context) {
        String filename = "temp_" + System.currentTimeMillis() + ".jpg";
        File cacheFolder = new File(context.getCacheDir(), TEMP_FILE_DIRECTORY);

        try {
            if (!cacheFolder.exists()) {
                cacheFolder.mkdirs();
            }
            return new File(cacheFolder, filename);
        } catch (SecurityException e) {
            Log.w(TAG, "Failed to create temp image file: ", e);
            return null;
        }
    }

    private static File getNewPictureFile(Context context, String filename) {
        // The path sits in a folder named "files" inside the app's private files directory.
        File parent = new File(context.getFilesDir(), "files");

        try {
            if (!parent.exists()) {
                parent.mkdirs();
            }
            return new File(parent, filename);
        } catch (SecurityException e) {
            Log.w(TAG, "Failed to create new Picture file: ", e);
            return null;
        }
    }

    /**
     * Deletes bottom-up, emptying each subdirectory before deleting it, because File.delete fails
     * on a directory that still has entries.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                // This can return null; then only the path itself is deleted
                return path.delete();
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        // Also reached when the path never existed, in which case delete returns false.
        return path.delete();
    }

    /**
     * Uses the platform default charset and appends "\n" after every line, so "\r\n" endings
     * become "\n" and the result always ends with a newline when the stream had any text.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }

        reader.close();

        return sb.toString();
    }

    /**
     * The dot is escaped because split takes a regex; "photo.final.jpg" gives "jpg", and a name
     * without a dot comes back whole.
     */
    public static String getFileExtension(String name) {
        String[] files = name.split("\\.");
        return files[files.length - 1];
    }

    /**
     * Reads the whole file into memory in 8192-byte chunks; a read error is logged and yields
     * null, but an error while closing is thrown to the caller.
     */
    public static byte[] convertFileToBytes(File file) throws IOException {
        FileInputStream fileInputStream = null;
        byte[] bFile = null;

        try {
            fileInputStream = new FileInputStream(file);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[8192];

            while ((nRead = fileInputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            bFile = buffer.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Error ocurred while converting file to byte array: ", e);
        } finally {
            if (fileInputStream != null) {
                //noinspection ThrowFromFinallyBlock
                fileInputStream.close();
            }
        }

        return bFile;
    }

    /**
     * Opens the file by its path inside the app's assets and returns its text as
     * convertStreamToString produces it.
     */
    public static String getAssets(Context c, String fileName) throws IOException {
        InputStream is = c.getResources().getAssets().open(fileName);

        String assetsString = FileUtils.convertStreamToString(is);
        is.close();

        return assetsString;
    }
}
