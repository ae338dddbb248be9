/*
 * Extracts a ZIP archive into a directory on a background thread and reports success or failure to
 * one registered callback on the UI thread. The caller registers the callback and then calls
 * execute with the archive path and the target directory. doInBackground streams each entry to
 * disk and refuses any entry whose path resolves outside the target. Any exception stops
 * extraction and reports false; files written before the exception stay on disk.
 */
package com.cyletro.buryupdatemanager;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends AsyncTask<String, Void, Boolean>
{
    private static final String TAG = "Bum-Z";

    public interface IUnzipCallback
    {
        void onUnzipFinished(boolean result);
    }

    /**
     * Only one callback is kept, and registering again replaces it; it must be registered before
     * execute to receive the result.
     */
    private IUnzipCallback mUnzipCallback = null;

    public void registerCallback(IUnzipCallback callback)
    {
        mUnzipCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        // Expects exactly two arguments: the archive path and the target directory.
        if(params.length != 2) return null;

        Log.d(TAG, "Unzipping: " + params[0]);

        ZipInputStream zis = null;
        FileOutputStream fout = null;

        try
        {
            ZipEntry ze;
            // One 2048-byte buffer is reused for every entry and also sets the output buffer size.
            byte[] buffer = new byte[2048];

            FileInputStream fis = new FileInputStream(params[0]);
            zis = new ZipInputStream(new BufferedInputStream(fis));

             while((ze = zis.getNextEntry()) != null)
             {
                 // The entry name is appended to the target, so "a/b.txt" becomes target/a/b.txt.
                 // The separator added in the check below stops a sibling such as /data/out2 from
                 // passing as inside /data/out.
                 File f = new File(params[1] + "/" + ze.getName());

                 // Refuse entries that would be written outside the target directory
                 if(!f.getCanonicalPath().startsWith(new File(params[1]).getCanonicalPath() + File.separator))
                     throw new IOException("Entry outside target directory: " + ze.getName());

                 Log.d(TAG, "Extracting: " + ze.getName());

                 // A directory entry makes its directory and writes no file.
                 if(ze.isDirectory())
                 {
                     f.mkdirs();
                     continue;
                 }

                 int count;

                 // Creates parent directories for entries whose directory entry comes later or is
                 // absent.
                 new File(f.getParent()).mkdirs();

                 // fout keeps the current entry's stream so the finally block can close it if
                 // copying fails midway.
                 fout = new FileOutputStream(f.getPath());
                 BufferedOutputStream dest = new BufferedOutputStream(fout, buffer.length);
                 // read returns -1 at the end of the current entry, not the whole archive.
                 while((count = zis.read(buffer, 0, buffer.length)) != -1)
                     dest.write(buffer, 0, count);
                 dest.flush();
                 dest.close();
             }
            zis.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Closes what an exception left open; closing a closed stream again does nothing.
            try
            {
                if(fout != null) fout.close();
                if(zis != null) zis.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached only after every entry has been extracted.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Success and failure each log a message and pass the matching boolean to the callback, if
        // one is registered.
        if(result)
        {
            Log.d(TAG, "Unzip: success");
            if(mUnzipCallback != null) mUnzipCallback.onUnzipFinished(true);
        }
        else
        {
            Log.d(TAG, "Unzip: error");
            if(mUnzipCallback != null) mUnzipCallback.onUnzipFinished(false);
        }
    }
}
