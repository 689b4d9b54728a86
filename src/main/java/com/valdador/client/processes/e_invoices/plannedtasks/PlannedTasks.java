/*
 * Scheduled task that closes "fakt_elektr" waiting tasks once the invoice appears in the FPLEDG
 * ledger table. CloseAccountedDocuments lists matching activities through
 * getProcessAndTaskInformations and reads each activity's supplier number, invoice number and
 * issue date. It then queries FPLEDG with those values. On a hit, it reassigns the activity with
 * moveActivityToUser, opens it if not started, and accepts it with the epvono value. The progress
 * field is written by the loop and returned by getProgress.
 */
package com.valdador.client.processes.e_invoices.plannedtasks;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.client.integration.UniversalTableManager;
import com.valdador.client.processes.invoices.plannedtasks.AutomaticMSSQLPzImporting;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.transaction.TransactionStatus;

public class PlannedTasks extends AbstractAdvancedTask{

	public static Logger log = Logger.getLogger(PlannedTasks.class);
	/**
	 * Task messages are logged under the AutomaticMSSQLPzImporting logger category as well as this
	 * class's own.
	 */
	public static Logger taskLog = Logger.getLogger(AutomaticMSSQLPzImporting.class);
	/**
	 * Set before each row as handled/total, so with 4 rows the last value is 0.75; it never
	 * reaches 1.0.
	 */
	private double progress = 0.0;
	
	
	
