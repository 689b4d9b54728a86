/*
 * Runs two scheduled jobs for the invoice workflow. CloseAccountedDocuments finds every open
 * activity named "Oczekiwanie na zaksięgowanie w M3" in "proc_fakt" processes. It then moves,
 * opens if needed and accepts each one in its own Shark transaction. UpdateTemporaryM3Table runs a
 * configured SQL Server query over a date/time window and copies each row into the workflow's
 * temporary table through MovexDataMethods. It then stores the window's new start point as process
 * data for the next run. The progress field is written only by the first job and read through
 * getProgress.
 */
package com.valdador.client.processes.invoices.plannedtasks;

import com.talrarex.database.DBManagement;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.client.integration.MovexDataMethods;
import com.valdador.client.integration.MovexDataTable;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

public class PlannedTasks extends AbstractAdvancedTask {

	public static Logger log = Logger.getLogger(PlannedTasks.class);
	public static Logger taskLog = Logger.getLogger(AutomaticMSSQLPzImporting.class);
	/**
	 * Fraction of the current CloseAccountedDocuments run already reached. It stays at the last
	 * value between runs, and the static job never touches it.
	 */
	private double progress = 0;

	@AdvancedTask(name = "Zamykanie zadania Oczekiwania na księgowanie", description = "Zamykanie zadania Oczekiwania na księgowanie", cancelable = false)
	public void CloseAccountedDocuments() {
		try {
			// Each row carries "processid" and "activityid". The same activity id can occur in
			// more than one row, which is why processed ids are tracked below.
			List<Map<String, Object>> alResults
			= com.valdador.client.processes.e_invoices.plannedtasks.PlannedTasks.getProcessAndTaskInformations("proc_fakt", "Oczekiwanie na zaksięgowanie w M3");
			log.info("CloseAccountedDocuments, Query result size:" + alResults.size());
			taskLog.info("Query result size:" + alResults.size());

			// Holds the activity ids already handled in this run, so that a repeated row is
			// skipped instead of accepted twice.
			Vector<String> vProceccedActivities = new Vector<String>();

			double cnt = 0;
			double dSize = alResults.size();

			for (Map<String, Object> mapResult : alResults) {
				// Progress is set before the counter grows. With 4 rows it takes the values 0,
				// 0.25, 0.5 and 0.75.
				progress = cnt/dSize;
				cnt++;
				final String sProcessId = (String)mapResult.get("processid");
				final String sActivityId = (String)mapResult.get("activityid");
				if(vProceccedActivities.contains(sActivityId)){
					continue;
				}

				vProceccedActivities.add(sActivityId);

				// The activity and its context are read before the transaction starts. The state
				// tested below and the context passed to acceptance are these snapshots.
				final Activity activity = ServiceFactory.getActivityService().
						getActivity(sProcessId, sActivityId);
				final Map<String, Object> mapActivityCtx
				= ServiceFactory.getActivityService().getActivityContext(sProcessId, sActivityId);

				final String fActivityId = sActivityId;
				final String fProcessId = sProcessId;
				final Activity fActivity = activity;
				SharkTransactionTemplate tx = new SharkTransactionTemplate();
				// Each activity gets its own transaction. An exception leaving execute is logged, and
				// the loop goes on with the remaining activities.
				try {
				tx.execute(new SharkTransactionCallbackWithoutResult() {
					@Override
					public void doInSharkTransactionWithoutResult(
							SharkTransaction transaction,
							TransactionStatus status) throws Exception {
						// The scheduler account from the Shark properties is used for the move,
						// the open and the accept alike.
						final String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
						final String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword");
						// The activity is moved to the scheduler account before it is opened and
						// accepted with that account's credentials.
						com.valdador.client.processes.e_invoices.plannedtasks.PlannedTasks.moveActivityToUser(username, password, fProcessId, fActivityId);
						log.debug("Przetwarzanie zadania Oczekiwanie na zaksięgowanie w M3: "
								+fActivityId+" ze statusem: "+fActivity.getState());

						// Only an activity whose snapshot state is NOT_STARTED is opened first.
						// Any other state goes straight to acceptance.
						if(fActivity.getState().compareTo(ActivityState.NOT_STARTED) == 0){
							log.debug("Otwieram zadanie Oczekiwanie na zaksięgowanie w M3: "+fActivityId);
							ServiceFactory.getActivityService().openActivity(username,
									password,
									fProcessId,
									fActivityId);
						}

						// Acceptance uses the action "zatwierdz" with the activity's own context
						// variables unchanged.
						AcceptationDefinition acceptationDefinition =  new AcceptationDefinition(
								fProcessId,
								fActivityId,
								username,
								"zatwierdz",
								mapActivityCtx);
						log.debug("Akceptuję zadanie Oczekiwanie na zaksięgowanie w M3: "+fActivityId);
						ServiceFactory.getActivityService().acceptActivity(acceptationDefinition);
					}
				});
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				
			}
		} catch (Exception e) {
			// Reached only when the lookup before the loop fails. Per-activity failures are caught
			// inside the loop.
			log.error(e.getMessage(), e);
		}

	}
	
	@AdvancedTask(name = "Przenoszenie danych z M3 do tabel tymczasowych PlusWorkflow", description = "Przenoszenie danych na potzreby skanowania z M3 do tabel tymczasowych PlusWorkflow", cancelable = false)
	public static void UpdateTemporaryM3Table() {
		log.debug("UpdateTemporaryM3Table invoked");
		try {
			String M3URL_WITH_PORT = Shark.getInstance().getProperties().getProperty("M3URL_WITH_PORT");
			String M3LOGIN = Shark.getInstance().getProperties().getProperty("M3LOGIN");
			String M3PASSWORD = Shark.getInstance().getProperties().getProperty("M3PASSWORD");
			log.debug("M3URL_WITH_PORT" + M3URL_WITH_PORT);
			log.debug("M3LOGIN" + M3LOGIN);
			log.debug("M3PASSWORD" + "****");
			
			log.debug("Read query:");
			// The query text comes from the property "P0009.Zapytanie" and is expected to hold the
			// placeholders $(DATE) and $(TIME). If the property is absent, replaceAll throws and
			// the outer catch only logs it.
			String sQuery = Shark.getInstance().getProperties().getProperty("P0009.Zapytanie");
			log.debug("query:" + sQuery);
			sQuery = sQuery.replaceAll("[\"]", "");
			log.debug("query2:" + sQuery);
			
			/* Get last date and time of process */
			DBManagement dbManagement = new DBManagement();

			String sLastDate = dbManagement.GetProcessData("obieg_faktur", "pobDanychZMovex", "lastDate");
			log.debug("Wartosc zmiennej sLastDate : " + sLastDate);

			String sLastTime = dbManagement.GetProcessData("obieg_faktur", "pobDanychZMovex", "lastTime");
			log.debug("Wartosc zmiennej sLastTime : " + sLastTime);

			Date dtCurrDate = new Date();
			// With no stored date, the window starts at 01:00:00 on the calendar day that was 24
			// hours ago.
			if(StringUtils.isBlank(sLastDate))
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				sLastDate = sdf.format(dtCurrDate.getTime()-(60*60*24*1000));
				sLastTime = "010000";
			}
			
			// Before 05:00 the stored time is replaced by 010000 while the stored date is kept, so
			// the window covers that whole day from 01:00.
			if(dtCurrDate.getHours() < 5)
			{
				//Godziny nocne, powinno zlapac wszystko.
				sLastTime = "010000";
			}
			// Every occurrence of each placeholder is replaced. The values are digit strings, so
			// they carry no regex replacement symbols.
			sQuery = sQuery.replaceAll("(\\$\\(DATE\\))", sLastDate);
			sQuery = sQuery.replaceAll("(\\$\\(TIME\\))", sLastTime);


			/* Update process date and time for next execution */

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat stf = new SimpleDateFormat("HHmmss");
			sLastDate = sdf.format(dtCurrDate);
			sLastTime = stf.format(dtCurrDate);
       
			Connection con = null;
			String DRIVER_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			Class.forName(DRIVER_NAME);
			try {
				log.debug("Proba polaczenia do bazy z M3 na podstawie danych  : "
						+ M3URL_WITH_PORT + " " + M3LOGIN + " ****");

				con = DriverManager.getConnection("jdbc:sqlserver://" + M3URL_WITH_PORT, M3LOGIN, M3PASSWORD);

				log.debug("Nawiazano polaczenie do bazy M3");

				if (con.isClosed() == false) {
					Statement st = null;
			
					st = con.createStatement();

					ResultSet rs = null;

					Date dt = new Date();
					log.debug("Querry: " + sQuery);
					rs = st.executeQuery(sQuery);
					Date currdt = new Date();
					log.debug("Querry completed in:" + (currdt.getTime() - dt.getTime()));

					// Each row becomes one MovexDataTable record. If adding one record fails, a
					// debug entry is logged and the loop moves to the next row.
					while (rs.next()) {
						log.debug("test_1");
						String nrdziennika = rs.getString("NrDziennika");
						log.debug("nrdziennika:" + nrdziennika);
						if(nrdziennika != null){
							// The journal number is left-padded with zeros to 8 characters, so
							// "1234" becomes "00001234". Longer values and null stay as they are.
							StringBuilder sbNrDziennika = new StringBuilder(nrdziennika);
							while(sbNrDziennika.length()<8){
								sbNrDziennika.insert(0, "0");
							}
							nrdziennika = sbNrDziennika.toString();
						}
						log.debug("Zmieniony nrdziennika:" + nrdziennika);
						String nrdostawcy = rs.getString("NrDostawcy");
						String odpowiedzialny = rs.getString("Odpowiedzialny");
						String nrfaktury = rs.getString("NrFaktury");
						String nazwadostawcy = rs.getString("NazwaDostawcy");
						log.debug("nazwadostawcy:" + nazwadostawcy);
						String nip = rs.getString("NIP");
						String nrkonta = rs.getString("NrKonta");
						String kupujacy = rs.getString("Kupujacy");
						String nrzamzakupu = rs.getString("NrZamZakupu");
						String terminzaplaty = rs.getString("TerminZaplaty");
						String kwotanetto = rs.getString("KwotaNetto");
						String datafaktury = rs.getString("DataFaktury");
						String waluta = rs.getString("Waluta");
						
							MovexDataTable movexData = new MovexDataTable(
									nrdziennika,
									nrdostawcy,
									odpowiedzialny,
									nrfaktury,
									nazwadostawcy,
									nip,
									nrkonta,
									kupujacy,
									nrzamzakupu,
									terminzaplaty,
									kwotanetto,
									datafaktury,
									waluta);
							try
							{

								MovexDataMethods.addMovexData(movexData);											
							}
							catch(Exception e)
							{
								log.debug("Wystapil blad podczas wykonywania metody addMovexData()");
								log.debug(e.getMessage(),e);
							}

			

					}
					log.debug("test_2");
					Date currdt1 = new Date();
					log.debug("Querry rs procced in:" + (currdt1.getTime() - currdt.getTime()));
					if (rs != null) {
						rs.close();
					}
			
					if (st != null) {
						st.close();
					}

					// Saved only after the whole result set is read. Any exception before this
					// point leaves the old date and time stored, so the next run reuses the same
					// window.
					dbManagement.saveProcessData("obieg_faktur", "pobDanychZMovex", "lastDate", sLastDate);
					dbManagement.saveProcessData("obieg_faktur", "pobDanychZMovex", "lastTime", sLastTime);	
					
				}

			} catch (Exception e) {
				log.error("Exception: " + e.getMessage(), e);
			} finally {
				try {
					// The connection is closed whether the query succeeded or not.
					if (con != null) {
						con.close();
					}
				} catch (SQLException e) {
					log.error("UpdateTemporaryM3Table - Problems while executing procedure:" + e.getMessage(), e);
				}
			}

		} catch (Exception e) {
			log.error("Exception: " + e.getMessage(), e);
		}
		log.info("UpdateTemporaryM3Table finished");
	}


	@Override
	public Double getProgress() {
		return progress;
	}

}
