/*
 * Runs three scheduled tasks over PZ documents that share one progress field, which getProgress
 * reports. automaticProcess reads rows from a query on the Movex connection and turns each row
 * into a PDF through ReportParser and ReportGenerator in a temporary file. It adds that file to an
 * archive document class with index values and saves the FullTime of the last added row in process
 * data. changeStateForDeletedPZ copies PZ numbers from Movex into pm_cust_temp_pz on the workflow
 * database and then runs two configured status updates. Each of these two tasks guards itself with
 * its own busy flag in process data, set to "1" at start and reset to "0" in its finally block.
 * checkPzDate marks old unconnected documents as 'Przeterminowana'.
 */
package com.valdador.client.processes.invoices.plannedtasks;

import com.talrarex.database.DBManagement;
import com.talrarex.util.PlusReportGenerator.ReportGenerator;
import com.talrarex.util.PlusReportGenerator.ReportParsedData;
import com.talrarex.util.PlusReportGenerator.ReportParser;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.client.integration.UniversalTableManager;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Task methods are found through their AdvancedTask annotations, and their arguments come from the
 * TaskParam-annotated parameters.
 */
public class AutomaticMSSQLPzImporting extends AbstractAdvancedTask {

	/**
	 * Both loggers are requested for the same class, so log4j returns the same logger for log and
	 * taskLog, and both write to the same category.
	 */
	public static Logger log = Logger
			.getLogger(AutomaticMSSQLPzImporting.class);
	public static Logger taskLog = Logger
			.getLogger(AutomaticMSSQLPzImporting.class);

	/**
	 * automaticProcess assigns absolute values here. The helper methods only add 0.2 at each step
	 * and never reset it, so during changeStateForDeletedPZ the value builds on whatever the
	 * previous run left.
	 */
	private double progress = 0.0;

