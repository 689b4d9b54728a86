/*
 * Runs ClientUtil and IndexesUtil against rows that each test puts into the platform database
 * under the hct39 prefix, and clean removes them before and after every test. The first test reads
 * a user's full name from a context variable and walks the position tree to the user's superiors.
 * The second wraps a real connection to check that executeQuery closes each statement it opens.
 * The third loads an XPDL package and matches its data field names to a document class's index
 * names to build an index map.
 */
package com.valdador.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.client.Rows;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ClientUtil (a user's name, superiors) and IndexesUtil. */
class ClientUtilTest
{
	/**
	 * Running clean both before and after each test keeps rows left by an aborted run from
	 * clashing with the inserts or changing the counts. Each delete matches only hct39 names or
	 * fixed ids.
	 */
	@BeforeEach
	@AfterEach
	void clean() throws Exception
	{
		Rows.exec(Rows.PW, "DELETE FROM positions WHERE name LIKE 'hct39%'; DELETE FROM users WHERE username LIKE 'hct39%'; "
				+ "DELETE FROM pm_docclasses WHERE docclassname = 'hct39 Faktury'; DELETE FROM processes WHERE id = 'hct39_p'");
		// The package has a file name only if the index test loaded it, so null means there is no
		// file and there are no package rows to remove.
		String loaded = XpdlPackageManager.getInstance().getFileNameByPackageId("hct39_pkg");
		if (loaded != null)
		{
			// Deletes the package file from the repository directory, then the definition and
			// package rows that loading it registered.
			new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, loaded).delete();
			Rows.exec(Rows.PW, "DELETE FROM processdefinitions WHERE packageid = 'hct39_pkg'; "
					+ "DELETE FROM xpdlpackages WHERE packageid = 'hct39_pkg'");
		}
	}

	@Test
	void findsUsersNameAndSuperiors() throws Exception
	{
		Rows.exec(Rows.PW, "INSERT INTO users (username, firstname, lastname) VALUES ('hct39_anna', 'Anna', 'Nowak'), "
				+ "('hct39_szef', 'Piotr', 'Szef')");
		// RETURNING id gives the generated key, so the child positions below can point at it
		// through higherpositionid.
		Object boss = Rows.value(Rows.PW, "INSERT INTO positions (name, username) VALUES ('hct39 kierownik', 'hct39_szef') RETURNING id");
		Object vacant = Rows.value(Rows.PW, "INSERT INTO positions (name) VALUES ('hct39 dyrektor') RETURNING id");
		// Anna holds two positions: one under the boss position held by hct39_szef, and one under
		// a position with no username.
		Rows.exec(Rows.PW, "INSERT INTO positions (name, username, higherpositionid) VALUES ('hct39 ksiegowa', 'hct39_anna', ?), "
				+ "('hct39 analityk', 'hct39_anna', ?)", boss, vacant);
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("wnioskujacy", "hct39_anna");
		context.put("nieznany", "hct39_nikt");

		// "Anna Nowak" shows that the full name is the first name, a space, then the last name.
		assertEquals("Anna Nowak", ClientUtil.getUserFullNameFromVariable(context, "wnioskujacy"));
		// nieznany names a user missing from users, and brak is not in the context at all; both
		// must give null rather than throw.
		assertNull(ClientUtil.getUserFullNameFromVariable(context, "nieznany"));
		assertNull(ClientUtil.getUserFullNameFromVariable(context, "brak"));

		List<User> superiors = ClientUtil.getSuperiors(ServiceFactory.getUserService().getUser("hct39_anna"));

		List<String> names = new ArrayList<String>();
		for (User superior : superiors)
		{
			names.add(superior.getUserName());
		}
		// A single superior shows that the higher position with no holder adds no user, so only
		// hct39_szef is listed.
		assertEquals(1, names.size());
		assertEquals("hct39_szef", names.get(0));
	}

	@Test
	void closesItsStatementsOnTheCallersConnection() throws Exception
	{
		final List<Statement> made = new ArrayList<Statement>();
		try (final Connection con = Rows.connect(Rows.PW))
		{
			// The proxy forwards every Connection call to the real connection and records each
			// Statement it returns. The test can then inspect what executeQuery left open without
			// changing its behaviour.
			Connection spy = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
					(proxy, method, args) -> {
						Object result = method.invoke(con, args);
						if (result instanceof Statement)
						{
							made.add((Statement) result);
						}
						return result;
					});

			// The value comes back as Integer 1 under the label jeden, so rows are keyed by column
			// label.
			assertEquals(1, ClientUtil.executeQuery(spy, "SELECT 1 AS jeden").get(0).get("jeden"));
			// A query on a missing table must throw SQLException instead of returning an empty
			// list.
			assertThrows(SQLException.class, () -> ClientUtil.executeQuery(spy, "SELECT * FROM hct39_brak"));

			// Two statements means one per call, and both must be closed, on the success path and
			// on the failure path alike.
			assertEquals(2, made.size());
			assertTrue(made.get(0).isClosed());
			assertTrue(made.get(1).isClosed());
		}
	}

	@Test
	void mapsProcessVariablesToIndexesByDataFieldName() throws Exception
	{
		// The package declares nr_faktury named "Numer faktury" and kwota named "Kwota brutto".
		// The processes row below ties hct39_p to that package's hct39_faktura definition.
		File xpdl = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, "hct39_pkg.xpdl");
		FileUtils.writeStringToFile(xpdl, "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"hct39_pkg\" Name=\"hct39\">"
				+ "<WorkflowProcesses><WorkflowProcess Id=\"hct39_faktura\" Name=\"Faktura\"><DataFields>"
				+ "<DataField Id=\"nr_faktury\" Name=\"Numer faktury\"/><DataField Id=\"kwota\" Name=\"Kwota brutto\"/>"
				+ "</DataFields></WorkflowProcess></WorkflowProcesses></Package>", StandardCharsets.UTF_8);
		XpdlPackageManager.getInstance().loadPackage(xpdl.getAbsolutePath());
		Rows.exec(Rows.PW, "INSERT INTO processes (id, processdefinitionname, packageid, processdefinitionid, state) VALUES "
				+ "('hct39_p', 'hct39_pkg#hct39_faktura', 'hct39_pkg', 'hct39_faktura', 1000000)");
		Object classId = Rows.value(Rows.PW, "INSERT INTO pm_docclasses (docclassname) VALUES ('hct39 Faktury') RETURNING id");
		// 'NUMER FAKTURY' differs from the field name "Numer faktury" only in case. 'Kwota brutto'
		// matches exactly, but the context has no kwota. 'Opis' has a context key, opis, but no
		// data field.
		Rows.exec(Rows.PW, "INSERT INTO pm_docclassindexes (docclassid, indexname) VALUES (?, 'NUMER FAKTURY'), (?, 'Kwota brutto'), "
				+ "(?, 'Opis')", classId, classId, classId);
		DocumentClass documentClass = ServiceFactory.getDocumentClassService().getDocumentClass("hct39 Faktury", "indexes");
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("nr_faktury", "FV/39");
		context.put("opis", "bez pola w procesie");

		Map<Long, Object> indexes = IndexesUtil.generateIndexesFromProcess(documentClass, context, "hct39_p");

		// Only nr_faktury maps, so a variable counts only when its data field name matches an
		// index name regardless of case and the context holds a value for it.
		assertEquals(1, indexes.size());
		// The map is keyed by the pm_docclassindexes id, looked up here through the index's stored
		// name.
		assertEquals("FV/39", indexes.get(IndexesUtil.getDocClassIndexId("NUMER FAKTURY", documentClass)));
	}
}
