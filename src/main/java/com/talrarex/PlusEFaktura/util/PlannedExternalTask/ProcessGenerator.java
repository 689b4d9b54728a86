/*
 * Scheduled task that installs or refreshes the plusefaktura XPDL workflow package. AddToProcesses
 * checks the given file and copies it into the XPDL repository through copyFile. It then asks
 * XpdlPackageManager whether the package id is already known: an unknown package is loaded from
 * the copied file, while a known one is updated by id. Failures are logged, not rethrown, and the
 * elapsed time is logged at the end.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ProcessGenerator extends AbstractAdvancedTask {
    
    public static Logger log = Logger.getLogger(ProcessGenerator.class);
    /**
     * Used both to look up the file name the repository already holds for this package and to
     * fetch or update the package itself.
     */
    private static final String packageId="plusefaktura";
    
    @AdvancedTask(
        name="AddToProcesses", description="AddToProcesses_desc",
        cancelable=false,
        translator=AdvancedTask.Translator.I18NCUSTOM)
    public static void AddToProcesses(@TaskParam(name="sXPDLPath",description="sXPDLPath_desc") String sXPDLPath){
        log.info("**************** AddToProcesses(sXPDLPath="+sXPDLPath+") *****************");
        long startTime = new Date().getTime();
        File file=null;
        org.enhydra.shark.xpdl.elements.Package pack=null;
        try{
            // The literal placeholder text, compared ignoring case, means the task parameter was
            // never set.
            if(sXPDLPath.equalsIgnoreCase("ustaw parametr")){
                throw new PlusEFakturaException("Ustaw parametry zadania zaplanowanego");
            }
            file = new File(sXPDLPath);
            // Stops a missing source before the copy, so no repository file is touched.
            if(!file.exists()){
                throw new PlusEFakturaException("Plik xpdl modulu Plus E-Faktura nie istnieje w lokalizacji "+sXPDLPath);
            }
            String packageFileName = file.getName();
            // kopiuj plik xpdl do repozytorium xpdl
            copyFile(sXPDLPath,packageFileName);
            log.info("Wgrano plik xpdl modulu Plus E-Faktura z lokalizacji "+sXPDLPath);
            // sprawdź czy pakiet istnieje
            pack = XpdlPackageManager.getInstance().getPackage(packageId);
            if(pack==null){
                // package nie istnieje - trzeba go załadować z pliku xpdl
                log.info("Pakiet nie istnieje - ladowanie pakietu");
                // The path uses the source file's own name, which is the copy destination whenever
                // copyFile found no name registered for the package id.
                XpdlPackageManager.getInstance().loadPackage(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH+File.separator+packageFileName);
                log.info("Zaladowano pakiet modulu Plus E-Faktura");
            }else{
                // package istnieje - trzeba go odświeżyć
                log.info("Pakiet istnieje - odswiezanie pakietu");
                XpdlPackageManager.getInstance().updatePackage(packageId);
                log.info("Oswiezono pakiet modulu Plus E-Faktura");
            }
        }catch(PlusEFakturaException e){
            log.warn(e.getMessage());
        }catch(Exception e){
            log.error(e.getMessage(),e);
        }
        long stopTime = new Date().getTime();
        log.info("Czas dodawania procesu modulu Plus E-faktura do systemu PlusWorkflow: "+PlusEFakturaTools.moduleDuration(stopTime-startTime));
    }
    
    /**
     * Reuses the file name the repository already has for the package id, so an installed
     * package's file is overwritten by FileUtils.copyFile. When no name is registered (null or
     * blank), the source file's name is used instead.
     */
    private static void copyFile(String sXPDLPath,String sPackageFileName) throws Exception{
        String xpdlName = XpdlPackageManager.getInstance().getFileNameByPackageId(packageId);
        if(StringUtils.isBlank(xpdlName)){
            xpdlName = sPackageFileName;
        }
        File srcFile = new File(sXPDLPath);
        File destFile = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH+File.separator+xpdlName);
        // kopiuj plik źródłowy do pliku docelowego w repozytorium xpdl
        FileUtils.copyFile(srcFile, destFile);
    }
}
