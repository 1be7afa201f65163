package nl.veltetra.jobs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: an H2 file database in a folder with the tables of conf/xam.sql, and a settings file
 * there that is conf/xam.properties pointed at that database, with extra settings after it.
 */
class XamTestDatabase
{
    final File iSettings;

    private final String iUrl;


    XamTestDatabase(File pFolder, String pExtraSettings, String... pSql) throws Exception
    {
        // A file database, not in memory, so JobRunner's connection and a separate XamCron JVM see
        // the same data.
        iUrl = "jdbc:h2:" + new File(pFolder, "xam").getAbsolutePath();
        iSettings = new File(pFolder, "xam.properties");
        // A later key wins in Properties.load, so this url overrides the one in
        // conf/xam.properties, and the extra settings come last. The path is relative, so tests
        // must run from the project root.
        Files.writeString(iSettings.toPath(), Files.readString(Path.of("conf/xam.properties"))
                + "\nxam.jdbc.url=" + iUrl + "\n" + pExtraSettings);
        // The first connection creates the database, with sa as its admin user.
        try (Connection lConnection = DriverManager.getConnection(iUrl, "sa", "");
                Statement lStatement = lConnection.createStatement())
        {
            // Also relative to the working directory.
            lStatement.execute("RUNSCRIPT FROM 'conf/xam.sql'");
            for (String lSql : pSql)
            {
                lStatement.execute(lSql);
            }
        }
    }


    /**
     * @return the rows of the query, each its values joined by commas
     */
    List<String> query(String pSql) throws SQLException
    {
        List<String> lRows = new ArrayList<>();
        try (Connection lConnection = DriverManager.getConnection(iUrl, "sa", "");
                ResultSet lResult = lConnection.createStatement().executeQuery(pSql))
        {
            while (lResult.next())
            {
                List<String> lValues = new ArrayList<>();
                for (int i = 1; i <= lResult.getMetaData().getColumnCount(); i++)
                {
                    // getString, so NULL comes out as "null" in the joined row and dates as
                    // yyyy-mm-dd.
                    lValues.add(lResult.getString(i));
                }
                lRows.add(String.join(",", lValues));
            }
        }
        return lRows;
    }
}
