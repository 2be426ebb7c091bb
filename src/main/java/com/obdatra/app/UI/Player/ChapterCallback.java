/*
 * Receives the chapter a user tapped in ChapterAdapter's list.
 */
package com.obdatra.app.UI.Player;

import com.obdatra.app.Model.CustomObjects.ChapterObject;

public interface ChapterCallback {
    void onChapterSelected(ChapterObject chapterObject);
}
