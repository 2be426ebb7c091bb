package com.obdatra.app.Model.CustomObjects;

/**
 * A language of the store. Id 0 stands for all languages.
 */
public class LanguageObject
{
    private String languageName;
    private long languageId;

    public LanguageObject(String languageName, long languageId)
    {
        this.languageName = languageName;
        this.languageId = languageId;
    }

    public String getLanguageName() {
        return languageName;
    }

    public long getLanguageId() {
        return languageId;
    }
}
