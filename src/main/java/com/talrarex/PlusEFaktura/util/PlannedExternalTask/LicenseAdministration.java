/*
 * Scheduled tasks that install, renew and remove the Plus E-faktura module license. SetLicense
 * checks both path parameters, encodes the XML license file into a new zip archive via
 * LicenseManagement, and stores a License record with the zip path and date of addition through
 * LicenseManager. It then refreshes that record's checksum and deletes the source XML.
 * RenewLicense and DeleteLicense hand all their work to LicenseManagement. Each task catches its
 * own exceptions, logging expected failures as warnings and anything else as errors, and then logs
 * how long it ran.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.license.License;
import com.talrarex.PlusEFaktura.util.license.LicenseManagement;
import com.talrarex.PlusEFaktura.util.license.LicenseManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LicenseAdministration extends AbstractAdvancedTask {
    public static Logger log = Logger.getLogger(LicenseAdministration.class);
    /**
     * Separate named logger; in this class only RenewLicense writes to it, for its start, duration
     * and end messages.
     */
    public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");
    
    /**
     * Turns an XML license file into a zip archive and a database record. Every check runs before
     * anything is written, so a rejected call leaves no files or records behind. Errors are
     * logged, never rethrown to the scheduler.
     */
    @AdvancedTask(
        name="SetLicense", description="SetLicense_desc",
        cancelable=false,
        translator=AdvancedTask.Translator.I18NCUSTOM)
    public static void SetLicense(
            @TaskParam(name="sXmlFilePath",description="sXmlFilePath_desc") String sXmlFilePath,
            @TaskParam(name="sZipFilePath",description="sZipFilePath_desc") String sZipFilePath
    ){
        log.info("************ SetLicense(sXmlFilePath="+sXmlFilePath+", sZipFilePath="+sZipFilePath+") ************");
        // Milliseconds since the epoch; the difference to stopTime is formatted by moduleDuration
        // at the end.
        long startTime = new Date().getTime();
        File inFile=null,outFile=null;
        String xmlFileName="";
        boolean licenseFound=false;
        License license=null;
        try{

            // sprawdzmy czy wartosci sXmlFilePath i sZipFilePath są sensowne
            if(StringUtils.isBlank(sZipFilePath) || StringUtils.isBlank(sXmlFilePath)){
                // isBlank treats null, empty and whitespace-only values alike, so both paths must
                // carry text.
                throw new PlusEFakturaException("Wartosci zadania zaplanowanego maja niepoprawne wartosci - sa puste");
            }
            // Rejects the literal placeholder text in either parameter, ignoring case, so a task
            // that was never configured stops before touching any file.
            if(sXmlFilePath.equalsIgnoreCase("ustaw parametr") || sZipFilePath.equalsIgnoreCase("ustaw parametr")){
                throw new PlusEFakturaException("Ustaw parametry zadania zaplanowanego");
            }
            
            // zastąpmy backslashe slashami
            sXmlFilePath = PlusEFakturaTools.convertBackslashesToSlashes(sXmlFilePath);
            sZipFilePath = PlusEFakturaTools.convertBackslashesToSlashes(sZipFilePath);
            
            // Built from the slash-converted path, which is the form used by every later check and
            // log message.
            inFile = new File(sXmlFilePath);
            // czy sXmlFilePath wskazuje na istniejący plik
            if (inFile==null || !inFile.exists()){
                throw new PlusEFakturaException("Plik licencyjny modulu Plus E-faktura nie istnieje w lokalizacji "+sXmlFilePath);
            }
            
            // sprawdzmy czy plik xml ma nazwę
            xmlFileName=inFile.getName();
            if(StringUtils.isBlank(xmlFileName)){
                throw new PlusEFakturaException("Brak nazwy pliku XML w lokzalizacji "+sXmlFilePath);
            }
            
            // sprawdzmy czy plik xml ma właściwe rozszerzenie
            int lastDotPos = inFile.getName().lastIndexOf(".");
            // With no dot, lastDotPos is -1 and ext becomes the whole name. For example,
            // "licencja.xml" gives "xml", while "licencja" gives "licencja" and is rejected.
            String ext = xmlFileName.substring(lastDotPos+1, xmlFileName.length());
            if(ext==null || !ext.equalsIgnoreCase("xml")){
                throw new PlusEFakturaException("Plik licencyjny nie ma wymaganego rozszerzenia .xml");
            }
            
            // sprawdzmy czy sZipFilePath po . ma wymagane rozszeżenie .zip
            lastDotPos = sZipFilePath.lastIndexOf(".");
            // Runs on the whole path, not just the file name. "C:/a.b/out" gives "b/out" and is
            // rejected, while "C:/lic/out.ZIP" passes because the comparison ignores case.
            ext = sZipFilePath.substring(lastDotPos+1, sZipFilePath.length());
            if(ext==null || !ext.equalsIgnoreCase("zip")){
                throw new PlusEFakturaException("Plik docelowy nie posiada wymaganego rozszerzenia .zip");
            }
            
            // sprawdzmy czy nie próbują załadować fejkowej licencji
            LicenseManagement.checkFakeLicenseWhenAdding(sXmlFilePath);
           
            // An existing file at the target is treated as a wrong parameter and is never
            // overwritten.
            outFile=new File(sZipFilePath);
            // czy istnieje juz zipowana licencja w lokzalizacji sZipFilePath (jesli tak, to bledny parametr)
            if(outFile.exists()){
                throw new PlusEFakturaException("Archiwum zip z plikiem licencyjnym istnieje juz w lokzalizacji "+sZipFilePath);
            }
            
            // sprawdźmy czy jest juz licencja w postaci zippowanej
            licenseFound = LicenseManager.doesLicenseExist();
            if(licenseFound){
                throw new PlusEFakturaException("Modul Plus E-faktura posiada juz wgrana licencje");
            }

            // zapisanie zakodowanego pliku licencyjnego w lokalizacji sZipFilePath
            LicenseManagement.zipLicense(inFile, outFile);
            // sprawdzmy czy plik istnieje
            if (!outFile.exists()){
                // zipLicense's success is judged only by whether the output file now exists.
                throw new PlusEFakturaException("Archiwum zip z plikiem licencyjnym nie zostalo poprawnie utworzone w lokzalizacji "+sZipFilePath);
            }
            log.info("Utworzono zaszyfrowany plik licencyjny w lokalizacji "+sZipFilePath);

            // stworz nowa licencje
            license = new License();
            // zapisz liczencji sciezke do pliku licencyjnego zip
            license.setPath(sZipFilePath);
            // ustaw date dodania licencji
            license.setDateOfAddition(Calendar.getInstance().getTime());
            // zapisz licencje do bazy
            LicenseManager.save(license);
            // The checksum update below runs after the save and uses the same License object.
            log.info("Dodano sciezke do licencji w bazie danych");

            // zaktualizuj sumę kontrolną
            boolean bSuccess = LicenseManagement.updateChecksumForLicense(license);
            // A failed checksum update only logs a warning; the zip and the saved record stay in
            // place.
            if(bSuccess){
                log.info("Poprawnie uaktualniono sume kontrolna dla archiwum zip z plikiem licencyjnym modulu Plus E-faktura");
            }else{
                log.warn("Blad podczas uaktualniania sumy kontrolnej dla archiwum zip z plikiem licencyjnym modulu Plus E-faktura");
            }
            
            // usuń plik .xml, który wskazuje sXmlFilePath
            if(inFile!=null && inFile.exists()){
                // The XML is removed only after the zip and the database record exist. If deletion
                // fails, the exception below is logged as a warning, but the installed license is
                // kept.
                boolean xmlDeleted = inFile.delete();
                if(!xmlDeleted){
                    throw new PlusEFakturaException("Uwaga! Plik licencyjny xml z lokalizacji "+sXmlFilePath+" nie zostal usuniety. Usun go recznie");
                }else{
                    log.info("Plik licencyjny xml z lokalizacji "+sXmlFilePath+" usuniety poprawnie");
                }
            }
            
        }catch(PlusEFakturaException e){
            // Validation failures are expected outcomes, so only the message is logged, without a
            // stack trace.
            log.warn(e.getMessage());
        }catch(LicenseException e) {
            log.warn(e.getMessage());
        }catch(Exception e){
            // Any other failure, including a runtime exception from the helpers, is logged with
            // its stack trace.
            log.error(e.getMessage(),e);
        }
        long stopTime = new Date().getTime();
        log.info("Czas trwania procesu ustawiania licencji modulu Plus E-faktura: "+PlusEFakturaTools.moduleDuration(stopTime-startTime));
    }
    
    
    /**
     * Runs LicenseManagement.renew and writes start and end messages to clientLog as well as to
     * the class log. An exception is logged as an error, and the duration and closing messages are
     * still written.
     */
    @AdvancedTask(
        name="RenewLicense", description="RenewLicense_desc",
        cancelable=false,
        translator=AdvancedTask.Translator.I18NCUSTOM)
    public static void RenewLicense(){
        log.info("************ RenewLicense() ************");
        clientLog.info("Proces weryfikacji i odnawiania licencji rozpoczety");
        long startTime = new Date().getTime();
        try {
            LicenseManagement.renew();
        } catch(Exception e) {
            log.error(e.getMessage(),e);
        }
        long stopTime = new Date().getTime();
        String durationTime = PlusEFakturaTools.moduleDuration(stopTime-startTime);
        log.info("Czas trwania procesu odnawiania licencji modulu Plus E-faktura: "+durationTime);
        clientLog.info("Czas trwania procesu odnawiania licencji modulu Plus E-faktura: "+durationTime);
        clientLog.info("Proces weryfikacji i odnawiania licencji zakonczony");
    }
    
    
    /**
     * Removes the installed license through LicenseManagement.delete. Any exception is logged as
     * an error and the duration is still logged.
     */
    @AdvancedTask(
        name="DeleteLicense", description="DeleteLicense_desc",
        cancelable=false,
        translator=AdvancedTask.Translator.I18NCUSTOM)
    public static void DeleteLicense(){
        log.info("************ DeleteLicense() ************");
        long startTime = new Date().getTime();
        try {
            LicenseManagement.delete();
        } catch(Exception e) {
            log.error(e.getMessage(),e);
        }
        long stopTime = new Date().getTime();
        log.info("Czas trwania procesu usuwania licencji modulu Plus E-faktura: "+PlusEFakturaTools.moduleDuration(stopTime-startTime));
    }

}
