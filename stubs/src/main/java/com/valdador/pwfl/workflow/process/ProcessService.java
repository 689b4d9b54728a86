/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * creates and starts processes from the definitions in processdefinitions (with their variables in
 * processdefinitionvariables and activities in activitydefinitions), and reads and writes process variables.
 * Starting a process creates its start activities, each assigned to its performer when that is a user,
 * else to the process's creator.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.WorkflowStore;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * createProcess commits the process row, its index table and the definition's initial variables in
 * one transaction, and only after that does startProcess run in a separate transaction when
 * auto-start is set. If the start fails, a committed process that was never started is left behind
 * and its id is not returned. Process ids take the form "<sequence
 * number>_<packageId>_<processDefId>".
 */
public class ProcessService
{
	private static Logger log = Logger.getLogger(ProcessService.class);

	public String createProcess(ProcessBuilderDefinition definition) throws SQLException
	{
		WorkflowStore.authenticate(definition.getCreator(), definition.getCreatorPassword());
		Map<String, Object> processDefinition = WorkflowStore.queryOne("SELECT * FROM processdefinitions "
				+ "WHERE packageid = ? AND processdefinitionid = ?", definition.getPackageId(), definition.getProcessDefId());
		if (processDefinition == null)
		{
			throw new IllegalArgumentException("No process definition " + definition.getProcessDefId() + " in package "
					+ definition.getPackageId());
		}
		String definitionName = (String) processDefinition.get("name");
		String processId;
		try (Connection con = WorkflowStore.connect())
		{
			con.setAutoCommit(false);
			try
			{
				processId = WorkflowStore.query(con, "SELECT nextval('wf_process_id_seq') AS n").get(0).get("n") + "_"
						+ definition.getPackageId() + "_" + definition.getProcessDefId();
				String name = (String) processDefinition.get("processdefinitionname");
				WorkflowStore.update(con, "INSERT INTO processes (id, name, processdefinitionname, packageid, processdefinitionid, "
						+ "state, created, laststatetime, creator) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", processId,
						name == null ? definition.getProcessDefId() : name, definitionName, definition.getPackageId(),
						definition.getProcessDefId(), WorkflowStore.PROCESS_NOT_STARTED, System.currentTimeMillis(),
						System.currentTimeMillis(), definition.getCreator());
				List<String> variableIds = new ArrayList<String>();
				Map<String, Object> initialValues = new HashMap<String, Object>();
				for (Map<String, Object> row : WorkflowStore.query(con, "SELECT variableid, initialvalue FROM "
						+ "processdefinitionvariables WHERE processdefinitionname = ?", definitionName))
				{
					variableIds.add((String) row.get("variableid"));
					initialValues.put((String) row.get("variableid"), row.get("initialvalue"));
				}
				WorkflowStore.ensureIndexTable(con, definition.getProcessDefId(), variableIds);
				WorkflowStore.setVariables(con, processId, initialValues);
				con.commit();
			}
			catch (SQLException e)
			{
				con.rollback();
				throw e;
			}
		}
		log.debug("Process created: " + processId);
		if (definition.isAutoStart())
		{
			startProcess(processId);
		}
		return processId;
	}

	public void startProcess(String processId) throws SQLException
	{
		Map<String, Object> process = WorkflowStore.getProcess(processId);
		if (((Number) process.get("state")).longValue() != WorkflowStore.PROCESS_NOT_STARTED)
		{
			throw new IllegalStateException("Process " + processId + " was already started");
		}
		String definitionName = (String) process.get("processdefinitionname");
		long now = System.currentTimeMillis();
		try (Connection con = WorkflowStore.connect())
		{
			con.setAutoCommit(false);
			try
			{
				WorkflowStore.update(con, "UPDATE processes SET state = ?, started = ?, laststatetime = ? WHERE id = ?",
						WorkflowStore.PROCESS_RUNNING, now, now, processId);
				for (Map<String, Object> row : WorkflowStore.query(con, "SELECT a.activitydefinitionid, a.name, u.username "
						+ "FROM activitydefinitions a LEFT JOIN users u ON u.username = a.performer "
						+ "WHERE a.processdefinitionname = ? AND a.isstart ORDER BY a.activitydefinitionid", definitionName))
				{
					String activityDefId = (String) row.get("activitydefinitionid");
					String activityId = WorkflowStore.query(con, "SELECT nextval('wf_activity_id_seq') AS n").get(0).get("n")
							+ "_" + processId + "_" + activityDefId;
					WorkflowStore.update(con, "INSERT INTO activities (id, processid, activitydefinitionid, name, state, "
							+ "activated, laststatetime) VALUES (?, ?, ?, ?, ?, ?, ?)", activityId, processId, activityDefId,
							row.get("name"), ActivityState.NOT_STARTED.getStateId(), now, now);
					String user = row.get("username") != null ? (String) row.get("username") : (String) process.get("creator");
					WorkflowStore.update(con, "INSERT INTO assignmentstable (activityid, activityprocessid, "
							+ "activityprocessdefname, resourceid) VALUES (?, ?, ?, ?)", activityId, processId,
							definitionName, user);
				}
				con.commit();
			}
			catch (SQLException e)
			{
				con.rollback();
				throw e;
			}
		}
		log.debug("Process started: " + processId);
	}

	public Map<String, Object> getProcessContext(String processId) throws SQLException
	{
		return WorkflowStore.getVariables(processId);
	}

	public void setProcessContext(String processId, Map<String, Object> context) throws SQLException
	{
		WorkflowStore.setVariables(processId, context);
	}
}