	/**
	 * Imports every row returned by the P0009.ZapytaniePz query as one PDF in class sKlasa. It
	 * stores the FullTime of the last row added as lastFullTime, which the next run substitutes
	 * into the query. If the class cannot be loaded, the task returns before touching the busy
	 * flag.
	 */
	@SuppressWarnings("deprecation")
	@AdvancedTask(name = "Generowanie dokumentów PZ", description = "Generowanie dokumentów PZ w oparciu o zapytanie do MSSQL", cancelable = false)
	public void automaticProcess(
			@TaskParam(name = "sKlasa", description = "Klasa dokumentów w elektornicznym archiwum gdzie zapisywane są generowane dokumenty") String sKlasa)
			throws ClassNotFoundException {

		log.debug("******************* automaticProcess ********************");
		taskLog.info("******************* automaticProcess ********************");

		// Becomes true as soon as one row has been read, and it alone decides whether lastFullTime
		// is written after the loop.
		Boolean bCzyZapisacNowyWarunek = false;

		Connection conn2 = null;
		DBManagement dbManagement = new DBManagement();

		DocumentClassService documentClassService = ServiceFactory
				.getDocumentClassService();
		DocumentClass documentClass = documentClassService.getDocumentClass(
				sKlasa, "indexes");
		// Returning here happens before the busy flag is read or written and before any connection
		// is opened, so nothing needs cleaning up.
		if (documentClass == null) {
			log.error("Nie udalo sie pobrac informacji o klasie dokumentow: "
					+ sKlasa);
			return;
		}

		// Once inside this try, the finally block writes 0 to the busy flag on every exit path,
		// except the branch where the flag was found already set: that flag belongs to the run
		// that set it.
		boolean bZajete = false;
		try {

			// Sprawdzam czy jest cos przetwarzanego - jesli nie zaznaczam, że
			// ja rozpoczynam i zaczynam pobieranie,
			// jesli tak to wychodze.
			Long lPrzetwarzanie = new Long(0);
			// When no flag is stored yet, "1" is saved but lPrzetwarzanie stays 0, so the run goes
			// ahead and saves "1" again below. A value that is not a number makes Long.valueOf
			// throw, and the finally block then resets the flag to "0".
			String sPrzetwarzanie = dbManagement.GetProcessData("obieg_faktur",
					"pobPZZMovex", "przetwarzanieAutomatycznePzMSSQL");
			taskLog.info("Zapytanie sprawdzajace status zadania zakonczone poprawnie");
			if (StringUtils.isNotBlank(sPrzetwarzanie)) {
				lPrzetwarzanie = Long.valueOf(sPrzetwarzanie);
			} else {
				log.debug("Nie znaleziono informacji o aktualnym stanie przetwarzania zadania.");
				dbManagement.saveProcessData("obieg_faktur", "pobPZZMovex",
						"przetwarzanieAutomatycznePzMSSQL", "1");
				taskLog.debug("Zmieniono w bazie status przetwarzania zadania na 1.");
				log.debug("Zmieniono w bazie status przetwarzania zadania na 1.");
			}

			// The Long is unboxed for this comparison, so any stored value other than 0, such as 1
			// or 2, means another run is busy.
			if (lPrzetwarzanie == 0) {
				// Zmieniam informacje o przetwarzaniu
				dbManagement.saveProcessData("obieg_faktur", "pobPZZMovex",
						"przetwarzanieAutomatycznePzMSSQL", "1");
				taskLog.debug("Zmieniono w bazie status przetwarzania zadania na 1.");
				log.debug("Zmieniono w bazie status przetwarzania zadania na 1.");

				String sFullTime = dbManagement.GetProcessData("obieg_faktur",
						"pobPZZMovex", "lastFullTime");

				// With no saved lastFullTime, a fixed starting value is substituted instead.
				if (StringUtils.isEmpty(sFullTime))
					sFullTime = "20151107030000";

				String sNewFullTime = sFullTime;

				// A missing property makes getProperty return null, and the replaceAll call then
				// throws into the outer catch. All double quotes are stripped from the configured
				// query.
				String sZapytanie2 = Shark.getInstance().getProperties()
						.getProperty("P0009.ZapytaniePz")
						.replaceAll("[\"]", "");

				log.debug("Query: " + sZapytanie2);

				// Every $(FULLTIME) in the query becomes the saved value as plain text. Because
				// the value is used as a regex replacement, a '$' or '\' in it would be treated
				// specially.
				sZapytanie2 = sZapytanie2.replaceAll("(\\$\\(FULLTIME\\))",
						sFullTime);

				log.debug("Query after replaceing: " + sZapytanie2);

				// Each mapa.<key> placeholder refers to the map registered as "mapa" in
				// dataSourcesMap and to a key of hmPomocnicza, so a key renamed on one side must
				// be renamed on the other.
				String pdfSchema = "<title>\n" + "{Dokument PZ numer ^LABEL;mapa.numerPz}\n"
						+ "</title>\n" + "<newDocumentSection>\n"
						+ "<columnAmount>2</columnAmount>\n"
						+ "Dane dokumentu^LABEL<section>\n"
						+ "{Numer zamówienia:^LABEL;mapa.numerZamowienia}<section>\n"
						+ "{Numer pozycji:^LABEL;mapa.numerPozycji}<section>\n"
						+ "{Data utworzenia:^LABEL;mapa.dataUtworzenia^DATE}<section>\n"
						+ "{Data przyjęcia:^LABEL;mapa.dataPrzyjecia^DATE}<section>\n"
						+ "{Dokument transportowy:^LABEL;mapa.dokumentTransportowy}<section>\n"
						+ "{Ilosc sztuk:^LABEL;mapa.iloscSztuk}<section>\n"
						+ "{Jednostka miary:^LABEL;mapa.jednostkaMiary}<section>\n"
						+ "{Osoba przyjmująca:^LABEL;mapa.osobaPrzyjmujaca}<section>\n"
						+ "{Numer przedmiotu:^LABEL;mapa.numerPrzedmiotu}<section>\n"
						+ "{Nazwa przedmiotu:^LABEL;mapa.nazwaPrzedmiotu}<section>\n"
						+ "{Cena jednoskowa:^LABEL;mapa.cenaJednostkowa}<section>\n"
						+ "{Wartość przyjęcia:^LABEL;mapa.wartoscPrzyjecia}<section>\n"
						+ "{Waga przyjęcia:^LABEL;mapa.wagaPrzyjecia}<section>\n"
						+ "{Numer dostawcy:^LABEL;mapa.numerDostawcy}<section>\n"
						+ "{Nazwa dostawcy:^LABEL;mapa.nazwaDostawcy}<section>\n"
						+ "{FSCinfo:^LABEL;mapa.FSCinfo}<section>";

				// When no open connection is obtained, no row is read, lastFullTime is left
				// unchanged, and the finally block still resets the flag.
				conn2 = UniversalTableManager.getMovexConnection();

				if (conn2 != null && !conn2.isClosed()) {
					try {
						Statement stat2 = conn2.createStatement();

						progress = .1;
						taskLog.debug("Wykonuje zapytanie o dokumenty PZ: "
								+ sZapytanie2);
						ResultSet rsWynik2 = stat2.executeQuery(sZapytanie2);
						taskLog.debug("Wykonalem zapytanie: " + sZapytanie2);

						log.debug("Query executed");
						progress = .2;

						// cnt is never changed after this.
						int cnt = 2;

						while (rsWynik2.next()){
							
							// With cnt fixed at 2, this gives 1.0 - 1.0/2 = 0.5 for every row.
							progress = 1.0 - (1.0 / cnt);

							// This is set before the row is processed. If the first row fails, the
							// save after the loop still runs, but it writes sNewFullTime, which
							// still equals sFullTime, so the stored value stays the same.
							bCzyZapisacNowyWarunek = true;

							String sNumerPz = rsWynik2
									.getString("numerDokumentuPZ");

							String sNumerZamowienia = rsWynik2
									.getString("numerZamowienia");

							Long lNumerPozycji = 0l;
							String sNrPozZamowienia = "";
			    			
			    			try
			    			{
			    				// getLong gives 0 for SQL NULL. If the read throws, the error is
			    				// logged and the defaults 0 and "" remain.
			    				lNumerPozycji = rsWynik2.getLong("numerLinii");
			    				sNrPozZamowienia = String.valueOf(lNumerPozycji); 
			    			}
			    			catch(Exception e)
			    			{
			    				log.error(e.getMessage(), e);
			    			}
							
							// Columns read with trimToEmpty() give an empty string for SQL NULL.
							String sDokumentTransportowy = StringUtils.trimToEmpty(rsWynik2
									.getString("dokumentTransportowy"));
							// Every ';' becomes ','. The changed value is used both in the PDF and
							// in the Nr Wz index.
							sDokumentTransportowy = sDokumentTransportowy
									.replaceAll(";", ",");

							// getDouble returns 0 for SQL NULL, so the numeric fields are never
							// null here.
							Double dIloscSztuk = rsWynik2
									.getDouble("liczbaSztuk");

							String sJednostkaMiary = rsWynik2
									.getString("jednostkaMiary");

							String sOsobaPrzyjmujaca = StringUtils.trimToEmpty(rsWynik2
									.getString("osobaOdpowiedzialna"));

							// This value and godzinaUtworzenia are used below outside the per-row
							// try. If either is null, or the date has fewer than six characters,
							// the exception leaves the loop and reaches the outer catch, which
							// skips the lastFullTime save.
							String sDataUtworzenia = rsWynik2
									.getString("dataUtworzenia");

							String sGodzinaUtworzenia = rsWynik2
									.getString("godzinaUtworzenia");

							String sDataPrzyjecia = rsWynik2
									.getString("dataTransakcji");

							String sNumerPrzedmiotu = StringUtils.trimToEmpty(rsWynik2
									.getString("numerPrzedmiotu"));

							String sNazwaPrzedmiotu = StringUtils.trimToEmpty(rsWynik2
									.getString("nazwaPrzedmiotu"));

							String sNumerDostawcy = StringUtils.trimToEmpty(rsWynik2
									.getString("numerDostawcy"));
							
							String sNazwaDostawcy = StringUtils.trimToEmpty(rsWynik2
									.getString("nazwaDostawcy"));
							
							Double dCenaJednostkowa = rsWynik2
									.getDouble("cenaJednostkowa");
							
							Double dWartoscPrzyjecia = rsWynik2
									.getDouble("wartoscPrzyjecia");

							Double dWagaPrzyjecia = rsWynik2
									.getDouble("wagaPrzyjecia");

							String sFSCinfo = rsWynik2
									.getString("FSCinfo");
							
									
			
							/**
							 * Przerobienie dat oraz godzin
							 */
			
							// Tworzenie odpowiedniej daty utworzenia

							String sRok = sDataUtworzenia.substring(0, 4);
							// The first four characters become the year, the next two the month,
							// and the rest the day.
							String sMiesiac = sDataUtworzenia.substring(4, 6);
							String sDzien = sDataUtworzenia.substring(6);

							String sGodzina = "";
							String sMinuta = "";
							String sSekunda = "";

							// A time without leading zeros is split from the right into seconds,
							// minutes and hours. For example, "93015" has length 5 and gives hour
							// "9", minute "30", second "15". "512" gives "00", "5", "12", and "7"
							// gives "00", "00", "7".
							if (sGodzinaUtworzenia.length() <= 2) {
								sGodzina = "00";
								sMinuta = "00";
								sSekunda = sGodzinaUtworzenia;
							} else if (sGodzinaUtworzenia.length() == 3) {
								sGodzina = "00";
								sMinuta = sGodzinaUtworzenia.substring(0, 1);
								sSekunda = sGodzinaUtworzenia.substring(1);
							} else if (sGodzinaUtworzenia.length() == 4) {
								sGodzina = "00";
								sMinuta = sGodzinaUtworzenia.substring(0, 2);
								sSekunda = sGodzinaUtworzenia.substring(2);
							} else if (sGodzinaUtworzenia.length() == 5) {
								sGodzina = sGodzinaUtworzenia.substring(0, 1);
								sMinuta = sGodzinaUtworzenia.substring(1, 3);
								sSekunda = sGodzinaUtworzenia.substring(3);
							} else if (sGodzinaUtworzenia.length() == 6) {
								sGodzina = sGodzinaUtworzenia.substring(0, 2);
								sMinuta = sGodzinaUtworzenia.substring(2, 4);
								sSekunda = sGodzinaUtworzenia.substring(4);
							} else {
								// For any other length the three parts stay empty, so the built
								// value ends in " ::" after the date.
								log.error("Niepoprawna wartość zmiennej godzinaUtworzenia: "
										+ sGodzinaUtworzenia + ";");
							}
							
							sDataUtworzenia = sRok + "-" + sMiesiac + "-" + sDzien
									+ " " + sGodzina + ":" + sMinuta + ":"
									+ sSekunda;

							// Tworzenie odpowiedniej daty przyjecia

							if (sDataPrzyjecia != null && sDataPrzyjecia.length() >= 6) {
								sRok = sDataPrzyjecia.substring(0, 4);
								sMiesiac = sDataPrzyjecia.substring(4, 6);
								sDzien = sDataPrzyjecia.substring(6);
		
								sDataPrzyjecia = sRok + "-" + sMiesiac + "-" + sDzien;
							}
							else{
								sDataPrzyjecia = "";
								log.warn("DataPrzyjecia is empty:" + sDataPrzyjecia);
							}
							
							/**
							 * Przygotowuje HashMape z indeksami dokumenty PZ, aby przekazać je do generacji pliku pdf
							 */
							HashMap<String, Object> hmPomocnicza = new HashMap<>();

							hmPomocnicza.put("numerPz", sNumerPz);
							hmPomocnicza.put("numerZamowienia", sNumerZamowienia);
							hmPomocnicza.put("numerPozycji", lNumerPozycji);
							hmPomocnicza.put("dataUtworzenia", sDataUtworzenia);
							
							hmPomocnicza.put("dataPrzyjecia", sDataPrzyjecia);
							
							// "Brak" appears only in the PDF. The Nr Wz index below still receives
							// the empty string.
							if (sDokumentTransportowy.equals("")) {
								hmPomocnicza.put("dokumentTransportowy", "Brak");
							}
							else {
								hmPomocnicza.put("dokumentTransportowy", sDokumentTransportowy);
							}

							hmPomocnicza.put("iloscSztuk", dIloscSztuk);
							hmPomocnicza.put("jednostkaMiary", sJednostkaMiary);
							// Only the PDF shows the name returned by Tools.GetRealUserName. The
							// user and responsible-person indexes receive the raw trimmed value.
							hmPomocnicza.put("osobaPrzyjmujaca", Tools.GetRealUserName(sOsobaPrzyjmujaca));
							hmPomocnicza.put("numerPrzedmiotu", sNumerPrzedmiotu);
							hmPomocnicza.put("nazwaPrzedmiotu", sNazwaPrzedmiotu);
							hmPomocnicza.put("numerDostawcy", sNumerDostawcy);
							hmPomocnicza.put("nazwaDostawcy", sNazwaDostawcy);
							hmPomocnicza.put("cenaJednostkowa", dCenaJednostkowa);
							hmPomocnicza.put("wartoscPrzyjecia", dWartoscPrzyjecia);
							hmPomocnicza.put("wagaPrzyjecia", dWagaPrzyjecia);
							hmPomocnicza.put("FSCinfo", sFSCinfo);
							
							
							/**
							 * Generowanie pliku PDF i dodawanie go do archiwum elektronicznego.
							 */
							Map<String, Map<String, Object>> dataSourcesMap = new HashMap<String, Map<String, Object>>();
							// The key "mapa" is the prefix that the schema placeholders use.
							dataSourcesMap.put("mapa", hmPomocnicza);
							
							try {
																
								ReportParser reportParser = new ReportParser();
								ReportParsedData reportParsedData = reportParser.parsePdfSchema(dataSourcesMap, pdfSchema);
								
								DocumentDefinition definition = new DocumentDefinition();
								definition.setDocumentClassId(documentClass.getId());
								definition.setDescription(documentClass.getDescription() + " - Plik *.pdf utworzony automatycznie.");
								// Every generated document is added under the user name "admin".
								definition.setUserName("admin");
								
								ReportGenerator reportGenerator = new ReportGenerator();
								// The report is written to a file with a random name made of 8
								// alphanumeric characters inside the WorkingDirectory property
								// path, joined with "/".
								String sTempDir = Shark.getInstance().getProperties().getProperty("WorkingDirectory");
								
								// 1. create temp file
								String name = String.format("%s.pdf", RandomStringUtils.randomAlphanumeric(8));
								String pathname = sTempDir+"/"+name;
								
								File tmpFile = new File(pathname);
								InputStream is = null;
								try {
									// The report is written to the temporary file, which is then
									// opened again as the input stream holding the document
									// content.
									reportGenerator.createRaport(reportParsedData, new FileOutputStream(tmpFile.getAbsolutePath()));
									is = new FileInputStream(tmpFile.getAbsolutePath());
									definition.setInputStream(is);
									Set<DocumentClassIndex> documentClassIndices = documentClass.getIndexes();
									Map<Long, Object> hmDocClassIndecies = new HashMap<Long, Object>();
									
									DocumentService documentService = ServiceFactory.getDocumentService();
									
									// Each class index whose name matches one of the literal names
									// below receives a value from this row. An index with another
									// name is logged and gets no value. With no indexes, an error
									// is logged but the document is still added without index
									// values.
									if (documentClassIndices != null && documentClassIndices.size() > 0) {
										for (DocumentClassIndex indeks : documentClassIndices) {
			
											if (indeks.getName().equals("Nr Pz")) {
												hmDocClassIndecies.put(indeks.getId(), sNumerPz);
											} else if (indeks.getName().equals("Nr Wz")) {
												hmDocClassIndecies.put(indeks.getId(), sDokumentTransportowy);
											} else if (indeks.getName().equals("Nr zamówienia")) {
												hmDocClassIndecies.put(indeks.getId(), sNumerZamowienia);
											} else if (indeks.getName().equals("Nr przedmiotu")) {
												hmDocClassIndecies.put(indeks.getId(), sNumerPrzedmiotu);
											} else if (indeks.getName().equals("Ilość")) {
												hmDocClassIndecies.put(indeks.getId(), dIloscSztuk);
											} else if (indeks.getName().equals("Opis przedmiotu")) {
												hmDocClassIndecies.put(indeks.getId(), sNazwaPrzedmiotu);
											} else if (indeks.getName().equals("Jednostka")) {
												hmDocClassIndecies.put(indeks.getId(), sJednostkaMiary);
											} else if (indeks.getName().equals("Typ dokumentu")) {
												// The document type index always receives this fixed
												// text.
												hmDocClassIndecies.put(indeks.getId(), "PPS308PF");
											} else if (indeks.getName().equals("Nazwa użytkownika")) {
												hmDocClassIndecies.put(indeks.getId(), sOsobaPrzyjmujaca);
											} else if (indeks.getName().equals("Data przyjęcia")) {
												hmDocClassIndecies.put(indeks.getId(), sDataPrzyjecia);
											} else if (indeks.getName().equals("Data wydruku")) {
												hmDocClassIndecies.put(indeks.getId(), sDataUtworzenia);
											} else if (indeks.getName().equals("Nr dostawcy")) {
												hmDocClassIndecies.put(indeks.getId(), sNumerDostawcy);
											} else if (indeks.getName().equals("Osoba odpowiedzialna")) {
												hmDocClassIndecies.put(indeks.getId(), sOsobaPrzyjmujaca);
											} else if (indeks.getName().equals("Kwota")) {
												// The Kwota index receives the unit price, not
												// wartoscPrzyjecia.
												hmDocClassIndecies.put(indeks.getId(), dCenaJednostkowa);
											} else if (indeks.getName().equals("Status")) {
												// New documents start with status 'Niepodłączona',
												// the value that checkPzDate looks for when it marks
												// documents as expired.
												hmDocClassIndecies.put(indeks.getId(), "Niepodłączona");
											} else if (indeks.getName().equals("Nr pozycji zamówienia")) {
												// This is "0" when the line number could not be
												// read.
												hmDocClassIndecies.put(indeks.getId(), String.valueOf(lNumerPozycji));
											} else {
												log.warn("Uwaga: Niezgodności nazw indeksów między archiwum dokumentów a plikiem klasy.:" + indeks.getName());
											}
			
										}
									} else {
										log.error("Błąd wczytania indesków do synchronizacji.");
									}
									// Every archived document gets the same file name. The random
									// temporary name is used only on disk.
									definition.setFileName("dokument_pz.pdf");
									definition.setIndexes(hmDocClassIndecies);
									WfDocument document = documentService.addDocument(definition);
									
									log.debug("Dokument " + document.getFile().getFileName() + " zostal dodany do archiwum, id dokumentu: " + document.getFile().getId());
									// Set once the row's document is in the archive, so the value
									// saved at the end is the one from the last row added.
									sNewFullTime = rsWynik2.getString("FullTime");
						
								} finally {
									// The stream is closed before the delete. If the delete fails,
									// deleteOnExit defers removal until the JVM exits. An
									// exception from close reaches the catch below and ends the
									// loop.
									String absoluteFilePath = tmpFile.getAbsolutePath();
									if (is != null)
										is.close();
			
									boolean bDeleted = tmpFile.delete();
									if (bDeleted) {
										log.debug("File "+absoluteFilePath+" deleted successful");
									} else {
										log.warn("Failed to delete file "+absoluteFilePath);
										tmpFile.deleteOnExit();
									}
								}
							}
							catch(Exception e) {
								// A failure for one row is logged and ends the loop.
								// lastFullTime stays at the last row added, so the next run
								// retries this row.
								log.error(e.getMessage(), e);
								break;
							}
	
						}

						// The statement is closed only when the loop ends without an exception.
						// Under JDBC, closing it also closes rsWynik2.
						stat2.close();
					} catch (SQLException e) {
						// Even after an SQLException, the save below still runs, so FullTime from
						// the last added row is kept.
						log.error(e.getMessage(), e);
					}
				}
				
				if (bCzyZapisacNowyWarunek) {
					// This stores the FullTime of the last row whose document was added, or the
					// unchanged old value when no row was added.
					dbManagement.saveProcessData("obieg_faktur", "pobPZZMovex",
							"lastFullTime", sNewFullTime);
					log.debug("Zapisano do bazy dat\u00c4\u2122 ostatniego dokumentu:"
							+ sNewFullTime);
				}
			} else {
				// Marking the run as busy stops the finally block from clearing the flag of the
				// run that holds it.
				bZajete = true;
				log.debug("Nie można wykonać zadania, gdyż zadanie importowania PZ jest w trakcie działania");

				// Thread.sleep takes milliseconds, so this thread waits 600 seconds before it
				// finishes. An interruption goes to the outer catch.
				Thread.sleep(600000);
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);

		} finally {
			try {

				// Zmieniam informacje o przetwarzaniu
				if (!bZajete) {
					// This also runs after a failure in any earlier step, including the writes of
					// "1", so the flag returns to "0" whenever this run owns it.
					dbManagement.saveProcessData("obieg_faktur", "pobPZZMovex",
							"przetwarzanieAutomatycznePzMSSQL", "0");
					log.debug("Zmieniono w bazie status przetwarzania zadania na 0.");
				}

			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			UniversalTableManager.disconnect(conn2);
		}

		log.debug("******************* automaticProcess  finished ********************");
		taskLog.info("******************* automaticProcess  finished ********************");

	}

	@Override
	public Double getProgress() {
		return progress;
	}

	/**
	 * Method updates status of PZ documents using the queries defined in properties.<br>
	 * 
	 * @param sKlasa
	 *            - document class name
	 * @throws ClassNotFoundException
	 * 
	 */
	@AdvancedTask(name = "Aktualizacja statusu dokumentów PZ", description = "Aktualizacja statusu dokumentów PZ w oparciu o dane z Movex", cancelable = false)
	public void changeStateForDeletedPZ(
			@TaskParam(name = "sKlasa", description = "Klasa dokumentów w elektornicznym w której sprawdzany jest status") String sKlasa,
			@TaskParam(name = "Sprawdzany Status", description = "Zmieniany i sprawdzany status") String sOldState,
			@TaskParam(name = "Status dla usuniętych", description = "Ustawiany nowy status dla usuniętych") String sDeleteState,
			@TaskParam(name = "Status dla nieaktywnych", description = "Ustawiany nowy status dla nieaktywnych") String sDeactiveState,
			@TaskParam(name = "OkresNieaktualnosci", description = "Okres po którym wszystkie dokumenty PZ dostają status Usunięte. Gdy puste lub NULL pomijanie zmiany statusu.") String sOkresSprawdzania,
			@TaskParam(name = "Okresusuniecia", description = "Okres po którym wszystkie dokumenty PZ dostają status Nieaktualne."
					+ "Gdy puste lub NULL pomijanie zmiany statusu.") String sOkresUsuniecia)
			throws ClassNotFoundException {

		log.debug("******************* changeStateForDeletedPZ ********************");
		taskLog.info("******************* changeStateForDeletedPZ ********************");

		Connection conn2 = null;
		DBManagement dbManagement = new DBManagement();

		DocumentClassService documentClassService = ServiceFactory
				.getDocumentClassService();
		DocumentClass documentClass = documentClassService.getDocumentClass(
				sKlasa, "indexes");
		if (documentClass == null) {
			log.error("Nie udalo sie pobrac informacji o klasie dokumentow: "
					+ sKlasa);
			taskLog.error("Nie udalo sie pobrac informacji o klasie dokumentow: "
					+ sKlasa);
			return;
		}

		boolean bZajete = false;
		try {
			// Sprawdzam czy jest cos przetwarzanego - jesli nie zaznaczam, że
			// ja rozpoczynam i zaczynam pobieranie,
			// jesli tak to wychodze.
			Long lPrzetwarzanie = new Long(0);
			// This flag lives under its own key, separate from the import task's flag, so this
			// task checks only for a running copy of itself.
			String sPrzetwarzanie = dbManagement.GetProcessData(
					"obieg_faktur", "aktualizacjaPZMovex",
					"changeStateForDeletedPZ");
			taskLog.info("Zapytanie sprawdzajace status zadania zakonczone poprawnie");
			if (StringUtils.isNotBlank(sPrzetwarzanie)) {
				lPrzetwarzanie = Long.valueOf(sPrzetwarzanie);
			} else {
				log.debug("Nie znaleziono informacji o aktualnym stanie przetwarzania zadania.");
				dbManagement.saveProcessData("obieg_faktur",
						"aktualizacjaPZMovex", "changeStateForDeletedPZ", "1");
				taskLog.debug("Zmieniono w bazie status przetwarzania zadania na 1.");
				log.debug("Zmieniono w bazie status przetwarzania zadania na 1.");
			}

			// Unlike the import task, a busy flag here only logs a warning and returns without
			// waiting.
			if (lPrzetwarzanie == 0) {
				// Zmieniam informacje o przetwarzaniu
				dbManagement.saveProcessData("obieg_faktur",
						"aktualizacjaPZMovex", "changeStateForDeletedPZ", "1");
				taskLog.debug("Zmieniono w bazie status przetwarzania zadania na 1.");
				log.debug("Zmieniono w bazie status przetwarzania zadania na 1.");

				// The Movex connection is used only to read the PZ numbers. It is released in
				// finally before the workflow connection opens. A read error reaches the outer
				// catch, so neither update runs.
				Connection m3Con = UniversalTableManager.getMovexConnection();
				Vector<String> vNrPz;
				try {
					String m3query = Shark.getInstance().getProperties()
							.getProperty("P0009.ZapytanieNrPzTempTable")
							.replaceAll("[\"]", "");

					// sOkresSprawdzania limits this read as well as the first update. When it is
					// empty or NULL, an empty vector comes back and the temporary table is cleared
					// with nothing inserted.
					vNrPz = executeUpdateTempTable(m3Con, sOkresSprawdzania, m3query);
				} finally {
					UniversalTableManager.disconnect(m3Con);
				}
				
				// This connection serves the insert and both updates, and it is closed by
				// CloseConnection in the finally block.
				conn2 = DBManagement.ConnectToDB();
				
				String query = Shark.getInstance().getProperties()
						.getProperty("P0009.ZapytanieNrPzInsertTempTable")
						.replaceAll("[\"]", "");
				
				// Any exception here is rethrown, so neither update statement runs. The table is
				// filled before both updates run.
				executeInsertToTempTable(conn2, vNrPz, query);
				
				query = Shark.getInstance().getProperties()
						.getProperty("P0009.ZapytanieAktualizacjiPz")
						.replaceAll("[\"]", "");
				
				// This update and the next one each use their own period, and each is skipped on
				// its own when that period is empty or NULL. Errors inside executeUpdateOnDB are
				// only logged, so a failed first update does not stop the second.
				executeUpdateOnDB(conn2, sOkresSprawdzania, query, sOldState, sDeleteState, sDeactiveState);
				
				query = Shark.getInstance().getProperties()
						.getProperty("P0009.ZapytanieDeazkulaizacjaPz")
						.replaceAll("[\"]", "");
				
				executeUpdateOnDB(conn2, sOkresUsuniecia, query, sOldState, sDeleteState, sDeactiveState);
			}
			else {
				bZajete = true;
				log.warn("Nie można wykonać zadania, gdyż zadanie importowania PZ jest w trakcie działania");
				taskLog.warn("Nie można wykonać zadania, gdyż zadanie importowania PZ jest w trakcie działania");
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {

				// Zmieniam informacje o przetwarzaniu
				if (!bZajete) {
					dbManagement.saveProcessData("obieg_faktur",
							"aktualizacjaPZMovex", "changeStateForDeletedPZ", "0");
					log.debug("Zmieniono w bazie status przetwarzania zadania na 0.");
				}

			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			DBManagement.CloseConnection(conn2);
		}
		taskLog.info("******************* changeStateForDeletedPZ finished********************");
		log.info("******************* changeStateForDeletedPZ finished********************");

	}

	/**
	 * Replaces the contents of pm_cust_temp_pz with one execution of query per number in vNrPz.
	 * Errors are logged and thrown, so that no status update runs on a partly filled table.
	 */
	public void executeInsertToTempTable(Connection conn2,
			Vector<String> vNrPz, final String query) throws Exception {

		// Without an open connection, the method returns without clearing the table or inserting
		// anything, and without raising an error.
		if (conn2 != null && !conn2.isClosed()) {
			try {
				Statement stat = conn2.createStatement();
				String delete_query = "DELETE FROM pm_cust_temp_pz";
				log.debug(delete_query);
				// The table is cleared before the inserts, so it holds only this run's numbers.
				stat.execute(delete_query);
				
				// The count of literal $(NRDOKPZ) markers decides how many parameters are bound.
				// Each marker, with any single quotes around it, becomes '?', and every parameter
				// receives the same number. For example, "VALUES ('$(NRDOKPZ)')" becomes "VALUES
				// (?)" with paramCount 1.
				int paramCount = StringUtils.countMatches(query, "$(NRDOKPZ)");
				String sZapytanie2 = query.replaceAll(
						"'?(\\$\\(NRDOKPZ\\))'?", "?");
				log.debug("Query: " + sZapytanie2);
				PreparedStatement insertStat = conn2.prepareStatement(sZapytanie2);
				try {
					for (String nrPZ : vNrPz) {
						for (int i = 1; i <= paramCount; i++) {
							insertStat.setString(i, nrPZ);
						}
						// Progress grows by 0.2 for each number, so ten numbers add 2.0.
						progress += 0.2;
						// Wykonanie
						taskLog.debug("Wykonuje zapytanie zmieniające status dokumentów PZ: "
								+ sZapytanie2 + " [" + nrPZ + "]");
						boolean bResult = insertStat.execute();
						taskLog.debug("Wynik wykonania: " + bResult);
					}
				} finally {
					// The prepared statement is closed even when an insert fails.
					insertStat.close();
				}
				log.debug("Query executed and insterted rows:"
						+ vNrPz.size());
				taskLog.info("Query executed and insterted rows:"
						+ vNrPz.size());
				progress += 0.2;
				stat.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw e;
			}
		}
	}
	
	/**
	 * Builds a check date, which is now minus a given number of months formatted as yyyy-MM-dd,
	 * and substitutes it into the query as text. It also substitutes the three state values, then
	 * runs the statement once. Execution errors are logged and not thrown.
	 */
	public void executeUpdateOnDB(Connection conn2,
			String sOkresSprawdzania, final String query, String sOldState, String sStateToDelete, String sStateToDeactive) throws Exception {
			
		String pattern = "yyyy-MM-dd";

		// An empty period, or the word NULL in any letter case, skips the statement without an
		// error.
		if (StringUtils.isEmpty(sOkresSprawdzania) || (StringUtils.isNotEmpty(sOkresSprawdzania) && sOkresSprawdzania.compareToIgnoreCase("NULL") == 0)) {
			log.warn("Okres sprawdzana dokumentów PZ jest pusty. Pomijam przetwarzanie.");
			taskLog.warn("Okres sprawdzana dokumentów PZ jest pusty. Pomijam przetwarzanie.");
			return;
		}
		
		// A value that is not a number throws NumberFormatException to the caller. A negative
		// value moves the check date into the future.
		Integer checkTimeInMonth = Integer.valueOf(sOkresSprawdzania);

		String sCheckDate = LocalDateTime.now().minusMonths(checkTimeInMonth).toString(DateTimeFormat.forPattern(pattern));
		
		String sZapytanie2 = query;
		log.debug("Query: " + sZapytanie2);

		sZapytanie2 = sZapytanie2.replaceAll("(\\$\\(CHECKDATE\\))", sCheckDate);		
		// $(CHECKSHORTDATE) receives the same date with its dashes removed, so yyyy-MM-dd becomes
		// yyyyMMdd.
		sZapytanie2 = sZapytanie2.replaceAll("(\\$\\(CHECKSHORTDATE\\))", sCheckDate.replaceAll("(-)", ""));

		// The state values are used as regex replacement strings, so a '$' or '\' in them is
		// treated specially by replaceAll.
		sZapytanie2 = sZapytanie2.replaceAll("(\\$\\(OLDSTATE\\))", sOldState);
		sZapytanie2 = sZapytanie2.replaceAll("(\\$\\(DELETESTATE\\))", sStateToDelete);
		sZapytanie2 = sZapytanie2.replaceAll("(\\$\\(DEACTIVESTATE\\))", sStateToDeactive);
		log.debug("Query after replaceing: " + sZapytanie2);

		// Without an open connection, nothing is executed and the method returns normally.
		if (conn2 != null && !conn2.isClosed()) {
			try {
				Statement stat2 = conn2.createStatement();
				progress += 0.2;
				// Wykonanie
				taskLog.debug("Wykonuje zapytanie zmieniające status dokumentów PZ: "
						+ sZapytanie2);
				boolean bResult = stat2.execute(sZapytanie2);
				taskLog.debug("Wynik wykonania: " + bResult);
				// getUpdateCount gives -1 when the statement produced a result set rather than an
				// update count.
				int updateCount = stat2.getUpdateCount();
				log.debug("Query executed and updated rows:"
						+ updateCount);
				taskLog.info("Zapytanie zaktualizowało następującą licznę wierszy: "
						+ updateCount);
				progress += 0.2;
				stat2.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Returns the numerDokumentuPZ values selected by query for the same period rules as
	 * executeUpdateOnDB. Read errors are logged and thrown, and a missing connection throws
	 * SQLException, so that no partial or empty list stands for numbers that were not read.
	 */
	public Vector<String> executeUpdateTempTable(Connection conn2,
			String sOkresSprawdzania, final String query) throws Exception {

		Vector<String> vNrPz = new Vector<>();
		
		String pattern = "yyyy-MM-dd";

		if (StringUtils.isEmpty(sOkresSprawdzania) || (StringUtils.isNotEmpty(sOkresSprawdzania) && sOkresSprawdzania.compareToIgnoreCase("NULL") == 0)) {
			log.warn("Okres sprawdzana dokumentów PZ jest pusty. Pomijam przetwarzanie.");
			taskLog.warn("Okres sprawdzana dokumentów PZ jest pusty. Pomijam przetwarzanie.");
			return vNrPz;
		}
		
		Integer checkTimeInMonth = Integer.valueOf(sOkresSprawdzania);

		String sCheckDate = LocalDateTime.now().minusMonths(checkTimeInMonth).toString(DateTimeFormat.forPattern(pattern));
		
		String sZapytanie2 = query;
		log.debug("Query: " + sZapytanie2);

		// Only the two date placeholders are substituted here, because this query takes no state
		// values.
		sZapytanie2 = sZapytanie2.replaceAll("(\\$\\(CHECKDATE\\))", sCheckDate);		
		sZapytanie2 = sZapytanie2.replaceAll("(\\$\\(CHECKSHORTDATE\\))", sCheckDate.replaceAll("(-)", ""));

		log.debug("Query after replaceing: " + sZapytanie2);

		if (conn2 != null && !conn2.isClosed()) {
			try {
				Statement stat2 = conn2.createStatement();
				progress += 0.2;
				// Wykonanie
				taskLog.debug("Wykonuje zapytanie pobierające numery dokumentów PZ: "
						+ sZapytanie2);
				ResultSet rsWynik2 = stat2.executeQuery(sZapytanie2);

				while (rsWynik2.next()) {
					String sNumerPz = rsWynik2
							.getString("numerDokumentuPZ");
					// A NULL number is added as null and later bound as a null parameter.
					vNrPz.add(sNumerPz);
				}
				int updateCount = vNrPz.size();
				log.debug("Query executed and updated rows:"
						+ updateCount);
				taskLog.info("Zapytanie pobrało następującą licznę wierszy: "
						+ updateCount);
				progress += 0.2;
				stat2.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw e;
			}
		} else {
			throw new SQLException("Brak połączenia z bazą Movex.");
		}
		return vNrPz;
	}

	/**
	 * Returns its argument unchanged.
	 */
	@Deprecated
	public static String ReplaceMovexFonts(String sInputString) {

		return sInputString;
	}

	/**
	 * Scales the value by 10^places, rounds it to a long with Math.round, and scales it back. For
	 * example, round(1.2345, 2) gives 123.45, which rounds to 123, and the result is 1.23.
	 * Negative places throw.
	 */
	public static double round(double value, int places) {
		if (places < 0)
			throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		return (double) Math.round(value) / factor;
	}

	/**
	 * Builds the table and column names by joining the given ids as text, so documentClassId "12"
	 * names table pm_idx00012. The update sets the status index from 'Niepodłączona', the value
	 * automaticProcess writes, to 'Przeterminowana' for documents whose print-date index is below
	 * the shifted date. Errors are logged and not thrown.
	 */
	@AdvancedTask(name = "Sprawdzenie ważności PZ", description = "Sprawdzenie ważności PZ", cancelable = false)
	public static void checkPzDate(
			@TaskParam(name = "documentClassId", description = "Id klasy dokumentów z PZ'tami") String documentClassId,
			@TaskParam(name = "statusIdx", description = "Id indeksu ze statusem") String statusIdx,
			@TaskParam(name = "dataWydrukuIdx", description = "Id indeksu z datą wydruku") String dataWydrukuIdx,
			@TaskParam(name = "days", description = "Liczba dni od bieżącej daty ile sprawdzać wstecz przeterminowanie (liczba ujemna)") int days) {
		log.info("************checkPzDate*****************");
		Connection con = null;
		Statement stmt = null;
		try {

			// The connection comes from the JNDI data source, not from DBManagement, and it is
			// closed in the finally block.
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext
					.lookup("java:comp/env/PlusWorkflowResource");
			con = dataSource.getConnection();

			StringBuilder query = new StringBuilder("UPDATE pm_idx000"
					+ documentClassId + " SET idx000" + statusIdx
					+ "='Przeterminowana' where  idx000" + statusIdx
					+ " ='Niepodłączona' and idx000" + dataWydrukuIdx + "<");

			query.append(" '");
			// The cutoff is today shifted by days, so days = -30 gives the date thirty days ago,
			// compared as quoted text.
			query.append(modyfiCurrentDate(days));
			query.append("'");
			log.debug("Update QUERY : " + query.toString());

			stmt = con.createStatement();
			stmt.executeUpdate(query.toString());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (con != null)
					con.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

	}

	/**
	 * Adds days to the current date through Calendar, so month and year boundaries are handled,
	 * and formats the result as yyyy-MM-dd. A NullPointerException is logged and rethrown.
	 */
	private static String modyfiCurrentDate(int days)
			throws NullPointerException {
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, days);
			
			return simpleDateFormat.format(calendar.getTime());
		} catch (NullPointerException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

}
