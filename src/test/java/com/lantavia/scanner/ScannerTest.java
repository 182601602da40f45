/*
 * Exercises the scanner's install, mount and on-demand storage scans under Robolectric against an
 * in-process cloud server whose threat list holds only the SHA-256 of THREAT, so any file with
 * those bytes comes back infected and any other file clean. setUp clears singletons, starts the
 * server, runs WorkManager on a synchronous executor, initialises Scanner and records every
 * scanner broadcast in got. Tests start work by sending package or media broadcasts, then poll got
 * through await until the expected count arrives. tearDown stops the server and restores the Joda
 * clock that one test shifts.
 */
package com.lantavia.scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import androidx.work.*;
import androidx.work.testing.*;
import cloud.CloudServer;
import com.gallator.mdm.advanced.TestSupport;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import org.joda.time.DateTimeUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * The hash of these bytes is the only threat entry, so a package or file written with them is
     * the infected case; the bytes "clean" match nothing listed.
     */
    static final byte[] THREAT = "threat".getBytes();
    Application app;
    CloudServer cloud;
    File dir;
    final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The server lowercases hashes before lookup and reads each line as "hash name"; HexFormat
        // already emits lowercase hex.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(THREAT);
        cloud = TestSupport.startCloud("", HexFormat.of().formatHex(sha) + " Trojan\n");
        // SynchronousExecutor runs each submitted task on the submitting thread, so workers need
        // no extra thread to finish.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Scanner.initialize(app);
        // Mount broadcasts carry this directory, and the mount and storage tests write their .apk
        // files under it.
        dir = Environment.getExternalStorageDirectory();
        IntentFilter filter = new IntentFilter();
        // Only these three actions, each prefixed with "com.lantavia.scanner.ON_", reach the
        // receiver; of() filters by the same prefix.
        for (String a : new String[] {"INSTALL_SCAN_PROGRESS", "INSTALL_SCAN_RESULT", "MOUNT_SCAN_RESULT"}) {
            filter.addAction("com.lantavia.scanner.ON_" + a);
        }
        // The receiver keeps every broadcast for the whole test; it only runs when the main looper
        // is idled, which TestSupport.await does on each poll.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        cloud.stop();
        // Undoes setCurrentMillisOffset so a shifted clock does not leak into the next test.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void installedPackageIsScannedByInstallWorker() throws Exception {
        install("com.bad", THREAT);
        install("com.good", "clean".getBytes());
        install("com.gone", "clean".getBytes());
        // One ADDED broadcast per package; only com.bad sets EXTRA_REPLACING to true, and the
        // result intent is expected to echo that flag back.
        for (String p : new String[] {"com.bad", "com.good", "com.gone"}) {
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + p))
                    .putExtra(Intent.EXTRA_REPLACING, p.equals("com.bad")));
        }
        shadowOf(app.getPackageManager()).deletePackage("com.gone"); // removed before its worker runs
        Map<String, String> seen = new HashMap<>();
        // Exactly three results are expected, one per package, each with a single-entry list and a
        // DURATION string.
        for (Intent i : await("INSTALL_SCAN_RESULT", 3)) {
            List<ResultInfo> list = (List<ResultInfo>) i.getSerializableExtra("RESULT_LIST");
            assertEquals(1, list.size());
            assertNotNull(i.getStringExtra("DURATION"));
            seen.put(list.get(0).sPackage, list.get(0).result + " " + i.getBooleanExtra(Intent.EXTRA_REPLACING, false));
        }
        // com.gone reports -301 because its package was deleted before its worker ran; only
        // com.bad echoes replacing as true.
        assertEquals(Map.of("com.bad", Scanner.RESULT_INFECTED + " true", "com.good", Scanner.RESULT_CLEAN + " false",
                "com.gone", "-301 false"), seen);
        // Each package that got a result must also have had a progress broadcast naming it, and no
        // other package may appear.
        Set<String> progress = new HashSet<>();
        for (Intent i : of("INSTALL_SCAN_PROGRESS")) {
            progress.add(i.getStringExtra("PACKAGE_ANALYZED"));
        }
        assertEquals(seen.keySet(), progress);
    }

    @Test
    public void mountedStorageIsScannedByMountWorker() throws Exception {
        DateTimeUtils.setCurrentMillisOffset(200_000); // more than 3 minutes after boot
        mount(); // nothing to scan: one empty result still tells the end
        Intent empty = await("MOUNT_SCAN_RESULT", 1).get(0);
        assertTrue(((List<?>) empty.getSerializableExtra("RESULT_LIST")).isEmpty() && empty.hasExtra("DURATION"));
        // bad.apk is infected, sub/good.apk checks that subfolders are walked, and notes.txt holds
        // THREAT bytes but is absent from the result, so only .apk files are scanned.
        write(new File(dir, "bad.apk"), THREAT);
        write(new File(dir, "sub/good.apk"), "clean".getBytes());
        write(new File(dir, "notes.txt"), THREAT);
        mount();
        // The second mount's result is the second MOUNT_SCAN_RESULT overall; await also asserts
        // there are exactly two.
        Intent result = await("MOUNT_SCAN_RESULT", 2).get(1);
        // Mount results carry DURATION as a Long, while install results carry it as a string.
        assertTrue(result.getExtras().get("DURATION") instanceof Long);
        Map<String, Integer> seen = new HashMap<>();
        for (ResultInfo r : (List<ResultInfo>) result.getSerializableExtra("RESULT_LIST")) {
            seen.put(new File(r.sFile).getName(), r.result);
        }
        assertEquals(Map.of("bad.apk", Scanner.RESULT_INFECTED, "good.apk", Scanner.RESULT_CLEAN), seen);
    }

    @Test
    public void mountScanSkippedAfterBootUnlessScanAtBootAndSentInChunks() throws Exception {
        // 301 empty files: one more than the 300 per chunk, so the results split into a full chunk
        // and a chunk of one.
        for (int i = 0; i < 301; i++) {
            write(new File(dir, i + ".apk"), new byte[0]);
        }
        TestSupport.cloudDown(); // verdicts don't matter here; a refused look-up is quicker
        // Without the clock offset used in the previous test, this mount counts as shortly after
        // boot, so with SCAN_AT_BOOT unset the worker ends FAILED and sends nothing.
        mount();
        // No broadcast signals the skip, so the test polls the work state; mountState is null
        // until the work is enqueued.
        TestSupport.await(() -> mountState() != null && mountState().isFinished());
        assertEquals(WorkInfo.State.FAILED, mountState());
        assertTrue(of("MOUNT_SCAN_RESULT").isEmpty());

        // The same mount, with SCAN_AT_BOOT now set in the scanner's settings file, goes ahead
        // despite the early clock.
        app.getSharedPreferences("LANTAVIA_SCANNER_SETTINGS", 0).edit().putBoolean("SCAN_AT_BOOT", true).commit();
        mount();
        // Only the last chunk carries DURATION, which is how a receiver tells the final chunk
        // apart.
        List<Intent> chunks = await("MOUNT_SCAN_RESULT", 2);
        assertEquals(300, ((List<?>) chunks.get(0).getSerializableExtra("RESULT_LIST")).size());
        assertFalse(chunks.get(0).hasExtra("DURATION"));
        assertEquals(1, ((List<?>) chunks.get(1).getSerializableExtra("RESULT_LIST")).size());
        assertTrue(chunks.get(1).hasExtra("DURATION"));
    }

    @Test
    public void storageScanAlwaysFinishesUnlessStopped() throws Exception {
        Scanner scanner = Scanner.getInstance();
        // empty expects a finished empty list, stopped calls StopScan on its first progress call,
        // down runs with the cloud unreachable.
        Response empty = new Response(false), stopped = new Response(true), down = new Response(false);
        // The directory is still empty, yet the callback must deliver an empty list rather than
        // never firing.
        scanner.ScanStorage(empty);
        TestSupport.await(() -> empty.results != null);
        assertTrue(empty.results.isEmpty());

        write(new File(dir, "a.apk"), THREAT);
        write(new File(dir, "b.apk"), THREAT);
        TestSupport.cloudDown();
        // Two scans run back to back; stopping one must not end the other.
        scanner.ScanStorage(stopped);
        scanner.ScanStorage(down);
        TestSupport.await(() -> down.results != null);
        // Both files are reported with RESULT_SCAN_ERROR instead of being dropped when the cloud
        // refuses.
        assertEquals(2, down.results.size());
        for (ResultInfo r : down.results) {
            assertEquals(Scanner.RESULT_SCAN_ERROR, r.result);
        }
        // One progress call and no finish callback: StopScan inside the first progress call halted
        // that scan before the second file.
        assertEquals(1, stopped.progress);
        assertNull(stopped.results);
    }

    /**
     * Records scan callbacks; progress and results are volatile because the scanner calls back on
     * its own thread while the test thread polls them.
     */
    static class Response implements IResponseScan {
        final boolean stop;
        volatile int progress;
        volatile ArrayList<ResultInfo> results;

        Response(boolean stop) {
            this.stop = stop;
        }

        @Override
        public void ResponseScanInProgress(int actionType, String packageAnalyzed, int progress) {
            this.progress++;
            if (stop) {
                Scanner.getInstance().StopScan(this);
            }
        }

        @Override
        public void ResponseScanFinished(ArrayList<ResultInfo> resultScan) {
            results = resultScan;
        }
    }

    /**
     * Registers a package whose sourceDir is a temp file holding the given bytes, so its verdict
     * depends only on those bytes.
     */
    void install(String name, byte[] bytes) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = write(File.createTempFile(name, ".apk"), bytes).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static File write(File file, byte[] bytes) throws Exception {
        // Creates missing parents such as sub/ for nested files.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    void mount() {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(dir)));
    }

    WorkInfo.State mountState() throws Exception {
        // Mount work is tagged with the worker's class name; only the first WorkInfo is read, and
        // null means nothing has been enqueued yet.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(BDScanOnMountWorker.class.getName()).get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    /**
     * Returns a new filtered list on each call, a snapshot of got at that moment.
     */
    List<Intent> of(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : got) {
            if (i.getAction().equals("com.lantavia.scanner.ON_" + action)) {
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Waits for at least count broadcasts, then asserts exactly count, so an extra broadcast fails
     * the test.
     */
    List<Intent> await(String action, int count) throws Exception {
        TestSupport.await(() -> of(action).size() >= count);
        assertEquals(count, of(action).size());
        return of(action);
    }

}
