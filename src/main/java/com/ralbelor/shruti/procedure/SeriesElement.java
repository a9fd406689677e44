/*
 * Shows a chain of dependent drop-down questions whose choices come from a table of rows, so each
 * spinner lists the values that follow the answers already picked above it. The constructor parses
 * the questions into SeriesQuestion objects and per-question ProcedurePage branches, and loads the
 * rows into a tree; createView then builds one labelled spinner per question. onItemSelected
 * records a pick and, when it changed, drops later answers, writes every answer into the question
 * pages through setAnswer and calls updateSeriesView to refill the spinners. The lists answers,
 * spinners, adapters, ids and mSeriesQuestions share one index per question, and a question whose
 * condition matches its pick shows its sub-question pages under its row.
 */
package com.ralbelor.shruti.procedure;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralbelor.shruti.Application;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.model.Answer;
import com.ralbelor.shruti.model.Procedure;
import com.ralbelor.shruti.view.ReselectSpinner;
import com.cogini.Tree;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the item-selected listener of every spinner it creates; onItemSelected tells the
 * spinners apart by their tag.
 */
public class SeriesElement extends ProcedureElement implements AdapterView.OnItemSelectedListener{

        /**
         * Key of the object that holds both the question list and the rows; without it the
         * constructor stops right after its setup, leaving no questions.
         */
        public static final String DATA_TABLE = "data_table";
        /**
         * Key used both for the table's question list and for a question entry's own nested
         * sub-question list.
         */
        public static final String QUESTIONS = "questions";
        /**
         * Holds the rows so that the values offered to spinner i are those the tree returns for
         * the first i answers.
         */
        private Tree<String> dataTable;
        private Procedure procedure;
        /**
         * Picks in spinner order, where index i belongs to question i and an empty string stands
         * for the placeholder choice; onItemSelected drops the entries after a changed one.
         */
        private ArrayList<String> answers;
        /**
         * spinners, textViews, adapters and ids are filled together in createView, so index i of
         * each refers to mSeriesQuestions.get(i).
         */
        private List<Spinner> spinners;
        private List<TextView> textViews;
        private List<ArrayAdapter<String>> adapters;
        private ArrayList<Integer> ids;
        private LinearLayout container;
        ArrayList<SeriesQuestion> mSeriesQuestions;
        /**
         * Maps a question id to the layout holding its shown sub-question views; it is created on
         * first use, so lookups go through getAnswerSubQuestions, which returns null before then.
         */
        private HashMap<Integer, LinearLayout> mapAnswerSubQuestions;
        /**
         * Set by a failed validate so that the next updateView leaves the spinners as they are
         * instead of reloading answers from the pages.
         */
        private boolean isIgnoreUpdateView;

           /**
            * Filled by Gson from each entry of the question list; condition is the answer text,
            * compared case-insensitively, that opens subPages.
            */
           static class SeriesQuestion {
            static final String SERIES_PART = "series_part";
            static final String SERIES_RESULT = "series_result";
            int id;
            String question;
            String type;
            String condition;
            List<SeriesElement.Language> languages;
            /**
             * transient keeps Gson from reading it; the constructor sets it only when the entry
             * has nested questions, and otherwise it stays null.
             */
            transient ProcedurePage[] subPages;

            public SeriesQuestion(int id, String question, String type, String condition) {
                this.id = id;
                this.question = question;
                this.type = type;
                this.condition = condition;
            }

            public String getQuestion() {
                return question;
            }
        }

        /**
         * Gson fills these from the languages list of a question entry.
         */
        static class Language {
            String lang;
            String text;
        }

