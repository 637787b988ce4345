/*
 * Holds a survey's id, show flag, raw intro and outro maps, page count and question list, all set
 * by the constructor; only the show flag has a getter.
 */
package org.altano.app.models;

import java.util.HashMap;
import java.util.List;

public class SurveyResponse {
	private boolean show;
	private String id;
	private HashMap intro;
	private HashMap outro;

	private int num_pages;
	private List questions;

	public SurveyResponse(String id, boolean show, HashMap intro, HashMap outro, int num_pages, List questions) {
		this.id = id;
		this.show = show;
		this.intro = intro;
		this.outro = outro;
		this.num_pages = num_pages;
		this.questions = questions;
	}

	public boolean getShow() {
		return show;
	}
}
