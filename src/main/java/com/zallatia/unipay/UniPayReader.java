/*
 * Wraps one UniMagManager built from the receiver and application context and forwards each public
 * call to it. Every task-starting call reports true only when the manager returns
 * TaskStartRet.SUCCESS. Configuration (XML path and load, or a profile) is applied to that shared
 * manager before connecting. Commands get a time budget and are framed through Common, using the
 * power-up duration from the manager's current profile, before they start as command tasks.
 */
package com.zallatia.unipay;

import android.content.Context;

import com.zallatia.unipaysdk.UniMagManager;

public class UniPayReader {

	private final UniMagManager _umMan;

	public UniPayReader(UniPayReaderMsg receiver, Context applicationContext) {
		_umMan = new UniMagManager(receiver, applicationContext);
		_umMan.setCfg_connectReaderWithCommand(true);
	}

	public void registerListen() {
		_umMan.listener_register();
	}

	public void release() {
		_umMan.release();
	}

	public void setXMLFileNameWithPath(String filename)
	{
		_umMan.config_setPath(filename);
		
	}
	
	public boolean loadingConfigurationXMLFile(boolean isUseXMLConfigFile) {
		return _umMan.config_load(isUseXMLConfigFile);
	}

	public boolean connectWithProfile(StructConfigParameters profile) {
		// A rejected profile returns false here, so no connect task is started.
		if (!_umMan.setCfg_config(profile)) {
			return false;
		}

		UniMagManager.TaskStartRet ret = _umMan.task_start_connect();
		if (UniMagManager.TaskStartRet.SUCCESS == ret) {
			return true;
		}
		return false;
	}

	public boolean startSwipeCard() {

		UniMagManager.TaskStartRet ret = _umMan.task_start_swipe();
		if (UniMagManager.TaskStartRet.SUCCESS == ret) {
			return true;
		}
		return false;
	}
	
	public void stopSwipeCard() {

		// Only a running swipe task is stopped; with any other task or none, the call does
		// nothing.
		if (_umMan.getState_getRunningTask() == UniMagManager.TaskType.Swipe)
		{
			_umMan.getIntern_IOManager().notifyIoManager();
			_umMan.task_stop();
		}
	}

	public boolean setTimeoutOfSwipeCard(int timeout) {
		return _umMan.setCfg_swipeTimeout(timeout);
	}

	private boolean sendCommnad_helper(String command, int commandCode) {
		Common.beginTimeEachCmd = Common.getCurrentTime();
		// commands 104, 105 and 113 use the APDU exchange timeout
		if (commandCode == 104 || commandCode == 105 || commandCode == 113) {
			Common.commandTime = exchangeAPDUTimeout;
		} else {
			Common.commandTime = 5.0d;
		}

		// Stays 200 when the manager holds no profile.
		short powerupLast = 200;
		if (_umMan.getCfg_config() != null) {
			powerupLast = _umMan.getCfg_config().getPowerupLastBeforeCMD();
		}
		command = Common.makeCommand(command, powerupLast);

		UniMagManager.TaskStartRet ret = _umMan.task_start_command(command,
				commandCode);
		if (UniMagManager.TaskStartRet.SUCCESS == ret) {
			return true;
		}
		return false;
	}

	/**
	 * These helpers send a fixed command string and code; the result only reports whether the
	 * command task started.
	 */
	public boolean sendCommandEnableSwipingMSRCard()
	{
		return sendCommnad_helper("73465130",201);
	}
	public boolean sendCommandCancelSwipingMSRCard()
	{
		return sendCommnad_helper("734619",202);
	}
	

	public enum ReaderType {
		UNKNOWN, UM_OR_PRO, UM, UM_PRO, UM_II, SHUTTLE, UNIPAY,
	}

	public enum SupportStatus {
		UNSUPPORTED, SUPPORTED, MAYBE_SUPPORTED,
	}

	/**
	 * Budget for codes 104, 105 and 113; nothing in this class changes it from 5.0.
	 */
	private double exchangeAPDUTimeout = 5.0d;

	public boolean startAutoConfig(String fileName, boolean autoDetectDevice) 
	{
		UniMagManager.TaskStartRet ret = _umMan.task_start_autoConfig(fileName);
		if (UniMagManager.TaskStartRet.SUCCESS == ret) {
			return true;
		}
		return false;
	}

}
