/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * a form's data chooser: one page of rows for the criteria, and the total count.
 */
package com.talrarex.util.form.datachooser;

import java.util.List;
import java.util.Map;

public interface DataChooser
{
	List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys);

	int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys);
}
