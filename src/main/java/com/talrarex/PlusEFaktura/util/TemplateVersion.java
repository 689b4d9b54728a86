/*
 * Maps template version labels "1.0" and "2.0" to constants. Lookup compares each constant's label
 * in declaration order using the null-safe StringUtils.equals, and any label without a match,
 * including null, yields UNKNOWN.
 */
package com.talrarex.PlusEFaktura.util;

import org.apache.commons.lang.StringUtils;

public enum TemplateVersion {
	PDFBOX_0_7_3("1.0"),
	PDFBOX_1_7_1("2.0"),
	UNKNOWN("unknown");
	
	private String name;
	
	private TemplateVersion(String name) {
        this.name = name;
    }
	
	public String getName() {
        return name;
    }

    public static TemplateVersion getTemplateVersionByName(String name) {
        for(TemplateVersion templateVersion : TemplateVersion.values()) {
            if(StringUtils.equals(templateVersion.getName(), name)) {
                return templateVersion;
            }
        }
        
        return UNKNOWN;
    }
}