        /**
         * The early returns leave an empty question list and an empty tree, so createView then
         * builds no spinners.
         */
        public SeriesElement(Context context, Procedure procedure, ProcedurePage page, JSONObject obj) throws JSONException {
            super(context, procedure, obj);

            this.procedure = procedure;

            Log.i("SeriesElement","SeriesElement state:"+obj);

            mSeriesQuestions = new ArrayList<SeriesQuestion>();

            Gson gson = new GsonBuilder().create();
            dataTable = new Tree<String>("root");
            answers = new ArrayList<String>();
            spinners = new ArrayList<Spinner>();
            textViews = new ArrayList<TextView>();
            adapters = new ArrayList<ArrayAdapter<String>>();
            ids = new ArrayList<Integer>();

            int questionID = obj.optInt("id");
            JSONObject dataTableObj = obj.optJSONObject(DATA_TABLE);
            if (dataTableObj == null){
                return;
            }
            JSONArray questionsObj = dataTableObj.optJSONArray(QUESTIONS);
            if (questionsObj == null) return;

                // Replaces any branchings the page had; the page maps this element's id to one
                // ProcedurePage per question, in question order.
                page.branchings = new HashMap<Integer, ProcedurePage[]>();
                ProcedurePage[] branching = new ProcedurePage[questionsObj.length()];
                for (int i = 0; i < questionsObj.length(); i++) {
                    JSONObject jsonObject = questionsObj.getJSONObject(i);
                    // The same JSON entry feeds both the SeriesQuestion and its ProcedurePage.
                    SeriesQuestion seriesQuestion = gson.fromJson(jsonObject.toString(), SeriesQuestion.class);
                    mSeriesQuestions.add(seriesQuestion);
                    ProcedurePage questionPage = null;
                    try {
                        questionPage = new ProcedurePage(context,procedure,page,jsonObject);
                        JSONArray questionOptionalObj = jsonObject.optJSONArray(QUESTIONS);
                        if(questionOptionalObj != null){
                            List<ProcedurePage> subProcedurePages = new ArrayList<ProcedurePage>();
                            for (int j = 0; j < questionOptionalObj.length(); j++) {
                                JSONObject subPageJsonObject = questionOptionalObj.getJSONObject(j);
                                // Sub-pages take the question page as their parent, not the series
                                // page.
                                ProcedurePage subProcedurePage = new ProcedurePage(context,procedure,questionPage,subPageJsonObject);
                                subProcedurePages.add(subProcedurePage);
                            }
                            ProcedurePage[] subQuestionsBranching = subProcedurePages.toArray(new ProcedurePage[subProcedurePages.size()]);
                            questionPage.branchings = new HashMap<Integer, ProcedurePage[]>();
                            // Keyed by the question id, so subPages and the question page's
                            // branchings hold the same array.
                            questionPage.branchings.put(seriesQuestion.id, subQuestionsBranching);
                            seriesQuestion.subPages = questionPage.branchings.get(seriesQuestion.id);
                        }
                        // A ProcedureParseException skips this line, leaving branching[i] null
                        // while the SeriesQuestion has still been added.
                        branching[i] = questionPage;
                    } catch (ProcedureParseException e) {
                        e.printStackTrace();
                    }
                }
                page.branchings.put(questionID, branching);


            // Each row is read as a list of strings and handed to the tree in column order;
            // updateSeriesView looks values up by the prefix of answers, so column j serves
            // spinner j.
            JSONArray rowsObj = dataTableObj.optJSONArray("rows");
            for (int i = 0; i < rowsObj.length(); i++) {
                JSONArray array = rowsObj.getJSONArray(i);
                List<String> value =new ArrayList<String>();
                for(int j=0; j< array.length(); j++){
                    value.add(array.getString(j));
                }
                dataTable.addNode(value);
            }
        }

        @Override
        public void updateView() {
            // Skips exactly one refresh after a failed validate, then clears the flag.
            if (isIgnoreUpdateView) {
                isIgnoreUpdateView = false;
                return;
            }
            // Answers are rebuilt from each question page in ids order, so they reflect what
            // setAnswer last stored.
            answers.clear();
            for (int i = 0; i < ids.size(); i++) {
                ProcedurePage page = procedure.getPage(ids.get(i));
                String answer = page.element.getAnswer().getAnswer();
                answers.add(answer);
            }
            updateSeriesView();
        }

