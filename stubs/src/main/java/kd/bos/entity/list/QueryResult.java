// Stand-in of the host platform: what a list's query gives besides its rows: the totals.
package kd.bos.entity.list;

import java.util.List;

public class QueryResult {

    private final List<SummaryResult> summaryResults;

    public QueryResult(List<SummaryResult> summaryResults) {
        this.summaryResults = summaryResults;
    }

    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }
}
