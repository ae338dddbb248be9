/*
 * Tests MainActivity.unzip, whose work runs on an AsyncTask and whose outcome reaches native code
 * as javaCbk_unzipFinished with a code. The code is 0 on success, 1 when an entry would land
 * outside the target or the archive is missing, and 2 when another unzip is still running. A
 * paused executor lets each test choose when the work runs.
 */
package com.cyletro.buryupdatemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UnzipTest
{
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Holds submitted tasks until runAll, so a second unzip can start while the first is pending.
     */
    private final PausedExecutorService mExecutor = new PausedExecutorService();
    private MainActivity mActivity;
    private List<String> mCallbacks;

    @Before
    public void setUp()
    {
        ShadowPausedAsyncTask.overrideExecutor(mExecutor);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mCallbacks = ((ShadowMainActivity)Shadow.extract(mActivity)).getCallbacks();
    }

    /** Writes a zip of name, content pairs; a null content makes a directory entry. */
    private File zip(Object... entries) throws IOException
    {
        File file = mTemp.newFile();
        try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
        {
            // Arguments come as name, content pairs, so an odd count would index past the end.
            for(int i = 0; i < entries.length; i += 2)
            {
                out.putNextEntry(new ZipEntry((String)entries[i]));
                if(entries[i + 1] != null) out.write((byte[])entries[i + 1]);
            }
        }
        return file;
    }

    private void unzip(File in, File out)
    {
        mActivity.unzip(in.getPath(), out.getPath());
        // The background work must run before the main looper is idled, or the posted result would
        // not yet exist.
        mExecutor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void extractsFilesNestedOnesAndDirectories() throws IOException
    {
        byte[] big = new byte[5000];
        for(int i = 0; i < big.length; ++i) big[i] = (byte)(i * 31);
        File out = mTemp.newFolder();

        // fw/ is an explicit directory entry but fw/sub/ is not, so c.txt's parent must be made
        // from its own path.
        unzip(zip("a.txt", "alpha".getBytes(), "fw/", null, "fw/big.bin", big, "fw/sub/c.txt", new byte[0]), out);

        assertEquals(Arrays.asList("javaCbk_unzipFinished(0)"), mCallbacks);
        assertArrayEquals("alpha".getBytes(), Files.readAllBytes(new File(out, "a.txt").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(out, "fw/big.bin").toPath()));
        assertEquals(0, new File(out, "fw/sub/c.txt").length());
    }

    @Test
    public void aSecondCallWhileOneRunsReportsBusy() throws IOException
    {
        File in = zip("a.txt", "alpha".getBytes());
        File out = mTemp.newFolder();
        mActivity.unzip(in.getPath(), out.getPath());

        // The first call is still pending, so this one reports 2 before runAll lets the first
        // finish with 0.
        unzip(in, out);

        assertEquals(Arrays.asList("javaCbk_unzipFinished(2)", "javaCbk_unzipFinished(0)"), mCallbacks);
    }

    @Test
    public void anEntryOutsideTheTargetOrAMissingArchiveFails() throws IOException
    {
        File out = mTemp.newFolder("out");

        // With the target at out, ../evil.txt would resolve to the temporary root, which the last
        // assertion checks.
        unzip(zip("../evil.txt", "x".getBytes()), out);
        unzip(new File(mTemp.getRoot(), "missing.zip"), out);

        assertEquals(Arrays.asList("javaCbk_unzipFinished(1)", "javaCbk_unzipFinished(1)"), mCallbacks);
        assertFalse(new File(mTemp.getRoot(), "evil.txt").exists());
    }
}