        @Override
        protected View createView(ProcedureRunnerActivity activity) {
            // Fresh lists on each build keep spinners from an earlier view out of the indexes.
            this.answers = new ArrayList<String>();
            this.spinners = new ArrayList<Spinner>();
            this.textViews = new ArrayList<TextView>();
            this.adapters = new ArrayList<ArrayAdapter<String>>();
            this.ids = new ArrayList<Integer>();

            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            View root = inflater.inflate(R.layout.element_series, null);
            container = (LinearLayout) root.findViewById(R.id.element_series_container);
            for (SeriesQuestion seriesQuestion : mSeriesQuestions) {
                LinearLayout linearLayout = new LinearLayout(mContext);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView textView = new TextView(mContext);
                textView.setText(seriesQuestion.getQuestion());
                textView.setLayoutParams(new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                setChildTextViewStyle(textView);
                linearLayout.addView(textView);
                textViews.add(textView);

                // The tag holds the question id: onItemSelected uses it to find which spinner
                // fired, and the loop before setAnswer uses it to find the page.
                Spinner spinner = new ReselectSpinner(mContext);
                spinner.setTag(seriesQuestion.id);
                ids.add(seriesQuestion.id);

                List<String> list = new ArrayList<String>();
                // Starts empty; updateSeriesView fills it with a placeholder followed by the tree
                // values.
                ArrayAdapter<String> adapter = new CustomAdapter(mContext, list);

                spinner.setAdapter(adapter);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setOnItemSelectedListener(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                params.topMargin = 4;
                spinner.setLayoutParams(params);

                spinners.add(spinner);
                adapters.add(adapter);
                linearLayout.addView(spinner);
                container.addView(linearLayout);
            }
            return encapsulateQuestion(root);
        }

        @Override
        public View encapsulateQuestion(View view) {
            LinearLayout linearLayout = new LinearLayout(view.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);
            // Each header line is added only when its text is non-blank, in the order section,
            // page, question, then HTML helper.
            if (this.section != null && section.trim().length() > 0) {
                TextView textViewSection = createTextViewTitle(view.getContext(), section);
                linearLayout.addView(textViewSection);
            }
            if (this.page != null && page.trim().length() > 0) {
                TextView textViewPage = createTextViewTitle(view.getContext(), page);
                linearLayout.addView(textViewPage);
            }
            if (this.question != null && question.trim().length() > 0) {
                TextView textViewQuestion = createTextViewTitle(view.getContext(), question);
                linearLayout.addView(textViewQuestion);
            }
            if (this.htmlHelper != null && htmlHelper.trim().length() > 0) {
                TextView textHtml = new TextView(view.getContext());
                textHtml.setTypeface(Application.getTypeface());
                CharSequence spanned = Html.fromHtml(this.htmlHelper);
                spanned = trim(spanned, 0, spanned.length());
                textHtml.setText(spanned);
                textHtml.setTextSize(view.getContext().getResources().getDimension(R.dimen.text_size_html_element));
                int vertical_margin = textHtml.getResources().getDimensionPixelSize(R.dimen.vertical_margin);
                textHtml.setPadding(0, 0, 0, vertical_margin);
                linearLayout.addView(textHtml);
            }
            // The series view goes last, at full width, below all the headers.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(view, params);
            int padding_vertical = view.getContext().getResources().getDimensionPixelSize(R.dimen.vertical_padding_element);

            linearLayout.setPadding(padding_vertical, padding_vertical, padding_vertical, padding_vertical);

            return linearLayout;
        }

        private void setChildTextViewStyle(TextView textView){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP , 16);
            textView.setTextColor(Color.BLACK);
        }

        /**
         * Adapter whose row 0 is the placeholder: it is drawn grey and italic both in the closed
         * spinner and in the drop-down, and every other row is black and normal.
         */
        class CustomAdapter extends ArrayAdapter<String> {
        private Context context;
        private List<String> data;

        public CustomAdapter(Context context, List<String> data) {
            // Resource 0 is passed because both view methods inflate their own platform layouts.
            super(context, 0, data);
            this.context = context;
            this.data = data;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Recycled views carry their ViewHolder as a tag, so inflating and the text1 lookup
            // happen only for new views.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position == 0) {
                holder.textView.setTextColor(Color.GRAY);
                holder.textView.setTypeface(null, Typeface.ITALIC);

            } else {
                holder.textView.setTextColor(Color.BLACK);
                holder.textView.setTypeface(null, Typeface.NORMAL);
            }

            holder.textView.setText(data.get(position));
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);

                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position == 0) {
                holder.textView.setTextColor(Color.GRAY);
                holder.textView.setTypeface(null, Typeface.ITALIC);

            } else {
                holder.textView.setTextColor(Color.BLACK);
                holder.textView.setTypeface(null, Typeface.NORMAL);
            }
            holder.textView.setText(data.get(position));

