/*
 * Holds one question's fixed details and the user's response. The id, text, type id and the
 * is_required and is_na flags come from the constructor, where "1" turns the required marker and
 * the N/A button on in the adapter. The answer, notes and Base64 image are filled later through
 * setters.
 */
package com.ellavio.medtrans.DataModels;

public class SingleQuestionHelper {
     String id,questionnaire_name,questionnaire_type_id,is_required;
     String answer,notes,imagebase64,is_na;

    public SingleQuestionHelper(String id, String questionnaire_name, String questionnaire_type_id, String is_required,String is_na) {
        this.id = id;
        this.questionnaire_name = questionnaire_name;
        this.questionnaire_type_id = questionnaire_type_id;
        this.is_required = is_required;
        // Starting at empty strings instead of null lets callers compare with equals: the adapter
        // maps "" to no checked button, and its answers are "yes", "no" or "N/A".
        this.answer="";
        this.notes="";
        this.imagebase64="";
        this.is_na=is_na;
    }


    public String getIs_na() {
        return is_na;
    }

    public void setIs_na(String is_na) {
        this.is_na = is_na;
    }

    public String getNotes() {
        return notes;
    }

    public String getImagebase64() {
        return imagebase64;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setImagebase64(String imagebase64) {
        this.imagebase64 = imagebase64;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }



    public String getAnswer() {
        return answer;
    }

    public String getId() {
        return id;
    }

    public String getQuestionnaire_name() {
        return questionnaire_name;
    }

    public String getQuestionnaire_type_id() {
        return questionnaire_type_id;
    }

    public String getIs_required() {
        return is_required;
    }
}
