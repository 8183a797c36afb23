/*
 * Holds an authentication id and the date of the last login; the no-argument constructor leaves
 * both null until the setters run.
 */
package com.bradetia.IServiceBridge.data.object;

import java.util.Date;

public class LoginDto
{
	private String	authenticationID;
	private Date lastLogin;

	public LoginDto(String authenticationID, Date lastLogin)
	{
		this.authenticationID = authenticationID;
		this.lastLogin = lastLogin;
	}

	public LoginDto()
	{
	}

	public String getAuthenticationID()
	{
		return authenticationID;
	}

	public void setAuthenticationID(String authenticationID)
	{
		this.authenticationID = authenticationID;
	}

	public Date getLastLogin()
	{
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin)
	{
		this.lastLogin = lastLogin;
	}

}
