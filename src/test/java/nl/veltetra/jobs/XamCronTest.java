/*
 * Starts XamCron in its own JVM on a fresh database, limited to handlers 1 and 2, then checks its
 * exit code, the job statuses and the rows that the Test.Record operation inserted. Settings for
 * Test.Record are added after conf/xam.properties, and its parameters are bound from the task's
 * columns.
 */
package nl.veltetra.jobs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XamCron in a JVM of its own, as cron starts it, on conf/xam.properties and conf/xam.sql in an H2
 * database of the test's own.
 */
public class XamCronTest
{
    @Rule
    public TemporaryFolder iFolder = new TemporaryFolder();


    @Test
    public void runsPendingTasksOfGivenHandlersAndExits1OnFailedTask() throws Exception
    {
        // Task 4 belongs to handler 3, which is not passed in -d, and task 6 already has status 1;
        // neither of them should be run.
        XamTestDatabase lDatabase = new XamTestDatabase(iFolder.getRoot(),
                "xam.dataset.Test.operation.Record=INSERT INTO recorded VALUES (:task_id, :rundate, :user_id, :medewerker_id)\n",
                "CREATE TABLE recorded (task_id INT, rundate VARCHAR(10), user_id VARCHAR(10), medewerker_id VARCHAR(10))",
                "INSERT INTO xam_handler VALUES (1, 'one'), (2, 'two'), (3, 'three')",
                "INSERT INTO xam_jobs (handler_id, job_action, rundate, owner_id, medewerker_id, status) VALUES "
                        + "(1, 'Test.Record', DATE '2026-12-01', 7, 8, 0), (2, 'NoDot', NULL, NULL, NULL, 0), "
                        + "(2, 'Test.Record', DATE '2026-12-02', 9, 10, 0), "
                        + "(3, 'Test.Record', NULL, NULL, NULL, 0), (1, 'Nope.Record', NULL, NULL, NULL, 0), "
                        + "(2, 'Test.Record', NULL, NULL, NULL, 1)");

        // The child's output goes to a log file, so it cannot fill a pipe and block waitFor.
        Process lProcess = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), XamCron.class.getName(),
                "-s", lDatabase.iSettings.getPath(), "-d", "1,2")
                .redirectErrorStream(true).redirectOutput(new File(iFolder.getRoot(), "xamcron.log")).start();

        assertEquals(1, lProcess.waitFor());
        // Tasks 1 and 3 run and go to 1; tasks 2 (no dot in its action) and 5 (unknown dataset) go
        // to 8; tasks 4 and 6 are left as they were.
        assertEquals(List.of("1,1", "2,8", "3,1", "4,0", "5,8", "6,1"),
                lDatabase.query("SELECT task_id, status FROM xam_jobs ORDER BY task_id"));
        // The user_id column receives each task's owner_id, so task 1 records 7 and task 3 records
        // 9.
        assertEquals(List.of("1,2026-12-01,7,8", "3,2026-12-02,9,10"),
                lDatabase.query("SELECT * FROM recorded ORDER BY task_id"));
    }
}
