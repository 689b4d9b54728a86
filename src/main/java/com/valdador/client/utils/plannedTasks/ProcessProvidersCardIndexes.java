/*
 * Runs a scheduled batch that refreshes contractor master data, keeps a per-contractor
 * verification record in pm_cust_contractor_verification_data, resolves pending workflow check
 * tasks and starts new verification processes. ProceedContractors drives the order: download
 * contractors, make sure the verification table exists, seed default rows for contractors without
 * one, close or return open check tasks by comparing their data with pm_custom_kontrahenci, then
 * start processes for contractors whose next verification date has passed. Each step opens and
 * releases its own InternalDataBase connection and only logs exceptions, so a failure in one step
 * does not stop the later ones. SQL text is built by replacing @name@ placeholders, and most
 * inserted values pass through escapeSql first.
 */
package com.valdador.client.utils.plannedTasks;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class ProcessProvidersCardIndexes {
	private static Logger log = Logger.getLogger(ProcessProvidersCardIndexes.class);
	
	public static void ProceedContractors() {
		// The order of the later steps matters: the table must exist before defaults are seeded,
		// and seeding gives each new contractor today's date as its last verification, so
		// CreateContractorVerificationProcesses does not start a process for it until its
		// frequency has elapsed.
		log.info("PrzetworzenieKartotekiDostawcow");
		//pobierz kontrahentów z Movex
		DownloadContractorsFromMovex.downloadContractors();
		
		Connection conn = null;
		//stwórz tabelę z buforem danych potrzebnych do procesu
		try {
			conn = InternalDataBase.connect();
			//sprawdź czy tabela istnieje
			Boolean tabelaIstnieje = checkTableExistance("pm_cust_contractor_verification_data", conn);
			// If the existence check itself fails, checkTableExistance returns false, so a CREATE
			// is still attempted here; if the CREATE fails, it is only logged below.
			if(tabelaIstnieje == false) {
				// The static field createContractorDataTableQuery is declared further down, but it
				// is initialised when the class loads, so it is already set here.
				InternalDataBase.executeNoResultQuery(conn, createContractorDataTableQuery);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
				try {
					if (conn != null) {
						InternalDataBase.distconnect(conn);
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
		}
		
		//wpisz domyślne informacje dla całej listy dostawców
		setDefaultVerificationDataForAllNewContractors();
		
		//sprawdź zadania w procesie tworzenia kartoteki czy dostawcy zostali założeni
		CloseContractorsBufor();
		
		//załóż nowe zgłoszenia czyli procesy podrzędne
		CreateContractorVerificationProcesses();
		log.info("PrzetworzenieKartotekiDostawcow finished");
	}
	
	/**
	 * Metoda zamyka zadania procesów kartoteki kontrahentów po wprowadzeniu danych dostawcy do MOVEX
	 */
	public static void CloseContractorsBufor() {
		// The date is formatted as yyyy-MM-dd so that it matches the text form of the data_zadania
		// column it is compared with.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String current_date = sdf.format(new java.util.Date());
		// activated holds milliseconds since the epoch; it is divided by 1000, added to the epoch
		// as seconds and cut to its first 10 characters, giving a date. For example, 86400000
		// gives 1970-01-02. Only tasks of one activity definition, in the two listed states, are
		// selected.
		String query = "SELECT * FROM (SELECT id AS activityid, processid, SUBSTRING(('1970-01-01 00:00:00 GMT'::timestamp + ((activated/1000)::text)::interval)::text FROM 1 FOR 10)::date as data_zadania FROM activities WHERE activitydefinitionid='sprawdzenie_zalozenia_dostawcy_w_movex' AND state IN ('1000001','1000003') ) as tabela WHERE data_zadania<='@current_date@'";
		// Because the comparison is <=, tasks activated today or on any earlier day are picked up.
		query = query.replace("@current_date@", current_date);
		
		Connection conn = null;
		// These scheduler credentials are used only to open a task that has not been started
		// before it is accepted.
		String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
		String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword");
		List<HashMap<String, String>> results;
		String contractorMatch;
		try {
			conn = InternalDataBase.connect();
			
			results = InternalDataBase.executeQuery(conn, query);
			// A null or empty result means no matching tasks, and nothing else happens.
			if(results!=null && results.size()>0) {
				//przetwórz jedno zadanie
				for (HashMap<String, String> oneResult : results) {
					// This default text stays the result when no master data is found, so such
					// tasks are sent back like any other mismatch.
					contractorMatch	= "Brak kontrahenta w Movex";
					
					String activityId = oneResult.get("activityid");
					String processId = oneResult.get("processid");
					
					 Map<String, Object> activityContext = ServiceFactory.getActivityService().getActivityContext(processId, activityId);
					 Map<String, Object> processContext = ServiceFactory.getProcessService().getProcessContext(processId);
					
					 String nip = (String) activityContext.get("nip");
					 String contractor_no = (String) activityContext.get("nr_kontrahenta_movex");
					 
					 HashMap<String, String> contractorMasterData = null;
					 
					 // A filled-in contractor number takes priority. Otherwise the lookup is by
					 // nip, and a hit supplies the number: an empty number plus a nip matching a
					 // row with nr_kontrahenta 123 gives contractor_no 123.
					 if(contractor_no != null && contractor_no.compareTo("")!=0) {
						 contractorMasterData = getContractorMasterDataByNumber(conn, contractor_no);
					 } else {
						 contractorMasterData = getContractorMasterDataByNip(conn, nip);
						 if(contractorMasterData != null && contractorMasterData.size()>0) {
							 contractor_no = contractorMasterData.get("nr_kontrahenta");
						 }
					 }
					 
					 //porównaj dane tylko, gdy kontrahent został znaleziony w bazie;
					 //w przeciwnym razie zadanie wraca do wykonawcy
					 if(contractor_no != null && contractor_no.compareTo("")!=0
							 && contractorMasterData != null && contractorMasterData.size()>0) {
						List<HashMap<String, String>> contractorAccountsData = getContractorAccountsData(conn, contractor_no);
						// Returns null when every compared field matches, otherwise the text of
						// the first difference found.
						contractorMatch = compareContractorInDbToProcess(activityContext, contractorMasterData, contractorAccountsData);
					}
					 
					 
					//czy istnieje kontrahent w movex?
					if(contractorMatch == null) {
						//ok, przekaż dalej proces
						//ustaw akcję
						activityContext.put("akcja", "ok");
						processContext.put("akcja", "ok");
						//ustaw numer kontrahenta w procesie
						activityContext.put("nr_kontrahenta_movex", contractor_no);
						processContext.put("nr_kontrahenta_movex", contractor_no);
						//ustaw parametr zakończonego procesu
						activityContext.put("status_procesu", "ZAKO\u0143CZONY");
						processContext.put("status_procesu", "ZAKO\u0143CZONY");
						
						// On a match, the activity context now carries akcja ok, the resolved
						// number and the finished status. The verification record is then written
						// on the same connection.
						log.debug("Znaleziono kontrahenta, mo\u017cna zamkn\u0105\u0107 zadanie ".concat(activityId));
						//uzupełnij dane dostawcy w buforze danych
						updateContractorVerificationData(conn, activityContext, contractorMasterData);
					} else {
						//przekaż zadanie, aby sprawdzono, czy kontrahent może istnieć
						String info = "Nie znaleziono w Movex kontrahenta odpowiadaj\u0105cego danym z procesu. Sprawd\u017a, czy kontrahent zosta\u0142 za\u0142o\u017cony w Movex i czy wszystkie jego dane s\u0105 poprawne. Wykryta r\u00f3\u017cnica:<BR>"+contractorMatch;
						//dodaj komentarz
						Comment newComment = new Comment();
						// The comment is stored under the admin user with the current time in
						// milliseconds; the detected difference follows an HTML line break in the
						// text.
						newComment.setUserId("admin");
		                newComment.setActivityId(activityId);
		                newComment.setProcessId(processId);
		                newComment.setTimestamp(new java.util.Date().getTime());
		                newComment.setComment(info);
		                
		                CommentService commentService = ServiceFactory.getCommentService();
		                commentService.createComment(newComment);
						
						//cofnij zadanie do wykonawcy
						activityContext.put("akcja", "cofnij");
						// Only the context values differ between the two branches; the task is
						// accepted the same way below, and the akcja value sent with it decides
						// the route.
						processContext.put("akcja", "cofnij");
					}
				
					
					
					//przekaż zadanie lub uzgodnij
					Activity activity = ServiceFactory.getActivityService().getActivity(processId, activityId, new String[0]);
					
					// A task that has not been started is opened first with the scheduler
					// credentials; tasks already open go straight to acceptance.
					if(activity.getState().compareTo(ActivityState.NOT_STARTED)==0) {
						ServiceFactory.getSharkActivityService().openActivity(username, password, processId, activityId);
					}
					
					// The accepted activity context carries akcja, plus the number and status on a
					// match, into the workflow.
					AcceptationDefinition acceptationDefinition = new AcceptationDefinition(processId, activityId, username, "zatwierdz", activityContext);
					ServiceFactory.getActivityService().acceptActivity(acceptationDefinition);
				}
			}
		} catch (Exception e) {
			//capture error
			log.error(e.getMessage(), e);
		} finally
		{
			// An exception for one task ends the loop, so the remaining tasks are handled on a
			// later run if they still match the query.
			try {
				if (conn != null) {
					InternalDataBase.distconnect(conn);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * Creates or updates the verification record keyed by nr_kontrahenta. An UPDATE keeps
	 * data_ostatniej_weryfikacji and changes status only for the request type Nowy dostawca, while
	 * an INSERT always writes status Aktywny and today's date.
	 */
	private static void updateContractorVerificationData(Connection conn,
			Map<String, Object> activityContext,
			HashMap<String, String> contractorMasterData) throws Exception {
		
		//pobierz dane
		String nr_kontrahenta = contractorMasterData.get("nr_kontrahenta");
		String odpowiedzialny = (String) activityContext.get("wnioskujacy_login");
		String czestotliwosc_weryfikacji = (String) activityContext.get("czestotliwosc_weryfikacji_w_miesiacach");
		// jednorazowy is 1 only when dostawca_jednorazowy is exactly Tak; any other value, or
		// none, gives 0.
		int jednorazowy = 0;
		String tempJednorazowy = (String) activityContext.get("dostawca_jednorazowy");
		if(tempJednorazowy!= null && tempJednorazowy.compareTo("Tak")==0) {
			jednorazowy = 1;
		}
		
		String setStatus = "";
		String status = "";
		String typ_wniosku = (String) activityContext.get("rodzaj_wniosku");
		if(typ_wniosku.compareTo("Nowy dostawca")==0) {
			// The fragment starts with a comma so it extends the SET list, for example
			// jednorazowy=0 , status='Aktywny'. An empty fragment leaves the list unchanged.
			setStatus = ", status='Aktywny'";
		}
		
		//sprawdź czy istnieje rekord w buforze danych
		String checkQuery = "SELECT * FROM pm_cust_contractor_verification_data WHERE nr_kontrahenta='@nr_kontrahenta@'";
		checkQuery = checkQuery.replace("@nr_kontrahenta@", escapeSql(nr_kontrahenta));
		List<HashMap<String, String>> checkResults = InternalDataBase.executeQuery(conn, checkQuery);
		
		String query = null;
		//jeśli istnieje, wykonaj UPDATE
		if(checkResults!=null && checkResults.size() !=0 ) {
			//update
			query = "UPDATE pm_cust_contractor_verification_data SET odpowiedzialny='@odpowiedzialny@', czestotliwosc_weryfikacji='@czestotliwosc_weryfikacji@', jednorazowy=@jednorazowy@ @setStatus@ WHERE nr_kontrahenta='@nr_kontrahenta@'";
		} else {
			//wstaw nowy rekord
			query = "INSERT INTO pm_cust_contractor_verification_data (nr_kontrahenta, odpowiedzialny, czestotliwosc_weryfikacji, jednorazowy, status, data_ostatniej_weryfikacji) VALUES ('@nr_kontrahenta@', '@odpowiedzialny@', '@czestotliwosc_weryfikacji@', '@jednorazowy@', 'Aktywny','@data_ostatniej_weryfikacji@')";
		}
		// Both templates share one replacement sequence; a placeholder missing from the chosen
		// template (setStatus in the INSERT, the date in the UPDATE) is simply not replaced.
		query = query.replace("@nr_kontrahenta@", escapeSql(nr_kontrahenta));
		query = query.replace("@odpowiedzialny@", escapeSql(odpowiedzialny));
		query = query.replace("@czestotliwosc_weryfikacji@", escapeSql(czestotliwosc_weryfikacji));
		// The number goes in unquoted in the UPDATE and quoted in the INSERT; both are valid for
		// the integer column.
		query = query.replace("@jednorazowy@", String.valueOf(jednorazowy));
		query = query.replace("@setStatus@", setStatus);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		query = query.replace("@data_ostatniej_weryfikacji@", sdf.format(new Date()));
		
		InternalDataBase.executeNoResultQuery(conn, query);
	}

	/**
	 * Checks in a fixed order: number, name, nip, account count, then whether each stored account
	 * is in the process list. It returns the message for the first difference or null on a full
	 * match. The number check is skipped when the process has no number, and the name and nip
	 * checks ignore case.
	 */
	private static String compareContractorInDbToProcess(
			Map<String, Object> activityContext,
			HashMap<String, String> contractorMasterData, List<HashMap<String, String>> contractorAccountsData) {
		
		String process_nr_kontrahenta = (String) activityContext.get("nr_kontrahenta_movex");
		String process_nazwa_kontrahenta = (String) activityContext.get("nazwa_firmy");
		String process_ulica = (String) activityContext.get("ulica");
		String process_miejscowosc = (String) activityContext.get("miejscowosc");
		String process_kod_pocztowy = (String) activityContext.get("kod_pocztowy");
		String process_kraj = (String) activityContext.get("kraj");
		String process_nip = (String) activityContext.get("nip");
		// The limit -1 keeps trailing empty entries, so A;B; gives three entries and fails the
		// count check against two stored accounts.
		String[] process_nr_konta = ((String) activityContext.get("nr_konta")).split(";", -1);
		
		String db_nr_kontrahenta = contractorMasterData.get("nr_kontrahenta");
		String db_nazwa_kontrahenta = contractorMasterData.get("nazwa_firmy");
		String db_ulica = contractorMasterData.get("ulica");
		String db_temp_miasto = contractorMasterData.get("miasto");
		String db_miejscowosc = getContractorCityFromText(db_temp_miasto);
		String db_kod_pocztowy = getContractorPostCodeFromText(db_temp_miasto);
		String db_kraj = contractorMasterData.get("kod_kraju");
		String db_nip = contractorMasterData.get("nip");
		ArrayList<String> db_nr_konta = new ArrayList<>();
		
		// Each row of pm_custom_kontrahenci for the contractor supplies one account number.
		for (HashMap<String, String> oneAccount : contractorAccountsData) {
			db_nr_konta.add(oneAccount.get("nr_konta"));
		}
		
		if(process_nr_kontrahenta != null && process_nr_kontrahenta.compareTo("")!=0 && process_nr_kontrahenta.compareToIgnoreCase(db_nr_kontrahenta)!=0) {
			String info = "Brak zgodno\u015bci numeru kontrahenta:"+process_nr_kontrahenta+";"+db_nr_kontrahenta;
			log.info(info);
			return info;
		}
		if(process_nazwa_kontrahenta.compareToIgnoreCase(db_nazwa_kontrahenta)!=0) {
			String info = "Brak zgodno\u015bci nazwy kontrahenta:"+process_nazwa_kontrahenta+";"+db_nazwa_kontrahenta;
			log.info(info);
			return info;
		}
		if(process_nip.compareToIgnoreCase(db_nip)!=0) {
			String info = "Brak zgodno\u015bci nipu kontrahenta:"+process_nip+";"+db_nip;
			log.info(info);
			return info;
		}
		// Comparing counts first means the loop below only has to check one direction, from stored
		// accounts to process entries.
		if(process_nr_konta.length != db_nr_konta.size()) {
			String info = "Brak zgodno\u015bci ilo\u015bci kont";
			log.info(info);
			return info;
		}
		
		//sprawdź każde konto z bazy
		for(int i=0; i < db_nr_konta.size(); i++) {
			boolean found = false;
			String baza_nr_konta = db_nr_konta.get(i);
			for(int j = 0; j< process_nr_konta.length;j++) {
				// Account numbers must match exactly, including case and spacing.
				if(baza_nr_konta.compareTo(process_nr_konta[j]) ==0) {
					found = true;
					break;
				}
			}
			
			if(found == false) {
				String info = "Brak zgodno\u015bci numer\u00f3w kont bankowych";
				log.info(info);
				return info;
			}
		}
		
		return null;
	}

	private static List<HashMap<String, String>> getContractorAccountsData(
			Connection conn, String contractorNo) throws Exception {
		// Returns one row per stored row of the contractor, each with only nr_konta.
		String query = "SELECT nr_konta FROM pm_custom_kontrahenci WHERE nr_kontrahenta='"+escapeSql(contractorNo)+"'";
		return InternalDataBase.executeQuery(conn, query);
	}

	/**
	 * Metoda zwraca dane dostawcy o podanym numerze NIP
	 */
	private static HashMap<String, String> getContractorMasterDataByNip(
			Connection conn, String nip) throws Exception {
		// nazwa_kontrahenta is renamed to nazwa_firmy so the row uses the same key as the process
		// context in the comparison; the caller treats a null or empty map as not found.
		String query = "SELECT DISTINCT nr_kontrahenta, nazwa_kontrahenta AS nazwa_firmy, ulica, miasto, kod_kraju, nip FROM pm_custom_kontrahenci WHERE nip='"+escapeSql(nip)+"'";
		return InternalDataBase.executeOneResultQuery(conn, query);
	}
	/**
	 * Metoda zwraca dane dostawcy o podanym numerze kontrahenta
	 */
	private static HashMap<String, String> getContractorMasterDataByNumber(
			Connection conn, String id_number) throws Exception {
		// Same columns and aliases as the nip lookup, selected by number instead.
		String query = "SELECT DISTINCT nr_kontrahenta, nazwa_kontrahenta AS nazwa_firmy, ulica, miasto, kod_kraju, nip FROM pm_custom_kontrahenci WHERE nr_kontrahenta='"+escapeSql(id_number)+"'";
		return InternalDataBase.executeOneResultQuery(conn, query);
	}
	
	/**
	 * Metoda sprawdza czy baza danych zawiera tabelę o podanej nazwie
	 */
	private static boolean checkTableExistance(String sTableName, Connection con){
			try{
				// Only the public schema is checked; any count other than 0 means the table
				// exists.
				String sQuery = "select COUNT(*) as ilosc from pg_tables where schemaname='public' AND tablename = '" + sTableName + "';";  
				
				if(!"0".equals(InternalDataBase.executeOneResultQuery(con, sQuery).get("ilosc").toString())){  
					return true;
				}else{  
					return false;
				}
		   } catch(Exception e){  
			   log.error("B\u0142\u0105d wykonania zapytania do bazy danych.");
			   log.error(e.getMessage(),e);
			   // Returning false on error makes the caller attempt the CREATE anyway.
			   return false;  
		   }
	  } 
	
	/**
	 * Metoda tworzy procesy weryfikacji kontrahentów startując je
	 */
	public static void CreateContractorVerificationProcesses() {
		//pobierz dane częstotliwości, odpowiedzialnego i jednorazowości
		String query = "SELECT DISTINCT nr_kontrahenta, nazwa_kontrahenta AS nazwa_firmy, ulica, miasto, kraj, nip FROM pm_custom_kontrahenci "
				+ "LEFT JOIN (SELECT SUBSTRING((data_ostatniej_weryfikacji::timestamp + (czestotliwosc_weryfikacji || ' month')::INTERVAL)::text FROM 1 FOR 10)::date AS data_nastepnej_weryfikacji, nr_kontrahenta AS nr_kontrahenta_movex, "
				+ "jednorazowy, status, odpowiedzialny FROM pm_cust_contractor_verification_data) AS tabela ON pm_custom_kontrahenci.nr_kontrahenta=tabela.nr_kontrahenta_movex "
				+ "WHERE data_nastepnej_weryfikacji<=current_date AND nr_kontrahenta NOT IN (SELECT nr_kontrahenta_movex FROM pm_idx_proces_weryfikacji_kontrahentow LEFT JOIN processes ON "
				+ "pm_idx_proces_weryfikacji_kontrahentow.processid = processes.id WHERE state='1000000') AND jednorazowy=0 AND status='Aktywny'";
		
		// The query computes data_nastepnej_weryfikacji as the last verification date plus
		// czestotliwosc_weryfikacji months, for example 12 months later when seeded with 12. It
		// keeps contractors that are due today or earlier, active and not one-time, and that have
		// no indexed verification process in processes state 1000000. A contractor without a
		// record gets a null due date from the LEFT JOIN and is excluded.
		Connection conn = null;
		try {
			conn = InternalDataBase.connect();
			
			List<HashMap<String, String>> results = InternalDataBase.executeQuery(conn, query);
			HashMap<String, String> oneResult;
			String nr_kontrahenta;
			List<HashMap<String, String>> contractorAccounts;
			if(results!=null && results.size() > 0) {
				// nr_konta is not in the selected columns, so DISTINCT collapses a contractor's
				// per-account rows; the accounts are fetched separately for each contractor.
				for (int i =0; i < results.size(); i++) {
					oneResult = results.get(i);
					nr_kontrahenta = oneResult.get("nr_kontrahenta");
					String accountsQuery = "SELECT nr_konta FROM pm_custom_kontrahenci WHERE nr_kontrahenta='"+escapeSql(nr_kontrahenta)+"'";
					contractorAccounts = InternalDataBase.executeQuery(conn, accountsQuery);
					createVerificationProcess(conn, oneResult, contractorAccounts);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if(conn!=null) {
					InternalDataBase.distconnect(conn);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Creates the process without auto-start, fills its context and starts it. The context must be
	 * saved before startProcess so the first activity sees the copied data.
	 */
	private static void createVerificationProcess(Connection conn, HashMap<String, String> oneResult,
			List<HashMap<String, String>> contractorAccounts) throws Exception {
		String processDefId = "proces_weryfikacji_kontrahentow";
		ProcessService processService =  ServiceFactory.getProcessService();
        String packageId = "west_kontrahenci";

        log.debug("Tworzenie procesu - packageId: " + packageId + " processDefId: "
                + processDefId);
        ProcessBuilderDefinition processBuilderDefinition = new ProcessBuilderDefinition();
        processBuilderDefinition.setCreator(Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME"));
        processBuilderDefinition.setCreatorPassword(Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD"));
        processBuilderDefinition.setPackageId(packageId);
        processBuilderDefinition.setProcessDefId(processDefId);
        processBuilderDefinition.setAutoStart(false);

        String processId = processService.createProcess(processBuilderDefinition);

        log.debug("Proces utworzony.");
      
        //pobierz zmienne procesu i ustaw je
        Map<String, Object> newProcessContext = processService.getProcessContext(processId);

        // Only keys that already exist as process variables are copied; other query columns are
        // dropped.
        Iterator<String> iter = oneResult.keySet().iterator();
        String key = null;
        while (iter.hasNext()) {
            key = iter.next();
            if (newProcessContext.containsKey(key)) {
                newProcessContext.put(key, oneResult.get(key));
            }
        }
        
        //popraw istotne dane
		String nr_kontrahenta = oneResult.get("nr_kontrahenta");
		// The query column nr_kontrahenta is copied again as nr_kontrahenta_movex, which
		// compareContractorInDbToProcess reads later.
		newProcessContext.put("nr_kontrahenta_movex", nr_kontrahenta);
        
        //podziel kod pocztowy i miasto
		String db_temp_miasto = oneResult.get("miasto");
		String db_kod_pocztowy = getContractorPostCodeFromText(db_temp_miasto);
		String db_miejscowosc = getContractorCityFromText(db_temp_miasto);
        
		newProcessContext.put("kod_pocztowy", db_kod_pocztowy);
		newProcessContext.put("miejscowosc", db_miejscowosc);
        
		//przepisz dane o kontach
		String konta="";
		// Accounts are joined with semicolons, such as A;B, the same form that
		// compareContractorInDbToProcess splits. No accounts gives an empty string.
		for (int k =0; k < contractorAccounts.size(); k++) {
			HashMap<String, String> oneAccount = contractorAccounts.get(k);
			if(k==0) {
				konta = oneAccount.get("nr_konta");	
			} else {
				konta = konta.concat(";").concat(oneAccount.get("nr_konta"));
			}
		  }
		
		newProcessContext.put("nr_konta", konta);
		
        log.debug("Przepisanie zmiennych o dostawcy z bazy danych do podprocesu zako\u0144czone.");
        
        //przepisz dane dotyczące załączników
        String query = "SELECT DISTINCT * FROM (SELECT 1 as kolejnosc, processid, typ_zalacznika, data_podlaczenia_zalacznika, zalacznik_file_id FROM pm_idx_proces_weryfikacji_kontrahentow WHERE nr_kontrahenta_movex='@nr_kontrahenta@') AS t1 UNION SELECT * FROM (SELECT 1 as kolejnosc, processid, typ_zalacznika, data_podlaczenia_zalacznika, zalacznik_file_id FROM pm_idx_proces_kwalifikowania_zmiany_danych_kontrahentow WHERE nr_kontrahenta_movex='@nr_kontrahenta@') as t2 ORDER BY kolejnosc ASC, processid DESC";
        query = query.replace("@nr_kontrahenta@", escapeSql(oneResult.get("nr_kontrahenta")));
        
        ArrayList<HashMap<String, String>> results = InternalDataBase.executeQuery(conn, query);
		if(results!=null && results.size()>0) {
			String typy_zalacznikow="";
			String daty_zalacznikow="";
			String id_zalacznikow="";
			String oldProcessId="";
			String newProcessId="";
			// Rows are collected only while processid equals the first row's processid, so only
			// the attachments of the first process in that order are copied. For example, rows p9,
			// p9, p5 give two entries, both from p9.
			for (int i=0; i < results.size();i++) {
				HashMap<String, String> oneAttachmentData = results.get(i);
				newProcessId = oneAttachmentData.get("processid");
				if(i==0) {
					oldProcessId = oneAttachmentData.get("processid");
				}

				//dodaj tylko załączniki jednego
				//procesu
				if(oldProcessId.compareTo(newProcessId)==0) {
					if(i==0) {
						typy_zalacznikow = oneAttachmentData.get("typ_zalacznika");
						daty_zalacznikow = oneAttachmentData.get("data_podlaczenia_zalacznika");
						id_zalacznikow = oneAttachmentData.get("zalacznik_file_id");
					} else {
						typy_zalacznikow = typy_zalacznikow.concat(";").concat(oneAttachmentData.get("typ_zalacznika"));
						daty_zalacznikow = daty_zalacznikow.concat(";").concat(oneAttachmentData.get("data_podlaczenia_zalacznika"));
						id_zalacznikow = id_zalacznikow.concat(";").concat(oneAttachmentData.get("zalacznik_file_id"));
					}
				}
				else {
					//zakończ przetwarzanie, jeśli dotyczy
					//kolejnego procesu
					break;
				}
				
			}
			
			//ustaw zmienne z załącznikami
			newProcessContext.put("typ_zalacznika", typy_zalacznikow);
			newProcessContext.put("data_podlaczenia_zalacznika", daty_zalacznikow);
			newProcessContext.put("zalacznik_file_id", id_zalacznikow);
			//dodaj do widoku
			newProcessContext.put("DocIds", id_zalacznikow.replace(";",","));
		}
        
        // Without attachment rows, the attachment variables keep the values the new process
        // already had.
        processService.setProcessContext(processId, newProcessContext);
        
        processService.startProcess(processId);
		
		log.debug("Proces uruchomiony.");
	}
	
	/**
	 * data_ostatniej_weryfikacji is text in yyyy-MM-dd form and is cast to a timestamp when due
	 * dates are computed.
	 */
	private static String createContractorDataTableQuery = "CREATE TABLE pm_cust_contractor_verification_data ("
			+ "id bigserial NOT NULL,"
			+ "nr_kontrahenta character varying(255) NOT NULL,"
			+ " odpowiedzialny character varying(255) NOT NULL,"
			+ "data_ostatniej_weryfikacji character varying(10) NOT NULL,"
			+ " czestotliwosc_weryfikacji integer NOT NULL,"
			+ " jednorazowy integer NOT NULL,"
			+ " status character varying(255) NOT NULL,"
			+ " CONSTRAINT pm_cust_contractor_verification_data_pkey PRIMARY KEY (id)"
			+ " ) WITH (OIDS=FALSE); ALTER TABLE pm_cust_contractor_verification_data OWNER TO postgres;";
	 
	/**
	 * Metoda zwraca kod pocztowy dostawcy z formy "kod_pocztowy miejscowość"
	 */
	public static String getContractorPostCodeFromText(String cityText) {
		String kod_pocztowy="";
		if(cityText!=null) {
			// The text is split on single spaces and the first token is the post code: 12-345 Nowe
			// Miasto gives 12-345. Text without a space is returned whole, and null gives an empty
			// string.
			String[] temp = cityText.split(" ");
			kod_pocztowy = temp[0];
		}
		return kod_pocztowy;
	}
	
	/**
	 * Metoda zwraca miejscowość dostawcy z formy "kod_pocztowy miejscowość"
	 */
	public static String getContractorCityFromText(String cityText) {
		String miejscowosc="";
		if(cityText!=null) {
			String[] temp = cityText.split(" ");
			// Tokens after the first are joined with spaces and trimmed: 12-345 Nowe Miasto gives
			// Nowe Miasto. Text with no space gives an empty city.
			for(int i =1; i < temp.length; i++) {
				miejscowosc = miejscowosc.concat(" ").concat(temp[i]);
			}
			miejscowosc = miejscowosc.trim();
		}
		return miejscowosc;
	}
	
	/**
	 * Metoda wpisuje początkowe dane weryfikacji dla nowych dostawców, dzięki czemu nie uruchamia od razu procesów weryfikacji kartoteki
	 */
	public static void setDefaultVerificationDataForAllNewContractors() {
		// Today's date becomes the last verification date, so with frequency 12 the first process
		// is due twelve months later.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		String data_ostatniej_weryfikacji = sdf.format(cal.getTime());
		
		Connection conn = null;
		String query;
		try {
			conn = InternalDataBase.connect();
			// Selects every contractor number that has no verification record yet, so repeated
			// runs do not insert duplicates.
			query = "select distinct nr_kontrahenta from pm_custom_kontrahenci WHERE nr_kontrahenta NOT IN (SELECT nr_kontrahenta FROM pm_cust_contractor_verification_data)";
		
			List<HashMap<String, String>> results = InternalDataBase.executeQuery(conn, query);
			if(results!=null) {
				for(HashMap<String, String> oneResult : results) {
					String nr_kontrahenta = oneResult.get("nr_kontrahenta");
					//wstaw informacje domyślne
					String insertQuery = "INSERT INTO pm_cust_contractor_verification_data (id, nr_kontrahenta, odpowiedzialny, "
							+ "czestotliwosc_weryfikacji, jednorazowy, status, data_ostatniej_weryfikacji) VALUES (DEFAULT, '@nr_kontrahenta@', '', '12', '0', 'Aktywny','@data_ostatniej_weryfikacji@')";
					// The record gets an empty odpowiedzialny, frequency 12, jednorazowy 0 and
					// status Aktywny; the quoted numbers are accepted for the integer columns.
					insertQuery = insertQuery.replace("@nr_kontrahenta@", escapeSql(nr_kontrahenta)).replace("@data_ostatniej_weryfikacji@", data_ostatniej_weryfikacji);
					InternalDataBase.executeNoResultQuery(conn, insertQuery);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		finally
		{
			try{
				if(conn!=null) {
					InternalDataBase.distconnect(conn);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	//podwaja apostrofy, aby wartość była bezpieczna wewnątrz literału SQL
	private static String escapeSql(String value) {
		// For example, a'b becomes a''b; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
}
