/*
 * Runs a caller-supplied SQL query against the data source bound at "java:comp/env/MovexResource"
 * and returns each row as a map keyed by the caller's column names. getDataFromMovexTabale first
 * turns named "@name@" placeholders into bound "?" parameters. It then opens a connection with
 * getMovexConnection and always releases it through disconnect. A value that getObject cannot read
 * is re-read as raw bytes, turned into text with "&#" codes, and passed through decodeUTF8String,
 * which maps known codes to letters.
 */
package com.valdador.client.integration;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class UniversalTableManager {

    public static Logger log = Logger.getLogger(UniversalTableManager.class);

    /**
     * Any lookup or connection failure is logged and swallowed, giving null. A connection that
     * comes back closed is logged but still returned.
     */
    public static Connection getMovexConnection() throws SQLException,
	    ClassNotFoundException {
	log.trace("************************* getConnection() *********************");
	final long nStart = System.currentTimeMillis();
	Connection con = null;
	try {
	    final InitialContext initialContext = new InitialContext();

	    final DataSource dataSource = (DataSource) initialContext
		    .lookup("java:comp/env/MovexResource");

	    con = dataSource.getConnection();
	    if (con.isClosed()) {
		throw new Exception("Uzyskane połączenie jest zamknięte.");
	    }
	    log.debug("Pomyślnie połączono z bazą Movex ");
	} catch (final Exception e) {
	    log.error(e.getMessage(), e);
	}
	if (log.isTraceEnabled()) {
	    final long nStop = System.currentTimeMillis();
	    log.trace("Connected in : " + (nStop - nStart));
	}
	return con;
    }

    /**
     * Never throws: a null or already closed connection only logs a warning, and a close failure
     * is logged.
     */
    public static void disconnect(Connection conn) {
	log
		.trace("************************* disconnect() ********************");
	final long nStart = System.currentTimeMillis();

	try {
	    if (conn == null) {
		log
			.warn("Polaczenie, ktore mialo byc zamkniete, jest null'em.");
	    } else if (conn.isClosed()) {
		log
			.warn("Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete.");
	    } else {
		conn.close();
	    }

	} catch (final Exception e) {
	    log.error(e.getMessage(), e);
	}
	if (log.isTraceEnabled()) {
	    final long nStop = System.currentTimeMillis();
	    log.trace("Disconnected in : " + (nStop - nStart));
	}
    }

    public static List<Map<String, Object>> getDataFromMovexTabale(
	    String sQuery, Vector<String> vSearchColumnNames,
	    HashMap<String, String> hmWhereCondition) throws Exception {

	final List<Map<String, Object>> lResult = new ArrayList<Map<String, Object>>();
	Connection con = null;
	PreparedStatement st = null;
	ResultSet rs = null;

	final List<String> lParams = new ArrayList<String>();
	// With an empty condition map no substitution happens, and any "@...@" text is sent to the
	// database unchanged.
	if (!hmWhereCondition.isEmpty()) {
	    final StringBuilder sbNames = new StringBuilder();
	    for (final Iterator<String> iterator = hmWhereCondition.keySet()
		    .iterator(); iterator.hasNext();) {
		if (sbNames.length() > 0) {
		    sbNames.append("|");
		}
		// Quoting makes names with regex characters match literally; the names are joined with "|"
		// into one alternation.
		sbNames.append(Pattern.quote(iterator.next()));
	    }
	    // The quoted form is tried first, so '@nr@' including its quotes becomes a bare "?", e.g.
	    // "X='@nr@' AND Y=@nr@" with nr=5 becomes "X=? AND Y=?" with parameters 5 and 5.
	    final Matcher matcher = Pattern.compile(
		    "'@(" + sbNames + ")@'|@(" + sbNames + ")@").matcher(sQuery);
	    final StringBuffer sbQuery = new StringBuffer();
	    while (matcher.find()) {
		final String sWhereCondition = matcher.group(1) != null ? matcher
			.group(1) : matcher.group(2);
		// Values are collected in order of appearance, so a name used twice adds its value twice
		// and stays aligned with the "?" positions.
		lParams.add(hmWhereCondition.get(sWhereCondition));
		// The replacement "?" holds no "$" or "\", so appendReplacement inserts it literally.
		matcher.appendReplacement(sbQuery, "?");
	    }
	    matcher.appendTail(sbQuery);
	    sQuery = sbQuery.toString();
	}
	try {
	    con = getMovexConnection();
	    log.info("Connected to Movex database");
	    if (!con.isClosed()) {
		st = con.prepareStatement(sQuery);
		for (int iParam = 0; iParam < lParams.size(); iParam++) {
		    st.setString(iParam + 1, lParams.get(iParam));
		}
		log.info("Querry - get data from Movex: " + sQuery);
		rs = st.executeQuery();
		final ResultSetMetaData resultSetMetaData = rs
			.getMetaData();
		int iCol;
		String sColumnName;
		String sColName;
		String sColType;

		while (rs.next()) {
		    // iCol steps through the result columns in step with vSearchColumnNames. The column
		    // name and type read here are only logged, while the value itself is fetched by name.
		    iCol = 1;
		    final Map<String, Object> mapResultLine = new HashMap<String, Object>();
		    for (final Iterator<String> iterator = vSearchColumnNames
			    .iterator(); iterator.hasNext();) {
			sColumnName = iterator.next();

			sColName = resultSetMetaData.getColumnName(iCol);
			sColType = resultSetMetaData.getColumnTypeName(iCol++);

			log.info("sColName: " + sColName + "," + "sColType: "
				+ sColType);
			try {

			    // When getObject fails for this column, the value is rebuilt from its ASCII stream
			    // instead, e.g. the byte pair 1, 5 gives 1*256+5 = 261, written "&#261", which
			    // decodeUTF8String turns into "ą".
			    final Object oValue = rs.getObject(sColumnName);
			    mapResultLine.put(sColumnName, oValue);
			} catch (final Exception e) {
			    try {
				String sTempStr = "";
				String sTempPrepStr = "";

				final InputStream asciiStream = rs
					.getAsciiStream(sColumnName);

				String sValue = "";

				final byte[] buffer = new byte[255];
				final int iReaded = asciiStream.read(buffer);
				// Reads at most 255 bytes as two-byte pairs; a last byte without its pair is left
				// out. A negative low byte is shifted into 0..255, e.g. bytes 1 and -3 give
				// 1*256+253 = 509, written "&#509" with no ";". An empty stream reads -1, giving "".
				for (int i = 0; i + 1 < iReaded; i = i + 2) {
				    sTempPrepStr = "&#";

				    final int i0 = buffer[i];
				    final int i1 = buffer[i + 1];
				    int iChar = i0 * 256 + i1;

				    // byte pairs that are not plain characters become numeric entities
				    if (i0 > 0 || i1 < 0) {
					if (i1 < 0) {
					    final int iResult = 256 + i1;
					    iChar = i0 * 256 + iResult;
					}
					sTempStr = (new Integer(iChar))
						.toString();
					for (int j = 0; j < sTempStr.length(); j++) {
					    sTempPrepStr += sTempStr.charAt(j);
					}
				    } else {
					sTempPrepStr = new Character((char) iChar)
						.toString();
				    }

				    sValue += sTempPrepStr;
				}

				sValue = sValue.trim();
				sValue = decodeUTF8String(sValue);
				log.debug("sValue:" + sValue);
				mapResultLine.put(sColumnName, sValue);

			    } catch (final Exception e1) {
				log.error("Error:" + e1.getMessage(), e1);
				// The rethrown exception wraps the first getObject failure; the fallback's own
				// error is only logged.
				throw new Exception(e);
			    }

			}

		    }
		    lResult.add(mapResultLine);
		}
		log.info("Query result size:" + lResult.size());
	    }
	} catch (final Exception e) {

	    log.error(e.getMessage(), e);
	    throw e;
	} finally {
	    // Runs on success and failure alike, closing the statement before the connection is handed
	    // to disconnect.
	    if (st != null) {
		st.close();
	    }
	    if (con != null) {
		disconnect(con);
	    }
	}

	return lResult;
    }

    /**
     * Each bracketed pattern matches one literal character, so "[&][#][3][2][2]" matches the text
     * "&#322" and turns it into "ł". There is no trailing ";", which matches the entity form the
     * byte loop writes. Codes without an entry stay in the text as "&#" plus digits.
     */
    private static String decodeUTF8String(String sText) {
	sText = sText.replaceAll("[&][#][2][6][1]", "ą");
	sText = sText.replaceAll("[&][#][2][6][3]", "ć");
	sText = sText.replaceAll("[&][#][2][8][1]", "ę");
	sText = sText.replaceAll("[&][#][3][2][2]", "ł");
	sText = sText.replaceAll("[&][#][3][2][4]", "ń");
	sText = sText.replaceAll("[&][#][2][4][3]", "ó");
	sText = sText.replaceAll("[&][#][3][4][7]", "ś");
	sText = sText.replaceAll("[&][#][3][7][8]", "ź");
	sText = sText.replaceAll("[&][#][3][8][0]", "ż");
	sText = sText.replaceAll("[&][#][2][6][0]", "Ą");
	sText = sText.replaceAll("[&][#][2][6][2]", "Ć");
	sText = sText.replaceAll("[&][#][2][8][0]", "Ę");
	sText = sText.replaceAll("[&][#][3][2][1]", "Ł");
	sText = sText.replaceAll("[&][#][3][2][3]", "Ń");
	sText = sText.replaceAll("[&][#][2][1][1]", "Ó");
	sText = sText.replaceAll("[&][#][3][4][6]", "Ś");
	sText = sText.replaceAll("[&][#][3][7][7]", "Ź");
	sText = sText.replaceAll("[&][#][3][7][9]", "Ż");

	sText = sText.replaceAll("[&][#][2][2][5]", "á");
	sText = sText.replaceAll("[&][#][2][2][6]", "â");
	sText = sText.replaceAll("[&][#][2][2][7]", "ã");
	sText = sText.replaceAll("[&][#][2][3][1]", "ç");
	sText = sText.replaceAll("[&][#][2][3][3]", "é");
	sText = sText.replaceAll("[&][#][2][3][7]", "í");
	sText = sText.replaceAll("[&][#][2][4][5]", "õ");
	sText = sText.replaceAll("[&][#][2][4][6]", "ö");
	sText = sText.replaceAll("[&][#][2][5][0]", "ú");
	// replaceAll reads "\\|" in the replacement as an escaped "|", so the match becomes a plain
	// "|".
	sText = sText.replaceAll("[&][#][8][2][1][1]", "\\|");
	return sText;
    }

}
