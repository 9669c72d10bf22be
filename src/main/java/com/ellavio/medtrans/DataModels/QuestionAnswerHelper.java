/*
 * Groups one questionnaire's id, type and sort order with its questions, all fixed at
 * construction. getList returns the same list object, so answers, notes and images set through it,
 * as the adapter does, show up here.
 */
package com.ellavio.medtrans.DataModels;

import java.util.ArrayList;

public class QuestionAnswerHelper {
     String  id,questionnairetype,sort_order;
     ArrayList<SingleQuestionHelper> list;

    public QuestionAnswerHelper(String id, String questionnairetype, String sort_order, ArrayList<SingleQuestionHelper> list) {
        this.id = id;
        this.questionnairetype = questionnairetype;
        this.sort_order = sort_order;
        this.list = list;
    }

    public String getId() {
        return id;
    }

    public String getQuestionnairetype() {
        return questionnairetype;
    }

    public String getSort_order() {
        return sort_order;
    }

    public ArrayList<SingleQuestionHelper> getList() {
        return list;
    }
}
