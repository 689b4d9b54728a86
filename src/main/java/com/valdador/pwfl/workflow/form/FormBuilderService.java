/*
 * Declares three service operations that each take plain string arguments and return their built
 * result as a String.
 */
package com.valdador.pwfl.workflow.form;

public interface FormBuilderService {

    public String buildForm(String userId, String procId, String itemId);

    public String buildHistory(String userId, String recordId);

    /**
     * All five parameters are Strings, so passing them in the wrong order still compiles.
     */
    public String buildPreview(String width, String height, String content, String formId, String userId);
}
