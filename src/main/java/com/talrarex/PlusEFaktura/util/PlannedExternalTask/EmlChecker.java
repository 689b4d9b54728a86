/*
 * Runs as a scheduled task that opens an .eml file from a given path, parses it as a MIME message,
 * and logs how many attachment-like parts it holds, their file names and the elapsed time. Each
 * top-level body part is expanded through PlusEFakturaTools.deepPartSearch, and each resulting
 * part is checked by its disposition and file name before it is added to a shared list. The count
 * and names are logged in the catch block that ends the part loop, so they are reported however
 * the loop stops. A message that is not multipart, or one that fails to read or parse, only
 * produces a log entry.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.poi.util.IOUtils;

public class EmlChecker extends AbstractAdvancedTask 
{
    public static Logger log = Logger.getLogger(EmlChecker.class);
    
    /**
     * The task is registered as checkEml and cannot be cancelled; emlPath is opened directly as a
     * filesystem path.
     */
    @AdvancedTask(name = "checkEml", description = "checkEml_desc", cancelable = false, translator = AdvancedTask.Translator.I18NCUSTOM)
    public static void checkEml(
            @TaskParam(name = "emlPath", description = "emlPath_desc")String emlPath
            )
    {
        // The start time is taken before the file is opened, so the logged duration covers
        // opening, parsing and scanning. It is still logged when those steps fail, because the
        // stop time is taken after the finally block.
        long startTime =  new Date().getTime();
        
        InputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(emlPath);
            Session defaultSession = null;
            // MimeMessage parses the stream in its constructor, and JavaMail accepts a null
            // session here.
            Message message = new MimeMessage(defaultSession,inputStream);
            Object object = PlusEFakturaTools.getPartContent(message);
                      
            // Only multipart content is scanned; a single-part body only logs a warning.
            if(object instanceof Multipart)
            {
                List<Part> attachmentParts = new ArrayList<Part>();
                Multipart multipart = (Multipart)object;
                // multipartCounter indexes top-level parts from zero. attachmentsToInvestigate
                // always equals attachmentParts.size(), because every add is paired with an
                // increment.
                int multipartCounter = 0;
                int attachmentsToInvestigate = 0;
                
                try
                {
                    // the loop ends when getBodyPart runs past the last part and throws
                    while ( true )
                    {
                        Part partFromMultipart = multipart.getBodyPart(multipartCounter);
                        
                        List<Part> partDecomposition = PlusEFakturaTools.deepPartSearch(partFromMultipart);
                        // A null or empty decomposition adds nothing, but the counter still
                        // advances past that part.
                        if(partDecomposition != null && partDecomposition.size() > 0)
                        {
                            for(Part part : partDecomposition)
                            {
                                String disposition = part.getDisposition();
                                if(disposition != null)
                                {
                                    // A part counts when its disposition is attachment, or when it
                                    // is inline or has no disposition but has a file name. Any
                                    // other disposition is skipped, so an inline part with no name
                                    // is not counted.
                                    if(disposition.equalsIgnoreCase(Part.ATTACHMENT))
                                    {
                                        attachmentParts.add(part);
                                        attachmentsToInvestigate++;
                                    }
                                    else if(disposition.equalsIgnoreCase(Part.INLINE))
                                    {
                                        String fileName = PlusEFakturaTools.getPartFileName(part);
                                        if(fileName != null)
                                        {
                                            attachmentParts.add(part);
                                            attachmentsToInvestigate++;
                                        }
                                    }
                                }
                                else 
                                {
                                    String fileName = PlusEFakturaTools.getPartFileName(part);
                                    if(fileName != null)
                                    {
                                        attachmentParts.add(part);
                                        attachmentsToInvestigate++;
                                    }
                                }
                            }
                        }
                        // Without this increment getBodyPart would return the same part each time,
                        // and the loop would never reach the exception that ends it.
                        multipartCounter++;
                    }
                }
                catch (Throwable t)
                {
                    // The loop has no break, so this block runs on every exit from it. If
                    // deepPartSearch or getPartFileName throws partway through, the count covers
                    // only the parts collected before that point.
                    log.info("Ilosc zalacznikow: "+attachmentsToInvestigate);
                                                    
                    for(Part part : attachmentParts)
                    {
                        String name = PlusEFakturaTools.getPartFileName(part);
                        log.error("Nazwa zalacznika: "+name);
                    }
                }
            }
            else
            {
                log.warn("Wiadomosc eml nie jest typu Multipart");
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage(),e);
        }
        finally
        {
            // The stream is still null when the FileInputStream constructor fails; closeQuietly
            // accepts that.
            IOUtils.closeQuietly(inputStream);
        }
        long stopTime =  new Date().getTime();
        log.info("Czas sprawdzania wiadomosci eml: "+PlusEFakturaTools.moduleDuration(stopTime-startTime));
    }
}
