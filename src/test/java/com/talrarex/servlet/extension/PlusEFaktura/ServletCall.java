/*
 * Runs a servlet's service method in-process against proxy request and response objects and keeps
 * what the servlet writes. The request proxy answers getParameter from the given name/value pairs
 * and getMethod with "GET", and every other call gets a false, zero or null default. The response
 * proxy hands out a PrintWriter over the text buffer and a ServletOutputStream over the byte
 * buffer. It also records the content type and headers into the header map. The call object is
 * returned only after service ends and the writer is flushed.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls a servlet in-process with a GET request of the given parameters and keeps its answer
 * (text, bytes and headers).
 */
class ServletCall
{
	/**
	 * Keyed by header name, with the content type under "Content-Type"; a later setHeader or
	 * setContentType for the same key replaces the earlier value.
	 */
	final Map<String, String> headers = new HashMap<String, String>();
	final StringWriter text = new StringWriter();
	final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	static ServletCall get(HttpServlet servlet, String... namesAndValues) throws Exception
	{
		final Map<String, String> parameters = new HashMap<String, String>();
		// Arguments are read as name, value pairs, so an odd count reads past the end of the array
		// and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			parameters.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		final ServletCall call = new ServletCall();
		final PrintWriter writer = new PrintWriter(call.text);
		final ServletOutputStream out = new ServletOutputStream()
		{
			public void write(int b)
			{
				call.bytes.write(b);
			}

			public boolean isReady()
			{
				return true;
			}

			public void setWriteListener(WriteListener listener)
			{
			}
		};
		HttpServletRequest request = fake(HttpServletRequest.class, (proxy, method, args) -> {
			if (method.getName().equals("getParameter"))
				return parameters.get(args[0]);
			// Answering getMethod with "GET" makes HttpServlet.service dispatch to doGet.
			return method.getName().equals("getMethod") ? "GET" : defaultValue(method.getReturnType());
		});
		HttpServletResponse response = fake(HttpServletResponse.class, (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("getWriter"))
				return writer;
			if (name.equals("getOutputStream"))
				return out;
			if (name.equals("setContentType") || name.equals("setHeader"))
				call.headers.put(name.equals("setHeader") ? (String) args[0] : "Content-Type", (String) args[args.length - 1]);
			return defaultValue(method.getReturnType());
		});
		// Runs the servlet on the calling thread, so the buffers are complete when it returns.
		servlet.service((javax.servlet.ServletRequest) request, (javax.servlet.ServletResponse) response);
		writer.flush();
		return call;
	}

	private static <T> T fake(Class<T> type, InvocationHandler handler)
	{
		// The proxy implements only the one interface and routes every call through the handler.
		return type.cast(Proxy.newProxyInstance(ServletCall.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/**
	 * A proxy that returns null for a primitive return type throws NullPointerException, so
	 * boolean, int and long returns get false, 0 and 0L; any other type gets null.
	 */
	private static Object defaultValue(Class<?> type)
	{
		if (type == boolean.class)
			return false;
		if (type == int.class || type == long.class)
			return type == int.class ? (Object) 0 : (Object) 0L;
		return null;
	}
}
