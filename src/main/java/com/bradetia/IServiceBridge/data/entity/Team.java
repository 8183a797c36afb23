/*
 * Maps a team between a database table, a JSON object and an in-memory object. Each column is
 * described once by a static descriptor holding its name, its SQL type text and its cursor index,
 * and the schema, insert, select and delete SQL are all built from those descriptors.
 * bindInsertStatement fills the insert placeholders in the same column order that
 * getPrepareInsertSQL lists. inflateFromCursor reads by descriptor index, so rows must come from a
 * query that returns columns in schema order, such as getSelectSQL.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class Team extends IEntity {

	public static String DB_TABLE_NAME = "CeoTeam";
	/**
	 * Each index must equal the column's position in DB_TABLE_SCHEMA, because inflateFromCursor
	 * reads columns by idx after a SELECT *.
	 */
	public static Endesc col_teamID = new Endesc(0, "teamID", "INTEGER");
	public static Endesc col_teamName = new Endesc(1, "teamName",  "TEXT");
	public static Endesc col_IsSupervisorTeam = new Endesc(2, "IsSupervisorTeam",  "INTEGER");

	/**
	 * Not part of the schema, the insert or the JSON mapping, so it is never stored.
	 */
	public boolean isSelected = false;
	
	private long teamID;
    private String teamName;
    private boolean SupervisorTeam;
    
	public static String DB_TABLE_SCHEMA() {
		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " + "'" + col_teamID.name + "' "
				+ col_teamID.attr + ",'" + col_teamName.name + "' "
				+ col_teamName.attr + ",'" + col_IsSupervisorTeam.name + "' "
				+ col_IsSupervisorTeam.attr + " )";
	}

	/**
	 * The argument is ignored, and the fields keep their defaults: 0, null and false.
	 */
	public Team(boolean test) {
	}

	public Team(long teamID, String teamName) {
		setTeamID(teamID);
		setTeamName(teamName);
	}
	
	public Team(ICursor cursor) {
		inflateFromCursor(cursor);
	}

	public Team(JSONObject j) {

		inflateJSON(j);
	}

	@Override
	public String GetPrepareInsertSQL() {		
		return getPrepareInsertSQL();
	}
	
	public static String getPrepareInsertSQL() {		
		return "INSERT INTO " + DB_TABLE_NAME 
				+ "(" + col_teamID.name + "," 
					  + col_teamName.name + "," 
					  + col_IsSupervisorTeam.name
					  + ") VALUES (?,?,?)";
	}
	
	@Override
	public void bindInsertStatement(IStatement statement) {
		try {
			statement.bindLong(1, getTeamID());
			statement.bind(2, getTeamName());
			// The flag is stored as 1 or 0, and inflateFromCursor reads it back as true only when
			// the value equals 1.
			statement.bind(3, (long) (isSupervisorTeam() ? 1 : 0));
		} catch (Exception ex) {
            ex.printStackTrace();
		}		
	}
	
	@Override
	public void inflateFromCursor(ICursor cursor) {
		try {					
			setTeamID(cursor.getLong( col_teamID.idx));
			setTeamName(cursor.getString(col_teamName.idx));
			setSupervisorTeam (cursor.getInteger(col_IsSupervisorTeam.idx) == 1);			
		} catch (Exception ex) {
            ex.printStackTrace();
		}
	}
	
	@Override
	public void inflateJSON(JSONObject j){
		// Looks up the listed keys in turn, with -1 as the fallback.
		setTeamID(JSONHelper.getOptionalLongValue(j, new String[] {"_teamID", "TeamId"}, -1L));
		setTeamName(JSONHelper.getOptionalStringValue(j, new String[] {"TeamName","Name"}, ""));
        // With org.json, optBoolean gives false when the key is absent.
        setSupervisorTeam(j.optBoolean("IsSupervisorTeam"));
	}

	public String getDeleteSQL() {
		return "DELETE FROM " + DB_TABLE_NAME 
				+ " WHERE " + col_teamID.name + "=" + getTeamID();
	}
	
	public static String getClearSQL() {
		return "DELETE FROM " + DB_TABLE_NAME;
	}
	
	public static String getSelectSQL() {
		// Rows come back sorted by team name, ascending.
		return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY " + col_teamName.name + " ASC";
	}
	
	public long getTeamID() { return teamID; }
	public void setTeamID(long teamID) { this.teamID = teamID; }
	
	public String getTeamName() { return teamName; }
	public void setTeamName(String teamName) { this.teamName = teamName;	}

	public boolean isSupervisorTeam() {
		return SupervisorTeam;
	}

	public void setSupervisorTeam(boolean supervisorTeam) {
		SupervisorTeam = supervisorTeam;
	}

}
