/*
 * Checks that QuoteStringMode(2) quotes every header cell but, in data rows, only the second
 * column, with ';' separators and "\n" line ends.
 */
package nl.veltetra.jobs;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class QuoteStringModeTest
{
    @Test
    public void quotesHeaderRowAndGivenColumns() throws Exception
    {
        StringWriter lOut = new StringWriter();
        CsvPreference lPref = new CsvPreference.Builder('"', ';', "\n").useQuoteMode(new QuoteStringMode(2)).build();
        try (CsvListWriter lWriter = new CsvListWriter(lOut, lPref))
        {
            lWriter.writeHeader("id", "name");
            lWriter.write("1", "a");
            lWriter.write("2", "b");
        }
        assertEquals("\"id\";\"name\"\n1;\"a\"\n2;\"b\"\n", lOut.toString());
    }
}
