/*
 * Runs JobRunner.main end to end against an H2 database that each test builds afresh, then checks
 * what it printed to stdout, what it changed in the tables, and the CSV it wrote. setUp gives
 * every test its own temporary folder and database, so no rows carry over between tests. run()
 * puts the settings option in front of the test's arguments and captures stdout. The last two
 * tests also build an XamEngine directly, which reads the static ConfigurationProperties.get(), so
 * a run comes before them.
 */
package nl.veltetra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import nl.veltetra.xam.engine.DatasetException;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JobRunner's jobs through JobRunner.main, on conf/xam.properties and conf/xam.sql in an H2 database
 * of the test's own.
 */
public class JobRunnerTest
{
    @Rule
    public TemporaryFolder iFolder = new TemporaryFolder();

    private XamTestDatabase iDatabase;


    @Before
    public void setUp() throws Exception
    {
        // The handler with id 11 and the job with status 1 are there so that ListTasks with
        // handler_ids=1,2 returns only tasks 1 and 2; the assertions expect task_ids 1 to 4 in
        // insert order.
        iDatabase = new XamTestDatabase(iFolder.getRoot(), "",
                "INSERT INTO xam_handler VALUES (1, 'one'), (2, 'two'), (11, 'eleven')",
                "INSERT INTO xam_jobs (handler_id, job_action, rundate, owner_id, medewerker_id, status) VALUES "
                        + "(1, 'A.B', DATE '2026-12-01', 7, 8, 0), (2, 'C.D', DATE '2026-12-02', 9, 10, 0), "
                        + "(1, 'E.F', NULL, NULL, NULL, 1), (11, 'G.H', NULL, NULL, NULL, 0)");
    }


    /**
     * Runs JobRunner with the test's settings and the given arguments.
     *
     * @return what it printed to stdout
     */
    private String run(String... pArgs) throws Exception
    {
        // For example, run("-l") builds {"-s", settingsPath, "-l"}.
        String[] lArgs = new String[pArgs.length + 2];
        lArgs[0] = "-s";
        lArgs[1] = iDatabase.iSettings.getPath();
        System.arraycopy(pArgs, 0, lArgs, 2, pArgs.length);
        // System.out is global, so the old stream is restored in finally; without that, an
        // exception from main (which the unknown-operation test expects) would leave stdout
        // redirected.
        PrintStream lOut = System.out;
        ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(lBytes, true, "UTF-8"));
        try
        {
            JobRunner.main(lArgs);
        }
        finally
        {
            System.setOut(lOut);
        }
        // Decoded as UTF-8, the charset the capturing PrintStream was built with.
        return lBytes.toString("UTF-8");
    }


    @Test
    public void listsDatasets() throws Exception
    {
        assertTrue(run("-l").contains("Available datasets:\n- XamJobs: The tasks of the job handlers that XamCron runs\n"));
    }


    @Test
    public void listsOperations() throws Exception
    {
        assertTrue(run("-d", "XamJobs", "-l").endsWith("Available operations:\n- ListTasks\n- SetStatus\n"));
    }


    @Test
    public void printsUsageThenDocumentation() throws Exception
    {
        String lOut = run("-d", "XamJobs", "-h");
        assertTrue(lOut.startsWith("usage: JobRunner"));
        // The dataset's documentation comes after the usage text, so the output ends with it.
        assertTrue(lOut.endsWith("8 failed).\n"));
    }


    @Test
    public void runsOperationWithParametersAndClosesConnection() throws Exception
    {
        run("-d", "XamJobs", "-o", "SetStatus", "-p", "task_id=2", "-p", "status=8");
        // Only task 2 changes from 0 to 8.
        assertEquals(List.of("1,0", "2,8", "3,1", "4,0"), iDatabase.query("SELECT task_id, status FROM xam_jobs ORDER BY task_id"));
        // The one session left is this query's own connection, which shows that JobRunner closed
        // its connection.
        assertEquals(List.of("1"), iDatabase.query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
    }


    @Test
    public void exportsPendingTasksOfHandlersToCsv() throws Exception
    {
        File lCsv = new File(iFolder.getRoot(), "tasks.csv");
        run("-d", "XamJobs", "-o", "ListTasks", "-p", "handler_ids=1,2", "-e", lCsv.getPath());
        // The header holds H2's uppercase column labels, fields are split by ';' and rows end in
        // "\r\n"; tasks 3 and 4 are filtered out.
        assertEquals("TASK_ID;JOB_ACTION;RUNDATE;OWNER_ID;MEDEWERKER_ID\r\n1;A.B;2026-12-01;7;8\r\n2;C.D;2026-12-02;9;10\r\n",
                Files.readString(lCsv.toPath()));
    }


    @Test
    public void unknownDatasetIsLoggedAndUnknownOperationThrows() throws Exception
    {
        // An unknown dataset does not throw from run; the only sign is that no operation list is
        // printed.
        assertFalse(run("-d", "Nope", "-l").contains("Available operations:"));
        try
        {
            new XamEngine().getDataset("Nope");
            fail();
        }
        catch (DatasetException e)
        {
            assertTrue(e.getMessage().contains("Nope"));
        }
        try
        {
            run("-d", "XamJobs", "-o", "Nope");
            fail();
        }
        catch (JobRunnerException e)
        {
            // The cause is the OperationException that Dataset.getOperation throws for an unknown
            // name.
            assertTrue(e.getCause() instanceof OperationException);
            assertTrue(e.getCause().getMessage().contains("Nope"));
        }
    }


    @Test
    public void ignoresUnusedParameterAndTakesLaterValue() throws Exception
    {
        run("-l");
        Operation lOperation = new XamEngine().getDataset("XamJobs").getOperation("ListTasks");
        lOperation.setParameter("handler_ids", "1");
        // The second value replaces the first, so handler_ids is bound as "2" and only task 2
        // comes back.
        lOperation.setParameter("handler_ids", "2");
        // ListTasks has no :task_id, so Operation never binds this value and the result does not
        // change.
        lOperation.setParameter("task_id", 1);
        assertEquals("[{TASK_ID=2, JOB_ACTION=C.D, RUNDATE=2026-12-02, OWNER_ID=9, MEDEWERKER_ID=10}]",
                lOperation.executeAsValueList().toString());
    }
}
