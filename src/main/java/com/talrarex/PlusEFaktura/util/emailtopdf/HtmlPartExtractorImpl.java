/*
 * Turns an HTML email part into XHTML text in three steps. It reads and decodes the raw bytes,
 * uses jsoup to copy each font element's attributes into CSS style on an enclosing paragraph, and
 * runs the result through JTidy with UTF-8 input and output. extract chains these steps, and each
 * step takes the string produced by the one before it. A failed read is retried once after a call
 * to Workaround with the folder from AdditionalOptions.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.Workaround;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.w3c.tidy.Tidy;

public class HtmlPartExtractorImpl implements HtmlPartExtractor {

    private static final String FONT_TAG = "font";
    private static final String PARAGRAPH_TAG = "p";

    private static final String STYLE_ATTRIBUTE_NAME = "style";

    @Override
    public String extract(EmailPart part, AdditionalOptions additionalOptions) throws IOException {
        String html = getRawHtml(part, additionalOptions);
        // Style conversion runs before tidying, so JTidy sees the style attributes that jsoup
        // produced.
        html = convertStyles(html);
        html = tidy(html);
        return html;
    }
    
    private String getRawHtml(EmailPart part, AdditionalOptions additionalOptions) throws IOException {
        byte[] bytes = null;
        try{
            bytes = IOUtils.toByteArray(part.getInputStream());
        }catch(ArrayIndexOutOfBoundsException exception){
            // After an ArrayIndexOutOfBoundsException, Workaround is called with the folder from
            // the options and the stream is read again. A second failure of any kind propagates to
            // the caller.
            Workaround.imapMessageNumberOutOfBounds(additionalOptions.getFolder());
            bytes = IOUtils.toByteArray(part.getInputStream());
        }
        // The bytes are decoded with the charset the part declares (UTF-8 when none).
        return new String(bytes, part.getCharset());
    }

    private String convertStyles(String html) {
        // Jsoup.parse builds a full document with html, head and body, and document.html()
        // serialises all of it.
        Document document = Jsoup.parse(html);

        // The font list is collected before the loop, so wrapping a font in a new paragraph does
        // not change which elements are visited. Each nested font is handled on its own.
        for(Element fontTag : document.getElementsByTag(FONT_TAG)){
            Element parent = getOrCreateParent(fontTag, PARAGRAPH_TAG);
            rewriteElementStyleAttribute(fontTag, parent);
        }
        return document.html();
    }

    private Element getOrCreateParent(Element element, String tagName) {
        Element parent;
        // parents() is ordered from the nearest ancestor outward, so the first match is the
        // closest paragraph.
        for(Element parentElement : element.parents()){
            if(StringUtils.equalsIgnoreCase(parentElement.tagName(), tagName)){
                parent = parentElement;
                return parent;
            }
        }
        String newElementHtml = buildNewElementHtml(tagName);
        // wrap returns the font element itself, so parent() is the newly inserted paragraph.
        parent = element.wrap(newElementHtml).parent();
        return parent;
    }

    private String buildNewElementHtml(String tagName) {
        StringBuilder html = new StringBuilder();
        html.append("<").append(tagName).append(">").append("</").append(tagName).append(">");
        return html.toString();
    }

    private void rewriteElementStyleAttribute(Element from, Element to){
        List<String> style = new ArrayList<String>();
        // Every attribute of the font is copied, not only styling ones, and the font keeps its own
        // attributes. For example, color="red" size="2" becomes "color: red;size: 2;".
        for(Attribute attribute : from.attributes()){
            style.add(buildStyleProperty(attribute));
        }
        setElementAttribute(to, STYLE_ATTRIBUTE_NAME, StringUtils.join(style, ""));
    }

    private String buildStyleProperty(Attribute attribute) {
        StringBuilder property = new StringBuilder();
        property.append(attribute.getKey()).append(": ").append(attribute.getValue()).append(";");
        return property.toString();
    }

    private void setElementAttribute(Element element, String attributeName, String attributeValue){
        String initialStyle = element.attr(attributeName);
        // jsoup's attr returns "" for a missing attribute, so isBlank covers an absent style as
        // well as an empty one.
        if(StringUtils.isBlank(initialStyle)){
            element.attr(attributeName, attributeValue);
        }else{
            // An existing "margin: 0;" plus "color: red;" gives "margin: 0; color: red;". Several
            // fonts under the same paragraph each append their declarations in turn.
            element.attr(attributeName, buildAttributeValue(initialStyle, attributeValue));
        }
    }

    private String buildAttributeValue(String initialValue, String newValue) {
        StringBuilder value = new StringBuilder();
        value.append(initialValue).append(" ").append(newValue);
        return value.toString();
    }

    private String tidy(String html) throws IOException {
        InputStream inputStream = null;
        try{
            // The string is encoded as UTF-8 to match the input encoding set in buildTidy, and the
            // output is decoded with the matching output encoding.
            inputStream = IOUtils.toInputStream(html, "UTF-8");
            // This is an in-memory stream, so it does not need to be closed.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Tidy tidy = buildTidy();
            tidy.parse(inputStream, outputStream);
            byte[] bytes = outputStream.toByteArray();
            return new String(bytes, Charset.forName("UTF-8"));
        }finally{
            IOUtils.closeQuietly(inputStream);
        }
    }

    private Tidy buildTidy() {
        Tidy tidy = new Tidy();
        tidy.setXHTML(true);
        tidy.setInputEncoding("UTF-8");
        tidy.setOutputEncoding("UTF-8");
        tidy.setShowWarnings(false);
        tidy.setConfigurationFromProps(buildTidyProperties());
        return tidy;
    }

    private Properties buildTidyProperties() {
        Properties properties = new Properties();
        // These element names are declared to Tidy as block-level tags. This includes the
        // namespaced o:p paragraph element, so Tidy handles them as known tags.
        properties.setProperty("new-blocklevel-tags", "article aside bdi details dialog figcaption figure footer header hgroup main mark menuitem meter nav progress rp rt ruby section summary time wbr o:p");
        return properties;
    }

}
