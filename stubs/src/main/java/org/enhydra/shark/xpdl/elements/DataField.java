/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * an XPDL DataField: a process variable's id, name and initial value.
 */
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class DataField
{
	private final String id;
	private final String name;
	private final String initialValue;

	DataField(Element element)
	{
		id = element.getAttribute("Id");
		name = element.getAttribute("Name");
		Element initial = Package.child(element, "InitialValue");
		initialValue = initial == null ? null : initial.getTextContent().trim();
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getInitialValue()
	{
		return initialValue;
	}
}
