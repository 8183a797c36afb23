/*
 * Contract for a paged entity request: the caller sets the page, date ordering, start time and
 * page size, then gets the request parameters.
 */
package com.bradetia.ServiceBridge.entity;

import com.bradetia.IServiceBridge.GlobalController;

public interface PagedEntityRequest
{
	void setPage(int page);
	void setOrderByDate(boolean orderByDateAscending);
	void setMs(long utcTimeMs);
	void setResultsPerRetrieve(int resultsPerRetrieve);
	String getRequestParams(GlobalController gc);
}
