/*
 * Runs one named operation of one named dataset from the command line, or lists what is available.
 * It loads the settings file into the global ConfigurationProperties and then builds a XamEngine,
 * which resolves datasets by name. With -l and no -d it prints every dataset. With -d and -l or -h
 * but no -o it prints that dataset's operations or documentation. Otherwise it passes every -p
 * pair to the operation, executes it and, if -e names a file, writes the result there as UTF-8
 * CSV. Operation failures are logged and rethrown unchecked.
 */
package nl.veltetra.jobs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.DatasetException;
import nl.veltetra.xam.engine.Operation;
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
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.CsvResultSetWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * <p>
 * JobRunner a command-line tool that can execute queries (operations) on
 * datasets. <br>
 *
 *
 */
public class JobRunner
{
    public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

    private static Logger log4j = Log4jUtil.createLogger();

    /*
     * Process logger
     */
    private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(JobRunner.class);


    /**
     *
     * @param args -s: settings
     *            <p>
     *            -d: dataset
     *            <br>
     *            -o: operation
     *            <br>
     *            -p: the operation parameters (key=value)
     * @throws ParseException
     *
     */
    public static void main(String[] args) throws ParseException
    {
        // The matching complete call at the end of main is reached only on the operation path
        // without an exception, so the help, listing and dataset-error returns skip it.
        PROCESS_LOGGER.start("JobRunner");

        Options options = new Options();
        buildOptions(options);
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        try
        {
            cmd = parser.parse( options, args);
        }
        catch (MissingOptionException e)
        {
            System.out.println(e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("JobRunner", options);
        }

        // Usage is printed whenever help is asked or -s, -d or -o is missing, but main continues
        // when -d or -l is present; for example -s conf.properties -l prints usage and then the
        // dataset list.
        if (cmd.hasOption("help") || !cmd.hasOption("s") || !cmd.hasOption("d") || !cmd.hasOption("o"))
        {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("JobRunner", options);

            if (!cmd.hasOption("d") && !cmd.hasOption("l"))
            {
                return;
            }
        }

        String lSettings    = cmd.getOptionValue("s");
        String lDataset     = cmd.getOptionValue("d");
        String lOperation   = cmd.getOptionValue("o");

        log4j.info("Settings: " + lSettings);
        log4j.info("Dataset: " + lDataset);
        log4j.info("Operation: " + lOperation);

        // Each -p key=value occurrence becomes one entry, so -p region=north -p limit=10 yields
        // two parameters, and a repeated key keeps a single value.
        Properties lProp = cmd.getOptionProperties("p");
        for (Map.Entry<Object, Object> lEnt: lProp.entrySet())
        {
            log4j.info("parameter: " + lEnt.getKey() + " = " + lEnt.getValue());
        }

        File[] lConfigFiles = { new File(lSettings) };
        ConfigurationProperties lConfig = new ConfigurationProperties(lConfigFiles);
        // The settings are registered process-wide through the static setter before the engine is
        // constructed.
        ConfigurationProperties.set(lConfig);
        XamEngine lXE = new XamEngine();

        // Dataset listing mode; if one dataset fails to load, the error is logged and the listing
        // stops at that point.
        if (cmd.hasOption("l") && cmd.hasOption("s") && !cmd.hasOption("d"))
        {
            System.out.println("Available datasets:");

            for (String lDSName : lXE.listDatasetNames())
            {
                Dataset lD;
                try
                {
                    lD = lXE.getDataset(lDSName);
                }
                catch (DatasetException e1)
                {
                    log4j.error(e1);
                    return;
                }
                String lDesc = lD.getDescription();
                System.out.println("- " + lDSName + ": " + lDesc);
            }
            return;
        }

        Dataset lDS = null;

        try
        {
            // Dataset lookup and both listing modes share one catch, so an unknown dataset is only
            // logged and main returns normally instead of throwing.
            lDS = lXE.getDataset(lDataset);

            log4j.info("Found dataset: " + lDS.getDescription());

            if (cmd.hasOption("help") && !cmd.hasOption("o") && lDS != null)
            {
                System.out.println(lDS.getDocumentation());
                return;
            }

            if (cmd.hasOption("l") && !cmd.hasOption("o"))
            {
                System.out.println("Available operations:");
                for (String lOperationName : lDS.listOperations())
                {
                    System.out.println("- " + lOperationName);
                }
                return;
            }
        }
        catch (Exception e)
        {
            log4j.error("Error getting dataset", e);
            return;
        }

        try
        {
            Operation lOper = lDS.getOperation(lOperation);

            // Keys and values are the strings read from the command line, set before the operation
            // executes.
            for (Map.Entry<Object, Object> lEnt: lProp.entrySet())
            {
                lOper.setParameter(lEnt.getKey().toString(), lEnt.getValue());
            }

            // The ResultSet path is taken only with -e and an operation that supports it;
            // otherwise the operation runs as a value list, which without -e is executed but
            // written nowhere.
            if (cmd.hasOption("e") && lOper.supportsResultset())
            {
                log4j.info("!!!Write csv with resultset!!!");
                ResultSet lRes = lOper.executeAsResultset();

                Writer lFileWriter = new OutputStreamWriter(
                        new FileOutputStream(cmd.getOptionValue("e")), "UTF-8");

                // This path separates fields with a semicolon while the value-list path uses a
                // comma; both quote with double quotes and end rows with CRLF.
                CsvPreference lCsvPref = new CsvPreference.Builder('"', ';', "\r\n").build();
                CsvResultSetWriter lWriter = new CsvResultSetWriter(lFileWriter, lCsvPref);

                lWriter.write(lRes);
                lWriter.close();
                lFileWriter.close();
            }
            else
            {
                List<Map<String, Object>> lResult =
                        lOper.executeAsValueList();

                // An empty result creates no file, because the header is derived from the first
                // row.
                if (cmd.hasOption("e") && !lResult.isEmpty())
                {
                    log4j.info("!!!Write csv with list result!!!");

                    // The column order is the first row's key order, and every row is written
                    // against that same list, so a key appearing only in later rows is not
                    // exported.
                    Map<String, Object> lHeaderMap = lResult.get(0);
                    String[] lHeaderList = lHeaderMap.keySet().toArray(new String[lHeaderMap.size()]);

                    Writer lFileWriter = new OutputStreamWriter(
                            new FileOutputStream(cmd.getOptionValue("e")), "UTF-8");

                    CsvPreference lCsvPref = new CsvPreference.Builder('"', ',', "\r\n").build();
                    CsvMapWriter lWriter = new CsvMapWriter(lFileWriter, lCsvPref);

                    lWriter.writeHeader(lHeaderList);

                    for (Map<String, Object> lRow : lResult)
                    {
                        lWriter.write(lRow, lHeaderList);
                    }

                    lWriter.close();
                    lFileWriter.close();
                }
            }
            lXE.close();

        }
        catch (Exception e)
        {
            log4j.error("Job runner error", e);
            // JobRunnerException is unchecked, so it leaves main even though the throws clause
            // names only ParseException.
            throw new JobRunnerException(e);
        }

        PROCESS_LOGGER.complete("JobRunner");
    }


    /**
     * Registers the seven flags main inspects: -s, -d, -o, -e and -p take values, -h and -l are
     * switches, and none is required, so main decides which combinations suffice.
     */
    public static void buildOptions(Options options)
    {
        Option opt = null;

        opt = new Option("s", "settings", true, "path to configuration settings");
        opt.setType(File.class);
        opt.setArgName("configuration file");
        options.addOption(opt);

        opt = new Option("d", "dataset", true, "Dataset name");
        opt.setArgName("dataset name");
        options.addOption(opt);

        opt = new Option("o", "operation", true, "Operation");
        opt.setArgName("operation name");
        options.addOption(opt);

        opt = new Option("e", "csv", true, "export to csv");
        opt.setArgName("csv file name");
        opt.setType(File.class);
        options.addOption(opt);

        options.addOption("h", "help", false, "Help");
        options.addOption("l", "list", false, "List");

        // With a value separator and two arguments, -p key=value is split at the equals sign into
        // a key and a value, which getOptionProperties pairs up.
        Option property = Option.builder("p")
                .hasArgs()
                .valueSeparator()
                .desc("parameters for dataset")
                .argName("key=value")
                .numberOfArgs(2)
                .build();

        options.addOption(property);
    }
}
