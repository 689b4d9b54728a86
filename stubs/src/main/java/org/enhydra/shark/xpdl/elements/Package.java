/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * an XPDL package read from its file: id, name, package-level data fields and workflow processes.
 */
package org.enhydra.shark.xpdl.elements;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses the file with doctype declarations refused and requires a root whose local name is
 * Package and a non-empty Id. Data fields and processes are keyed by Id, so a later duplicate
 * replaces an earlier one but keeps the first one's position.
 */
public class Package
{
	private final String id;
	private final String name;
	private final Map<String, DataField> dataFields = new LinkedHashMap<String, DataField>();
	private final Map<String, WorkflowProcess> processes = new LinkedHashMap<String, WorkflowProcess>();

	public Package(File xpdlFile) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(xpdlFile).getDocumentElement();
		if (!"Package".equals(localName(root)))
		{
			throw new IllegalArgumentException("Not an XPDL package: " + xpdlFile);
		}
		id = root.getAttribute("Id");
		name = root.getAttribute("Name");
		if (id.isEmpty())
		{
			throw new IllegalArgumentException("XPDL package without Id: " + xpdlFile);
		}
		for (Element field : children(child(root, "DataFields"), "DataField"))
		{
			DataField dataField = new DataField(field);
			dataFields.put(dataField.getId(), dataField);
		}
		for (Element process : children(child(root, "WorkflowProcesses"), "WorkflowProcess"))
		{
			WorkflowProcess workflowProcess = new WorkflowProcess(this, process);
			processes.put(workflowProcess.getId(), workflowProcess);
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

	/** The process definition with that id, or null. */
	public WorkflowProcess getWorkflowProcess(String processDefId)
	{
		return processes.get(processDefId);
	}

	public List<WorkflowProcess> getWorkflowProcesses()
	{
		return new ArrayList<WorkflowProcess>(processes.values());
	}

	DataField getDataField(String dataFieldId)
	{
		return dataFields.get(dataFieldId);
	}

	List<DataField> getDataFields()
	{
		return new ArrayList<DataField>(dataFields.values());
	}

	static Element child(Element parent, String localName)
	{
		List<Element> found = children(parent, localName);
		return found.isEmpty() ? null : found.get(0);
	}

	static List<Element> children(Element parent, String localName)
	{
		List<Element> found = new ArrayList<Element>();
		if (parent == null)
		{
			return found;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && localName.equals(localName(node)))
			{
				found.add((Element) node);
			}
		}
		return found;
	}

	private static String localName(Node node)
	{
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}
}
