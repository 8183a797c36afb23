/*
 * Builds and shows a summary of one section of a custom form. onRestoreState reads the form header
 * id and section id from preferences. onRefresh finds that section in the form's field tree and
 * turns its fields that carry a Function into one SQL query. It runs the query on the DB thread
 * and hands the rows to the view on the main thread. getSQL picks an aggregate per field and
 * appendSQL wraps each in a SELECT joined by UNION ALL, so each entry yields one title/result row.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.FormsDataD;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.object.CustomFormSummary;
import com.bradetia.IServiceBridge.iview.ICustomFormSummaryView;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;

import java.util.Vector;

public class CustomFormSummaryPresenter implements ICustomFormSummaryView.ICustomFormSummaryPresenter {

    private ICustomFormSummaryView view;
    GlobalController GC;
    /**
     * Form header id and section id are loaded from preferences by onRestoreState; they keep -1
     * and empty when the session check fails.
     */
    long HID = -1;
    String SectionId = "";
    Vector formsListDB = null;
    /**
     * Result rows are filled by the DB runnable and read by the main-thread runnable that passes
     * them to the view.
     */
    Vector cfSummary = null;
    FormsDataH formHeader;
    /**
     * Set when onRestoreState started a relogin; onRefresh then returns at once without showing
     * progress.
     */
    boolean reloginOn = false;
    

    public CustomFormSummaryPresenter(ICustomFormSummaryView ivw, GlobalController gc) {
        this.view = ivw;
        this.GC = gc;
        onRestoreState();
    }

    @Override
    public void onRefresh() {
        if(reloginOn){
            return;
        }
        view.showProgress();
        this.GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                    // Reset before the search, so an unmatched section, an empty query or a query
                    // that throws all give the view an empty list instead of earlier rows.
                    cfSummary = new Vector();
                    formHeader = GC.findForm(HID);
                    FormsDataH.JsonField f = formHeader.FormField();
                    if (f.Fields != null && !StringUtilis.strIsEmptyOrWhiteSpace(SectionId)) {
                        for (int ff = 0; ff < f.Fields.size(); ff++) {
                            FormsDataH.JsonField field = (FormsDataH.JsonField) f.Fields.elementAt(ff);
                            if (field.Type.contains("Section")) {
                                // Only the first section whose Id matches is used; the break below
                                // ends the scan there.
                                if (field.Id.equals(SectionId)) {
                                    String SQL = getSQL(field, SectionId, HID);
                                    if(!StringUtilis.strIsEmptyOrWhiteSpace(SQL)) {
                                        try {
                                            if(DebugVars.isStaging()){
                                                SysLog.print("SQL: "+SQL);
                                            }

                                            cfSummary = GC.getDBHelper().dbService().getEnitiesDB(SQL, CustomFormSummary.class, null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                // Posted whether or not a query ran, so hideProgress follows the showProgress
                // above on each path that reaches here.
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                            view.setCustomFormSummary(cfSummary);
                            view.hideProgress();
                    }
                });
            }
        });
    }

    /**
     * Walks the section's direct children and, for each with a non-blank Function, chooses an
     * aggregate over the field value column for count, sum or enum. Any other function, or sum on
     * a type other than Number, Decimal or Currency, leaves useThis empty and appendSQL drops that
     * field.
     */
    private String getSQL(FormsDataH.JsonField field,String sectionId, long hid){
        String SQL = "";
        FormsDataH.JsonField f;
        for (int ff = 0; ff < field.Fields.size(); ff++) {
            f = (FormsDataH.JsonField) field.Fields.elementAt(ff);
            if(!StringUtilis.strIsEmptyOrWhiteSpace(f.Function)) {
                String function = f.Function.toLowerCase();
                String title = f.getNameSQLSafe();
                String useThis = "";
                if (function.equals("count")) {
                    // Count rules by type: Boolean counts values equal to 'True'; Number, Decimal
                    // and Currency count values that are not null, empty or 0; other types count
                    // values that are not null or empty.
                    if (!f.Type.equals("Boolean")) {
                        if (f.Type.equals("Number") || f.Type.equals("Decimal") || f.Type.equals("Currency")) {
                            useThis = " ifnull(SUM(CASE WHEN " + FormsDataD.col_FieldValue.name + " IS NULL THEN 0 WHEN " + FormsDataD.col_FieldValue.name + "='' THEN 0 WHEN " + FormsDataD.col_FieldValue.name + "=0 THEN 0 ELSE 1 END),0) ";
                        }
                        else if(f.Type.equals("List")){
                            // Each Countable option of a List gets its own row titled as list
                            // name, dash, option name, counting exact matches of that option; a
                            // list Color with countable Red and Blue appends two SELECTs.
                            if (f.Fields != null) {
                                for (int i = 0; i < f.Fields.size(); i++){
                                    FormsDataH.JsonField ff2 = (FormsDataH.JsonField) f.Fields.elementAt(i);
                                    if(ff2.Countable){
                                        title = f.getNameSQLSafe() +" - "+ff2.getNameSQLSafe();
                                        useThis = " ifnull(SUM(CASE WHEN " + FormsDataD.col_FieldValue.name + "='"+ff2.getNameSQLSafe()+"' THEN 1 ELSE 0 END),0) ";
                                        SQL = appendSQL(SQL, useThis,title,sectionId, f.Id);
                                    }
                                }
                            }

                            // Cleared so the generic append at the end of the loop adds nothing
                            // more for this list.
                            title = "";
                            useThis = "";
                        }
                        else {
                            useThis = " ifnull(SUM(CASE WHEN " + FormsDataD.col_FieldValue.name + " IS NULL THEN 0 WHEN " + FormsDataD.col_FieldValue.name + "='' THEN 0 ELSE 1 END),0) ";
                        }

                    }
                    else{
                        useThis = " ifnull(SUM(CASE WHEN " + FormsDataD.col_FieldValue.name + "='True' THEN 1 ELSE 0 END),0) ";
                    }
                }

                if (function.equals("sum")) {
                    if (f.Type.equals("Number")) {
                        // Number sums are rounded to whole numbers, Decimal and Currency to two
                        // places; ifnull turns an empty set into 0.
                        useThis = " ROUND(ifnull(SUM(" + FormsDataD.col_FieldValue.name + "),0),0) ";
                    } else if (f.Type.equals("Decimal") || f.Type.equals("Currency")) {
                        useThis = " ROUND(ifnull(SUM(" + FormsDataD.col_FieldValue.name + "),0),2) ";
                    }
                }

                if (function.equals("enum")) {
                    // Joins every matching value with '; ', writing null values as empty text.
                    String customUnion = " GROUP_CONCAT( (CASE WHEN "+FormsDataD.col_FieldValue.name +" IS NULL THEN '' ELSE "+FormsDataD.col_FieldValue.name+" END), '; ') ";
                    SQL = appendSQL(SQL,customUnion,title,sectionId, f.Id);
                }
                else{
                    SQL = appendSQL(SQL,useThis,title,sectionId,f.Id);
                }
            }
        }
        return SQL;
    }

    /**
     * Skips a blank expression or title; otherwise puts UNION ALL before every SELECT after the
     * first. Rows are filtered by the presenter's HID and by a field id that starts with the
     * section id and ends with the field id, so section S1 and field F2 match S1/F2.
     */
    private String appendSQL(String SQL,String useThis, String title,String sectionId, String fId){
        if (StringUtilis.strIsEmptyOrWhiteSpace(useThis) || StringUtilis.strIsEmptyOrWhiteSpace(title)) {
            return SQL;
        }
        else{
            SQL += (StringUtilis.strIsEmptyOrWhiteSpace(SQL) ? "" : " UNION ALL ");
        }

        String sectionLiteral = quoteLiteral(sectionId);
        SQL += "SELECT '"+title+"' as title, "+ useThis + " as result  FROM "+FormsDataD.DB_TABLE_NAME+" WHERE "+FormsDataD.col_HID.name+"="+HID+" AND "+FormsDataD.col_FieldId.name+" LIKE '"+sectionLiteral+"%' AND "+FormsDataD.col_FieldId.name+" LIKE '"+sectionLiteral+"%"+quoteLiteral(fId)+"'";
        return SQL;
    }

    /**
     * Doubles single quotes so the value can sit inside a SQL string literal, e.g. O'Brien becomes
     * O''Brien; a null value becomes the text null.
     */
    private static String quoteLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public void onRestoreState() {
        reloginOn = false;
        if (!this.GC.checkSession()) {
            this.GC.relogin(-1, false);
            reloginOn = true;
            return;
        }

        HID = this.GC.getPrfLong("VS_CUSTOM_FORMS_HID", 0);
        SectionId = this.GC.getPrfString("VS_CUSTOM_FORM_SUMMAR_SID", "");
    }

    @Override
    public void onSaveState() {
    }

    
}