	/**
	 * Sprawdzenie statusu ksiegowania preliminarnego w M3 i zatwierdzanie zadan oczekiwania na zaksiegowanie
	 */
	@AdvancedTask(name = "Sprawdzenie statusu ksiegowania preliminarnego w M3",
			description = "Sprawdzenie statusu ksiegowania preliminarnego w M3 i zamykanie zad oczekiwania na księgowanie w procesie faktur elektronicznych",
			cancelable = false)
	public void CloseAccountedDocuments() {
		try {
			
			// The query returns one row per assignment, so an activity with several assignments
			// appears more than once; vProceccedActivities keeps only its first row.
			List<Map<String, Object>> alResults = getProcessAndTaskInformations("fakt_elektr", "Oczekiwanie na zaksięgowanie preliminarne w M3");
			log.info("Query result size:"+alResults.size());
			Vector<String> vProceccedActivities = new Vector<>();
			double cnt = 0;
			// With an empty list the loop body never runs, so the division by zero in progress is
			// never reached.
			double dSize = alResults.size();
			
			for(Map<String, Object> mapResult : alResults){
				this.progress = cnt / dSize;
				cnt++;
				try{
					
					final String sProcessId = (String) mapResult.get("processid");
					final String sActivityId = (String) mapResult.get("activityid");
					if(vProceccedActivities.contains(sActivityId)){
						continue;
					}else{
						vProceccedActivities.add(sActivityId);
					}
					
					final Activity activity = ServiceFactory.getActivityService().getActivity(sProcessId, sActivityId);
					
					final Map<String, Object> mapActivityCtx = ServiceFactory.getActivityService().getActivityContext(sProcessId, sActivityId);
					String sNrDostawcy = (String)mapActivityCtx.get("nr_dostawcy");
					String sNrFaktury = (String)mapActivityCtx.get("nr_faktury");
					String sDataDokumentu = (String)mapActivityCtx.get("data_wystawienia");
					// Dashes and slashes are removed, so yyyy-MM-dd becomes yyyyMMdd before the
					// value is compared with EPIVDT. A null data_wystawienia throws here, and the
					// per-row catch then skips that activity.
					sDataDokumentu = sDataDokumentu.replaceAll("(-)", "");
					sDataDokumentu = sDataDokumentu.replaceAll("(/)", "");
					log.debug("Processing documents for data, sNrDostawcy:"+sNrDostawcy+" sNrFaktury:"+sNrFaktury+" sDataDokumentu:"+sDataDokumentu);
					taskLog.debug("Processing documents for data, sNrDostawcy:"+sNrDostawcy+" sNrFaktury:"+sNrFaktury+" sDataDokumentu:"+sDataDokumentu);
					// The @...@ markers have the same names as the hmWhereCondition keys filled
					// below.
					String sQuery = "SELECT * FROM FPLEDG WHERE EPCONO = '1' AND EPDIVI = 'PL1' AND EPSUNO = '@nr_dostawcy@' AND EPSINO = '@nr_faktury@' AND EPIVDT = '@data_faktury@'";
					Vector<String> vSearchColumnNames = new Vector<String>();
					HashMap<String, String> hmWhereCondition = new HashMap<String, String>();
					vSearchColumnNames.add("epvono");
					// Values are trimmed only when not blank; null or blank values are still put
					// into the condition map unchanged.
					if(StringUtils.isNotBlank(sNrFaktury)){
						sNrFaktury = sNrFaktury.trim();
					}
					if(StringUtils.isNotBlank(sDataDokumentu)){
						sDataDokumentu = sDataDokumentu.trim();
					}
					if(StringUtils.isNotBlank(sNrDostawcy)){
						sNrDostawcy = sNrDostawcy.trim();
					}
					hmWhereCondition.put("nr_faktury", sNrFaktury);
					hmWhereCondition.put("data_faktury", sDataDokumentu);
					hmWhereCondition.put("nr_dostawcy", sNrDostawcy);
					boolean bFound = false;
					String sNrDziennika = "";
					taskLog.info("sQuery:"+sQuery);
					List<Map<String, Object>> alResult = UniversalTableManager.getDataFromMovexTabale(sQuery, vSearchColumnNames,hmWhereCondition);
					// Only the first returned row is used. Its epvono is padded to eight digits,
					// for example 1234 becomes "00001234".
					for(Map<String, Object> mapOneResult : alResult){
						BigDecimal bdNrDziennika = (BigDecimal) mapOneResult.get("epvono");	
						log.info("NrDziennika:" + bdNrDziennika);
						DecimalFormat df = new DecimalFormat("00000000");
						sNrDziennika = df.format(bdNrDziennika);
						log.info("NrDziennika:" + sNrDziennika);
						bFound = true;
						//TODO Determine correct FPLEDG entry
						break;
					}
					
					if(bFound){
						//move activity and accept
						final String fActivityId = sActivityId;
						final String fProcessId = sProcessId;
						final Activity fActivity = activity;
						final String fNrDziennika = sNrDziennika;
						SharkTransactionTemplate tx = new SharkTransactionTemplate();
						// moveActivityToUser creates and commits its own Shark transaction, not
						// the one passed to this callback, so the reassignment stays even if
						// opening or accepting fails.
						tx.execute(new SharkTransactionCallbackWithoutResult() {
							@Override
							public void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus transactionStatus)
									throws Exception {
								// Scheduler credentials come from the Shark properties and are
								// used for reassigning, opening and accepting.
								final String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
								final String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword");
								// The boolean result is ignored; opening and acceptance proceed
								// even when the reassignment failed.
								moveActivityToUser(username, password, fProcessId, fActivityId);

								log.debug("Przetwarzanie zadania Oczekiwanie na zaksięgowanie preliminarne w M3: "+fActivityId+" ze statusem: "+fActivity.getState());
								taskLog.debug("Przetwarzanie zadania Oczekiwanie na zaksięgowanie preliminarne w M3: "+fActivityId+" ze statusem: "+fActivity.getState());
								
								// The state comes from the Activity loaded before the transaction.
								// Only NOT_STARTED activities are opened before acceptance.
								if (fActivity.getState().compareTo(ActivityState.NOT_STARTED) == 0) {
									log.debug("Otwieram zadanie Oczekiwanie na zaksięgowanie preliminarne w M3: "+fActivityId);
									ServiceFactory.getActivityService().openActivity(username, password, fProcessId, fActivityId);
								}
								// The fetched context map itself is changed and then passed to
								// acceptance with the "zatwierdz" action.
								mapActivityCtx.put("akcja","ok");
								mapActivityCtx.put("nr_movex",fNrDziennika);
								AcceptationDefinition acceptationDefinition = new AcceptationDefinition(fProcessId, fActivityId, username, "zatwierdz", mapActivityCtx);
								
								
								log.debug("Akceptuję zadanie Oczekiwanie na zaksięgowanie preliminarne w M3: "+fActivityId);
								taskLog.debug("Akceptuję zadanie Oczekiwanie na zaksięgowanie preliminarne w M3: "+fActivityId);
								ServiceFactory.getActivityService().acceptActivity(acceptationDefinition);

							}
						});						
					}

					
					
					
				}catch(Exception e){
					// A failure for one activity is logged, and the loop continues with the next
					// row.
					log.error(e.getMessage(), e);
					taskLog.error(e.getMessage(), e);
				}
			}

		} catch (Exception e) {
			// Reached when the activity query itself fails; nothing is processed then.
			log.error(e.getMessage(), e);
			taskLog.error(e.getMessage(), e);
		}
	}	
	
	
	
	/**
	 * Builds a native query over assignments, activities, processes and definitions. A blank or
	 * "*" process definition means no definition filter, and a blank task name means no name
	 * filter. A name containing "*" is matched with LIKE after each "*" becomes "%", so "Oczek*"
	 * matches names starting with "Oczek".
	 */
	public static List<Map<String, Object>> getProcessAndTaskInformations(String sProcessDefId, String sTaskDefName) throws Exception{
		String sQuery ="SELECT "
				+ "processes.name as processname, "
				+ "processes.started as processstarttime, "
				+ "assignmentstable.activityid as activityid,"
				+ "assignmentstable.activityprocessid as processid, "
				+ "activities.activated as activitystarttime, "
				+ "assignmentstable.resourceid as resourceid,"
				+ "activities.name as activityname, "
				+ "processdefinitions.processdefinitionid as processdefid "
				+ " FROM "
				+ "assignmentstable "
				+ "JOIN  activities ON assignmentstable.activityid = activities.id "
				+ "JOIN  processes ON assignmentstable.activityprocessid = processes.id "
				+ "JOIN  processdefinitions ON assignmentstable.activityprocessdefname = processdefinitions.name ";
		boolean isWhereAdd = false;
		StringBuilder sbQuery = new StringBuilder(sQuery);
		// This test must match the one before setParameter("processid"), so the named parameter is
		// bound exactly when it appears in the SQL.
		if(StringUtils.isNotBlank(sProcessDefId) && (sProcessDefId.compareTo("*") != 0)){
			isWhereAdd = true;
			sbQuery.append("WHERE ");
			sbQuery.append("processdefinitions.processdefinitionid=:processid "); 
		}
					
		if(StringUtils.isNotBlank(sTaskDefName)){
			if(isWhereAdd == false){
				sbQuery.append("WHERE ");
			}else{
				sbQuery.append("AND ");
			}

			if(sTaskDefName.indexOf("*")!= -1){
				// The placeholder text is appended before the replacement, but the value bound
				// below is the replaced one with "%".
				sbQuery.append("activities.name LIKE:activityname");
				sTaskDefName = sTaskDefName.replace("*", "%");
			}else{
				sbQuery.append("activities.name=:activityname");
			}
		}

		sQuery = sbQuery.toString();
		log.debug("Query:" + sQuery);
		SQLBuilder sqlBuilder = new SQLBuilder(sQuery);
		sqlBuilder.addScalar("processname", StandardBasicTypes.STRING);
		// Start times are read as LONG values.
		sqlBuilder.addScalar("processstarttime", StandardBasicTypes.LONG);
		sqlBuilder.addScalar("activityid", StandardBasicTypes.STRING);
		sqlBuilder.addScalar("activitystarttime", StandardBasicTypes.LONG);
		sqlBuilder.addScalar("processid", StandardBasicTypes.STRING);
		sqlBuilder.addScalar("resourceid", StandardBasicTypes.STRING);
		sqlBuilder.addScalar("activityname", StandardBasicTypes.STRING);
		sqlBuilder.addScalar("processdefid", StandardBasicTypes.STRING);	
		if(StringUtils.isNotBlank(sProcessDefId) && (sProcessDefId.compareTo("*") != 0)){
			sqlBuilder.setParameter("processid",  sProcessDefId);	
		}

		if(StringUtils.isNotBlank(sTaskDefName)){
			sqlBuilder.setParameter("activityname", sTaskDefName);
		}
		SQLFinder finder = FinderFactory.getSQLFinder();
		// CloseAccountedDocuments reads each row by these aliases, such as "processid" and
		// "activityid".
		return finder.find(sqlBuilder);

	}	
	
	
	
	/**
	 * Connects as the given user and looks at the activity's first assignment only, since the loop
	 * breaks after one pass. When that assignee's resource key is null or differs from username,
	 * ignoring case, the assignment is moved to the connected user's resource. It returns true
	 * after commit. On any exception it empties Shark caches, rolls back and returns false, and
	 * the transaction is always cleared in finally.
	 */
	public static boolean moveActivityToUser(String username, String password, String sProcessId, String sActivityId){
		SharkTransaction st = null;
		try{
			st = Shark.getInstance().createTransaction();
			SharkConnection shConn = Shark.getInstance().getSharkConnection();
			shConn.connect(
					st,
					username,
					password,
					"KlientTestowy",
					null);			
			WfResource resAdmin = shConn.getResourceObject(st);
			WfActivity wfActivity = SharkFunctions.getWfActivity(st, sProcessId, sActivityId);
			WfAssignment[] wfAssignments = wfActivity.get_sequence_assignment(st, 0);
			for (WfAssignment wfAssignment : wfAssignments) {
				String sResName = wfAssignment.assignee(st).resource_key(st);
				log.debug("sResName:" + sResName);
				if ((sResName == null) || ((sResName != null)&& (sResName.compareToIgnoreCase(username) != 0))) {
					log.debug("Trying change assignments to:" + username);
					wfAssignment.set_assignee(st, resAdmin);
					log.debug("Changing assignments success");
				}
				// Only the first assignment is examined, whether or not it was changed.
				break;
			}
			shConn.disconnect(st);
			st.commit();
			return true;
		}catch (Exception e){
			log.error(e.getMessage(), e);
			Shark.getInstance().emptyCaches(st);
			try {
				if (st != null) {
					st.rollback();
				}
			} catch (TransactionException e1) {
				log.error(e1.getMessage(), e1);
			}
		} finally {
			if(st!=null){
				// Runs after both commit and rollback, so the transaction is cleared on every path
				// where it was created.
				SharkFunctions.ClearSharkTransaction(st);
			}
		}
		return false;
	}	
	
	
	@Override
	public Double getProgress()
	{
		// Returns the fraction last set by CloseAccountedDocuments, or 0.0 before the first row.
		return this.progress;
	}	
}
