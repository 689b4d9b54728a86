/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * XPDL packages kept as files in the repository folder (setting XpdlRepository) and registered in the
 * workflow tables: xpdlpackages (file, version) and, per process, processdefinitions with its data fields
 * (processdefinitionvariables), its index table (pm_idx_<processDefId>) and activities (activitydefinitions).
 */
package com.talrarex.util;

import com.valdador.pwfl.workflow.WorkflowStore;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class XpdlPackageManager
{
	private static Logger log = Logger.getLogger(XpdlPackageManager.class);

	public static final String XPDL_REPOSITORY_ABSOLUTE_PATH = new File(Shark.getInstance().getProperties()
			.getProperty("XpdlRepository", "target/xpdl-repository")).getAbsolutePath();

	private static XpdlPackageManager instance;

	public static synchronized XpdlPackageManager getInstance()
	{
		if (instance == null)
		{
			instance = new XpdlPackageManager();
		}
		return instance;
	}

	/** The loaded package with that id, or null when it was never loaded. */
	public synchronized Package getPackage(String packageId) throws Exception
	{
		Map<String, Object> row = WorkflowStore.queryOne("SELECT filename FROM xpdlpackages WHERE packageid = ?", packageId);
		return row == null ? null : new Package(new File(XPDL_REPOSITORY_ABSOLUTE_PATH, (String) row.get("filename")));
	}

	/** Loads a package not loaded yet from its file in the repository. */
	public synchronized Package loadPackage(String path) throws Exception
	{
		File file = new File(path).isAbsolute() ? new File(path) : new File(XPDL_REPOSITORY_ABSOLUTE_PATH, path);
		Package pkg = new Package(file);
		if (getFileNameByPackageId(pkg.getId()) != null)
		{
			throw new IllegalStateException("Package " + pkg.getId() + " is already loaded");
		}
		register(pkg, file.getName(), 1);
		log.info("XPDL package loaded: " + pkg.getId() + " from " + file);
		return pkg;
	}

	/** Reads the package's repository file again and registers what it now defines. */
	public synchronized Package updatePackage(String packageId) throws Exception
	{
		Map<String, Object> row = WorkflowStore.queryOne("SELECT filename, version FROM xpdlpackages WHERE packageid = ?",
				packageId);
		if (row == null)
		{
			throw new IllegalArgumentException("Package " + packageId + " is not loaded");
		}
		Package pkg = new Package(new File(XPDL_REPOSITORY_ABSOLUTE_PATH, (String) row.get("filename")));
		if (!packageId.equals(pkg.getId()))
		{
			throw new IllegalArgumentException("File " + row.get("filename") + " now holds package " + pkg.getId());
		}
		register(pkg, (String) row.get("filename"), ((Number) row.get("version")).intValue() + 1);
		log.info("XPDL package refreshed: " + packageId);
		return pkg;
	}

	/** The repository file name of a loaded package, or null. */
	public String getFileNameByPackageId(String packageId) throws SQLException
	{
		Map<String, Object> row = WorkflowStore.queryOne("SELECT filename FROM xpdlpackages WHERE packageid = ?", packageId);
		return row == null ? null : (String) row.get("filename");
	}

	/** The package the process was created from. */
	public Package getPackageByProcessId(String processId)
	{
		try
		{
			return getPackage((String) WorkflowStore.getProcess(processId).get("packageid"));
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read the package of process " + processId, e);
		}
	}

	private void register(Package pkg, String fileName, int version) throws SQLException
	{
		try (Connection con = WorkflowStore.connect())
		{
			con.setAutoCommit(false);
			try
			{
				WorkflowStore.update(con, "INSERT INTO xpdlpackages (packageid, name, filename, version, loaded) VALUES (?, ?, ?, ?, ?) "
						+ "ON CONFLICT (packageid) DO UPDATE SET name = EXCLUDED.name, filename = EXCLUDED.filename, "
						+ "version = EXCLUDED.version, loaded = EXCLUDED.loaded", pkg.getId(), pkg.getName(), fileName, version,
						System.currentTimeMillis());
				for (WorkflowProcess process : pkg.getWorkflowProcesses())
				{
					String definitionName = pkg.getId() + "#" + process.getId();
					WorkflowStore.update(con, "INSERT INTO processdefinitions (name, packageid, processdefinitionid, "
							+ "processdefinitionname) VALUES (?, ?, ?, ?) ON CONFLICT (name) DO UPDATE SET "
							+ "processdefinitionname = EXCLUDED.processdefinitionname", definitionName, pkg.getId(),
							process.getId(), process.getName());
					WorkflowStore.update(con, "DELETE FROM processdefinitionvariables WHERE processdefinitionname = ?", definitionName);
					WorkflowStore.update(con, "DELETE FROM activitydefinitions WHERE processdefinitionname = ?", definitionName);
					List<String> variableIds = new ArrayList<String>();
					for (DataField dataField : process.getAllDataFields())
					{
						WorkflowStore.update(con, "INSERT INTO processdefinitionvariables (processdefinitionname, variableid, "
								+ "variablename, initialvalue) VALUES (?, ?, ?, ?)", definitionName, dataField.getId(),
								dataField.getName(), dataField.getInitialValue());
						variableIds.add(dataField.getId());
					}
					WorkflowStore.ensureIndexTable(con, process.getId(), variableIds);
					List<String[]> activities = process.getActivities();
					for (String[] activity : activities)
					{
						WorkflowStore.update(con, "INSERT INTO activitydefinitions (processdefinitionname, activitydefinitionid, "
								+ "name, performer, isstart) VALUES (?, ?, ?, ?, ?)", definitionName, activity[0], activity[1],
								activity[2], Boolean.valueOf(activity[3]));
					}
				}
				con.commit();
			}
			catch (SQLException e)
			{
				con.rollback();
				throw e;
			}
		}
	}
}
