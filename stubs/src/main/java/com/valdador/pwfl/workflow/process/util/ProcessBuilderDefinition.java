/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * what creating a process needs: the creator, the package and process definition, and whether to start it.
 */
package com.valdador.pwfl.workflow.process.util;

public class ProcessBuilderDefinition
{
	private String creator;
	private String creatorPassword;
	private String packageId;
	private String processDefId;
	private boolean autoStart = true;

	public String getCreator()
	{
		return creator;
	}

	public void setCreator(String creator)
	{
		this.creator = creator;
	}

	public String getCreatorPassword()
	{
		return creatorPassword;
	}

	public void setCreatorPassword(String creatorPassword)
	{
		this.creatorPassword = creatorPassword;
	}

	public String getPackageId()
	{
		return packageId;
	}

	public void setPackageId(String packageId)
	{
		this.packageId = packageId;
	}

	public String getProcessDefId()
	{
		return processDefId;
	}

	public void setProcessDefId(String processDefId)
	{
		this.processDefId = processDefId;
	}

	public boolean isAutoStart()
	{
		return autoStart;
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}
}
