/*
 * Parses XML into DOM Documents from a file path, an InputStream or a String, and serializes
 * Documents back to strings, byte streams or files with a default JAXP Transformer. Every parsing
 * path turns off external general and parameter entities, and the file and stream parsers also
 * stop external DTD loading. Every method except saveXML catches all exceptions, logs them through
 * the shared log4j logger and returns null, so callers must check the result. saveXML instead lets
 * TransformerException reach the caller. convertXMLFileToStringFromFilePath chains getXMLFile with
 * convertXMLFileToStringFromDocumentObject.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLAnalyzer {
	public static Logger log = Logger.getLogger(XMLAnalyzer.class);
	
	/** 
	 * Method return Document basing the xmlfile at path filePath 
	 * @param filePath - path to xmlfile
	 * @return Document - return if all works fine
	 */
	public static Document getXMLFile(String filePath) {
		log.trace("********** getXMLFile(filePath=" + filePath + ") **********");
		Document doc = null;
		DocumentBuilderFactory dbf = null;
		FileInputStream fIs = null;
		InputSource is = null;
		InputStreamReader isr = null;
		File xmlFile = null;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			xmlFile = new File(filePath);

			// A missing file raises PlusEFakturaException, which the catch below only logs as a
			// warning, so the method returns null.
			if (xmlFile != null && xmlFile.exists()) {
				fIs = new FileInputStream(xmlFile);
				// Because a Reader is handed to InputSource, the parser reads characters decoded
				// as UTF-8 and does not use the encoding declared in the file.
				isr = new InputStreamReader(fIs, "UTF-8");
				is = new InputSource(isr);
				// Feature names must be set before newDocumentBuilder is called, because the
				// builder takes the factory's settings when it is created.
				dbf.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// external entities are not resolved
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} else {
				throw new PlusEFakturaException("Plik XML nie istnieje w podanej lokalizacji " + filePath);
			}
			// Reached only when the file exists; a parse error is logged by the generic catch and
			// doc stays null.
			doc = dbf.newDocumentBuilder().parse(is);
		} catch (PlusEFakturaException ex) {
			log.warn(ex.getMessage());
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		} finally {
			// Both readers are closed even after a failed parse; a failure while closing is only
			// logged.
			try {
				if (isr != null) {
					isr.close();
				}
				if (fIs != null) {
					fIs.close();
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}
		
		return doc;
	}
	
	/** 
	 * Method return String with xml file content basing the xmlfile at path filePath 
	 * @param filePath - path to xmlfile
	 * @return String - xml file content
	 */
	public static String convertXMLFileToStringFromFilePath(String filePath) {
		log.trace("********** convertXMLFileToStringFromFilePath(filePath=" + filePath + ") **********");
		String xmlContent = null;
		Document doc = null;
		try {
			// getXMLFile returns null on any failure, and the converter turns a null Document into
			// a null string, so no exception reaches here from that path.
			doc = getXMLFile(filePath);
			xmlContent = convertXMLFileToStringFromDocumentObject(doc);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		
		return xmlContent;
	}
	
	/** 
	 * Method return String with xml file content basing the Document object
	 * @param doc - Document object
	 * @return String - xml file content
	 */
	public static String convertXMLFileToStringFromDocumentObject(Document doc) {
		log.trace("********** convertXMLFileToStringFromDocumentObject(Document) **********");
		String xmlContent = null;
		try {			
			if(doc != null) {
				StringWriter stw = new StringWriter();
				Transformer serializer = TransformerFactory.newInstance().newTransformer();
				// An identity transform copies the whole tree into the StringWriter, by default
				// with an XML declaration at the top.
				serializer.transform(new DOMSource(doc), new StreamResult(stw));
				if(stw != null) {
					xmlContent = stw.toString();
				}
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		
		return xmlContent;
	}
	
	/** 
	 * Method return String with xml file content basing the InputStream object
	 * @param inputStream - InputStream object
	 * @return String - xml file content
	 */
	public static String convertXMLFileToStringFromInputStream(InputStream inputStream) {
		log.trace("********** convertXMLFileInputStreamToStringFromFilePath(InputStream) **********");
		String xmlContent = null;
		Document doc = null;
		DocumentBuilderFactory domFactory = null;
		StringWriter stw = null;
		Transformer serializer = null;
		InputStreamReader isr = null;
		InputSource is  = null;
		
		try {
			// A stream that reports zero available bytes is treated as empty, so the method logs a
			// warning and returns null without reading it.
			if(inputStream == null || inputStream.available() == 0) {
				throw new PlusEFakturaException("Strumien danych do pliku XML jest pusty"); 
			}
			
			domFactory = DocumentBuilderFactory.newInstance();
			// The stream is always decoded as UTF-8, whatever encoding the document declares.
			isr = new InputStreamReader(inputStream, "UTF-8");
			is = new InputSource(isr);
			domFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// external entities are not resolved
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The stream is parsed and re-serialized in one step, so the returned text is the
			// transformer's output and may differ in formatting from the input bytes.
			doc = domFactory.newDocumentBuilder().parse(is);

			stw = new StringWriter();
			serializer = TransformerFactory.newInstance().newTransformer();
			serializer.transform(new DOMSource(doc), new StreamResult(stw));
			if(stw != null) {
				xmlContent = stw.toString();
			}
		} catch (PlusEFakturaException ex) {
            log.warn(ex.getMessage());
        } catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		} finally {
			try {
				// Closing the InputStreamReader also closes the caller's inputStream, so the
				// stream cannot be read again after this call.
				if(isr != null) {
					isr.close();
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}

		return xmlContent;
	}
	
	/** 
	 * Method return Document object basing the XML file content String 
	 * @param xmlContent - xml file content
	 * @return Document object 
	 */
	public static Document convertStringToXMLFile(String xmlContent) {
		log.trace("********** convertStringToXMLFile(xmlContent) **********");
		Document xmlFile = null;
		try {
			// Null, empty or whitespace-only content is logged as a warning and returns null
			// without parsing.
			if(StringUtils.isBlank(xmlContent)) {
				throw new PlusEFakturaException("Zawartosc pliku XML jest pusta lub zostala niepoprawnie pobrana");
			}
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The string is read as characters, so any encoding named in its XML declaration has
			// no effect.
			xmlFile = builder.parse(new InputSource(new StringReader(xmlContent)));
		} catch (PlusEFakturaException e) {
			log.warn(e.getMessage());
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		
		return xmlFile;
	}
	
	/** 
	 * Method return InputStream object basing on the Document object
	 * @param doc - Document object 
	 * @return InputStream object
	 */
	public static InputStream getInputStreamForDocumentObject(Document doc) {
		log.trace("********** getInputStreamForDocumentObject(Document doc) **********");
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		Source xmlSource;
		Result outputTarget;
		
	    try {
	    	if(doc != null) {
	            outputStream = new ByteArrayOutputStream();
	            xmlSource = new DOMSource(doc);
	            outputTarget = new StreamResult(outputStream);
	            
	    		// The identity transform writes the serialized bytes into memory, using UTF-8
	    		// unless another output encoding is set.
	    		TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
	    		// The returned stream wraps a copy of the buffer and needs no closing.
	    		inputStream = new ByteArrayInputStream(outputStream.toByteArray());
	    	}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return inputStream;
	}
	
	/**
	 * Method overwrite file into file system UTF-8 encoding with indent
	 * @param doc
	 * @param filePath
	 * @throws TransformerException
	 */
	public static void saveXML(Document doc, String filePath) throws TransformerException {
		// Unlike the other methods, nothing here is caught, so transformer setup or write failures
		// propagate to the caller.
		log.trace("********** saveXML(Document doc, filePath" + filePath + ") **********");
		TransformerFactory transformerFactory =  TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Uses the Apache xslt indent-amount property to indent each nesting level by three
		// spaces; INDENT alone does not fix the width.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
		
		DOMSource source = new DOMSource(doc);
		File file = new File(filePath);
		
		// The absolute path is passed as the result's system id, so a relative filePath resolves
		// against the working directory and an existing file there is overwritten.
		StreamResult result = new StreamResult(file.getAbsolutePath());
		transformer.transform(source, result);
	}
}
