/*
 * Runs pending job tasks for the handler ids given with -d. It loads the settings, fetches the
 * ListTasks and SetStatus operations of the XamJobs dataset, and passes each listed task to
 * executeTask. A task's job_action names a dataset and an operation, which are looked up and run
 * with fields of the task row as parameters. SetStatus marks a task -1 before it runs, 1 after
 * success and 8 after failure. Setup or status failures exit with code 1; a failed task only
 * raises the final exit code to 1.
 */
package nl.veltetra.jobs;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.DatasetException;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;
import nl.veltetra.xam.engine.logging.ProcessLogManager;
import nl.veltetra.xam.engine.logging.ProcessLogger;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

/**
 * XamCron: executes the pending tasks of the XamJobs dataset for the given job handlers.
 */
public class XamCron
{
    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

    private static Logger log4j = Log4jUtil.createLogger();

    /*
     * Process logger
     */
    private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(JobRunner.class);

    /**
     * Exitlevel
     */
    private static int iExitLevel = 0;

    /**
     *
     * @param args -s: settings
     *            <p>
     *            -d: job handler id's
     * @throws ParseException
     */
    public static void main(String[] args) throws ParseException
    {
        PROCESS_LOGGER.start("XamCron");

        Options options = new Options();
        buildOptions(options);
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        try
        {
            // Because -s and -d are required, leaving either out throws MissingOptionException,
            // and main prints usage and returns before any engine exists.
            cmd = parser.parse(options, args);
        }
        catch (MissingOptionException e)
        {
            System.out.println(e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("JobRunner", options);
            return;
        }

        // When -s and -d are also present, the run continues after the usage text.
        if (cmd.hasOption("help"))
        {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("JobRunner", options);

            if (!cmd.hasOption("s") && !cmd.hasOption("d"))
            {
                System.exit(1);
            }
        }

        String lSettings = cmd.getOptionValue("s");
        String lJobHandlers = cmd.getOptionValue("d");

        File[] lConfigFiles =
        { new File(lSettings) };
        ConfigurationProperties lConfig = new ConfigurationProperties(lConfigFiles);
        ConfigurationProperties.set(lConfig);
        XamEngine lXE = new XamEngine();

        Dataset lXamJobs = null;
        Operation lXamJobSetStatus = null;
        Operation lXamJobTasks = null;

        try
        {
            // Both operations are fetched once and reused for every task, so SetStatus has its
            // task_id and status parameters overwritten on each call.
            lXamJobs = lXE.getDataset("XamJobs");
            lXamJobSetStatus = lXamJobs.getOperation("SetStatus");
            lXamJobTasks = lXamJobs.getOperation("ListTasks");
        }
        catch (OperationException
                | DatasetException e)
        {
            log4j.error("Could not load operations.", e);
            System.exit(1);
        }

        ResultSet lTasks = null;

        try
        {
            // The -d value is passed unchanged as one string, for example 3,7 for -d 3,7.
            lXamJobTasks.setParameter("handler_ids", lJobHandlers);
            lTasks = lXamJobTasks.executeAsResultset();
        }
        catch (OperationException e)
        {
            log4j.error("Could not load tasks.", e);
            System.exit(1);
        }

        try
        {
            while (lTasks.next())
            {
                try
                {
                    executeTask(lXE, lXamJobSetStatus, lTasks);
                }
                catch (JobExecutionError e)
                {
                    // A failed task gets status 8 and the loop continues; only a failure to write
                    // that status stops the process.
                    log4j.error("Error during execution of task", e);
                    try
                    {
                        lXamJobSetStatus.setParameter("task_id", lTasks.getInt("task_id"));
                        lXamJobSetStatus.setParameter("status", 8);
                        lXamJobSetStatus.executeAsValueMap();
                    }
                    catch (OperationException | SQLException t)
                    {
                        log4j.error("Error during execution of task", e);
                        System.exit(1);
                    }
                    // Kept at 1 so the final exit code reports the failure even if later tasks
                    // succeed.
                    iExitLevel = 1;
                }
                catch (JobStatusError e)
                {
                    // A status that could not be read or written stops the whole run, and the
                    // remaining tasks are not executed.
                    log4j.error("Error during execution of task", e);
                    System.exit(1);
                }
            }
            lXE.close();
        }
        catch (SQLException e)
        {
            log4j.error("Could not load next task.", e);
            System.exit(1);
        }

        PROCESS_LOGGER.complete("XamCron");
        // Exit code 0 means every listed task succeeded or none were listed, and 1 means at least
        // one task failed.
        System.exit(iExitLevel);
    }

    /**
     * Executes the dataset operation of a task and updates the task status.
     *
     * @param pXE the engine to look up the dataset
     * @param pSetStatus the operation to change the task status
     * @param pTask the current task row
     * @throws JobExecutionError
     * @throws JobStatusError
     */
    private static void executeTask(XamEngine pXE, Operation pSetStatus, ResultSet pTask) throws JobExecutionError, JobStatusError
    {
        // The id is read separately first, so an unreadable id becomes a JobStatusError, which the
        // caller treats as fatal, and not a task failure.
        Integer lTaskId = null;
        try
        {
            lTaskId = pTask.getInt("task_id");
        }
        catch (Exception lE)
        {
            log4j.error("Error getting task id ");
            throw new JobStatusError(lE);
        }

        try
        {
            pSetStatus.setParameter("task_id", pTask.getInt("task_id"));
            // Status -1 marks the task as started; it stays -1 if the run stops before the final
            // status update.
            pSetStatus.setParameter("status", -1);
            pSetStatus.executeAsValueMap();
        }
        catch (OperationException | SQLException e)
        {
            log4j.error("Error changing status of task: " + lTaskId);
            throw new JobStatusError(e);
        }

        try
        {
            String lAction = pTask.getString("job_action");
            // job_action must contain a dot: Reports.Monthly gives dataset Reports and operation
            // Monthly, A.B.C uses A and B and ignores C, and null or a value without a dot fails
            // the task.
            if (lAction == null || lAction.split("\\.").length < 2)
            {
                throw new JobExecutionError("Invalid job action: " + lAction);
            }
            String lDatasetStr = lAction.split("\\.")[0];
            String lOperationStr = lAction.split("\\.")[1];
            String lProcess = "Dataset: " + lDatasetStr + ", Operation: " + lOperationStr;
            PROCESS_LOGGER.start(lProcess, 2);
            Dataset lDataset = pXE.getDataset(lDatasetStr);
            if (lDataset == null)
            {
                throw new JobExecutionError("Could not find dataset " + lDatasetStr);
            }
            Operation lOperation = lDataset.getOperation(lOperationStr);
            if (lOperation == null)
            {
                throw new JobExecutionError("Could not find operation " + lOperationStr);
            }
            // Four fields of the task row become parameters, with owner_id passed under the name
            // user_id.
            lOperation.setParameter("rundate", pTask.getString("rundate"));
            lOperation.setParameter("user_id", pTask.getString("owner_id"));
            lOperation.setParameter("task_id", pTask.getInt("task_id"));
            lOperation.setParameter("medewerker_id", pTask.getString("medewerker_id"));
            // The returned rows are discarded; only success or an exception matters.
            lOperation.executeAsValueList();
            lOperation.close();
            PROCESS_LOGGER.complete(lProcess, 2);
        }
        catch (OperationException
                | SQLException
                | DatasetException e)
        {
            // Any lookup, parameter or execution failure becomes a JobExecutionError, which the
            // caller records as status 8.
            throw new JobExecutionError(e);
        }

        try
        {
            pSetStatus.setParameter("task_id", pTask.getInt("task_id"));
            // Status 1 marks success; if it cannot be written, a JobStatusError stops the whole
            // run.
            pSetStatus.setParameter("status", 1);
            pSetStatus.executeAsValueMap();
        }
        catch (OperationException | SQLException e)
        {
            throw new JobStatusError(e);
        }
    }

    /**
     * Build the options for the {@link CommandLineParser}.
     *
     * @param options the collection of options to add to.
     */
    private static void buildOptions(Options options)
    {
        // The required check applies even with -h, so -h alone fails parsing and prints usage.
        Option opt = null;

        opt = new Option("s", "settings", true, "path to configuration settings");
        opt.setType(File.class);
        opt.setArgName("configuration file");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("d", "handlers", true, "Job handler id's, see xam_handler / xam_jobs table");
        opt.setArgName("handler id's");
        opt.setRequired(true);
        options.addOption(opt);

        options.addOption("h", "help", false, "Help");
    }
}
