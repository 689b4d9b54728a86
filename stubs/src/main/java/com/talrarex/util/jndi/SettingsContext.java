/*
 * Stands in for the workflow platform (plain stand-in; the platform itself can't be had):
 * a read-only naming context whose names are the data sources of SettingsContextFactory.
 */
package com.talrarex.util.jndi;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

class SettingsContext implements Context
{
	private final Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

	SettingsContext(Hashtable<?, ?> environment)
	{
		if (environment != null)
		{
			this.environment.putAll(environment);
		}
	}

	public Object lookup(String name) throws NamingException
	{
		return SettingsContextFactory.getDataSource(name);
	}

	public Object lookup(Name name) throws NamingException
	{
		return lookup(name.toString());
	}

	public Hashtable<?, ?> getEnvironment()
	{
		return new Hashtable<Object, Object>(environment);
	}

	public Object addToEnvironment(String propName, Object propVal)
	{
		return environment.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName)
	{
		return environment.remove(propName);
	}

	public void close()
	{
		environment.clear();
	}

	public String getNameInNamespace()
	{
		return "";
	}

	public NameParser getNameParser(String name)
	{
		return new NameParser()
		{
			public Name parse(String n) throws NamingException
			{
				return new CompositeName(n);
			}
		};
	}

	public NameParser getNameParser(Name name)
	{
		return getNameParser(name.toString());
	}

	public String composeName(String name, String prefix)
	{
		return prefix == null || prefix.isEmpty() ? name : prefix + "/" + name;
	}

	public Name composeName(Name name, Name prefix) throws NamingException
	{
		return ((Name) prefix.clone()).addAll(name);
	}

	private static NamingException readOnly()
	{
		return new OperationNotSupportedException("The stand-in naming context is read-only");
	}

	public void bind(Name name, Object obj) throws NamingException { throw readOnly(); }
	public void bind(String name, Object obj) throws NamingException { throw readOnly(); }
	public void rebind(Name name, Object obj) throws NamingException { throw readOnly(); }
	public void rebind(String name, Object obj) throws NamingException { throw readOnly(); }
	public void unbind(Name name) throws NamingException { throw readOnly(); }
	public void unbind(String name) throws NamingException { throw readOnly(); }
	public void rename(Name oldName, Name newName) throws NamingException { throw readOnly(); }
	public void rename(String oldName, String newName) throws NamingException { throw readOnly(); }
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { throw readOnly(); }
	public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw readOnly(); }
	public NamingEnumeration<javax.naming.Binding> listBindings(Name name) throws NamingException { throw readOnly(); }
	public NamingEnumeration<javax.naming.Binding> listBindings(String name) throws NamingException { throw readOnly(); }
	public void destroySubcontext(Name name) throws NamingException { throw readOnly(); }
	public void destroySubcontext(String name) throws NamingException { throw readOnly(); }
	public Context createSubcontext(Name name) throws NamingException { throw readOnly(); }
	public Context createSubcontext(String name) throws NamingException { throw readOnly(); }
	public Object lookupLink(Name name) throws NamingException { return lookup(name); }
	public Object lookupLink(String name) throws NamingException { return lookup(name); }
}
