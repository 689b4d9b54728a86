/*
 * Stands in for the workflow platform's document class action service (plain stand-in: the platform itself cannot be had).
 * Reads the class's actions (pm_actions, the DocumentClassAction) for an event; a "runScript" action creates the
 * DocumentEventHandler named in its value (with value2 as constructor argument when set) and calls it in a
 * transaction of its own, committed when the handler returns.
 * Other action types are not carried out by the stand-in: they are logged and skipped.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DBManagement;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;

public class DocumentClassActionServiceImpl implements DocumentClassActionService
{
	private static Logger log = Logger.getLogger(DocumentClassActionServiceImpl.class);

	@Override
	public void executeArchiveActions(WfDocument document, DocumentEventTypes eventType)
	{
		execute(document, eventType);
	}

	@Override
	public void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId, String activityId)
	{
		log.debug("Akcje klasy dokumentow dla procesu " + processId + ", zadania " + activityId);
		execute(document, eventType);
	}

	private void execute(WfDocument document, DocumentEventTypes eventType)
	{
		for (DocumentClassAction action : getActions(document.getLDocClassId(), eventType))
		{
			try
			{
				if (action.getHandlerType() != DocumentHandlerTypes.RUN_SCRIPT)
				{
					log.warn("Akcja " + action.getName() + " typu " + action.getType() + " pominieta: zastepstwo platformy wykonuje tylko runScript");
					continue;
				}
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				Class<?> type = Class.forName(action.getValue().trim(), true,
						loader != null ? loader : DocumentClassActionServiceImpl.class.getClassLoader());
				DocumentEventHandler handler = (DocumentEventHandler) (action.getValue2() == null || action.getValue2().trim().isEmpty()
						? type.getConstructor().newInstance()
						: type.getConstructor(String.class).newInstance(action.getValue2()));
				log.info("Akcja " + action.getName() + ": " + action.getValue() + " dla pliku " + document.getLFileId());
				SharkTransaction st = Shark.getInstance().createTransaction();
				try
				{
					handler.handleEvent(new WfActivityTransaction(), new DocumentEvent(document));
					st.commit();
				}
				catch (Exception e)
				{
					st.rollback();
					throw e;
				}
				finally
				{
					st.release();
				}
			}
			catch (Exception e)
			{
				log.error("Blad akcji " + action.getName() + " klasy dokumentow: " + e.getMessage(), e);
			}
		}
	}

	private List<DocumentClassAction> getActions(long docClassId, DocumentEventTypes eventType)
	{
		List<DocumentClassAction> actions = new ArrayList<DocumentClassAction>();
		Connection conn = DBManagement.ConnectToDB();
		try
		{
			DocumentClassAction probe = new DocumentClassAction();
			PreparedStatement ps = conn.prepareStatement("SELECT id, actionname, actionsource, actiontype, actionvalue, actionvalue2 "
					+ "FROM pm_actions WHERE docclassid = ? AND actionsource = ? ORDER BY id");
			ps.setLong(1, docClassId);
			ps.setString(2, probe.getSourceName(eventType));
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				DocumentClassAction action = new DocumentClassAction();
				action.setId(rs.getLong(1));
				action.setName(rs.getString(2));
				action.setSource(rs.getString(3));
				action.setType(rs.getString(4));
				action.setValue(rs.getString(5));
				action.setValue2(rs.getString(6));
				actions.add(action);
			}
			ps.close();
			return actions;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			DBManagement.CloseConnection(conn);
		}
	}
}
