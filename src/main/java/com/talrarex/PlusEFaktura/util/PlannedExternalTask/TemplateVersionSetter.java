/*
 * Scheduled task that stamps a chosen template version onto every stored template. The version
 * name is resolved to a TemplateVersion, and only PDFBOX_0_7_3 and PDFBOX_1_7_1 go ahead; any
 * other value raises PlusEFakturaException. setVersionToAll loads all Templates through
 * TemplatesManager and passes each one to setVersion. setVersion rewrites the version attribute of
 * the root element in that template's XML file and saves it to the same path.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.TemplateVersion;
import com.talrarex.PlusEFaktura.util.XMLAnalyzer;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.xpdl.Templates;
import com.talrarex.PlusEFaktura.util.xpdl.TemplatesManager;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.util.Date;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateVersionSetter {
    
    public static Logger log = Logger.getLogger(TemplateVersionSetter.class);

    /**
     * Task entry point. An unsupported version is logged as a warning and any other failure as an
     * error with its stack trace, then the duration is logged.
     */
    @AdvancedTask(
        name="SetTemplateVersion", description="SetTemplateVersion_desc",
        cancelable=false,
        translator=AdvancedTask.Translator.I18NCUSTOM)
    public static void setTemplateVersionToAllTemplates(@TaskParam(name="templateVersion",description="templateVersion_desc") String version){
        log.info("**************** setTemplateVersionToAllTemplates(templateVersion="+version+") *****************");
        long startTime = new Date().getTime();
        try{
            TemplateVersion templateVersion = TemplateVersion.getTemplateVersionByName(version);
            switch(templateVersion){
                // Both supported versions fall through to the same handling; adding a version
                // means adding a case here.
                case PDFBOX_0_7_3:
                case PDFBOX_1_7_1:
                    setVersionToAll(templateVersion);
                    break;
                default:
                    throw new PlusEFakturaException("Nierozpoznana wersja szablonow: "+version);
            }
        }catch(PlusEFakturaException e){
            log.warn(e.getMessage());
        }catch(Exception e){
            log.error(e.getMessage(),e);
        }
        long stopTime = new Date().getTime();
        log.info("Czas wykonania zadania ustawiania wersji dla szablonow: "+PlusEFakturaTools.moduleDuration(stopTime-startTime));
    }
    
    /**
     * Each template is updated inside its own try, so one unreadable or unwritable file is logged
     * with its id and the loop moves on to the rest. CollectionUtils.isNotEmpty treats a null list
     * like an empty one, and both cases only log that no templates were found.
     */
    private static void setVersionToAll(TemplateVersion templateVersion) throws HibernateException,Exception{
        List<Templates> templates = TemplatesManager.getAllTemplates();
        if(CollectionUtils.isNotEmpty(templates)){
            log.info("Znaleziono "+templates.size()+" szablonow");
            for(Templates template: templates){
                try{
                    setVersion(template, templateVersion);
                }catch(Exception e){
                    log.error("Wystapil blad podczas ustawiania wersji dla szablonu o id "+template.getId());
                    log.error(e.getMessage(),e);
                }
            }
        }else{
            log.info("Nie znaleziono szablonow");
        }
    }
    
    /**
     * Overwrites the template file in place. normalize merges adjacent text nodes before the edit,
     * and setAttribute replaces any existing version value on the root element with
     * templateVersion.getName().
     */
    private static void setVersion(Templates template,TemplateVersion templateVersion) throws TransformerException{
        String path = template.getPath();
        Document doc = XMLAnalyzer.getXMLFile(path);
        doc.getDocumentElement().normalize();
        Element root = doc.getDocumentElement();
        root.setAttribute("version", templateVersion.getName());
        XMLAnalyzer.saveXML(doc, path);
    }
}
