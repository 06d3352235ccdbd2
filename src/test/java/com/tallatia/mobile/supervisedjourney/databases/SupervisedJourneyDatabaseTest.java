/*
 * Exercises the Room database of the supervised journey in memory under Robolectric. Staff
 * profiles, applications and application metadata are written through their DAOs and read back,
 * partly through LiveData queries. setUp installs a task executor that runs all work on the
 * calling thread and builds a fresh in-memory database for each test; tearDown closes it and
 * removes the executor, so no state carries between tests. The second test moves metadata rows
 * through status changes and checks which rows each tab query returns, and in what order.
 */
package com.tallatia.mobile.supervisedjourney.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.arch.core.executor.ArchTaskExecutor;
import android.arch.core.executor.TaskExecutor;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Room;

import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta;
import com.tallatia.mobile.supervisedjourney.models.Applications;
import com.tallatia.mobile.supervisedjourney.models.StaffProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupervisedJourneyDatabaseTest {
    /**
     * Built fresh in setUp and closed in tearDown, so every test starts with empty tables.
     */
    private SupervisedJourneyDatabase db;

    @Before
    public void setUp() {
        // LiveData queries run and deliver on the calling thread.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override public void executeOnDiskIO(Runnable r) { r.run(); }
            @Override public void postToMainThread(Runnable r) { r.run(); }
            // Reporting the calling thread as the main thread lets observeForever pass LiveData's
            // main-thread check on the test thread.
            @Override public boolean isMainThread() { return true; }
        });
        // allowMainThreadQueries is needed because the DAO calls run directly on a thread that the
        // executor above reports as main; without it, Room refuses such queries.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SupervisedJourneyDatabase.class)
                .allowMainThreadQueries().build();
    }

    @After
    public void tearDown() {
        db.close();
        // Passing null restores the default executor, so later tests run LiveData on real threads
        // again.
        ArchTaskExecutor.getInstance().setDelegate(null);
    }

    /**
     * Reads the current value of a LiveData query. A Room LiveData runs its query only while it
     * has an active observer, so a no-op observer is attached first. Because the executor runs
     * disk work and posts synchronously, the value is already set when observeForever returns. The
     * observer stays attached for the rest of the test.
     */
    private static <T> T value(LiveData<T> data) {
        data.observeForever(v -> { });
        return data.getValue();
    }

    @Test
    public void staffProfileAndInProgressApplicationComeBack() {
        StaffProfile staff = new StaffProfile();
        staff.setMobilePhone("+639171234567");
        staff.setFirstName("Ana");
        staff.setLastName("Cruz");
        staff.setStaffId("S-42");
        staff.setBranchId("Makati");
        db.staffProfileDao().insertStaffProfile(staff);
        // The PIN is set after the profile is inserted and is keyed by mobile number. verifyPin,
        // called with the same number and PIN, must return the stored profile.
        db.staffProfileDao().updatePin("+639171234567", "1234");
        StaffProfile back = db.staffProfileDao().verifyPin("+639171234567", "1234");
        assertEquals("Ana", back.getFirstName());
        assertEquals("S-42", value(db.staffProfileDao().findStaffProfileWithMobileNumber("+639171234567")).getStaffId());

        Applications app = new Applications();
        // The application id and the metadata reference number share one value, which ties the two
        // rows together in this test.
        app.setApplicationId("1700000000000");
        app.setPartnerScriptId("ps-1");
        app.setSteps("[{\"name\":\"step1\"}]");
        db.applicationsDao().insertApplication(app);
        ApplicationMeta meta = new ApplicationMeta();
        meta.setReferenceNumber("1700000000000");
        meta.setName("NO NAME YET");
        meta.setStatusId("in_progress");
        meta.setDateModified(1700000000000L);
        db.applicationMetaDao().insertApplicationMeta(meta);

        assertEquals("[{\"name\":\"step1\"}]", value(db.applicationsDao().findApplicationWithApplicationId("1700000000000")).getSteps());
        List<ApplicationMeta> inProgress = value(db.applicationMetaDao().getAllApplicationMetaWithStatusId("in_progress"));
        assertEquals(1, inProgress.size());
        assertEquals("1700000000000", inProgress.get(0).getReferenceNumber());
    }

    /**
     * Flattens each row to "reference status", for example "R1 finished", so a single list
     * comparison checks both content and order.
     */
    private static List<String> refs(List<ApplicationMeta> metas) {
        List<String> out = new ArrayList<>();
        for (ApplicationMeta m : metas) {
            out.add(m.getReferenceNumber() + " " + m.getStatusId());
        }
        return out;
    }

    @Test
    public void statusMovesFeedTheFinishedAndHistoryTabs() {
        ApplicationMetaDao dao = db.applicationMetaDao();
        // Creates rows R0 to R3. The first three start in progress and R3 is complete;
        // dateModified rises with the index, so R3 is the newest.
        String[] statuses = {"in_progress", "in_progress", "in_progress", "complete"};
        for (int i = 0; i < statuses.length; i++) {
            ApplicationMeta meta = new ApplicationMeta();
            meta.setReferenceNumber("R" + i);
            meta.setStatusId(statuses[i]);
            meta.setDateModified(1700000000000L + i);
            dao.insertApplicationMeta(meta);
        }
        // Here the new status comes first and the reference number second.
        // updateApplicationMetaStatusId below takes the old status first and the new one second.
        dao.updateApplicationMetaStatus("finished", "R1"); // the last module done
        dao.updateApplicationMetaStatus("abandoned", "R2");
        // The expected order puts R2 (base+2) before R1 (base+1), newest first.
        assertEquals(Arrays.asList("R2 abandoned", "R1 finished"), refs(value(dao.getAllApplicationMetaFinishedAndAbandoned())));
        assertEquals(Arrays.asList("R3 complete"), refs(value(dao.getAllApplicationMetaHistory())));

        // Once the history row R3 and the in-progress row R0 are deleted, only the finished and
        // abandoned rows remain, still newest first.
        dao.deleteHistoryItems(); // what the backup for a sync keeps
        dao.deleteInProgressItems();
        assertEquals(Arrays.asList("R2 abandoned", "R1 finished"), refs(value(dao.getAll())));
        // Every row with status finished becomes complete, and every abandoned row becomes
        // incomplete. Both now count as history, so the finished-and-abandoned query comes back
        // empty.
        dao.updateApplicationMetaStatusId("finished", "complete"); // synced
        dao.updateApplicationMetaStatusId("abandoned", "incomplete");
        assertEquals(Arrays.asList("R2 incomplete", "R1 complete"), refs(value(dao.getAllApplicationMetaHistory())));
        assertTrue(value(dao.getAllApplicationMetaFinishedAndAbandoned()).isEmpty());
    }
}
