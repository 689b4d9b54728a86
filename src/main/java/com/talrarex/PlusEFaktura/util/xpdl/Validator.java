/*
 * Static checks for the attachment-handling and supplier-email forms. Each method inspects request
 * values and returns normally when they are acceptable. When a rule is broken it throws
 * PlusEFakturaException with a localised message taken from the given I18NCustom. The servlets
 * call these checks in sequence before saving, so the first check that fails decides the message
 * the user sees. The attachment checks also query AttachmentManager and wrap any lookup failure in
 * IllegalStateException, so it is reported as a server error rather than as a validation message.
 */
package com.talrarex.PlusEFaktura.util.xpdl;

import com.talrarex.PlusEFaktura.util.attachment.ActionTypes;
import com.talrarex.PlusEFaktura.util.attachment.Attachment;
import com.talrarex.PlusEFaktura.util.attachment.AttachmentManager;
import com.talrarex.PlusEFaktura.util.attachment.DetectionTypes;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.i18n.I18NCustom;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Validator
{

    /**
     * Finds repeated entries in a semicolon-separated list by exact string comparison. "a@x;a@x"
     * fails on the second entry, while "a@x;A@x" and "a@x; a@x" both pass. Address format is not
     * checked here, and emails must not be null.
     */
    public static void validateEmails(String emails, I18NCustom i18nCustom) throws PlusEFakturaException
    {
        List< String > checked = new ArrayList< String >();

        for (String email : emails.split(";"))
        {
            if (checked.contains(email))
            {
                throw new PlusEFakturaException(
                        i18nCustom.getString("Duplikacja_adresow_email"));
            }
            checked.add(email);
        }
    }

    public static void validateEmail(String email, I18NCustom i18nCustom) throws PlusEFakturaException
    {
        if (email.split("@").length != 2)
        {
            throw new PlusEFakturaException(i18nCustom.getString("Niepoprawny_format_adresu_email") + ": "
                    + email);
        }
    }

    public static void validateEmailAsOne(String email, I18NCustom i18nCustom) throws PlusEFakturaException
    {
        // Only counts pieces: "a@x;b@y" gives 2 and fails, while "a@x;" gives 1 because trailing
        // empty pieces are dropped.
        if (email.split(";").length > 1)
        {
            throw new PlusEFakturaException(i18nCustom.getString("Podaj_tylko_jeden_adres_email"));
        }
    }

    public static void validatePriority(String priority, I18NCustom i18nCustom) throws PlusEFakturaException
    {
        // A blank priority is allowed. Otherwise it must parse as an int, so "12" and "-3" pass,
        // while "1.5" or a value beyond the int range fails.
        if (StringUtils.isNotBlank(priority))
        {
            try
            {
                Integer.parseInt(priority);
            }
            catch (NumberFormatException e)
            {
                throw new PlusEFakturaException(
                        i18nCustom.getString("Priorytet_musi_byc_calkowita_wartoscia_liczbowa"));
            }
        }
    }

    public static void validatePhrase(String phrase, String location, I18NCustom i18nCustom) throws PlusEFakturaException
    {
        // Phrase and location must be given together or both left blank. A phrase alone and a
        // location alone each get their own message.
        if (StringUtils.isNotBlank(phrase) && StringUtils.isBlank(location))
        {
            throw new PlusEFakturaException(i18nCustom.getString("Okreslajac_fraze_wskaz_jej_wystepowanie"));
        }
        if (StringUtils.isBlank(phrase) && StringUtils.isNotBlank(location))
        {
            throw new PlusEFakturaException(i18nCustom.getString("Wskazujac_wystepowanie_frazy_okresl_ja"));
        }
    }

    public static String validatePhraseLocation(String location, I18NCustom i18nCustom) throws PlusEFakturaException
    {
        // Delegates to the one-argument overload, which maps free text to a known key or to an
        // empty string. An empty result becomes the error below.
        location = validatePhraseLocation(location);

        if (StringUtils.isBlank(location))
        {
            throw new PlusEFakturaException(i18nCustom.getString("Nieznana_lokalizacjia_frazy"));
        }

        return location;
    }

    public static String validatePhraseLocation(String location)
    {
        // Case-insensitive substring match, tested in this order, so "Subject or content" resolves
        // to "subject". Reordering the tests changes which key wins. location must not be null.
        if (location.toLowerCase().contains("subject"))
        {
            return "subject";
        }
        if (location.toLowerCase().contains("content"))
        {
            return "content";
        }
        if (location.toLowerCase().contains("filename"))
        {
            return "filename";
        }
        if (location.toLowerCase().contains("attachment"))
        {
            return "attachment";
        }

        return "";
    }

    public static void validateAttachmentChoice(String id, I18NCustom i18nCustom) throws PlusEFakturaException
    {
        if (StringUtils.isBlank(id))
        {
            throw new PlusEFakturaException(i18nCustom.getString("Wybierz_obsluge_zalacznika"));
        }
    }

    /**
     * Used by create, where attachment is null, and by update, where it is the record being
     * edited. Updating record 5 passes when the lookup returns record 5 and fails when it returns
     * record 7. On create any match fails. A null lookup result always passes.
     */
    public static void validateAttachmentExistence(Attachment attachment, String fromEmail, String detectionType, String detectionValue, I18NCustom i18nCustom) throws PlusEFakturaException
    {
        Attachment otherAttachment = null;
        boolean isOk = false;

        try
        {
            otherAttachment = AttachmentManager.getByParams(fromEmail, detectionType, detectionValue);
            // isOk is only set once the lookup has returned.
            isOk = true;
        }
        catch (Exception e)
        {
            // A failed lookup is an error, not a duplicate: the servlet logs it and answers with an error.
            throw new IllegalStateException(e);
        }

        // fails when a different attachment with the same definition exists
        if (!isOk
                || (otherAttachment != null && attachment != null
                && attachment.getId() != otherAttachment.getId())
                || (otherAttachment != null && attachment == null))
        {
            throw new PlusEFakturaException(i18nCustom.getString("Obsluga_zalacznika_o_podanej_definicji_juz_istnieje"));
        }
    }

    public static Attachment validateAttachmentExistenceById(String id, I18NCustom i18nCustom) throws PlusEFakturaException
    {
        Attachment attachment = null;

        try
        {
            // A non-numeric or missing id makes Long.valueOf throw NumberFormatException. That
            // exception is swallowed, so the id is reported below as a missing record rather than
            // as a server error.
            attachment = AttachmentManager.getById(Long.valueOf(id));
        }
        catch (NumberFormatException e)
        {
        }
        catch (Exception e)
        {
            // A failed lookup is an error, not a missing record: the servlet logs it and answers with an error.
            throw new IllegalStateException(e);
        }

        if (attachment == null)
        {
            throw new PlusEFakturaException(i18nCustom.getString("Obsluga_zalacznika_nie_istnieje"));
        }

        return attachment;
    }

    public static void validateAttachmentDetection(String detectionType, String detectionValue, I18NCustom i18nCustom) throws PlusEFakturaException
    {
        if (StringUtils.isBlank(detectionType))
        {
            throw new PlusEFakturaException(i18nCustom.getString("Okresl_detekcje_zalacznika"));
        }

        // Enum.valueOf throws IllegalArgumentException for a name that is not a DetectionTypes
        // constant, and callers see that as a generic error, not a validation message. Only the
        // two phrase detections require a value; every other constant passes without one.
        switch (DetectionTypes.valueOf(detectionType))
        {
            case PHRASEINFILENAME:
            case PHRASEINCONTENT:
            {
                if (StringUtils.isBlank(detectionValue))
                {
                    throw new PlusEFakturaException(i18nCustom.getString("Dla_wybranej_detekcji_zalacznika_okresl_fraze"));
                }
                break;
            }
        }
    }

    public static void validateAttachmentAction(String actionType, String actionValue, I18NCustom i18nCustom) throws PlusEFakturaException
    {
        if (StringUtils.isBlank(actionType))
        {
            throw new PlusEFakturaException(i18nCustom.getString("Okresl_akcje_dla_zalacznika"));
        }

        // Same pattern as detection: an unknown name throws IllegalArgumentException, and only
        // ADDTODOCCLASS requires a value.
        switch (ActionTypes.valueOf(actionType))
        {
            case ADDTODOCCLASS:
            {
                if (StringUtils.isBlank(actionValue))
                {
                    throw new PlusEFakturaException(i18nCustom.getString("Dla_wybranej_akcji_dla_zalacznika_okresl_klase_dokumentow"));
                }
                break;
            }
        }
    }
}