            return convertView;
        }

        public List<String> getData() {
            return data;
        }

        /**
         * Caches the text1 view of one row.
         */
        class ViewHolder {

            TextView textView;

        }
    }

        /**
         * For the spinner that fired it stores the pick and drops later answers; for the others it
         * only hides sub-questions whose condition no longer matches. If the pick changed, it
         * pushes all answers to the pages and refreshes. Example: answers [A, B, C] and spinner 1
         * changes to D: answers become [A, D], question 2's page gets an empty answer and spinner
         * 2 is refilled.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            boolean isChanged = false;
            for (int i = 0; i < spinners.size(); i++) {
                Spinner spinner = spinners.get(i);
                SeriesQuestion seriesQuestion = mSeriesQuestions.get(i);

                // Compares the tags by reference, that is the Integer objects set in createView.
                boolean isSelectedSpinner = spinner.getTag() == parent.getTag();

                if (isSelectedSpinner) {
                    if (position >= 0) {
                        // Position 0 is the placeholder, so it records an empty answer.
                        String answer = "";
                        boolean isUpdateSeriesView = true;
                        isChanged = true;
                        if (position > 0) {
                            answer = "" + spinner.getSelectedItem();
                            // A matching condition opens the sub-questions and keeps their layout
                            // from being emptied below.
                            if (!TextUtils.isEmpty(seriesQuestion.condition) && seriesQuestion.condition.equalsIgnoreCase(answer) && seriesQuestion.subPages != null) {
                                showDialogSubQuestions(seriesQuestion);
                                isUpdateSeriesView = false;
                            }
                        }
                        // Remove sub-question child views
                        if(isUpdateSeriesView) {
                            LinearLayout ll = getAnswerSubQuestions(seriesQuestion.id);
                            if (ll != null && ll.getParent() != null) {
                                ll.removeAllViews();
                            }
                        }
                        // A spinner past the stored answers appends its pick.
                        if (answers.size() <= i) {
                            answers.add(answer);
                        } else {
                            // Reselecting the same value returns before any page is written or any
                            // spinner refilled.
                            if (answers.get(i).equals(answer)) {
                                return;
                            }
                            // Copies the answers before i and puts the new pick at i, dropping
                            // every later answer because those values belonged to the old path.
                            List<String> newAnswers = new ArrayList<String>();
                            for (int j = 0; j < i; j++)
                                newAnswers.add(answers.get(j));
                            newAnswers.add(answer);
                            answers.clear();
                            answers.addAll(newAnswers);
                        }
                    }
                } else {
                    // Other spinners keep their sub-questions only while their current selection
                    // still equals their condition.
                    String answer = "" + spinner.getSelectedItem();
                    if(TextUtils.isEmpty(seriesQuestion.condition) || !seriesQuestion.condition.equalsIgnoreCase(answer)
                            || seriesQuestion.subPages == null){
                        LinearLayout ll = getAnswerSubQuestions(seriesQuestion.id);
                        if ( ll != null && ll.getParent() != null){
                            ll.removeAllViews();
                        }
                    }
                }
            }
            if (!isChanged) {
                return;
            }
            // Spinners past the answers list get an empty answer, which clears what their pages
            // held.
            for (int k = 0; k < spinners.size(); k++) {
                String a = "";
                if (k < answers.size()) {
                    a = answers.get(k);
                }
                Spinner spinner = spinners.get(k);
                int questionId = (Integer) spinner.getTag();
                setAnswer(questionId, a);
            }
            updateSeriesView();
        }

    /**
     * Refills spinner 0 through the first unanswered one: each gets the placeholder plus the
     * values under the answers before it, and its stored answer is selected again if it is still
     * offered. Example: three spinners and answers [A]: spinner 0 lists the top values with A
     * selected, spinner 1 lists the values under A at the placeholder, and spinner 2 is emptied.
     */
    public void updateSeriesView() {
        Log.i("updateSeriesView","updateSeriesView");
        int selectionSpinners = answers.size();
        // Runs one step past the answers so the next unanswered spinner gets its choices; the
        // range check skips that step when every spinner is answered.
        for (int i = 0; i <= selectionSpinners; i++) {
            if (i >= 0 && i < this.spinners.size()) {
                Spinner spinner = spinners.get(i);
                List<String> path = new ArrayList<String>();
//                 Add all path nodes path[0] to path[i-1]
                for (int j = 0; j < i; j++) {
                    path.add(this.answers.get(j));
                }
                List<String> values = dataTable.getNodeValue(dataTable.root, path);

                // ix stays -1 when the spinner has no answer or its answer is not among the
                // values.
                int ix = -1;
                if (answers.size() > i) {
                    String answer = answers.get(i);
                    for (int k = 0; k < values.size(); k++) {
                        if (values.get(k).equals(answer)) {
                            ix = k;
                            break;
                        }
                    }
                }

                ArrayAdapter<String> adapter = adapters.get(i);
                adapter.clear();
                // The placeholder sits at position 0, which shifts each value by one.
                adapter.add("Select Option");
                adapter.addAll(values);
                adapter.notifyDataSetChanged();

                final Spinner sp = spinner;
                final int index = ix;

                // setSelection is posted to the spinner's queue; index + 1 turns -1 into the
                // placeholder and k into the matching value.
                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        sp.setSelection(index + 1, false);
                    }
                });
            }
            // The activity's formula is recalculated once per call, at the last answered position;
            // with no answers it is not called.
            if(i == answers.size()-1){
                ((ProcedureRunnerActivity) mContext).calculateFormula();
            }
        }

        // Spinners two or more past the answers are emptied entirely, without even the
        // placeholder.
        for (int i = selectionSpinners + 1; i < spinners.size(); i++) {
            if (selectionSpinners < spinners.size()) {
                ArrayAdapter<String> adapter = adapters.get(i);
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
        }
    }

        /**
         * Stores the answer on the page found by question id, passing false as the second
         * argument; a missing page is skipped.
         */
        private void setAnswer(int id, String a) {
            ProcedurePage page = procedure.getPage(id);
            if (page != null) {
                page.element.getAnswer().setAnswer(a, false);
            }
        }

        /**
         * Requires an answer for every spinner and no empty one among them; with no spinners it
         * returns true.
         */
        @Override
        public boolean isAnswered() {
            if (answers.size() < spinners.size()) {
                return false;
            }

            for (String answer : answers) {
                if (TextUtils.isEmpty(answer))
                    return false;
            }
            return true;
        }

        /**
         * Elements not marked required pass regardless of their answers.
         */
        @Override
        public boolean validate() {
            if(isRequired == false){
                return true;
            }
            boolean answered = isAnswered();
            if (!answered) {
                isIgnoreUpdateView = true;
            }
            return answered;
        }

        @Override
        public String getReviewAnswer() {
            String str = "";
            if (answers != null) {
                // Empty entries are skipped, so [A, "", C] gives "A, C".
                for (int i = 0; i < answers.size(); i++) {
                    if(!TextUtils.isEmpty(answers.get(i))) {
                        if (!TextUtils.isEmpty(str)) {
                            str += ", ";
                        }
                        str += answers.get(i);
                    }
                }
            }
            return str;
        }

     /**
      * Appends one object per series question. The answer is read from the question's page, not
      * from answers, so it reflects what setAnswer last wrote. The sub-questions shown for a
      * question follow it.
      */
     public void contentsToJSON(JSONArray array) throws JSONException {
            // ids follows the order of mSeriesQuestions, so index i selects the matching subPages
            // below.
            for (int i = 0; i < ids.size(); i++) {
                ProcedurePage page = procedure.getPage(ids.get(i));
                Answer answer = page.element.getAnswer();

                JSONObject obj = new JSONObject();
                obj.put("id", ids.get(i));
                obj.put("answerId", answer.getId());
                obj.put("answer", answer.getAnswer());

                array.put(obj);

                // Sub-pages are written only while their layout holds views, that is after a
                // matching pick that was not later emptied.
                LinearLayout ll = getAnswerSubQuestions(ids.get(i));
                if (ll != null && ll.getChildCount() > 0) {
                    for (ProcedurePage subPage : mSeriesQuestions.get(i).subPages) {
                        JSONObject sub = subPage.element.contentsToJSON();
                        if (sub != null) {
                            array.put(sub);
                        }
                    }
                }
            }
        }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Shows the question's sub-questions below its spinner, in a layout kept in
     * mapAnswerSubQuestions under the question id; a changed choice empties that layout.
     */
    private void showDialogSubQuestions(SeriesQuestion seriesQuestion) {
        if (mContext instanceof Activity) {
            View focused = ((Activity) mContext).getCurrentFocus();
            if (focused != null) {
                focused.clearFocus();
            }

        }
        if (mapAnswerSubQuestions == null) {
            mapAnswerSubQuestions = new HashMap<Integer, LinearLayout>();
        }
        // An earlier layout for this question is removed from the container, so repeated matching
        // picks do not stack copies.
        LinearLayout ll = getAnswerSubQuestions(seriesQuestion.id);
        if (ll != null && ll.getParent() != null) {
            ((ViewGroup) ll.getParent()).removeView(ll);
        }
        ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        for (ProcedurePage subPage : seriesQuestion.subPages) {
            View view = subPage.element.getView((ProcedureRunnerActivity) mContext);
            // A view can have only one parent, so each sub-page view is detached from where it was
            // shown before being added here.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            ll.addView(view);
        }
        mapAnswerSubQuestions.put(seriesQuestion.id, ll);
        // The row is the spinner's parent layout; inserting at its index plus one places the
        // sub-questions directly under that row.
        View row = (View) spinners.get(mSeriesQuestions.indexOf(seriesQuestion)).getParent();
        container.addView(ll, container.indexOfChild(row) + 1);
    }

        /**
         * Returns null before any sub-questions have been shown, or when none were shown for this
         * id.
         */
        private LinearLayout getAnswerSubQuestions(int id) {
            if (mapAnswerSubQuestions != null){
                return mapAnswerSubQuestions.get(id);
            }
            return null;
        }

}
