/*
 * Provides static JDBC and user helpers for client code. Each query helper comes in two forms. One
 * runs on a connection the caller owns and leaves it open. The other looks up the DataSource
 * "java:comp/env/PlusWorkflowResource", delegates to the first, and closes that connection in a
 * finally block. Update helpers return the count from executeUpdate, and select helpers return
 * rows as maps. The user helpers read through ServiceFactory's user service and the Position
 * hierarchy.
 */
package com.valdador.client.utils;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ClientUtil {

    public static Logger log = Logger.getLogger(ClientUtil.class);

    /**
     * Method performing an update query through the given connection.
     *
     * @param connection Database connection which will be used to execute query
     * @param query Query to execute
     * @return Result of query
     * @throws SQLException
     */
    public static int executeUpdateQuery(Connection connection, String query) throws SQLException {
        log.info("************************** executeQuery(Connection connection, String query) ********************");

        Statement stmt = null;
        int result = -1;

        try {
            // The statement is closed in the finally block even when the update throws. The
            // connection stays open for the caller.
            stmt = connection.createStatement();
            log.debug(query);
            // This is the affected-row count reported by the driver; for example, an UPDATE
            // touching three rows returns 3.
            result = stmt.executeUpdate(query);
        } catch (SQLException ex) {
            throw ex;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    throw e;
                }
            }
        }
        return result;
    }

    /**
     * Method performing a query through java:comp/env/PlusWorkflowResource connection.
     *
     * @param query Query to execute
     * @return Result of query
     * @throws SQLException
     * @throws NamingException
     */
    public static int executeUpdateQuery(String query) throws SQLException, NamingException {
        log.info("************************* getQueryFromDB(String query) ********************");
        Connection connection = null;
        int result = -1;
        try {
            InitialContext initialContext = new InitialContext();
            // A failed lookup or connection error goes to the caller unchanged, after the finally
            // block has run.
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
            connection = dataSource.getConnection();
            log.debug(query);
            result = executeUpdateQuery(connection, query);
        } catch (SQLException e) {
            throw e;
        } catch (NamingException e) {
            throw e;
        } finally {
            if (connection != null) {
                // Closes the connection even when the delegated update threw.
                connection.close();
            }
        }
        return result;
    }

    /**
     * Returns one map per row, keyed by column label. The caller keeps ownership of the
     * connection, which is not closed here; the statement and its result set are.
     */
    public static ArrayList<HashMap<String, Object>> executeQuery(Connection connection, String query)
            throws SQLException {
        log.info("************************* executeQuery(Connection connection, String query) ********************");
        Statement stmt = connection.createStatement();
        try {
        log.debug(query);
        ResultSet rs = stmt.executeQuery(query);

        ResultSetMetaData metaData = rs.getMetaData();

        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        int j = 0;
        int iTemp = 0;
        String sColTemp = "";
        Object oValTemp = "";
        while (rs.next()) {
            j++;
            HashMap<String, Object> oneResult = new HashMap<String, Object>();
            // The loop index is zero-based, while JDBC columns are numbered from 1, hence i + 1.
            for (int i = 0; i < metaData.getColumnCount(); i++) {
                try {
                    Object val = "";
                    iTemp = i;
                    String colLabel = metaData.getColumnLabel(i + 1);
                    String colTypeName = metaData.getColumnTypeName(i + 1);
                    String colName = metaData.getColumnName(i + 1);

                    // For an nvarchar column named NAZWA_KONTRAHENTA, the raw bytes are decoded as
                    // UTF-16LE. Other nvarchar columns use getString, and all other types use
                    // getObject by label. The name test uses the column name, but the map key is
                    // the label.
                    if (colTypeName.compareToIgnoreCase("nvarchar") == 0) {
                        if (colName.compareToIgnoreCase("NAZWA_KONTRAHENTA") == 0) {
                            byte[] bytes = rs.getBytes(i + 1);
                            val = new String(bytes, "UTF-16LE");
                        } else {
                            val = rs.getString(i + 1);
                        }
                    } else {
                        val = rs.getObject(colLabel);
                    }
                    sColTemp = colLabel;
                    oValTemp = val;
                    // If two columns share a label, the later column's value replaces the earlier
                    // one in the row map.
                    oneResult.put(colLabel, val);
                    log.debug("Add record iTemp:" + iTemp + ",colName:" + colName + ",colTypeName:" + colTypeName
                            + ",sColTemp:" + sColTemp + ",oValTemp:" + oValTemp + ",result:" + j);
                } catch (Exception e) {
                    log.debug("Error iTemp:" + iTemp + ",sColTemp:" + sColTemp + ",oValTemp:" + oValTemp + ",result:"
                            + j);
                    log.error(e.getMessage(), e);
                }

            }
            result.add(oneResult);
        }
        // An empty result set yields an empty list, not null.
        return result;
        } finally {
            stmt.close();
        }
    }

    /**
     * Runs a select on a fresh pooled connection and closes it afterwards. The returned maps are
     * built before the close.
     */
    public static ArrayList<HashMap<String, Object>> executeQuery(String query) throws SQLException, NamingException {
        log.info("************************* getQueryFromDB(String query) ********************");
        Connection connection = null;
        ArrayList<HashMap<String, Object>> result = null;
        try {
            InitialContext initialContext = new InitialContext();
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
            connection = dataSource.getConnection();
            log.debug(query);
            result = executeQuery(connection, query);
        } catch (SQLException e) {
            throw e;
        } catch (NamingException e) {
            throw e;
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;
    }

    /**
     * Gets user full name from userid variable in given processContext. Return null if something is wrong.
     *
     * @param processContext  Map of processes variables
     * @param variableId      Id of userid variable
     * @return                User full name
     */
    public static String getUserFullNameFromVariable(Map<String, Object> processContext, String variableId) {
        // The variable's value must be a String. A null or empty value returns null without
        // calling the user service.
        String variableValue = (String) processContext.get(variableId);

        if (variableValue != null && !variableValue.isEmpty()) {
            UserService userService = ServiceFactory.getUserService();

            User user = userService.getUser(variableValue);
            if (user != null) {
                return user.getFullName();
            } else {
                // An id with no matching user logs a warning and falls through to return null.
                log.warn("Not found user for userid = " + variableValue);
            }
        }
        return null;
    }

    /**
     * Function getSuperiors get all user's superiors
     *
     * @param user  User which superiors are searching
     * @return List of superiors
     */
    public static List<User> getSuperiors(User user) {

        // For each of the user's positions, the holder of its higher position is added. A position
        // with no higher position, or whose higher position has no holder, adds nothing. The same
        // superior can appear more than once.
        List<User> superiors = new ArrayList<>();
        /* Positions in which given user works */
        Set<Position> positions = user.getPositions();

        for (Position position : positions) {
            Position higherPosition = position.getHigherPosition();

            if (higherPosition != null) {
                if(higherPosition.getUser()!=null) {
                    superiors.add(higherPosition.getUser());
                }
                else {
                    String posName = higherPosition.getName();
                    log.debug(String.format("supPosition==null. Najprawdopodobniej stanowisko: %s nie jest podpiete pod użytkownika.", posName));
                }

            }
            log.debug(String.format("W systemie nie ma przełożonego dla użytkownika %s", user.getUserName()));

        }
        return superiors;
    }
}
