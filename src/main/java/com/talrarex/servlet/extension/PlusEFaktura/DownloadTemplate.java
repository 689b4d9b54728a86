/*
 * Sends a stored file to the client as an attachment, given its numeric fileId. The id is resolved
 * through the Spring-managed FileService to a WfFile, and the file at its full path is read fully
 * into memory and written out. A bad id, an unknown file, a missing file on disk or an empty
 * stream raise PlusEFakturaException and produce a 404 carrying that message. Other exceptions are
 * only logged, and the input stream is closed in the finally block in every case.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class DownloadTemplate extends HttpServlet
{
	public static Logger log=Logger.getLogger(DownloadTemplate.class);

	private static final long serialVersionUID = 1L;

	public void destroy()
	{
		super.destroy();
	}

	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		log.trace("************************* DownloadTemplate Servlet ****************************");

		ServletOutputStream outStream = null;
		FileInputStream in = null;
		byte[] fileBytes = null;
		File file = null;
		// Holds -1 only until parsing succeeds; a parse failure throws before the value is used.
		long fileId = new Long(-1);
		try
		{	            
            String sFileId = request.getParameter("fileId");				            

            try
    		{
    			// Long.parseLong also throws NumberFormatException for null, so a missing
    			// parameter gets the same message as a non-numeric one.
    			fileId = Long.parseLong(sFileId);
    		}
    		catch ( NumberFormatException e)
    		{
    			throw new PlusEFakturaException("Podany identyfikator pliku nie jest wartoscia liczbowa");
    		}
    		
    		FileService fileService = SpringContext.getBean(FileService.class);
    		WfFile wfFile = fileService.getFile(fileId);
    		
    		if(wfFile == null)
    			 throw new PlusEFakturaException("Brak pliku o identyfikatorze " + sFileId);
    
    		// The full path locates the file on disk, while the error text uses getPath and the
    		// download name uses getFileName.
    		file = new File(wfFile.getFullPath());

            if(file == null || !file.exists())
            	throw new PlusEFakturaException("Plik nie istnieje we wskazanej dla niego lokalizacji " + wfFile.getPath());

           	in = new FileInputStream(file);
           	// available() returning zero is treated as unreadable, so for example a zero-length
           	// file gets a 404.
           	if(in == null || in.available() == 0)
            	throw new PlusEFakturaException("Nie udalo sie pobrac pliku");
            	
           	// The whole file is read before any header is set, so a read failure happens before
           	// response output starts.
           	fileBytes = IOUtils.toByteArray(in);
           	
            response.setContentType("application/xml-dtd");
            // The length comes from the file size on disk, cast to int.
            response.setContentLength( (int) file.length() );
            response.setHeader("Content-Disposition", "attachment; filename=\""+wfFile.getFileName()+"\"");
            outStream = response.getOutputStream();
            outStream.write(fileBytes);
            outStream.flush();
            outStream.close();
		}
		catch(PlusEFakturaException e)
		{
			log.warn(e.getMessage());
			// Turns every expected failure into a 404 whose message is the exception text.
			response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		}
		catch (Exception e)
		{
			// No status is set here; the exception is only logged.
			log.error(e.getMessage(), e);
		}
		finally
		{
			// Closes the input stream on every path; the output stream is closed inside the try
			// only after a successful write.
			try
			{
				if(in != null)
					in.close();					
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}
}
