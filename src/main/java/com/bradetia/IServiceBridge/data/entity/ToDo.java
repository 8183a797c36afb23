package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.core.entity.Entity2;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.json.JSONException;
import org.json.JSONObject;

public class ToDo  extends IEntity implements Entity2 {
    public static String DB_TABLE_NAME = "ToDo";
    /**
     * The column order must match idx 0 to 3, because a SELECT * row is read by position.
     */
    public static String DB_TABLE_SCHEMA() {
        return
        "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ("+
        "'"+col_id.name + "' " + col_id.attr + ""+
        ",'"+col_jobId.name + "' " + col_jobId.attr + ""+
        ",'"+col_summary.name + "' " + col_summary.attr + ""+
        ",'"+col_isCompleted.name + "' " + col_isCompleted.attr + ""+
        ")";
    }

 
    public static Endesc col_id         = new Endesc(0,   "id",         "INTEGER");
    public static Endesc col_jobId      = new Endesc(1,   "jobId",      "INTEGER");
    public static Endesc col_summary    = new Endesc(2,   "summary",    "TEXT");
    public static Endesc col_isCompleted = new Endesc(3,  "isCompleted", "INTEGER");
    
    private long    _id = 0;
    private long    _jobId = 0;
    private String  _summary = "";
    private boolean _isCompleted = false;
    
    public ToDo(){    
    }
    
    public ToDo(ICursor cursor){
        inflateFromCursor(cursor);
    }
    
    /**
     * The argument is ignored; this gives the same defaults as the no-argument constructor.
     */
    public ToDo(boolean b){
        
    }
    // ***************************************** JsonReader Inflate ****************************************
   
    @Override
    public void inflateFromReader(JsonReader jsonReader) throws Exception {
 
        // open object
        jsonReader.beginObject();
        // Keys may come in any order and matching is case-sensitive: "Id", "Summary" and
        // "IsCompleted" are read, and any other key is skipped so the reader stays in step.
        while(jsonReader.hasNext()){
            String name = jsonReader.nextName();
            //null
            if(jsonReader.peek() == JsonToken.NULL){
                jsonReader.skipValue();
                continue;
            }

            if      (name.equals("Id"))              _id = jsonReader.nextLong();              
            else if (name.equals("Summary"))         _summary = jsonReader.nextString();
            else if (name.equals("IsCompleted"))     _isCompleted = jsonReader.nextBoolean(); 
            else {
                //skip field
                jsonReader.skipValue();
            }
        }
        // close object
        jsonReader.endObject();
       
    }
    
    
    @Override
    public void inflateJSON(JSONObject json) {
//  "ListToDos": [    {      "Id": 800000021,
//                          "Summary": "Testing goal 1",
//                          "IsCompleted": false },
//                  .... ] 
        try{
            // getLong, getString and getBoolean throw on a missing key. Because one try covers all
            // three, a missing "Summary" also skips IsCompleted, and the exception is only
            // printed.
            _id =           json.getLong(   "Id");
            _summary =      json.getString( "Summary");
            _isCompleted =  json.getBoolean("IsCompleted");          
          

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override   
    public void inflateFromCursor(ICursor cs){
        try{
            this._id            = cs.getLong(col_id.idx);
            this._jobId         = cs.getLong( col_jobId.idx );      
            this._summary       = cs.getString(col_summary.idx); 
            // Any nonzero integer counts as completed; bindInsertStatement writes 1 or 0.
            this._isCompleted   = (cs.getInteger( col_isCompleted.idx ) != 0); 
        }catch (Exception e) {
            e.printStackTrace();
        }            
    } 
     
//******************************************* INSERT  ************************************************************
    
    public static String getPrepareInsertSQL(){  
        String query;
        query = "INSERT INTO "+DB_TABLE_NAME+"("
            +col_id.name+","
            +col_jobId.name+","
            +col_summary.name+","
            +col_isCompleted.name+""
            + ") VALUES (?,?,?,?)";
        return query;
    }
    
    @Override
    public void bindInsertStatement(IStatement statement){
        
        try{
            statement.bindLong (1,  _id);
            statement.bindLong (2,  _jobId);
            statement.bind     (3,  _summary);
            statement.bind     (4,  _isCompleted ? 1L : 0L);
        }catch (Exception e) {

            e.printStackTrace();  
        }
    }
    
    /**
     * Removes every to-do of the given job.
     */
    public static String getClearByJobId(long jobId){
          String s;
          s= "DELETE FROM "+DB_TABLE_NAME+
          " WHERE "+col_jobId.name+"="+jobId;
        return s ;
    }
        
    public static String getSelectSQL(long jobId){
        String query = "SELECT * FROM "+DB_TABLE_NAME+" WHERE "+col_jobId.name+"="+jobId;
        return query;
    }
    
    public static String getCleanSQL () {
        // The LEFT JOIN keeps to-dos whose jobId has no Job row, and the IS NULL test picks
        // exactly those orphans; the outer DELETE then removes rows with those ids.
        String query =  "DELETE FROM "+DB_TABLE_NAME+" WHERE "+ToDo.col_id.name+" IN (SELECT "+ToDo.col_id.name+" FROM "+DB_TABLE_NAME
                    +" LEFT JOIN "+Job.DB_TABLE_NAME+" ON "+Job.DB_TABLE_NAME+"."+Job.col_jobID.name+"="+DB_TABLE_NAME+"."+ToDo.col_jobId.name
                    +" WHERE "+Job.DB_TABLE_NAME+"."+Job.col_jobID.name+" IS NULL)";
        
        return query;
    }

    @Override
    public String GetPrepareInsertSQL() { return null; }
    public void setjobId(long jobId){
        _jobId = jobId;
    }
    public long getId(){
        return _id;
    }
    public String getSummary(){
        return _summary;
    }
    
    public void setCompleted(boolean complete){
        this._isCompleted = complete;
    }
    public boolean isCompleted(){
        return _isCompleted;
    }
    
    public static String getUpdateCompletedSQL(long toDoId, long jobId, boolean saveVal){
      // Writes saveVal as 1 or 0, and updates only the row matching both the to-do id and its job
      // id.
      return  "UPDATE "+DB_TABLE_NAME+" SET "+col_isCompleted.name+"="+(saveVal ? 1 : 0)+" WHERE "+col_id.name+"="+toDoId+" AND "+col_jobId.name+"="+jobId;
    }
}
