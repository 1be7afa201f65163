/*
 * Column quote mode that quotes every field of the first written row, normally the header, and
 * leaves later rows to the column selection given to the ColumnQuoteMode constructor.
 */
package nl.veltetra.jobs;

import org.supercsv.prefs.CsvPreference;
import org.supercsv.quote.ColumnQuoteMode;
import org.supercsv.util.CsvContext;

public class QuoteStringMode extends ColumnQuoteMode {

    public QuoteStringMode(boolean[] pColumnsToQuote)
    {
        super(pColumnsToQuote);
    }


    public QuoteStringMode(int ... pColumnsToQuote)
    {
        super(pColumnsToQuote);
    }


    @Override
    public boolean quotesRequired(String pCsvColumn, CsvContext pContext, CsvPreference pPreference)
    {
        // always quote the first row (the header)
        if (pContext.getRowNumber() == 1)
        {
            return true;
        }
        return super.quotesRequired(pCsvColumn, pContext, pPreference);
    }

}
