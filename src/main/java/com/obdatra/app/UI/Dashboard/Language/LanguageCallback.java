package com.obdatra.app.UI.Dashboard.Language;

import com.obdatra.app.Model.CustomObjects.LanguageObject;

/**
 * Interface to handle callback for language object selected from LanguageAdapter.java
 */

public interface LanguageCallback {

    /**
     * Receives the language tapped in the list, even if it is already selected.
     */
    void onLanguageSelected(LanguageObject languageObject);
}
