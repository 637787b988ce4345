/*
 * Eager singleton that holds a survey response string and a flag for whether to show the survey.
 * Callers share them through sharedInstance. The values live only in memory, so they are lost when
 * the process ends.
 */
package org.altano.app.utils;

public class SurveyManager {

    public static SurveyManager sharedInstance = new SurveyManager();
    private String surveyReponseString;
    private boolean shouldShowSurvey;

    private SurveyManager() {
    }

    public void setSurveyResponseString(String s) {
        surveyReponseString = s;
    }

    public String getSurveyResponseString() {
        return surveyReponseString;
    }

    public void setShouldShowSurvey(boolean x) {
        shouldShowSurvey = x;
    }

    public boolean getShouldShowSurvey() {
        return shouldShowSurvey;
    }
}
