package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;

import java.io.IOException;

/**
 * Turns an HTML part into XHTML.
 */
public interface HtmlPartExtractor {

    String extract(EmailPart part, AdditionalOptions additionalOptions) throws IOException;
}
