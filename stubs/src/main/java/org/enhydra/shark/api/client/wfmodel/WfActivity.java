/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * an activity of the activities table as the engine hands it out.
 */
package org.enhydra.shark.api.client.wfmodel;

import com.valdador.pwfl.workflow.WorkflowStore;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

public class WfActivity
{
	private final String activityId;

	public WfActivity(String activityId)
	{
		this.activityId = activityId;
	}

	/** The activity's assignments in the order they were made; at most maxNumber of them, all when it is 0. */
	public WfAssignment[] get_sequence_assignment(SharkTransaction st, int maxNumber) throws SQLException
	{
		List<Map<String, Object>> rows = WorkflowStore.query(st.getConnection(),
				"SELECT id, resourceid FROM assignmentstable WHERE activityid = ? ORDER BY id", activityId);
		int count = maxNumber > 0 ? Math.min(maxNumber, rows.size()) : rows.size();
		WfAssignment[] assignments = new WfAssignment[count];
		for (int i = 0; i < count; i++)
		{
			assignments[i] = new WfAssignment(((Number) rows.get(i).get("id")).longValue(),
					(String) rows.get(i).get("resourceid"));
		}
		return assignments;
	}
}
