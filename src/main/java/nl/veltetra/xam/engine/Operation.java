package nl.veltetra.xam.engine;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * An operation of a {@link Dataset}: one SQL statement whose :named parameters are bound as JDBC
 * parameters. A parameter that the statement does not use is ignored. SQL errors come out as
 * {@link OperationException}.
 */
public class Operation
{
    /*
     * A quoted literal or a :: cast, which stay as they are, or a :named parameter
     */
    private static final Pattern PARAMETER = Pattern.compile("'[^']*'|::|:([A-Za-z_]\\w*)");

    private final XamEngine iEngine;

    private final String iSql;

    private final List<String> iParameterNames = new ArrayList<>();

    /**
     * A name the SQL uses but that was never set is passed to setObject as null.
     */
    private final Map<String, Object> iParameters = new HashMap<>();

    /**
     * Prepared on first use and reused until close.
     */
    private PreparedStatement iStatement;


    Operation(XamEngine pEngine, String pSql)
    {
        iEngine = pEngine;
        StringBuffer lSql = new StringBuffer();
        Matcher lMatcher = PARAMETER.matcher(pSql);
        // Literals and :: casts match but are not replaced, so the next appendReplacement or
        // appendTail copies them as they stand. Example: "a = :x AND b = ':y' AND c::int = :x"
        // becomes "a = ? AND b = ':y' AND c::int = ?" with names [x, x].
        while (lMatcher.find())
        {
            if (lMatcher.group(1) != null)
            {
                // One entry per occurrence, so a name used twice fills two positions.
                iParameterNames.add(lMatcher.group(1));
                lMatcher.appendReplacement(lSql, "?");
            }
        }
        lMatcher.appendTail(lSql);
        iSql = lSql.toString();
    }


    /**
     * Sets a parameter; a later value replaces an earlier one.
     *
     * @param pName the name of the parameter, :pName in the SQL
     * @param pValue the value
     */
    public void setParameter(String pName, Object pValue)
    {
        iParameters.put(pName, pValue);
    }


    /**
     * @return true when the statement is a query that returns rows
     * @throws OperationException
     */
    public boolean supportsResultset() throws OperationException
    {
        try
        {
            // JDBC lets getMetaData be null when the statement returns no rows, or when the driver
            // cannot tell before running it.
            return prepare().getMetaData() != null;
        }
        catch (SQLException e)
        {
            throw new OperationException(e);
        }
    }


    /**
     * @return the open result set of the query
     * @throws OperationException
     */
    public ResultSet executeAsResultset() throws OperationException
    {
        try
        {
            // The caller must close the result set; closing this operation's statement also closes
            // it.
            return prepare().executeQuery();
        }
        catch (SQLException e)
        {
            throw new OperationException(e);
        }
    }


    /**
     * @return the rows as maps of column label to value, in column order; empty for an update
     * @throws OperationException
     */
    public List<Map<String, Object>> executeAsValueList() throws OperationException
    {
        List<Map<String, Object>> lRows = new ArrayList<>();
        try
        {
            PreparedStatement lStatement = prepare();
            // execute() is false for an update count, so an update gives an empty list.
            if (lStatement.execute())
            {
                try (ResultSet lResult = lStatement.getResultSet())
                {
                    ResultSetMetaData lMeta = lResult.getMetaData();
                    while (lResult.next())
                    {
                        Map<String, Object> lRow = new LinkedHashMap<>();
                        // Labels, not names, so column aliases become the keys; a repeated label
                        // keeps the later column's value.
                        for (int i = 1; i <= lMeta.getColumnCount(); i++)
                        {
                            lRow.put(lMeta.getColumnLabel(i), lResult.getObject(i));
                        }
                        lRows.add(lRow);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw new OperationException(e);
        }
        return lRows;
    }


    /**
     * @return the first row, or an empty map
     * @throws OperationException
     */
    public Map<String, Object> executeAsValueMap() throws OperationException
    {
        List<Map<String, Object>> lRows = executeAsValueList();
        // All rows are read even though only the first is returned.
        return lRows.isEmpty() ? new LinkedHashMap<>() : lRows.get(0);
    }


    /**
     * Closes the statement of this operation; the engine's connection stays open.
     *
     * @throws OperationException
     */
    public void close() throws OperationException
    {
        try
        {
            if (iStatement != null)
            {
                iStatement.close();
                // Nulled so that a later call prepares a new statement.
                iStatement = null;
            }
        }
        catch (SQLException e)
        {
            throw new OperationException(e);
        }
    }


    private PreparedStatement prepare() throws SQLException
    {
        if (iStatement == null)
        {
            iStatement = iEngine.getConnection().prepareStatement(iSql);
        }
        // Binds on every call, so values set after an earlier execution take effect.
        for (int i = 0; i < iParameterNames.size(); i++)
        {
            // JDBC positions count from 1.
            iStatement.setObject(i + 1, iParameters.get(iParameterNames.get(i)));
        }
        return iStatement;
    }
}
