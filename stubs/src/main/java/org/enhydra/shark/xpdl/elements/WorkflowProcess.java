/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * an XPDL WorkflowProcess: its data fields (its own, then the package's) and its activities; an activity
 * no transition leads to is a start activity.
 */
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class WorkflowProcess
{
	private final Package pkg;
	private final String id;
	private final String name;
	private final Map<String, DataField> dataFields = new LinkedHashMap<String, DataField>();
	/** Activity id, name, performer and "true"/"false" for being a start activity. */
	private final List<String[]> activities = new ArrayList<String[]>();

	WorkflowProcess(Package pkg, Element element)
	{
		this.pkg = pkg;
		id = element.getAttribute("Id");
		name = element.getAttribute("Name");
		for (Element field : Package.children(Package.child(element, "DataFields"), "DataField"))
		{
			DataField dataField = new DataField(field);
			dataFields.put(dataField.getId(), dataField);
		}
		Set<String> targets = new HashSet<String>();
		for (Element transition : Package.children(Package.child(element, "Transitions"), "Transition"))
		{
			targets.add(transition.getAttribute("To"));
		}
		for (Element activity : Package.children(Package.child(element, "Activities"), "Activity"))
		{
			Element performer = Package.child(activity, "Performer");
			String activityId = activity.getAttribute("Id");
			activities.add(new String[] { activityId, activity.getAttribute("Name"),
					performer == null ? null : performer.getTextContent().trim(),
					String.valueOf(!targets.contains(activityId)) });
		}
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/** The process's data field with that id, else the package's, else null. */
	public DataField getDataField(String dataFieldId)
	{
		DataField dataField = dataFields.get(dataFieldId);
		return dataField != null ? dataField : pkg.getDataField(dataFieldId);
	}

	/** The package's data fields overridden by the process's own. */
	public List<DataField> getAllDataFields()
	{
		Map<String, DataField> all = new LinkedHashMap<String, DataField>();
		for (DataField dataField : pkg.getDataFields())
		{
			all.put(dataField.getId(), dataField);
		}
		all.putAll(dataFields);
		return new ArrayList<DataField>(all.values());
	}

	public List<String[]> getActivities()
	{
		return activities;
	}
}
