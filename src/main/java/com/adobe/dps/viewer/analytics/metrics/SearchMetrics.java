/*
 * Tracks a search under dps.search.: the term, the result count and the selected position, where a
 * negative number removes the count or position instead of storing it.
 */
package com.adobe.dps.viewer.analytics.metrics;

public class SearchMetrics extends AnalyticsMetrics {
    
    public void setSearchTerm(String searchTerm) {
        setData("term", searchTerm);
    }

    public String getSearchTerm() {
        final Object val = getData("term");
        return val != null ? val.toString() : null;
    }
    
    public void setSearchResultCount(int resultCount) {
        if (resultCount < 0) setData("resultCount", null);
        else setData("resultCount", resultCount);
    }
    
    public void setSearchPosition(int position) {
        if (position < 0) setData("position", null);
        else setData("position", position);
    }

    public void resetSearchPosition() {
        setData("position", null);
    }
    
    public void resetSearchResultCount() {
        setData("resultCount", null);
    }

    public void clearMetrics() {
        super.clearMetrics();
    }

    @Override
    public String getPrefix() {
        return "dps.search.";
    }
    
    @Override
    public String getPageName() {
        // The page name is built from the term rather than from a stored name; for example, the
        // term news gives Search Collection for news.
        return "Search Collection for "+getSearchTerm();
    }

}
