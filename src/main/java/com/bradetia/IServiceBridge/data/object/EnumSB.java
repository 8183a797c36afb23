/*
 * Holds the app's integer and string codes as constants grouped in nested classes, plus a few
 * lookups over them. Each validity check scans a fixed array built from one constant group, so a
 * code defined in a group but left out of its array is reported invalid. The to-string methods map
 * codes to display text and fall back to a default for any unmatched code. The name-to-code
 * methods map exact names back to codes and return 0 or -1 when nothing matches. transJobSubStatus
 * depends on JobTaskStatuses, whose in-progress name differs by backend.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.sb.ui.fragment.StateFragment;

public class EnumSB {

    /**
     * Codes accepted by isPaymentMethodValid: six of the seven PaymentMethod constants.
     * PaymentProfileAPI (100) is not listed, so it counts as invalid.
     */
    public static int PaymentMethods[] = { PaymentMethod.Cash, PaymentMethod.Check,  PaymentMethod.CreditCard,
            PaymentMethod.CreditCardAlias, PaymentMethod.Coupon, PaymentMethod.PaymentProfile };
    
    /**
     * Linear scan of PaymentMethods by value, so 300 (CreditCardAlias) returns true and 100
     * (PaymentProfileAPI) returns false. The parameter has the same name as the nested class
     * PaymentMethod, but inside the method that name refers to the int argument.
     */
    public static boolean isPaymentMethodValid(int PaymentMethod){           
        for( int i= 0; i< PaymentMethods.length; i++){
            if ( PaymentMethods[ i] == PaymentMethod ){
                return true;
            }
        }
        return false;
    }

    /**
     * Both CreditCard (3) and CreditCardAlias (300) give "Credit Card", so the text cannot be
     * mapped back to a single code. PaymentProfileAPI (100) and every other unlisted value fall
     * through to "Unknown".
     */
    public static String PaymentMethodToString(int paymentMethod) {
        switch (paymentMethod) {
            case PaymentMethod.Cash:
                return "Cash";
            case PaymentMethod.Check:
                return "Check";
            case PaymentMethod.CreditCard:
                return "Credit Card";
            case PaymentMethod.CreditCardAlias:
                return "Credit Card";
            case PaymentMethod.Coupon:
                return "Coupon";
            case PaymentMethod.PaymentProfile:
                return "Payment Profile";
        }
        return "Unknown";
    }

    /**
     * Card codes 1 to 4; every CardType constant is listed.
     */
    public static int CardTypes[] = { CardType.Visa, CardType.MasterCard, CardType.Discover, CardType.AmericanExpress };
    
    public static boolean isCardTypeValid(int cardType){           
        for( int i= 0; i< CardTypes.length; i++){
            if ( CardTypes[ i] == cardType ){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Matches only the names "Visa", "MasterCard", "Discover" and "AmericanExpress" (no space)
     * through StringUtilis.strEqual. Any other name gives 0, which is not in CardTypes, so
     * isCardTypeValid rejects the result.
     */
    public static int CardNameToType ( String strCardName ){
        if(StringUtilis.strEqual( strCardName, "Visa") ){
            return CardType.Visa;
        }else if (  StringUtilis.strEqual( strCardName, "MasterCard") ){
            return CardType.MasterCard;
        }else if( StringUtilis.strEqual( strCardName, "Discover") ){
            return CardType.Discover;
        }else if( StringUtilis.strEqual( strCardName, "AmericanExpress") ){
            return CardType.AmericanExpress;
        }
        return 0;
    }
         
    /**
     * Eight JobsFilter codes count as valid. Forms (6) is defined in JobsFilter but left out here,
     * so isJobsFilterValid(6) returns false.
     */
    private static int JobsFilters[] = 
        { JobsFilter.DueToday, JobsFilter.WorkOrders, JobsFilter.WorkOrderDrafts, JobsFilter.EstimateDrafts, 
            JobsFilter.EstDueToday, JobsFilter.Estimates, JobsFilter.Supervisor, JobsFilter.SalesRepresentedJob };
    
    public static boolean isJobsFilterValid(int JobsFilterType){           
        for( int i= 0; i< JobsFilters.length; i++){
            if ( JobsFilters[ i] == JobsFilterType ){
                return true;
            }
        }
        return false;
    }       
    
    /**
     * Single is -1, and the repeating kinds run from 0 (Daily) to 4 (Custom).
     */
    public static class CeoReccurTypes {
        public final static int Single  = -1;
        public final static int Daily   =  0;
        public final static int Weekly  =  1;
        public final static int Monthly =  2;
        public final static int Annual  =  3;
        public final static int Custom  =  4;
    }
    
    /**
     * Maps a recurrence code to display text; any value outside -1..4 gives "???".
     */
    public static final String CeoReccurTypeToString(int id) {
        switch ( id) {
            case CeoReccurTypes.Single:
                return  "Single Visit";            
            case CeoReccurTypes.Daily:
                return "Daily";
            case CeoReccurTypes.Weekly:
                return "Weekly";
            case CeoReccurTypes.Monthly:
                return "Monthly";
            case CeoReccurTypes.Annual:
                return "Annual";
            case CeoReccurTypes.Custom:
                return "Custom";
        }
        return "???";
    }
    
    /**
     * Unlike most groups here, these note type codes are strings rather than ints.
     */
    public static class CeoNoteTypes {
        public final static String EstimateWon = "EW";
        public final static String EstimateLost = "EX";
    }
    
    public static class FormTypes {
        public final static int Job = 1;
        public final static int Dashboard = 2;

        /**
         * The name "Job" gives Job (1), and the name "Team" gives Dashboard (2). Every other name
         * returns 0, which is neither form type.
         */
        public static int  GetFormType( String formTypeName){
            if( StringUtilis.strEqual( "Job", formTypeName) ){
                return Job;
            }
            if( StringUtilis.strEqual( "Team", formTypeName) ){
                return Dashboard;
            }else{
                 return 0;
            }
        }
    }
    
    /**
     * Sub-status codes paired with their text names. InProgress (4) has no fixed text constant,
     * because its name depends on the backend and comes from getInProgressStatusName.
     */
    public static class JobTaskStatuses {
        public final static int JobSubStatus_Assigned = 1;
        public final static String JobSubStatus_c_Assigned = "Assigned";
        public final static int JobSubStatus_Suspended = 2;
        public final static String JobSubStatus_c_Suspended = "Suspended";
        public final static int JobSubStatus_Finished = 3;
        public final static String JobSubStatus_c_Finished = "Finished";
        public final static int JobSubStatus_InProgress = 4;
        
        /**
         * Returns "In Progress" only for the SB360 backend and "InProgress" for any other value,
         * null included, since the check is a plain reference comparison.
         */
        public static  String getInProgressStatusName (StateFragment.Backend backend ) {              
            if( backend ==StateFragment.Backend.SB360){
                return "In Progress";
            }
            return  "InProgress";
        }
        
        public final static String JobSubStatus_c_None = "<None>";
        public final static int JobSubStatus_None = -1;

        /**
         * Same int as JobSubStatus_None (-1), so code that holds only the int cannot tell an
         * unmatched status apart from "<None>".
         */
        public final static int JobSubStatus_Other = -1;
        public final static String JobSubStatus_c_Other = "Other";

    }

    /**
     * Checks Assigned, Suspended and Finished in turn, then both in-progress spellings, so "In
     * Progress" and "InProgress" both give 4. Any other text, including "<None>", returns
     * JobSubStatus_Other (-1).
     */
    public static int transJobSubStatus(String status) {
        if( StringUtilis.strEqual( status, JobTaskStatuses.JobSubStatus_c_Assigned) ){
            return JobTaskStatuses.JobSubStatus_Assigned;
        }
        if( StringUtilis.strEqual( status, JobTaskStatuses.JobSubStatus_c_Suspended) ){
            return JobTaskStatuses.JobSubStatus_Suspended;
        }
        if( StringUtilis.strEqual( status, JobTaskStatuses.JobSubStatus_c_Finished) ){
            return JobTaskStatuses.JobSubStatus_Finished;
        }
        // the in-progress name is spelled differently by each backend
        if( StringUtilis.strEqual( status, JobTaskStatuses.getInProgressStatusName( StateFragment.Backend.CEO))
                || StringUtilis.strEqual( status, JobTaskStatuses.getInProgressStatusName( StateFragment.Backend.SB360)) ){
            return JobTaskStatuses.JobSubStatus_InProgress;
        }
        return JobTaskStatuses.JobSubStatus_Other;
    }
    
    public class JobSubstatusDirection {
        public static final int ArriveResume = 1;
        public static final int FinishClose = 2;
        public static final int Suspend = 3;
        
    }
    
    /**
     * Label states for three sub-status buttons. Each group restarts at 0, so a code only has
     * meaning together with its group.
     */
    public class JobSubStatusButton1Label
    {
        public static final int ARRIVE = 0;
        public static final int IN_PROGRESS = 1;
        public static final int RESUME = 2;
    }

    public class JobSubStatusButton2Label
    {
        public static final int CLOSE = 0;
        public static final int CLOSED = 1;
    }

    public class JobSubStatusButton3Label
    {
        public static final int SUSPEND = 0;
        public static final int SUSPENDED = 1;
    }

    public class CEOJobStatuses {
        public static final int CanceledJob = 1;
        public static final int ActiveJob = 2;
        public static final int CompletedJob = 3;
        public static final int PendingJob = 4;

        public static final int OpenEST = 5;
        
        public static final int WonEST = 6;
        public static final int LostEST = 7;
    }

    public class NewJobClientType {
        public final static int ItemCustomer = 1;
        public final static int ItemLocation = 2;
        public final static int ItemContact  = 3;
    }
    
    public class JobItemType {
        public final static int ItemProd = 1;
        public final static int ItemServ = 2;
        public final static int ItemKit  = 3;
    }
    
    public class JobItemSelectType {
        public static final int SearchList = 0;
        public static final int ScanBarCode = 1;
    }
    
    public class JobLineType {
        public static final int Service = 0;
        public static final int Product = 1;
    }
    
    /**
     * Reasons a new job cannot be saved; the numbering skips 9.
     */
    public class NewJobNotSavedReason {
        public static final int Customer = 1;
        public static final int Location = 2;
        public static final int Contact = 3;
        public static final int StartDateTime = 4;
        public static final int Duration = 5;
        public static final int Subject = 6; 
        public static final int OrderType = 7;
        public static final int JobType = 8;
        public static final int Team = 10;
        public static final int SalesRepRequired = 11;
        public static final int AllJobLinesMustHaveTaxSet = 12;
    }
    
    public class UploadPictureType {
        public static final int BeforePicture = 1;
        public static final int AfterPicture  = 2;
        public static final int Signature     = 3;
        public static final int TCSignature     = 4; // for Terms and Conditions
        public static final int Private     = 5;
        public static final int Recommendations = 6;
        public static final int Drawing     = 7;
    }
    
    public class TasksFilter {
        public static final int DueToday  = 1;
        public static final int Completed  = 2;
        public static final int Canceled = 3;
        public static final int Total = 4;
    }
    
    public class JobCustomFieldType {
        public static final int List = 0;
        public static final int Text = 1;
        public static final int Multiline = 2;
        public static final int Number = 5;
    }

    public class CeoEquipmentStatus {
        public static final int Installed = 1;
        public static final int NotInstalled = 2;
    }
      
    /**
     * JobLine and LocationAPI share the value 8, so a code of 8 alone does not say which was
     * meant. Equipment (3) is the type EquipmentWSParam sends when it updates custom fields.
     */
    public class CustomFieldsTypes {
        public static final int Customer = 0;
        public static final int Employee  = 1;
        public static final int Job       = 2;
        public static final int Equipment = 3;
        public static final int Service_Contracts = 4;
        public static final int Products  = 5;
        public static final int Services  = 6;
        public static final int Parts     = 7;
        public static final int JobLine   = 8;
        public static final int LocationAPI = 8;
        public static final int LocationLocal = 9;
    }
    
    public class CustomerDocTypes {
        public static final int CustomForm = 0;
        public static final int WO         = 1;
        public static final int EstimateWO = 2;
        public static final int TC         = 3;
    }

    public class NotesTemplateType {
        public static final int Job       = 1;
        public static final int Customer  = 2;
    }
    
    public class EntityNotesType {
        public static final int Customer  = 1;
        public static final int Location  = 2;
    }

    public class SpecialJobRoleSortBy {
        public static final int TeamDate = 1;
        public static final int DateTeam = 2;
    }
    
    public class ServContLinePSType {
        public static final int Service  = 1;
        public static final int Product   = 2;
    }
    
    public class ServContCoverageMode {
        public static final int Undefined  = 0;
        public static final int Qty        = 1;
        public static final int Cash       = 2;
    }
    
    /**
     * Unit ids are negative, from -1 (AllUnits) down to -3 (Products).
     */
    public class ServContUnitId {
        public static final int AllUnits = -1;
        public static final int Hours = -2;
        public static final int Products = -3;
    }
    
    public class ChargeTypeId {
        public static final int FlatFee = 1;
        public static final int Hourly = 2;
        public static final int PerUnit = 3;
    }
    
    public class PBTCustomFieldType {
        public static final int Legacy = 0;
        public static final int Question = 1;
    }
    
    public class PBTCustomFieldQuestionType {
        public static final int Unknown  = 0;
        public static final int Question = 1;
        public static final int QAQuestion = 2;
        public static final int Field         = 3;
    }

    public class PBTCustomFieldAttachedTo {
        public static final int Unknown  = 0;
        public static final int OrderType = 1;
        public static final int JobType1 = 2;
        public static final int JobType2  = 3;
        public static final int OrderPart = 4;
        public static final int Customer  = 5;
    }
    
    /**
     * Declared out of numeric order, and 2, 3, 11 and 12 are not used. Every constant except Forms
     * also appears in JobsFilters.
     */
    public class JobsFilter {

        public static final int DueToday = 1;

        public static final int Supervisor = 9;

        public static final int WorkOrders = 4;

        public static final int WorkOrderDrafts = 5;

        public static final int Forms = 6;

        public static final int EstimateDrafts = 7;

        public static final int Estimates = 8;

        public static final int EstDueToday = 10;

        public static final int SalesRepresentedJob  = 13;
    }
    
    public class CardType {
        public static final int Visa = 1;
        public static final int MasterCard = 2;
        public static final int Discover = 3;
        public static final int AmericanExpress = 4;
    }
    
    /**
     * Codes are not contiguous: 1 to 3, 7, 8, 100 and 300. Six of them are switch labels in
     * PaymentMethodToString, so they must stay compile-time constants with distinct values, or
     * that switch stops compiling.
     */
    public class PaymentMethod {

        public static final int Cash = 1;
        public static final int Check = 2;
        public static final int CreditCard = 3;
        public static final int PaymentProfileAPI = 100;
        public static final int Coupon = 7;
        public static final int PaymentProfile = 8;
        public static final int CreditCardAlias = 300;
    }
    
    /**
     * Card payment routes numbered 0 to 5, a separate scale from the PaymentMethod codes.
     */
    public class CCPaymentType {
        public static final int Default = 0;
        public static final int Alias = 1;
        public static final int Intuit = 2;
        public static final int CaptureOnline = 3;
        public static final int AuthorizeNet = 4;
        public static final int ElementPS = 5;
    }
 
    /**
     * Unknown (-1) sits outside the 0 to 3 range used by the real link kinds.
     */
    public class KBItemLinkType {
        public static final int Photo = 0;
        public static final int Video = 1;
        public static final int PDF = 2;
        public static final int Link = 3;
        
        public static final int Unknown = -1;
    }
    
    public class KBItemType {
        public static final int Service = 0;
        public static final int Product = 1;
        public static final int ForKit = 99;
        public static final int Equipment = 100;
        public static final int Customer = 101;
        public static final int Location = 102;
    }
    
    public class KnowFilesToOpen {
        public static final int PDF = 1;
        
        public static final int IMG = 2;

        public static final int VID = 3;
        
        public static final int TXT = 4;
    }
    
}
